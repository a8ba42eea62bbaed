/*
 * Launches Act_Main the way the launcher would and saves a picture of its main screen. Storage,
 * permissions and the gps provider are prepared first, and the app's Google web services are
 * pointed at the root that MapsWebServer.Start returns. Act_Main is then set up, the location
 * prompt it raises is answered, and three gps positions go through the main looper. Finally the
 * window is drawn into target/start/main.png.
 */
package com.brivera.tgps.v2015;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.maps.api.MapsWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: what Android does when a user taps the launcher icon, with Robolectric as the host.
 * Run it with the README's start command; it writes target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = LegacyGpsHost.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Set before the activity is built, so anything it reads from Settings during setup
		// already sees this root.
		Settings.GoogleServicesRoot = MapsWebServer.Start();
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// As on a phone: the shared storage is mounted and the user has allowed the app to use it.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

		// setup() takes the activity through create, start and resume, so its location permission
		// request is already pending when it is answered below.
		ActivityController<Act_Main> c = Robolectric.buildActivity(Act_Main.class).setup();
		// The location prompt: the user accepts it.
		c.pause();
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The request code is read back from the activity's own last request, so the result is
		// delivered for the request it actually made.
		c.get().onRequestPermissionsResult(shadowOf(c.get()).getLastRequestedPermission().requestCode,
			new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		c.resume();

		// Each row is latitude, longitude and altitude in metres, and each step moves 0.0003
		// degrees north, 0.0004 degrees east and one metre up.
		double[][] fixes = { { 37.97500, 23.73500, 120 }, { 37.97530, 23.73540, 121 }, { 37.97560, 23.73580, 122 } };
		for (double[] f : fixes)
		{
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(f[0]);
			l.setLongitude(f[1]);
			l.setAltitude(f[2]);
			l.setSpeed(5);
			l.setBearing(45);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			// Idling after each position delivers it to the app's listeners before the next one is
			// sent.
			shadowOf(Looper.getMainLooper()).idle();
		}

		View v = c.get().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw real pixels, so the saved PNG shows the screen.
		v.draw(new Canvas(b));
		new File("target/start").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start/main.png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: target/start/main.png");
	}
}
