/*
 * Robolectric tests that call Master directly, without any activity. They cover saving and
 * reloading rolls through saveData.xml, the recent list's order, duplicate handling and size cap,
 * and the theme and purchase flags. All tests share the one Master instance, so the list tests
 * reset the list or file they check before they start.
 */
package com.belvatix.calculator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterTest
{
	private final Master master = Master.getInstance();

	@Test
	public void saveThenLoadKeepsRollsInOrder()
	{
		master.mSaved.clear();
		master.addSaved("Attack", "1d20+5");
		master.addSaved("", "2d6");
		master.addSaved("Nothing", "");
		master.load();
		// Of the three adds, only the roll with an empty formula is gone after load; the roll with
		// an empty name is kept, in its original place.
		assertEquals(2, master.mSaved.size());
		assertEquals("Attack", master.mSaved.get(0).mName);
		assertEquals("1d20+5", master.mSaved.get(0).mFormula);
		assertEquals("", master.mSaved.get(1).mName);
		assertEquals("2d6", master.mSaved.get(1).mFormula);
	}

	@Test
	public void loadSkipsUnknownElementsAndMissingFileGivesNoRolls() throws Exception
	{
		master.addSaved("Old", "1d4");
		// With the file deleted, load leaves the list empty, even though Old was just added in
		// memory.
		AppController.getInstance().deleteFile("saveData.xml");
		master.load();
		assertTrue(master.mSaved.isEmpty());
		try (FileOutputStream out = AppController.getInstance().openFileOutput("saveData.xml", 0))
		{
			// Only one roll comes back: the one directly under data, which has a formula but no
			// name; the nameful roll nested in extra is not read.
			out.write("<data><extra><roll><name>No</name></roll></extra><roll><formula>3d8</formula></roll></data>".getBytes());
		}
		master.load();
		assertEquals(1, master.mSaved.size());
		assertEquals("3d8", master.mSaved.get(0).mFormula);
	}

	@Test
	public void recentKeepsNewestFirstWithoutRepeatsUpTo25()
	{
		master.clearRecent();
		master.addRecent("1d4");
		master.addRecent("1d6");
		// Adding 1d6 a second time leaves a single entry at the front, so the count stays at 2.
		master.addRecent("1d6");
		assertEquals("1d6", master.mRecent.get(0));
		assertEquals(2, master.mRecent.size());
		for (int i = 0; i < 30; i++)
		{
			// With the two earlier entries, these 30 adds make 32 distinct formulas, but the list
			// keeps only 25, with the newest, 29, first.
			master.addRecent(String.valueOf(i));
		}
		assertEquals(25, master.mRecent.size());
		assertEquals("29", master.mRecent.get(0));
	}

	@Test
	public void themeAndAdRemovalFlagAreStored()
	{
		assertEquals(Master.Theme.DEFAULT, master.getTheme());
		master.setTheme(Master.Theme.FIRE);
		assertEquals(Master.Theme.FIRE, master.getTheme());
		assertTrue(master.showAds());
		assertFalse(master.wasPurchased());
		master.setPurchased(true);
		assertTrue(master.wasPurchased());
		assertFalse(master.showAds());
	}
}
