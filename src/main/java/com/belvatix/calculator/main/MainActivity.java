/*
 * Activity that hosts a calculator fragment and a menu fragment and passes the layout's button
 * callbacks on to them. Key presses go to the calculator, and then the menu's recent list is
 * refreshed. The settings dialog changes Master's theme and sound flag. The static instance is set
 * in onCreate, so getInstance returns null before the first activity is created and afterwards
 * returns the most recent one.
 */
package com.belvatix.calculator.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belvatix.calculator.R;

public class MainActivity extends FragmentActivity
{
	private static MainActivity sInstance = null;

	//get current activity
	public static MainActivity getInstance()
	{
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.activity_main);
	}

	CalculatorFragment getCalculatorFragment()
	{
		return (CalculatorFragment) getSupportFragmentManager().findFragmentById(R.id.calculator_fragment);
	}

	MenuFragment getMenuFragment()
	{
		return (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
	}

	//roll a formula in the calculator
	public void roll(String formula)
	{
		getCalculatorFragment().roll(formula);
	}

	//keypad, roll, save and clear buttons: the tag names the key
	public void onPressKey(View view)
	{
		// The view's tag must be the exact name of a Buttons constant, because valueOf throws for
		// any other string.
		getCalculatorFragment().onPress(CalculatorFragment.Buttons.valueOf((String) view.getTag()));
		// This runs after every key because a roll can add its formula to the recent list.
		getMenuFragment().refreshRecent();
	}

	public void onPressSwitch(View view)
	{
		getCalculatorFragment().onSwitchPress(view);
	}

	public void onPressEditSaved(View view)
	{
		getMenuFragment().onPressEditSaved();
	}

	public void onPressClearRecent(View view)
	{
		Master.getInstance().clearRecent();
		getMenuFragment().refreshRecent();
	}

	//settings dialog: theme and sound effects
	public void onPressSettings(View view)
	{
		final Master master = Master.getInstance();
		Master.Theme[] themes = Master.Theme.values();
		String[] names = new String[themes.length];
		for (int i = 0; i < themes.length; i++)
		{
			names[i] = themes[i].name();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Settings");
		// The current theme's ordinal picks the checked row, so the rows follow the enum's
		// declaration order and a tapped index maps straight back through values().
		builder.setSingleChoiceItems(names, master.getTheme().ordinal(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				master.setTheme(Master.Theme.values()[which]);
				// the fragments pick the theme's layouts when their views are created again
				recreate();
			}
		});
		builder.setNeutralButton(master.isSoundEnabled() ? "Sound: on" : "Sound: off", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// This only flips the flag; the neutral button closes the dialog by itself.
				master.setSoundEnabled(!master.isSoundEnabled());
			}
		});
		builder.show();
	}
}
