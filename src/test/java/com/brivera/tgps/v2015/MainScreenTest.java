/*
 * Drives the main activity through Robolectric and checks what the user would see: fixes from the
 * inherited fix helper redraw text views, long clicks open pickers whose choice is written to
 * t2s.xml and read back after a relaunch, panel rows and menu items start activities that are
 * checked by class name, and Back presses are judged by the latest toast and isFinishing. The
 * helpers read the text a view drew (drawn), read a saved setting from the XML file in the app
 * directory (setting), and name the next activity started once the main looper is idle (started).
 * The Settings fields are static and outlive a test, so tests set the modes they depend on before
 * they assert.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivera.ar.ArMain;
import com.brivera.xml.XML;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1-3 and 8: the main screen */
public class MainScreenTest extends AppTest
{
	/**
	 * Reads the text as the view drew it on screen, through the inherited drawnText, for the view
	 * with this id on the current main activity.
	 */
	String drawn(int id)
	{
		return drawnText(main.findViewById(id));
	}

	/** Presses Back on the main screen; the side panel's slide runs to its end as frames would run it */
	static void back(AppTest t)
	{
		// A down event followed by an up event makes one complete Back press, in the order a real
		// key delivers them.
		t.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		t.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		DrawerLayout d = t.main.findViewById(R.id.SlidingPanel);
		// 50 steps of 20 ms give one second of clock time, and each computeScroll moves the
		// drawer's slide one step, so the panel has settled fully open or closed before any
		// assertion; idle then runs the work the press posted.
		for (int i = 0; i < 50; i++)
		{
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			d.computeScroll();
		}
		t.idle();
	}

	static String setting(AppTest t, String element, String name)
	{
		// The setting is read from disk on every call, so it shows what the app saved and not the
		// value held in the static Settings fields.
		return new XML(new java.io.File(t.appDir(), "t2s.xml").getPath()).GetRootElement().el(element).FindVariableZ(name, false, true).GetValue();
	}

