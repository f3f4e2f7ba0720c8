/*
 * Holds the app-wide shared state behind one lazily created instance: the saved rolls list, the
 * recent formula history, sound playback and preference-backed settings. init must run first,
 * since it creates the SoundPool the play methods use and then calls load to fill mSaved from the
 * private file saveData.xml. Callers change mSaved directly or through addSaved and then call
 * save, which rewrites the whole file from the list. Sound, theme and purchase settings are read
 * from default SharedPreferences on every call rather than cached, so a setter's change shows up
 * on the next read.
 */
package com.belvatix.calculator.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.belvatix.calculator.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Master
{
	//singleton
	private static Master sInstance = null;

	//audio
	private SoundPool mSoundPool;
	/**
	 * Sound ID returned by SoundPool.load; it stays zero until init runs.
	 */
	private int mKeySound = 0;
	/**
	 * One ID per roll clip; the array length must match the bound passed to nextInt in
	 * playRollSound.
	 */
	private int[] mRollSound = new int[4];
	private static Random sRandomGenerator = new Random();

	//saved rolls
	public class Roll
	{
		public String mName;
		public String mFormula;

		//constructor
		public Roll(String name, String formula)
		{
			mName = name;
			mFormula = formula;
		}
	}
	/**
	 * Saved rolls in display order; the menu list's positions index straight into this list, and
	 * save writes it back in the same order.
	 */
	public List<Roll> mSaved = new ArrayList<Master.Roll>();
	/**
	 * Newest formula at index 0, capped at MAX_RECENT; it lives in memory only, since neither load
	 * nor save touches it.
	 */
	public List<String> mRecent = new ArrayList<String>();

	//recent roll history
	private final int MAX_RECENT = 25;

	//theme options
	enum Theme {DEFAULT, LIGHT, DARK, DUNGEON, FOREST, BLOOD, ICE, FIRE}

	//get singleton
	public static Master getInstance()
	{
		// Created on first call and never reset, so the same lists live for the whole process.
		if (sInstance == null)
		{
			sInstance = new Master();
		}
		return sInstance;
	}

	//initialize sounds and saved rolls
	public void init(Context context)
	{
		//initialize sound
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		// SoundPool loads clips asynchronously, so a play right after init may be silent until
		// loading finishes.
		mKeySound = mSoundPool.load(context, R.raw.press, 1);
		mRollSound[0] = mSoundPool.load(context, R.raw.roll_1, 1);
		mRollSound[1] = mSoundPool.load(context, R.raw.roll_2, 1);
		mRollSound[2] = mSoundPool.load(context, R.raw.roll_3, 1);
		mRollSound[3] = mSoundPool.load(context, R.raw.roll_4, 1);

		load();
	}
	
	//load all rolls from file
	public void load()
	{
		try
		{
			// Cleared before opening, so a missing file leaves the list empty; a parse error
			// part-way keeps the rolls read so far, and the exception is only logged.
			mSaved.clear();
			FileInputStream fileIS = AppController.getInstance().getApplicationContext().
					openFileInput("saveData.xml");
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileIS, null);
				parser.nextTag();
				// The root element must be data; anything else throws and is caught below.
				parser.require(XmlPullParser.START_TAG, ns, "data");
				// Walks the direct children of data; nested elements are consumed by the inner
				// loop or by skip, so the END_TAG that stops this loop is the one closing data.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() != XmlPullParser.START_TAG)
					{
						continue;
					}
					String name = parser.getName();
					if (name.equals("roll"))
					{
						parser.require(XmlPullParser.START_TAG, ns, "roll");
						// Empty-string defaults cover rolls written without a name element, which
						// save omits when the name is empty.
						String st_name = "";
						String formula = "";
						while (parser.next() != XmlPullParser.END_TAG)
						{
							if (parser.getEventType() != XmlPullParser.START_TAG)
							{
								continue;
							}
							String prop_name = parser.getName();
							if (prop_name.equals("name"))
							{
								st_name = readStringInTag(parser, "name");
							}
							else if (prop_name.equals("formula"))
							{
								formula = readStringInTag(parser, "formula");
							}
						}

						//add each roll
						mSaved.add(new Roll(st_name, formula));
					}
					else
					{
						// Unknown elements are skipped with their whole subtree so the loop stays
						// at the child level.
						skip(parser);
					}
				}
			}
			finally
			{
				fileIS.close();
			}
		}
		catch (Exception e)
		{
			Log.e("MASTER", "Load Exception Caught", e);
		}
	}

	//xml utility functions
	private static final String ns = null;
	private String readStringInTag(XmlPullParser parser, String tag) 
			throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, ns, tag);
		String res = readString(parser);
		parser.require(XmlPullParser.END_TAG, ns, tag);
		return res;
	}
	/**
	 * For an empty element such as name with no text, next lands directly on END_TAG and the empty
	 * result is returned, which readStringInTag's second require accepts; with text, nextTag
	 * advances onto the END_TAG.
	 */
	private String readString(XmlPullParser parser) 
			throws XmlPullParserException, IOException
	{
		String result = "";
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	private void skip(XmlPullParser parser) 
			throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}
		// Counts nesting from the current START_TAG; for a, containing an empty b, depth goes 1,
		// 2, 1, 0 and stops on the closing a.
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
			case XmlPullParser.END_TAG:
			{
				depth--;
				break;
			}
			case XmlPullParser.START_TAG:
			{
				depth++;
				break;
			}
			}
		}
	}

	//save all data
	public void save()
	{
		try
		{
			FileOutputStream fileOS = AppController.getInstance().getApplicationContext().
					openFileOutput("saveData.xml", Context.MODE_PRIVATE);

			//save the file as xml
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "data");
			for (Roll roll : mSaved)
			{
				// Rolls with an empty formula are dropped on save, and a name element is written
				// only when the name is non-empty; load restores a missing name as an empty
				// string.
				if (roll.mFormula.length() > 0)
				{
					xml.startTag(null, "roll");
					if (roll.mName.length() > 0)
					{
						xml.startTag(null, "name");
						xml.text(roll.mName);
						xml.endTag(null, "name");
					}
					xml.startTag(null, "formula");
					xml.text(roll.mFormula);
					xml.endTag(null, "formula");
					xml.endTag(null, "roll");
				}
			}
			xml.endTag(null, "data");
			xml.endDocument();
			xml.flush();
			// The whole document is built in memory first and then written in one call.
			String dataWrite = writer.toString();
			fileOS.write(dataWrite.getBytes());
			fileOS.close();
		}
		catch (Exception e)
		{
			Log.e("MASTER", "Save Exception Caught", e);
		}
	}

	//check if sound effects are enabled
	public Boolean isSoundEnabled()
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to enabled when never set.
		return sharedPref.getBoolean("sfxEnabled", true);
	}
	
	//set sound effects enabled
	public void setSoundEnabled(Boolean enabled)
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("sfxEnabled", enabled);
		editor.commit();
	}

	//play key press sound
	public void playPressSound()
	{
		if (isSoundEnabled())
		{
			mSoundPool.play(mKeySound, 1, 1, 1, 0, 1f);
		}
	}

	//play dice roll sound
	public void playRollSound()
	{
		if (isSoundEnabled())
		{
			// Picks one of the four clips, index 0 to 3.
			int index = sRandomGenerator.nextInt(4);
			mSoundPool.play(mRollSound[index], 1, 1, 1, 0, 1f);
		}
	}

	//get current theme
	public Theme getTheme()
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = sharedPref.getString("theme", "0");
		// The stored string is the ordinal written by setTheme, and the default "0" yields
		// DEFAULT; the value must parse as an integer from 0 to 7 or this throws.
		return Theme.values()[Integer.valueOf(theme)];
	}

	//set theme
	public void setTheme(Theme theme)
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("theme", String.valueOf(theme.ordinal()));
		editor.commit();
	}

	//get whether ads should be shown
	public Boolean showAds()
	{
		return !wasPurchased();
	}

	//get whether user purchased ad removal
	public Boolean wasPurchased()
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String purchased = sharedPref.getString("key", "0123456789");
		// True only when the stored value matches what setPurchased(true) writes; an unset key
		// falls back to the value setPurchased(false) writes.
		return purchased.equals("9876543210");
	}

	//set purchased
	public void setPurchased(Boolean value)
	{
		Context context = AppController.getInstance().getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("key", (value ? "9876543210" : "0123456789"));
		editor.commit();
	}

	//saved roll methods
	public void addSaved(String name, String formula)
	{
		mSaved.add(new Roll(name, formula));
		// Persists immediately, so the file reflects each addition.
		save();
	}

	//recent roll methods
	public void addRecent(String formula)
	{
		// Only a repeat of the newest entry is suppressed; older duplicates stay. Example: with 25
		// entries, a new formula makes 26, and the entry at index 25, the oldest, is removed.
		if (mRecent.isEmpty() || !formula.equals(mRecent.get(0)))
		{
			mRecent.add(0, formula);
			if (mRecent.size() > MAX_RECENT) mRecent.remove(MAX_RECENT);
		}
	}
	public void clearRecent()
	{
		// Affects memory only; nothing is saved.
		mRecent.clear();
	}
}
