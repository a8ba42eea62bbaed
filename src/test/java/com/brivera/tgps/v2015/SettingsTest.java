package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 40: the settings screen, and the settings file it rests on */
public class SettingsTest extends AppTest
{
	/** Taps a preference row and answers its dialog: the text for a text field, the row number for a list */
	static void edit(AppTest t, PreferenceActivity a, String key, String value)
	{
		DialogPreference p = (DialogPreference) a.findPreference(key);
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == p)
				shadowOf(lv).performItemClick(i);
		t.idle();
		AlertDialog d = (AlertDialog) p.getDialog();
		if (p instanceof EditTextPreference)
		{
			((EditTextPreference) p).getEditText().setText(value);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		else
			shadowOf(d.getListView()).performItemClick(Integer.parseInt(value));
		t.idle();
	}

	/** Job 40: choices on the settings screen reach Settings and t2s.xml when it closes */
	@Test
	public void settingsScreenStoresChoices()
	{
		drawer(15);
		PreferenceActivity s = started(Act_Settings.class);
		edit(this, s, "pr_cat3_speed", "3");
		edit(this, s, "pr_cat3_xyz", "1");
		edit(this, s, "pr_cat2_mut", "5");
		assertEquals("MpH", s.findPreference("pr_cat3_speed").getSummary());
		opened.remove(opened.size() - 1).pause().stop().destroy();
		assertEquals(main.getString(R.string.restart_required), ShadowToast.getTextOfLatestToast());
		assertEquals("3", MainScreenTest.setting(this, "appear", "speed"));
		assertEquals("1", MainScreenTest.setting(this, "appear", "xyz"));
		assertEquals("5", MainScreenTest.setting(this, "gps", "mut"));
		fix(37.975, 23.735, 120, 10, 90);
		assertTrue(drawnText(main.findViewById(R.id.t2)).contains("mph"));
		Settings.SpeedModeView = 0;
		Settings.XYZMode = 0;
		Settings.Gps_MinUpdateTime = 0;
	}

	/** Job 40 rule: a provider choice is stored at once, by name, and asks for a restart; after it the provider and distance are in effect */
	@Test
	public void providerChoiceStoredAtOnce()
	{
		drawer(15);
		PreferenceActivity s = started(Act_Settings.class);
		ListPreference p = (ListPreference) s.findPreference("pr_cat2_provider");
		edit(this, s, "pr_cat2_provider", String.valueOf(p.findIndexOfValue("network")));
		assertEquals("network", MainScreenTest.setting(this, "gps", "pr"));
		assertEquals("network", p.getSummary());
		assertTrue(Act_Settings.RequireRestart);
		edit(this, s, "pr_cat2_mum", "7");
		// The restart: the app is launched again, as a new process, and asks the network alone for fixes 7 m apart
		opened.remove(opened.size() - 1).pause().stop().destroy();
		Act_Settings.RequireRestart = false;
		opened.remove(0).pause().stop().destroy();
		Settings.Provider = "Both";
		Settings.Gps_MinUpdateMeters = 0;
		host().setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		main = open(Act_Main.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(0, host().getLocationRequests("gps").size());
		assertEquals(7f, host().getLocationRequests("network").get(0).getMinUpdateDistanceMeters(), 0);
		Settings.Provider = "Both";
		Settings.Gps_MinUpdateMeters = 0;
	}

	/** Job 40 rule: t2s.xml keeps every setting, the web services root included */
	@Test
	public void settingsRoundTripThroughFile()
	{
		String root = Settings.GoogleServicesRoot;
		Settings.LanguageIndex = 3;
		Settings.Provider = "network";
		Settings.Gps_MinUpdateTime = 7;
		Settings.GoogleServicesRoot = "http://127.0.0.1:1";
		Settings.UTMMode = 2;
		Settings.DistanceModeViewLong = 1;
		Act_Tracking.TrackingTimeSec = 25;
		Act_Pursuit.PursuitURL = "http://example.org/p";
		Settings.Save(main);
		defaults(root);
		Settings.Load(main);
		assertEquals(3, Settings.LanguageIndex);
		assertEquals("network", Settings.Provider);
		assertEquals(7, Settings.Gps_MinUpdateTime);
		assertEquals("http://127.0.0.1:1", Settings.GoogleServicesRoot);
		assertEquals(2, Settings.UTMMode);
		assertEquals(1, Settings.DistanceModeViewLong);
		assertEquals(25, Act_Tracking.TrackingTimeSec);
		assertEquals("http://example.org/p", Act_Pursuit.PursuitURL);
		defaults(root);
	}

	static void defaults(String root)
	{
		Settings.LanguageIndex = 0;
		Settings.Provider = "Both";
		Settings.Gps_MinUpdateTime = 0;
		Settings.GoogleServicesRoot = root;
		Settings.UTMMode = 0;
		Settings.DistanceModeViewLong = 0;
		Act_Tracking.TrackingTimeSec = 10;
		Act_Pursuit.PursuitURL = "";
	}

	/** Job 40 rule: values out of range or missing in t2s.xml fall back to the defaults */
	@Test
	public void badValuesInFileFallBack() throws Exception
	{
		String root = Settings.GoogleServicesRoot;
		Files.write(new File(appDir(), "t2s.xml").toPath(), ("<s><lang idx=\"11\"/><gps pr=\"\" mut=\"101\" mum=\"100\" gws=\"\"/>"
			+ "<appear/><trkprs trk_sec=\"0\" prs_sec=\"-5\"/></s>").getBytes("UTF-8"));
		Settings.Load(main);
		assertEquals(0, Settings.LanguageIndex);
		assertEquals("Both", Settings.Provider);
		assertEquals(0, Settings.Gps_MinUpdateTime);
		assertEquals(100, Settings.Gps_MinUpdateMeters);
		assertEquals(root, Settings.GoogleServicesRoot);
		assertEquals(10, Act_Tracking.TrackingTimeSec);
		assertEquals(10, Act_Pursuit.PursuitTimeSec);
		Settings.Gps_MinUpdateMeters = 0;
	}
}