	String started()
	{
		// Idles first so an activity start posted by a click has happened; getNextStartedActivity
		// removes the intent it returns, so repeated calls go through the starts in order, and
		// with none pending getComponent is called on null and throws.
		idle();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** Job 1: each fix redraws position, altitude and speed */
	@Test
	public void liveFixRedrawsPositionSpeedAndTime()
	{
		// Mode 0 for both views gives the formats the contains checks below expect.
		Settings.XYZMode = 0;
		Settings.SpeedModeView = 0;
		fix(37.975, 23.735, 120, 10, 90);
		String t1 = drawn(R.id.t1);
		assertTrue(t1, t1.contains("23.735") && t1.contains("37.975") && t1.contains("120"));
		fix(37.976, 23.736, 130, 20, 90);
		t1 = drawn(R.id.t1);
		assertTrue(t1, t1.contains("23.736") && t1.contains("130"));
		String t2 = drawn(R.id.t2);
		// The second fix has speed 20, and 20 m/s × 3.6 = 72 km/h, the figure expected in t2 in
		// speed mode 0.
		assertTrue(t2, t2.contains("72"));
	}

	/** Job 2: long clicks on the position, speed and compass choose formats, kept in t2s.xml for the next launch */
	@Test
	public void longClickPickersSaveFormats()
	{
		Settings.XYZMode = 0;
		Settings.UTMMode = 0;
		Settings.SpeedModeView = 0;
		Settings.CompassMode = 0;
		// The sensors are registered before the activity is rebuilt so that the new instance finds
		// them when it starts; the controller at index 0 is removed from opened and taken through
		// pause, stop and destroy.
		SensorManager sm = app.getSystemService(SensorManager.class);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		opened.remove(0).pause().stop().destroy();
		main = open(Act_Main.class, new Intent(Intent.ACTION_MAIN));
		fix(37.975, 23.735, 120, 10, 90);
		assertTrue(drawn(R.id.compass).contains("90"));

		main.findViewById(R.id.t1).performLongClick();
		idle();
		pick(2);
		// Index 2 in the picker is saved as the string "2".
		assertEquals("2", setting(this, "appear", "xyz"));
		String utm = drawn(R.id.t1);
		// UTM zone for longitude 23.735 is floor((23.735 + 180) / 6) + 1 = 34, and latitude 37.975
		// falls in band S (32°N to 40°N); decimals are left out of the check.
		assertTrue(utm, utm.contains("34S") && utm.contains("740229.") && utm.contains("4206570."));
		fix(38.7223, -9.1393, 50, 10, 90);
		utm = drawn(R.id.t1);
		// For longitude -9.1393 the zone is floor(170.8607 / 6) + 1 = 29.
		assertTrue(utm, utm.contains("29S") && utm.contains("487890.") && utm.contains("4285969."));

		main.findViewById(R.id.t2).performLongClick();
		idle();
		pick(2);
		assertEquals("2", setting(this, "appear", "speed"));
		// Speed mode 2 shows the fix's 10 unconverted, in m/s.
		assertTrue(drawn(R.id.t2), drawn(R.id.t2).contains("10.0 m/s"));
		// Launched again, as a new process, the app reads the choices back
		opened.remove(0).pause().stop().destroy();
		// The statics are zeroed before the relaunch, so the formats checked next can only come
		// from t2s.xml.
		Settings.XYZMode = Settings.SpeedModeView = 0;
		main = open(Act_Main.class, new Intent(Intent.ACTION_MAIN));
		fix(37.975, 23.735, 120, 10, 90);
		assertTrue(drawn(R.id.t1).contains("740229.") && drawn(R.id.t2).contains("10.0 m/s"));

		main.findViewById(R.id.compass).performLongClick();
		idle();
		pick(2);
		assertEquals("2", setting(this, "appear", "compassmode"));
		String c = drawn(R.id.compass);
		assertTrue(c, c.contains("S") && !c.contains("90"));
		// Resets the three modes so later tests start from mode 0.
		Settings.XYZMode = 0;
		Settings.SpeedModeView = 0;
		Settings.CompassMode = 0;
	}

	/** Job 3: the side panel and the menu open every screen, day/night swaps colours, Back twice exits */
	@Test
	public void panelAndMenuOpenEveryScreenDayNightAndExit()
	{
		// Indexed by panel row. Row 3 is null because it answers with a picker instead of starting
		// an activity; rows 1 and 13 both open Act_Waypoints.
		Class<?>[] rows = {Act_Map.class, Act_Waypoints.class, Act_Tracks.class, null, Act_StreetView.class, Act_Contacts.class,
			Act_Satellites.class, Act_Flight.class, ArMain.class, Act_Tracking.class, Act_Pursuit.class, Act_Sensors.class,
			Act_NmeaData.class, Act_Waypoints.class, Act_Bluetooth.class, Act_Settings.class, Act_Help.class};
		for (int r = 0; r < rows.length; r++)
			if (rows[r] != null)
			{
				drawer(r);
				assertEquals(rows[r].getName(), started());
				if (rows[r] == Act_Waypoints.class)
					assertEquals(r == 13, Act_Waypoints.GSM);
			}
		// Parallel to screens: each menu item id must start the activity at the same index.
		int[] items = {R.id.mm_map, R.id.mm_waypoints, R.id.mm_tracks, R.id.mm_bluetooth, R.id.mm_options, R.id.mm_help};
		Class<?>[] screens = {Act_Map.class, Act_Waypoints.class, Act_Tracks.class, Act_Bluetooth.class, Act_Settings.class, Act_Help.class};
		for (int i = 0; i < items.length; i++)
		{
			menu(main, items[i]);
			assertEquals(screens[i].getName(), started());
		}

		// Starts from a known day palette so that each swap has a known result: one press gives a
		// black background, white text and the night drawable, and a second press restores black
		// text and the day drawable.
		Settings.FGColor = 0xff000000;
		Settings.BGColor = 0xffffffff;
		menu(main, R.id.mm_daynight);
		assertEquals(0xff000000, Settings.BGColor);
		assertEquals(0xffffffff, ((TextView) main.findViewById(R.id.dirtext)).getCurrentTextColor());
		assertEquals(R.drawable.night, shadowOf(main.findViewById(R.id.layout).getBackground()).getCreatedFromResId());
		menu(main, R.id.mm_daynight);
		assertEquals(0xff000000, ((TextView) main.findViewById(R.id.dirtext)).getCurrentTextColor());
		assertEquals(R.drawable.day, shadowOf(main.findViewById(R.id.layout).getBackground()).getCreatedFromResId());

		// The first Back only warns with press_exit and leaves the activity running; the second
		// finishes it.
		back(this);
		assertEquals(main.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(this);
		assertTrue(main.isFinishing());
	}

	/** Job 3 rule: Back first closes the side panel, then warns; after returning to the screen it warns again */
	@Test
	public void backClosesPanelThenWarnsAgainAfterReturning()
	{
		DrawerLayout d = main.findViewById(R.id.SlidingPanel);
		// The panel is open when the screen starts, so the first Back only closes it and no toast
		// appears yet.
		assertTrue(d.isDrawerOpen(android.view.Gravity.LEFT));
		back(this);
		assertFalse(d.isDrawerOpen(android.view.Gravity.LEFT));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		back(this);
		assertEquals(main.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the main controller clears the earlier warning, so the next Back
		// warns again instead of exiting.
		opened.get(0).pause().resume();
		back(this);
		assertFalse(main.isFinishing());
		back(this);
		assertTrue(main.isFinishing());
	}

	/** Job 8: the help screen from the side panel shows the help page */
	@Test
	public void helpShowsHelpPage()
	{
		// Row 16 is Help in the rows table of the panel test.
		drawer(16);
		Act_Help h = started(Act_Help.class);
		// The page is read from the last loadDataWithBaseURL call that Robolectric recorded for
		// the WebView.
		String page = shadowOf((WebView) h.findViewById(R.id.web1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h2>Help</h2>"));
		assertFalse(h.isFinishing());
	}
}
