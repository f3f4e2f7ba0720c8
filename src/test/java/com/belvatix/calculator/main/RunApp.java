/*
 * A single test method serves as the app's entry point. It builds MainActivity, feeds the taps
 * property to tap one word at a time, prints the calculator pane, the saved and recent lists, the
 * theme, the sound flag and the saved file, and renders the window to a PNG. AppTest uses tap as
 * well, so both share one input language of dialog words, drag moves, list rows and view names.
 * After each word the main looper is idled so posted work finishes before the next word, and a
 * refused word is printed while the run goes on.
 */
package com.belvatix.calculator.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.calculator.R;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: Robolectric hosts MainActivity as a device would, the words of -Dtaps tap its
 * views in order, then both panes are printed and the window is written to target/screen.png.
 * Not named *Test, so `mvn test` skips it; run it with `mvn -q test -Dtest=RunApp -Dtaps="..."`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h450dp-land")
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// An unset or blank property splits into a single empty word, which the length check
		// skips.
		for (String word : System.getProperty("taps", "").trim().split("\\s+"))
		{
			if (word.length() > 0)
			{
				String refused = tap(word);
				if (refused != null)
				{
					System.out.println(word + ": " + refused);
				}
			}
		}
		MainActivity activity = MainActivity.getInstance();
		System.out.println("formula: " + text(activity, R.id.calc_formula));
		System.out.println("result: " + text(activity, R.id.calc_result));
		String halfMax = shown(activity.findViewById(R.id.calc_half_max));
		System.out.println("half: " + text(activity, R.id.calc_half) + " (" + halfMax + ")");
		System.out.println("max: " + text(activity, R.id.calc_max) + " (" + halfMax + ")");
		System.out.println("details: " + text(activity, R.id.calc_detail) + " ("
				+ shown(activity.findViewById(R.id.calc_detail)) + ")");
		System.out.println("clear: " + text(activity, R.id.calc_clear));
		ListView saved = (ListView) activity.findViewById(R.id.list_saved);
		for (int i = 0; i < saved.getCount(); i++)
		{
			// Rows are built from the adapter rather than read as children, so rows outside the
			// visible area are printed too.
			View row = saved.getAdapter().getView(i, null, saved);
			System.out.println("saved: " + text(row, R.id.name) + " = " + text(row, R.id.formula));
		}
		ListView recent = (ListView) activity.findViewById(R.id.list_recent);
		for (int i = 0; i < recent.getCount(); i++)
		{
			System.out.println("recent: " + text(recent.getAdapter().getView(i, null, recent), R.id.formula));
		}
		Master master = Master.getInstance();
		System.out.println("theme: " + master.getTheme() + " sound: " + (master.isSoundEnabled() ? "on" : "off"));
		File file = new File(activity.getFilesDir(), "saveData.xml");
		System.out.println("saveData.xml: " + (file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "none"));

		View window = activity.getWindow().getDecorView();
		// This relies on setup and idle having laid out the window; a width or height of zero
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative, so it resolves against the working directory and its target folder
		// must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Taps one word on the current activity or its open dialog, then lets the main looper run 1 s.
	 * Returns why the tap could not be done, or null.
	 */
	static String tap(String word)
	{
		MainActivity activity = MainActivity.getInstance();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the most recent dialog counts, and only while it is still showing, so a dismissed
		// dialog counts as closed.
		boolean dialogOpen = dialog != null && dialog.isShowing();
		String[] parts = word.split(":");
		if (word.equals("ok") || word.equals("cancel") || word.equals("neutral") || parts[0].equals("type")
				|| parts[0].equals("pick"))
		{
			if (!dialogOpen)
			{
				return "no dialog is open";
			}
			// type: fills the first EditText in the dialog, whatever its id, with everything after
			// the five characters of type:, so the typed text may itself contain colons.
			if (parts[0].equals("type"))
			{
				((EditText) find(dialog.getWindow().getDecorView(), View.NO_ID, null, EditText.class)).setText(word.substring(5));
			}
			else if (parts[0].equals("pick"))
			{
				// pick:n clicks row n of the dialog's list, the way a single-choice pick does.
				click(dialog.getListView(), Integer.parseInt(parts[1]));
			}
			else
			{
				// Any dialog word other than ok or cancel that reaches here is neutral.
				int button = word.equals("ok") ? AlertDialog.BUTTON_POSITIVE
						: word.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				dialog.getButton(button).performClick();
			}
		}
		else if (parts[0].equals("drag"))
		{
			DragSortListView list = (DragSortListView) activity.findViewById(R.id.list_saved);
			if (!list.isDragEnabled())
			{
				return "dragging is off";
			}
			// This calls moveItem with the two positions instead of simulating a touch drag; for
			// example, drag:1:0 moves the second row to the top.
			list.moveItem(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		}
		else if (parts.length == 2)
		{
			// Any other name:index word clicks a list row, so the name must be a list's id; for
			// example, list_saved:0 clicks the first saved roll.
			click((ListView) activity.findViewById(id(parts[0])), Integer.parseInt(parts[1]));
		}
		else
		{
			View root = activity.getWindow().getDecorView();
			// A plain word matches a shown view either by its id name or by its tag, so keypad
			// words such as N2 can hit a view through its tag.
			View view = find(root, id(word), word, null);
			if (view == null)
			{
				// The second search ignores visibility, which separates a view that doesn't exist
				// from one that is hidden.
				return find(root, id(word), word, View.class) == null ? "no such view" : "not shown, cannot be tapped";
			}
			view.performClick();
		}
		idle();
		return null;
	}

	/** The first view in the tree with that id or tag and shown, or of that type (any id when NO_ID) when type is given. */
	private static View find(View view, int id, String tag, Class<?> type)
	{
		// With a type given, visibility is ignored and NO_ID accepts any view of that type;
		// without one, the view must be shown and match the id or tag. The search is depth-first
		// in child order and returns the first match.
		if (type != null ? type.isInstance(view) && (id == View.NO_ID || view.getId() == id || tag.equals(view.getTag()))
				: view.isShown() && (view.getId() == id || tag.equals(view.getTag())))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), id, tag, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static void click(ListView list, int row)
	{
		Adapter adapter = list.getAdapter();
		// getChildAt counts only the rows laid out on screen, so the adapter position is shifted
		// by the first visible position; for example, row 5 with row 3 on top is child 2.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, adapter.getItemId(row));
	}

	private static int id(String name)
	{
		MainActivity activity = MainActivity.getInstance();
		// getIdentifier returns 0 for an unknown name, so a misspelled word matches no view id.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	static void idle()
	{
		// This runs the main-looper work that falls due within one simulated second, so posted and
		// delayed tasks finish before the next tap or read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(MainActivity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String shown(View view)
	{
		// INVISIBLE and GONE both print as hidden.
		return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}
}
