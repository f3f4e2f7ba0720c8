/*
 * Robolectric tests that drive MainActivity through RunApp.tap word by word and then check the
 * texts, visibilities, list rows and saved XML file. Before each test, Master's recent list and
 * the calculator's static formula are reset, a fresh activity is built and clear is pressed once.
 * The helpers look views up through MainActivity.getInstance, so after a theme change recreates
 * the activity they read the new views.
 */
package com.belvatix.calculator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.calculator.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs as a user does them: taps on MainActivity's real views, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Before
	public void start()
	{
		// Master and the calculator's strings are static, so they outlive the previous test
		Master.getInstance().clearRecent();
		CalculatorFragment.sFormula = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		// Every test begins after one clear press, so the startup test expects the key to read AC.
		taps("calc_clear");
	}

	private static void taps(String words)
	{
		for (String word : words.split(" "))
		{
			// Each word must be accepted; tap returns null on success, and a failing assertion is
			// labeled with the word that was refused.
			assertNull(word, RunApp.tap(word));
		}
	}

	private static View view(int id)
	{
		return MainActivity.getInstance().findViewById(id);
	}

	private static String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private static ListView list(int id)
	{
		return (ListView) view(id);
	}

	/** The text of a row as the list shows it. */
	private static String row(int listId, int index, int textId)
	{
		// getChildAt counts the rows currently laid out, so index 0 is the first row on screen,
		// and a row that isn't laid out gives null.
		return ((TextView) list(listId).getChildAt(index).findViewById(textId)).getText().toString();
	}

	private static String savedFile() throws Exception
	{
		// This is the file where the saved rolls end up, in the app's private files folder.
		return new String(Files.readAllBytes(new File(MainActivity.getInstance().getFilesDir(), "saveData.xml").toPath()), "UTF-8");
	}

	@Test
	public void startShowsMenuAndCalculatorInStoredTheme()
	{
		assertNotNull(view(R.id.list_saved));
		assertNotNull(view(R.id.list_recent));
		assertNotNull(view(R.id.calc_formula));
		// colored_menu is missing here but present once the settings test switches to LIGHT, so it
		// tells the two theme layouts apart.
		assertNull(view(R.id.colored_menu));
		assertEquals("AC", text(R.id.calc_clear));
	}

	@Test
	public void keypadEntersDeletesAndClears()
	{
		taps("N2 D6 ADD N3");
		assertEquals("2d6 + 3", text(R.id.calc_formula));
		assertEquals("C", text(R.id.calc_clear));
		// Rolling keeps the formula, and DEL then removes only the last token, the 3, which leaves
		// the trailing operator and its spaces.
		taps("calc_roll DEL");
		assertEquals("2d6 + ", text(R.id.calc_formula));
		// The first clear empties only the formula and keeps the result; a second clear, with the
		// formula already empty, empties the result too.
		taps("calc_clear");
		assertEquals("", text(R.id.calc_formula));
		assertEquals("AC", text(R.id.calc_clear));
		assertFalse(text(R.id.calc_result).isEmpty());
		taps("calc_clear");
		assertEquals("", text(R.id.calc_result));
	}

	@Test
	public void rollShowsResultHalfMaxDetailsAndJoinsRecent()
	{
		taps("N2 D6 ADD N3 calc_roll");
		int result = Integer.parseInt(text(R.id.calc_result));
		// 2d6 gives 2 to 12, so adding 3 gives 5 to 15; the max of 15 is both dice showing 6 plus
		// 3.
		assertTrue(result >= 5 && result <= 15);
		assertEquals("15", text(R.id.calc_max));
		// Half is integer division of the result, so a roll of 9 shows 4.
		assertEquals(String.valueOf(result / 2), text(R.id.calc_half));
		assertTrue(text(R.id.calc_detail).endsWith(" = "));
		assertEquals("2d6 + 3", row(R.id.list_recent, 0, R.id.formula));
	}

	@Test
	public void switchSwapsDetailsAndHalfMax()
	{
		taps("N2 D6 calc_roll");
		assertEquals(View.VISIBLE, view(R.id.calc_detail).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.calc_half_max).getVisibility());
		taps("calc_switch");
		assertEquals(View.INVISIBLE, view(R.id.calc_detail).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.calc_half_max).getVisibility());
	}

	@Test
	public void saveStoresNamedRollAndCancelSavesNothing() throws Exception
	{
		taps("N2 D6 ADD N3 calc_save type:Fireball ok");
		assertEquals("Fireball", row(R.id.list_saved, 0, R.id.name));
		assertEquals("2d6 + 3", row(R.id.list_saved, 0, R.id.formula));
		// The file stores the formula without the spaces the display adds: 2d6 + 3 on screen is
		// 2d6+3 on disk.
		assertTrue(savedFile().contains("<name>Fireball</name><formula>2d6+3</formula>"));
		taps("calc_save type:Other cancel");
		// Cancel must add nothing, so Fireball is still the only row.
		assertEquals(1, list(R.id.list_saved).getChildCount());
	}

	@Test
	public void tapOnSavedRollRollsIt()
	{
		// The two clears empty both the formula and the result, so whatever appears afterwards
		// came from tapping the saved row.
		taps("N1 D20 calc_save type:Attack ok calc_clear calc_clear list_saved:0");
		assertEquals("1d20", text(R.id.calc_formula));
		assertFalse(text(R.id.calc_result).isEmpty());
	}

	@Test
	public void editModeShowsHandlesAndIgnoresTaps()
	{
		taps("N1 D20 calc_save type:Attack ok calc_clear calc_clear edit_saved");
		assertEquals("done", text(R.id.edit_saved));
		// isShown is used instead of getVisibility because it also requires every parent to be
		// visible.
		assertTrue(list(R.id.list_saved).getChildAt(0).findViewById(R.id.drag_handle).isShown());
		taps("list_saved:0");
		// In edit mode the row tap must not roll, so the formula stays as empty as the clears left
		// it.
		assertEquals("", text(R.id.calc_formula));
		taps("edit_saved");
		assertEquals("edit", text(R.id.edit_saved));
		assertFalse(list(R.id.list_saved).getChildAt(0).findViewById(R.id.remove_button).isShown());
	}

	@Test
	public void dragInEditModeMovesRowAndFile() throws Exception
	{
		taps("N1 D20 calc_save type:Attack ok calc_clear N2 D6 calc_save type:Damage ok");
		// Outside edit mode the drag word is refused and tap returns the reason without moving
		// anything.
		assertEquals("dragging is off", RunApp.tap("drag:1:0"));
		taps("edit_saved drag:1:0");
		assertEquals("Damage", row(R.id.list_saved, 0, R.id.name));
		// The file follows the list order, so Damage, now row 0, is written before Attack.
		assertTrue(savedFile().indexOf("Damage") < savedFile().indexOf("Attack"));
	}

	@Test
	public void deleteAsksAndOnlyYesRemoves() throws Exception
	{
		taps("N1 D20 calc_save type:Attack ok edit_saved remove_button");
		assertEquals("Delete Roll?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		taps("cancel");
		assertEquals(1, list(R.id.list_saved).getChildCount());
		// After cancel the row and its remove button are still shown, so the same button can be
		// pressed again.
		taps("remove_button ok");
		assertEquals(0, list(R.id.list_saved).getChildCount());
		assertFalse(savedFile().contains("Attack"));
	}

	@Test
	public void recentTapRollsAgainAndClearEmpties()
	{
		taps("N2 D6 calc_roll calc_clear calc_clear list_recent:0");
		assertEquals("2d6", text(R.id.calc_formula));
		assertFalse(text(R.id.calc_result).isEmpty());
		taps("clear_recent");
		assertEquals(0, list(R.id.list_recent).getChildCount());
	}

	@Test
	public void settingsToggleSoundAndSwitchTheme()
	{
		// Since one press of the neutral button turns sound off, it must have been on before.
		taps("N2 D6 settings neutral");
		assertFalse(Master.getInstance().isSoundEnabled());
		// pick:1 is the second theme row, LIGHT in enum order, and picking it recreates the
		// activity; the formula and the C label still come back, because the formula is kept in a
		// static field.
		taps("settings pick:1");
		assertEquals(Master.Theme.LIGHT, Master.getInstance().getTheme());
		assertNotNull(view(R.id.colored_menu));
		assertEquals("2d6", text(R.id.calc_formula));
		assertEquals("C", text(R.id.calc_clear));
	}

	@Test
	public void savedRollsAreReadBackAtNextStart()
	{
		taps("N2 D6 calc_save type:Damage ok");
		// Emptying the in-memory list means the row checked below can only come from the file
		// being read at the next start.
		Master.getInstance().mSaved.clear();
		// the next start of the app: its Application, then its activity
		RuntimeEnvironment.getApplication().onCreate();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Damage", row(R.id.list_saved, 0, R.id.name));
	}
}
