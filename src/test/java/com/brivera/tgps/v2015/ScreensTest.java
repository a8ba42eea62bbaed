/*
 * Exercises the side-panel feature screens under Robolectric, using AppTest helpers to open a
 * drawer row, feed fixes and wait for background work. AddressBook is an in-memory SQLite content
 * provider that contact() registers under the contacts authority, so contact rows can be written
 * and read back through the app's ContentResolver. serve() starts a loopback HTTP server that
 * records each request line and answers every request with a fixed body; the tracking and pursuit
 * tests poll it. Tests set static fields on screen and Settings classes and reset many of them at
 * the end, because those values outlive a single test.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivera.ar.ArMain;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 30-38: the feature screens of the side panel */
public class ScreensTest extends AppTest
{
	/** The phone's address book as the contacts provider keeps it: raw contacts and their data rows */
	public static class AddressBook extends ContentProvider
	{
		/**
		 * In-memory database created by onCreate; each table is reached through the first path
		 * segment of the URI.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate()
		{
			db = SQLiteDatabase.create(null);
			// Table names match the first path segment of RawContacts.CONTENT_URI and
			// Data.CONTENT_URI; data1 is the column behind both Phone.NUMBER and Note.NOTE.
			db.execSQL("create table raw_contacts (_id integer primary key, display_name text)");
			db.execSQL("create table data (_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text, data1 text)");
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] columns, String where, String[] args, String order)
		{
			// A URI with a second segment, such as Phone.CONTENT_URI (data/phones), is narrowed to
			// phone rows by adding a mimetype condition. The first segment still picks the table.
			if (u.getPathSegments().size() > 1)
			{
				where = DatabaseUtils.concatenateWhere(where, "mimetype = ?");
				args = DatabaseUtils.appendSelectionArgs(args, new String[] { Phone.CONTENT_ITEM_TYPE });
			}
			return db.query(u.getPathSegments().get(0), columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri u, ContentValues v)
		{
			// For example, raw contact 1 is stored with contact_id 101, so a lookup that uses one
			// id where the other is expected finds no row.
			if (v.containsKey("raw_contact_id"))
				v.put("contact_id", v.getAsLong("raw_contact_id") + 100); // as on phones, the joined contact has its own id
			// The new row id is appended to the URI; contact() reads it back with
			// ContentUris.parseId.
			return ContentUris.withAppendedId(u, db.insert(u.getPathSegments().get(0), null, v));
		}

		@Override
		public int delete(Uri u, String where, String[] args)
		{
			return db.delete(u.getPathSegments().get(0), where, args);
		}

		@Override
		public int update(Uri u, ContentValues v, String where, String[] args)
		{
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri u)
		{
			return null;
		}
	}

	/**
	 * Registers the provider, inserts a raw contact with the given display name, then adds two
	 * data rows: a phone number and the note. Returns the raw contact id that notes() takes.
	 */
	long contact(String name, String note)
	{
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
		// Each pair holds a mimetype and a value. Note.NOTE names data1, the column that also
		// holds the phone number, so one key serves both rows.
		for (String[] d : new String[][] { { Phone.CONTENT_ITEM_TYPE, "555 0100" }, { Note.CONTENT_ITEM_TYPE, note } })
		{
			v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			v.put(ContactsContract.Data.MIMETYPE, d[0]);
			v.put(Note.NOTE, d[1]);
			cr.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	String notes(long id)
	{
		// Data.CONTENT_URI has a single segment, so the provider adds no phone filter; the
		// selection itself keeps only note rows.
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id = ? AND mimetype = ?",
			new String[] { String.valueOf(id), Note.CONTENT_ITEM_TYPE }, null);
		// Each note is followed by '|': one note gives "Likes maps|", and no notes give "".
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndex(Note.NOTE))).append('|');
		c.close();
		return sb.toString();
	}

