/*
 * Checks that settings survive a save and a fresh load through the properties file in a temporary
 * home folder, and that each getter gives a usable default when no file exists.
 */
package zendevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void moveHome() {
		// Runs before each test, so every preferences object the test builds uses a file in a new
		// empty folder.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@Test
	public void savedSettingsAreReadBackAtTheNextStart() {
		preferences prefs = new preferences();
		prefs.SetWidth(700);
		prefs.SetHeight(450);
		prefs.SetOriginX(30);
		prefs.SetOriginY(40);
		prefs.SetLocalDir("/data");
		prefs.SetHostname("liss.example");
		prefs.SetPort(4001);
		prefs.SetChannel("LHZ");
		// Two spaces check that leading whitespace survives the round trip; Properties escapes it
		// when storing and restores it when loading.
		prefs.SetLocation("  ");
		prefs.SetSecondsDuration(7200);
		prefs.SetUseLowpass(true);
		prefs.SavePreferences();

		// A second object reads the file anew, as the program does at its next start.
		preferences next = new preferences();
		assertEquals(700, next.GetWidth());
		assertEquals(450, next.GetHeight());
		assertEquals(30, next.GetOriginX());
		assertEquals(40, next.GetOriginY());
		assertEquals("/data", next.GetLocalDir());
		assertEquals("liss.example", next.GetHostname());
		assertEquals(4001, next.GetPort());
		assertEquals("LHZ", next.GetChannel());
		assertEquals("  ", next.GetLocation());
		assertEquals(7200, next.GetSecondsDuration());
		assertTrue(next.GetUseLowpass());
	}

	@Test
	public void missingFileGivesWorkingDefaults() {
		preferences prefs = new preferences();
		assertEquals(4000, prefs.GetPort());
		assertEquals("localhost", prefs.GetHostname());
		// LocalDir falls back to user.home, which is the temporary folder here.
		assertEquals(home.getRoot().getPath(), prefs.GetLocalDir());
		assertTrue(prefs.GetSecondsDuration() > 0);
		assertTrue(prefs.GetWidth() > 0 && prefs.GetHeight() > 0);
		assertFalse(prefs.GetUseLowpass());
	}
}
