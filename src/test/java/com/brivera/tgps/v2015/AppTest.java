package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;

import com.google.maps.api.MapsWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user does: the launcher starts Act_Main with the permissions granted, the
 * shared storage mounted, the gps provider on and the web services pointed at the loopback stand-in. Helpers act as the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsHost.class)
public abstract class AppTest
{
	protected Application app;
	protected LocationManager lm;
	protected Act_Main main;
	final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void launch()
	{
		Settings.GoogleServicesRoot = MapsWebServer.Start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// As on a phone: the shared storage is mounted and holds the app's folder.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The device plays the app's sounds (Robolectric needs to be told their length).
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
		lm = (LocationManager) app.getSystemService(LocationManager.class);
		host().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = open(Act_Main.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void close()
	{
		// Leaving Act_Main with these set would end the process (Act_Main.onDestroy).
		Act_Settings.RequireRestart = false;
		Act_Tracks.InSimulation = false;
		for (int i = opened.size() - 1; i >= 0; i--)
			try { opened.get(i).pause().stop().destroy(); } catch (Throwable t) { }
		idle();
	}

	protected LegacyGpsHost host()
	{
		return Shadow.extract(lm);
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work the app hands to its own threads, running the main looper meanwhile */
	protected void until(java.util.function.BooleanSupplier done)
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			try { Thread.sleep(25); } catch (InterruptedException e) { }
			idle();
		}
		org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts an activity as Android does for the intent, and keeps it to be closed after the test */
	protected <T extends Activity> T open(Class<T> c, Intent i)
	{
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		opened.add(ac);
		idle();
		return ac.get();
	}

	/** Follows the activity start that the app asked for last */
	protected <T extends Activity> T started(Class<T> c)
	{
		idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return open(c, i);
	}

	/** A fix from the gps provider */
	protected void fix(double lat, double lon, double alt, float speed, float bearing)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		host().simulateLocation(l);
		idle();
	}

	protected void menu(Activity a, int id)
	{
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Taps a row of the side panel */
	protected void drawer(int row)
	{
		ListView lv = main.findViewById(R.id.leftpanel);
		shadowOf(lv).performItemClick(row);
		idle();
	}

	/** Taps a row of the picker dialog shown last */
	protected void pick(int row)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.list);
		shadowOf(lv).performItemClick(row);
		idle();
	}

	/** Answers the alert shown last with its positive button, typing text first when it asks for some */
	protected void answer(String text)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			Func.input.setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The text a view draws, a line for each drawText */
	protected static String drawnText(android.view.View v)
	{
		StringBuilder sb = new StringBuilder();
		v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint)
			{
				sb.append(text).append('\n');
			}
		});
		return sb.toString();
	}

	/** The app's folder on the storage */
	protected File appDir()
	{
		return Func.GetTracksRoot().getParentFile();
	}
}