	/**
	 * Builds the row view with no recycled view and joins text1 to text3, each followed by '|'. A
	 * missing view is skipped, while an empty one still adds a '|', so "Alice||" means a name
	 * above an empty second line.
	 */
	static String row(ListView lv, int i)
	{
		View v = lv.getAdapter().getView(i, null, lv);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3 })
			if (v.findViewById(id) != null)
				sb.append(((TextView) v.findViewById(id)).getText()).append('|');
		return sb.toString();
	}

	void tapRow(ListView lv, int i)
	{
		// idle() runs the work the click posts before the caller checks the result.
		shadowOf(lv).performItemClick(i);
		idle();
	}

	void tap(PreferenceActivity a, String key)
	{
		ListView lv = a.getListView();
		// Every row whose preference key matches is tapped; an unknown key taps nothing. Each
		// adapter item must be a Preference.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				tapRow(lv, i);
	}

	/**
	 * Opens the text preference's dialog, types the text and presses OK on the newest alert
	 * dialog, so the value is stored as a user's entry would be.
	 */
	void type(PreferenceActivity a, String key, String text)
	{
		tap(a, key);
		((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Server from the latest serve() call; stopServer stops only this one after each test.
	 */
	HttpServer s;

	@After
	public void stopServer()
	{
		if (s != null)
			s.stop(0);
	}

	/**
	 * Port 0 lets the system choose a free loopback port. Each request is recorded as "METHOD URI"
	 * on the server's thread, so callers pass a CopyOnWriteArrayList that the test thread reads.
	 * The returned URL always ends in /p.
	 */
	String serve(String reply, List<String> got) throws Exception
	{
		s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			got.add(x.getRequestMethod() + " " + x.getRequestURI());
			x.sendResponseHeaders(200, reply.length());
			x.getResponseBody().write(reply.getBytes());
			x.close();
		});
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/p";
	}

	/** Job 30 */
	@Test
	public void streetViewFollowsPositionAndSavesItAsWaypoint() throws Exception
	{
		Act_StreetView.MovingPaused = 0;
		drawer(4);
		Act_StreetView sv = started(Act_StreetView.class);
		// fix() takes latitude, longitude, altitude in metres, speed and bearing, as the later
		// tracking query shows.
		fix(37.975, 23.735, 120, 0, 90);
		assertEquals(37.975, sv.svp.getLocation().position.latitude, 1e-9);
		assertEquals(90, sv.svp.getPanoramaCamera().bearing, 0);
		// The import command stores the panorama's position as a waypoint and opens the waypoint
		// list. The file keeps longitude as x and latitude as y.
		menu(sv, R.id.mm_import);
		started(Act_Waypoints.class);
		String w = new String(Files.readAllBytes(Paths.get(Func.GetWaypointsXML(false))));
		assertTrue(w, w.contains("x=\"23.735\"") && w.contains("y=\"37.975\""));
	}

	/** Job 30 rules: a track steps within its ends and tells its directions; a pick hands the spot to the map */
	@Test
	public void streetViewStepsTrackWithinEndsAndPicksSpot()
	{
		TRACK t = new TRACK();
		// Three points 0.01° of longitude apart, at 23.70, 23.71 and 23.72; only the middle one
		// carries directions.
		for (int i = 0; i < 3; i++)
			t.w.add(new WAYPOINT(23.7 + i / 100.0, 37.9, 0));
		t.w.get(1).directions = "Turn left";
		Act_StreetView.PlayTo = t;
		Func.Start(Act_StreetView.class);
		Act_StreetView sv = started(Act_StreetView.class);
		// Stepping back from the first point stays there.
		menu(sv, R.id.mm_prev);
		assertEquals(23.7, sv.svp.getLocation().position.longitude, 1e-9);
		menu(sv, R.id.mm_next);
		assertEquals("Turn left", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Two steps from point 2 land on point 3 and then stay there, so the title reads 3/3.
		menu(sv, R.id.mm_next);
		menu(sv, R.id.mm_next);
		assertEquals(23.72, sv.svp.getLocation().position.longitude, 1e-9);
		assertTrue(sv.getTitle().toString(), sv.getTitle().toString().contains("3/3"));
		Act_StreetView.PlayTo = null;
		// In pick mode the screen opens on the current fix (23.75), and OK hands that spot to the
		// map through WypFromSV.
		Act_StreetView.Pick = true;
		fix(37.9, 23.75, 0, 0, 0);
		Func.Start(Act_StreetView.class);
		sv = started(Act_StreetView.class);
		menu(sv, R.id.mm_ok);
		assertTrue(sv.isFinishing());
		assertEquals(23.75, Act_Map.WypFromSV.x, 1e-9);
		Act_Map.WypFromSV = null;
	}

	/** Job 31 */
	@Test
	public void contactTakesCurrentPositionIsGoneToAndLosesIt()
	{
		// Mode 0 writes positions as longitude, latitude, altitude, as in "GPS 23.735 37.975
		// 120.0".
		Settings.XYZMode = 0;
		long id = contact("Alice", "Likes maps");
		fix(37.975, 23.735, 120, 0, 0);
		drawer(5);
		Act_Contacts c = started(Act_Contacts.class);
		ListView lv = c.findViewById(R.id.list);
		assertEquals("Alice||", row(lv, 0));
		tapRow(lv, 0);
		// The first choice stores the current fix as an extra note row next to the existing note.
		pick(0);
		assertEquals("Likes maps|GPS 23.735 37.975 120.0|", notes(id));
		assertTrue(row(lv, 0), row(lv, 0).startsWith("Alice|23.73"));
		// The new fix is at 38.0, yet the route's point 1 is at 37.975, the contact's stored
		// position.
		fix(38.0, 23.7, 100, 0, 0);
		tapRow(lv, 0);
		pick(0);
		pick(0);
		started(Act_Map.class);
		assertEquals(37.975, Running.RunningTrack.w.get(1).y, 1e-5);
		// Clears the route that going to the contact started, so it does not carry into later
		// tests.
		Running.RunningTrack = null;
		Running.RunningMethod = 0;
		// A long press, then the second choice, removes only the GPS note; the row's second line
		// is empty again.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		idle();
		pick(1);
		assertEquals("Likes maps|", notes(id));
		assertEquals("Alice||", row(lv, 0));
	}

	/** Job 32 */
	@Test
	public void satellitesShowInSkyPlotAndList()
	{
		drawer(6);
		Act_Satellites s = started(Act_Satellites.class);
		// The first four values of each satellite are its number, S/N, elevation and azimuth.
		host().simulateSatellites(new float[] { 12, 34.5f, 45, 90, 1 }, new float[] { 7, 20, 10, 200, 0 });
		idle();
		ListView lv = s.findViewById(R.id.list);
		// The list shows satellite 7 before 12, not in the order they were simulated; sky-plot
		// labels are two-digit, as in "07".
		assertEquals("7 (20.0 S/N)|Az: 200 Ele: 10|", row(lv, 0));
		assertEquals("12 (34.5 S/N)|Az: 90 Ele: 45|", row(lv, 1));
		assertEquals("07\n12\n", drawnText(s.findViewById(R.id.sats)));
		List<Float> y = new java.util.ArrayList<>();
		// This canvas records only the y of each label it is asked to draw.
		s.findViewById(R.id.sats).draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float ty, android.graphics.Paint paint)
			{
				y.add(ty);
			}
		});
		assertTrue("12 at 45 degrees is nearer the centre than 07 at 10: " + y, y.get(1) > y.get(0));
	}

	/** Job 33 */
	@Test
	public void flightInstrumentsShowSpeedAltitudeAndHeading()
	{
		Settings.SpeedModeView = 0;
		Settings.DistanceModeViewShort = 0;
		drawer(7);
		Act_Flight f = started(Act_Flight.class);
		// With speed mode 0, 50 m/s shows as 50 × 3.6 = 180, above altitude 1500 and heading 135.
		fix(37.975, 23.735, 1500, 50, 135);
		String t = drawnText(((ViewGroup) f.findViewById(R.id.layout)).getChildAt(0));
		assertEquals("180\n1500\n135\n", t);
	}

	/** Job 34 */
	@Test
	public void augmentedRealityShowsDirectionToWaypoint()
	{
		// Bob's note puts him 0.005° north and 0.005° east of the later fix: about 556 m and 439
		// m, so about 708 m away.
		contact("Bob", "GPS 23.7400 37.9800 0");
		// The orientation sensor is added before the AR screen opens.
		Sensor o = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(Act_Main.sm).addSensor(o);
		ArMain.m = null;
		fix(37.975, 23.735, 100, 0, 0);
		drawer(5);
		ListView lv = started(Act_Contacts.class).findViewById(R.id.list);
		tapRow(lv, 0);
		// The contact's third choice opens the AR view.
		pick(2);
		ArMain ar = started(ArMain.class);
		// The user switches away and back: heading and position keep coming
		opened.get(opened.size() - 1).pause().resume();
		ViewGroup root = (ViewGroup) ar.findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
		// Runs the surface callbacks by hand; ArMain.camera is read only after they have run.
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((android.view.SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		android.hardware.Camera.Parameters cp = ArMain.camera.getParameters();
		cp.set("horizontal-view-angle", "60");
		ArMain.camera.setParameters(cp);
		fix(37.975, 23.735, 100, 0, 0);
		// The first orientation value, 270, is the heading the AR view is given.
		shadowOf(Act_Main.sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(o).setValues(new float[] { 270, 0, 0 }).setTimestamp(1).build());
		String t = drawnText(root.getChildAt(1));
		// The surface is destroyed before the assertion, so this cleanup still runs when the text
		// does not match.
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceDestroyed(h);
		ArMain.m = null;
		assertEquals("0.0\nBob 707.8 m\n", t);
	}

	/** Job 35 */
	@Test
	public void trackingSendsPositionToUsersUrl() throws Exception
	{
		List<String> got = new CopyOnWriteArrayList<>();
		String url = serve("OK", got);
		fix(37.975, 23.735, 120, 10, 90);
		drawer(9);
		Act_Tracking t = started(Act_Tracking.class);
		type(t, "trk_url", url);
		// Sets the tracking interval to one second, so the first request reaches the server
		// without a long wait.
		type(t, "trk_time", "1");
		// The first tap starts tracking and posts a notification; the tap after the wait stops it.
		tap(t, "trk_ok");
		assertNotNull(shadowOf(Act_Main.nm).getNotification(Act_Tracking.TID).contentIntent);
		until(() -> !got.isEmpty());
		tap(t, "trk_ok");
		Act_Tracking.Active = false;
		// The query carries x = longitude, y = latitude and z = altitude; km is 10 m/s × 3.6 =
		// 36.0, and be is the bearing.
		assertTrue(got.get(0), got.get(0).startsWith("GET /p?x=23.735&y=37.975&z=120.0&km=36.0"));
		assertTrue(got.get(0), got.get(0).contains("&be=90.0&"));
	}

	/** Job 36 */
	@Test
	public void pursuitShowsPolledTargetOnMap() throws Exception
	{
		// The reply is read as longitude, latitude and altitude.
		String url = serve("23.7 37.9 120", new CopyOnWriteArrayList<>());
		drawer(10);
		Act_Pursuit p = started(Act_Pursuit.class);
		type(p, "pur_url", url + "?who=a%2Fb");
		type(p, "pur_time", "1");
		tap(p, "pur_ok");
		assertNotNull(shadowOf(Act_Main.nm).getNotification(Act_Pursuit.TID).contentIntent);
		// The map is opened after pursuit has started; the marker shows up on a later poll.
		drawer(0);
		Act_Map m = started(Act_Map.class);
		until(() -> Act_Map.PursuitPoint != null && m.mMap.getMarkers().contains(Act_Map.PursuitPoint.gm));
		Marker k = Act_Map.PursuitPoint.gm;
		assertEquals(37.9, k.getPosition().latitude, 1e-9);
		assertEquals(23.7, k.getPosition().longitude, 1e-9);
		assertEquals(120, Act_Map.PursuitPoint.z, 0);
		// Tapping pursuit again stops it and takes the marker off the map.
		tap(p, "pur_ok");
		assertFalse(m.mMap.getMarkers().contains(k));
		Act_Pursuit.Active = false;
	}

	/** Job 36 rules: a reply without altitude keeps the target at 0 m; one that is no position ends pursuit */
	@Test
	public void pursuitReplyWithoutAltitude() throws Exception
	{
		// A reply that is not a position ends pursuit, which can then start again
		Act_Pursuit.PursuitURL = serve("busy", new CopyOnWriteArrayList<>());
		drawer(10);
		Act_Pursuit p = started(Act_Pursuit.class);
		tap(p, "pur_ok");
		// Only the non-position reply can end pursuit here, so this wait also shows that the first
		// run stopped.
		until(() -> !Act_Pursuit.Active);
		// The first server is stopped here, because the next serve() replaces s and stopServer
		// reaches only the last one.
		s.stop(0);
		Act_Pursuit.PursuitURL = serve("-58.4 -34.6", new CopyOnWriteArrayList<>());
		drawer(10);
		p = started(Act_Pursuit.class);
		tap(p, "pur_ok");
		// The new target is recognised by its latitude; with two numbers the reply is x = -58.4, y
		// = -34.6, and z stays 0.
		until(() -> Act_Map.PursuitPoint != null && Act_Map.PursuitPoint.y == -34.6);
		assertEquals(-58.4, Act_Map.PursuitPoint.x, 0);
		assertEquals(0, Act_Map.PursuitPoint.z, 0);
		tap(p, "pur_ok");
		assertNull(Act_Map.PursuitPoint);
	}

	/** Job 37 */
	@Test
	public void sensorListAndLiveValues()
	{
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(acc).setName("Accelerometer");
		SensorManager sm = Act_Main.sm;
		shadowOf(sm).addSensor(acc);
		drawer(11);
		ListView lv = started(Act_Sensors.class).findViewById(R.id.list);
		assertTrue(row(lv, 0), row(lv, 0).startsWith("Accelerometer|"));
		tapRow(lv, 0);
		// The screen turns with the values shown
		opened.get(opened.size() - 1).recreate();
		// The values arrive after the recreate, so the dialog must still be listening afterwards.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0.5f, 9.80665f }).setTimestamp(1).build());
		idle();
		ListView vl = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Each value is shown with six decimals: 0 gives "0.000000", and the third value, 9.80665,
		// gives "9.806650".
		assertEquals("0.000000|", row(vl, 0));
		assertEquals("9.806650|", row(vl, 2));
	}

	/** Job 38 */
	@Test
	public void nmeaSentencesAreDecodedAndGivePosition()
	{
		Settings.XYZMode = 0;
		// Position 4807.0380,N is 48° + 7.038′/60 = 48.1173, and 01131.0000,E is 11° + 31′/60 =
		// 11.516667; the altitude is 545.4 m.
		String gga = "$GPGGA,123519,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*47";
		drawer(12);
		ListView lv = started(Act_NmeaData.class).findViewById(R.id.list);
		host().simulateNmea(gga);
		host().simulateNmea("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
		host().simulateNmea(BluetoothNmeaTest.RMC);
		idle();
		assertEquals("$GPGGA|" + gga + "|123519 (11.516667 48.117300 545.4) Y 0.90 46.90|", row(lv, 0));
		assertTrue(row(lv, 1), row(lv, 1).endsWith("|KN: 5.5 KM/H: 10.2 MB 34.4 TB:54.7|"));
		assertTrue(row(lv, 2), row(lv, 2).endsWith("|081836 (145.122667 -37.860833 0.0) Y B:0.0 M:11.3 S:0.0|"));
		// Clears the last parsed GGA, then tapping the GGA row makes it the position source.
		GpsInformation.cGGA = new Act_NmeaData.GPS_GGA();
		tapRow(lv, 0);
		// No GGA parsed since: the fix keeps its own position
		fix(37.975, 23.735, 120, 0, 0);
		assertEquals(37.975, GpsInformation.Current.p.y, 0);
		// Once a GGA is parsed, the next fix takes its position and altitude instead of the fix's
		// own.
		host().simulateNmea(gga);
		fix(37.975, 23.735, 120, 0, 0);
		assertEquals(48.1173, GpsInformation.Current.p.y, 1e-9);
		assertEquals(11.516667, GpsInformation.Current.p.x, 1e-6);
		assertEquals(545.4, GpsInformation.Current.p.z, 1e-9);
		// Selecting the RMC row switches the source; its sentence gives -37.8608, 145.1227 and
		// bearing 0.
		tapRow(lv, 2);
		host().simulateNmea(BluetoothNmeaTest.RMC);
		fix(37.975, 23.735, 120, 0, 0);
		assertEquals(-37.8608, GpsInformation.Current.p.y, 1e-4);
		assertEquals(145.1227, GpsInformation.Current.p.x, 1e-4);
		assertEquals(0, GpsInformation.Current.p.Bearing, 0);
	}

	/** Job 2 rule: Maidenhead locators north-west and south-east of 0,0 */
	@Test
	public void maidenheadLocator()
	{
		// Arguments are longitude, then latitude. For example, (−77.0365 + 180) / 20 = 5.15 gives
		// field F, and (38.8977 + 90) / 10 = 12.9 gives M; the remainders 2.96 / 2 and 8.9 give
		// square 18.
		assertTrue(Func.OtherFormat(0, -77.0365, 38.8977, 0).startsWith("FM18lv55"));
		assertTrue(Func.OtherFormat(0, 151.2093, -33.8688, 0).startsWith("QF56od51"));
		// The same position in format 1 yields an empty string.
		assertEquals("", Func.OtherFormat(0, 151.2093, -33.8688, 1));
	}
}
