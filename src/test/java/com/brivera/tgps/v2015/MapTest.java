/*
 * Exercises the map activity: openMap starts it from side panel row 0 and keeps its GoogleMap,
 * then tests drive menu items, marker and map callbacks, picker results and fixes, and check the
 * camera, markers, polylines, toasts and the files written for waypoints and tracks. The mapState
 * hook clears static fields of Act_Map, Running and Func before each test, because those fields
 * survive from one test to the next in the same process. Waypoints are written straight into the
 * waypoints XML before the map opens so that it loads them, and they are read back from the file
 * to check what the app saved. planRoute builds a three-stop route through the directions dialog,
 * and two tests share it.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivera.xml.XML;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 9-17: the map screen */
public class MapTest extends AppTest
{
	Act_Map m;
	GoogleMap gm;

	@Before
	public void mapState()
	{
		// Without these resets, a route, trail, recording or captured track left by an earlier
		// test would be drawn on the next map or change its menu.
		Act_Map.PrevCameraPosition = null; Act_Map.NavTo = null; Act_Map.TracksInMap.clear(); Act_Map.WanderingTrack = null;
		Act_Map.DirectionsTracks = null; Act_Map.Dir_CurrentTrack = null; Act_Map.Dir_From = null; Act_Map.Dir_To = null;
		Act_Map.Dir_Middle.clear(); Act_Map.Dir_Method = 0; Act_Map.Dir_AvH = false; Act_Map.Speaking = false;
		Running.RunningTrack = null; Running.RunningMethod = 0; Func.LastPlaceWy = null;
	}

	void openMap()
	{
		// Row 0 opens the map; mMap is read only after the activity has started.
		drawer(0);
		m = started(Act_Map.class);
		gm = m.mMap;
	}

	/** Picks an item of the options menu the map shows now */
	void item(int id)
	{
		// The menu is rebuilt from onCreateOptionsMenu on each call, so the assertion fails if the
		// current mode of the map does not offer the item, for example Accept outside capture
		// mode.
		RoboMenu shown = new RoboMenu(m);
		m.onCreateOptionsMenu(shown);
		assertNotNull("not in the menu", shown.findItem(id));
		menu(m, id);
	}

	static WAYPOINT w(String n, double lat, double lon)
	{
		// WAYPOINT takes longitude first and latitude second, and w reverses the order so that
		// callers can write latitude first; x is longitude and y is latitude.
		WAYPOINT w = new WAYPOINT(lon, lat);
		w.n = n;
		return w;
	}

	static void saveWaypoints(WAYPOINT... ws)
	{
		// Loads the current file, appends one "w" element for each waypoint as ToElement fills it,
		// and saves the file again, so earlier entries are kept.
		XML x = new XML(Func.GetWaypointsXML(false));
		for (WAYPOINT wy : ws)
		{
			XML.XMLElement e = new XML.XMLElement(x.GetRootElement(), "w");
			wy.ToElement(e);
			x.GetRootElement().AddElement(e);
		}
		x.Save(Func.GetWaypointsXML(false));
	}

	WAYPOINT savedWaypoint(String n)
	{
		// Returns the first stored waypoint with exactly this name, including the "\r\n" in the
		// names of place markers, or null when none matches.
		for (XML.XMLElement e : new XML(Func.GetWaypointsXML(false)).GetRootElement().GetChildren())
		{
			WAYPOINT wy = new WAYPOINT();
			wy.FromElement(e);
			if (n.equals(wy.n)) return wy;
		}
		return null;
	}

	Marker marker(String title)
	{
		for (Marker k : gm.getMarkers())
			if (title.equals(k.getTitle())) return k;
		// fail throws, so the return below is never reached.
		fail("no marker " + title);
		return null;
	}

	static void assertAt(double lat, double lon, LatLng p)
	{
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lon, p.longitude, 1e-9);
	}

	LatLng camera()
	{
		return gm.getCameraPosition().target;
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	void tapRow(Dialog d, int row)
	{
		// Clicks the row in the dialog's list and then idles so the handlers it posts have run.
		shadowOf((ListView) d.findViewById(R.id.list)).performItemClick(row);
		idle();
	}

	/** Answers the place picker the map started last */
	void placePicked(double lat, double lon, String name, String address)
	{
		Intent r = new Intent().putExtra("latitude", lat).putExtra("longitude", lon).putExtra("name", name).putExtra("address", address);
		// Delivers the result to the last activity the map started for a result;
		// getNextStartedActivityForResult also takes that start off the queue.
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, r);
		idle();
	}

	/**
	 * Directions from the fix through the saved waypoint Stop (added from its marker) to a searched place,
	 * walking, avoiding highways, with every button of the dialog's row inside it and wide enough to press; returns the list of routes
	 */
	Dialog planRoute()
	{
		// Stop is 0.01° north of the fix given below.
		saveWaypoints(w("Stop", 37.985, 23.735));
		openMap();
		fix(37.975, 23.735, 100, 0, 0);
		// Clicking Stop's info window opens its options; the two picks lead into the directions
		// dialog, which dirFrg.dlg holds.
		gm.getOnInfoWindowClickListener().onInfoWindowClick(marker("Stop"));
		idle();
		pick(5);
		pick(1);
		Dialog df = m.dirFrg.dlg;
		click(df, R.id.methodbutton);
		pick(1);
		// Avoid highways sets Dir_AvH, which the route test checks.
		click(df, R.id.avhbutton);
		// Row 2 is the destination, and the pick sends the search whose result placePicked
		// delivers as Museum.
		tapRow(df, 2);
		pick(1);
		placePicked(37.985, 23.745, "Museum", "Museum Street 1");
		for (int id : new int[] { R.id.methodbutton, R.id.avhbutton, R.id.avtbutton, R.id.avfbutton, R.id.avlbutton, R.id.gobutton })
		{
			View b = df.findViewById(id);
			android.graphics.Rect r = new android.graphics.Rect();
			// A visible rect whose width equals the view's full width means the dialog does not
			// clip the button; 48 dp is turned into pixels with the display density, for example
			// 72 px at density 1.5.
			assertTrue("off the dialog or under 48 dp: " + b, b.getGlobalVisibleRect(r) && r.width() == b.getWidth() && b.getWidth() >= 48 * b.getResources().getDisplayMetrics().density);
		}
		click(df, R.id.gobutton);
		// Go starts a request that answers later; the wait ends when the routes are stored and the
		// newest dialog is the routes list.
		until(() -> Act_Map.DirectionsTracks != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
		return ShadowDialog.getLatestDialog();
	}

	void click(Dialog d, int id)
	{
		d.findViewById(id).performClick();
		idle();
	}

	static String rowText(Dialog d, int row, int id)
	{
		ListView lv = d.findViewById(R.id.list);
		// getView with a null convertView builds a new row view from the adapter, so the text is
		// read without the list being laid out.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	/** Job 9 */
	@Test
	public void followLockLayersAndClear()
	{
		saveWaypoints(w("Home", 37.97, 23.73));
		openMap();
		fix(37.975, 23.735, 100, 10, 0);
		assertAt(37.975, 23.735, camera());
		// The lock freezes the camera at the last fix, and unlocking moves it at once to the
		// newest fix.
		item(R.id.mm_lock);
		fix(37.985, 23.745, 100, 10, 0);
		assertAt(37.975, 23.735, camera());
		item(R.id.mm_lock);
		assertAt(37.985, 23.745, camera());
		item(R.id.mm_maptype);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
		item(R.id.mm_traffic);
		assertFalse(gm.isTrafficEnabled());
		boolean buildings = gm.isBuildingsEnabled();
		item(R.id.mm_3d);
		assertEquals(!buildings, gm.isBuildingsEnabled());
		// The single marker is Home, loaded from the file.
		assertEquals(1, gm.getMarkers().size());
		item(R.id.mm_clear);
		assertTrue(gm.getMarkers().isEmpty());
	}

	/** Job 10; a place imported from its marker is saved while the map stays behind, and shown and kept on return */
	@Test
	public void savedWaypointsTapAndDrag()
	{
		saveWaypoints(w("Home", 37.97, 23.73), w("Work", 37.99, 23.75));
		openMap();
		assertEquals(2, gm.getMarkers().size());
		item(R.id.mm_place);
		placePicked(38.0, 23.7, "Park", "Park Road 2");
		// A place marker is titled with its name and address joined by "\r\n".
		gm.getOnInfoWindowClickListener().onInfoWindowClick(marker("Park\r\nPark Road 2"));
		idle();
		// This choice saves the place and opens Act_Waypoints; the map is then paused and resumed
		// as if the user came back to it.
		pick(6);
		started(Act_Waypoints.class);
		for (org.robolectric.android.controller.ActivityController<?> c : opened) if (c.get() == m) c.pause().resume();
		idle();
		assertTrue(gm.getMarkers().stream().anyMatch(k -> k.getTitle().equals("Park\r\nPark Road 2") && k.getAlpha() == 1f));
		fix(37.975, 23.735, 100, 0, 0);
		Marker home = marker("Home");
		// false leaves the default marker click behaviour to the map.
		assertFalse(gm.getOnMarkerClickListener().onMarkerClick(home));
		// The snippet shows the longitude, then the latitude, then the distance in metres from the
		// fix.
		assertTrue(home.getSnippet(), home.getSnippet().matches("23\\.73.*37\\.97.* - \\d+.*m \\(Click for more options\\)"));
		home.setPosition(new LatLng(37.96, 23.72));
		// Only the dragged waypoint moves in the file; Work and Park keep the values they had.
		m.onMarkerDragEnd(home);
		assertEquals(37.96, savedWaypoint("Home").y, 1e-9);
		assertEquals(23.72, savedWaypoint("Home").x, 1e-9);
		assertEquals(37.99, savedWaypoint("Work").y, 1e-9);
		assertEquals(38.0, savedWaypoint("Park\r\nPark Road 2").y, 1e-9);
		assertAt(37.96, 23.72, marker("Home").getPosition());
	}

	/** Job 11 */
	@Test
	public void showSavedWaypointAndTrack()
	{
		saveWaypoints(w("Home", 37.97, 23.73));
		TRACK t = new TRACK();
		t.w.add(w("Walk", 38.01, 23.80));
		t.w.add(w("", 38.02, 23.81));
		t.w.add(w("", 38.03, 23.80));
		Act_Tracks.SaveTrack(Func.GetTracksRoot() + "/walk.xml", t, null);
		openMap();
		item(R.id.mm_clear);
		item(R.id.mm_addwaypoint);
		pick(0);
		assertAt(37.97, 23.73, marker("Home").getPosition());
		assertAt(37.97, 23.73, camera());
		item(R.id.mm_addtrack);
		pick(0);
		// The track is drawn after a delay, hence the wait; the camera ends on the first point of
		// the track.
		until(() -> gm.getPolylines().size() == 1);
		assertEquals(3, gm.getPolylines().get(0).getPoints().size());
		assertAt(38.03, 23.80, gm.getPolylines().get(0).getPoints().get(2));
		assertAt(38.01, 23.80, camera());
	}

	/** Job 12: sin(1.5 * 60) * cos(3 * 60) on the stand-in's terrain gives 500 - 400 m */
	@Test
	public void elevationOfThePosition()
	{
		openMap();
		fix(1.5, 3, 0, 0, 0);
		item(R.id.mm_elevation);
		assertEquals(String.format("%.2f m", 100.0), toast());
	}

	/** Job 13 */
	@Test
	public void tappedAndDraggedPointsAreGeocoded()
	{
		openMap();
		item(R.id.mm_capture);
		// In capture mode each tap adds a point named with five decimals and shows that name in a
		// toast; after a drag the point is renamed from its new position.
		m.onMapClick(new LatLng(37.975, 23.735));
		assertEquals("Point 37.97500, 23.73500", toast());
		Marker k = marker("Point 37.97500, 23.73500");
		k.setPosition(new LatLng(37.98, 23.74));
		m.onMarkerDragEnd(k);
		assertEquals("Point 37.98000, 23.74000", m.CapturedWaypoints.get(0).n);
	}

	static File[] tracks(String prefix)
	{
		// listFiles returns null rather than an empty array when the tracks directory is missing.
		return Func.GetTracksRoot().listFiles((d, n) -> n.startsWith(prefix));
	}

	/** Job 14 (follow: in followRouteWithVoice) */
	@Test
	public void planRouteListStepsPreviewAndSave()
	{
		Dialog routes = planRoute();
		Dialog df = m.dirFrg.dlg;
		assertEquals(main.getString(R.string.current_position), rowText(df, 0, R.id.text1));
		assertEquals("Stop", rowText(df, 1, R.id.text1));
		assertEquals("Museum Street 1", rowText(df, 2, R.id.text1));
		assertEquals("Straight line", rowText(routes, 0, R.id.text1));
		// 1988 m shows as 2.0 Km, and 1432 s is 23 min 52 s, the totals that routeReplyWithStops
		// asserts for the same route.
		assertEquals("2.0 Km (00:23:52)", rowText(routes, 0, R.id.text2));
		assertTrue(Act_Map.Dir_AvH);
		tapRow(routes, 0);
		assertEquals(1, gm.getPolylines().size());
		item(R.id.mm_showdirections);
		Dialog steps = ShadowDialog.getLatestDialog();
		assertEquals(3, ((ListView) steps.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("Head to 37.98500,23.73500", rowText(steps, 0, R.id.text1));
		assertEquals("Head to 37.98500,23.74500", rowText(steps, 1, R.id.text1));
		item(R.id.mm_streetview);
		Act_StreetView sv = started(Act_StreetView.class);
		fix(37.99, 23.75, 100, 0, 0);
		// The street view stays where it opened, at the first fix, after a later fix arrives.
		assertAt(37.975, 23.735, sv.svp.getLocation().position);
		item(R.id.mm_import);
		// Import saves the chosen route as a single ttr_ track that runs from the fix to Museum.
		File[] f = tracks("ttr_");
		assertEquals(1, f.length);
		TRACK t = Act_Tracks.LoadTrack(f[0].toString());
		assertEquals(37.975, t.w.get(0).y, 1e-9);
		assertEquals(37.985, t.w.get(t.w.size() - 1).y, 1e-9);
		assertEquals(23.745, t.w.get(t.w.size() - 1).x, 1e-9);
	}

	/** Job 15 */
	@Test
	public void captureWaypointsRouteAndArea()
	{
		openMap();
		item(R.id.mm_capture);
		m.onMapClick(new LatLng(37.975, 23.735));
		m.onMapClick(new LatLng(37.976, 23.735));
		item(R.id.mm_accept);
		pick(1);
		assertNotNull(savedWaypoint("Point 37.97600, 23.73500"));
		assertAt(37.976, 23.735, marker("Point 37.97600, 23.73500").getPosition());
		// Three taps: 0.001° north is about 111.2 m, and 0.001° east at 37.976° is about 111.2 ×
		// cos(37.976°) ≈ 87.7 m, so the line measures 198.8 m and the triangle covers about half
		// of 111.2 × 87.7 m².
		item(R.id.mm_capture);
		m.onMapClick(new LatLng(37.975, 23.735));
		m.onMapClick(new LatLng(37.976, 23.735));
		m.onMapClick(new LatLng(37.976, 23.736));
		item(R.id.mm_toggle);
		assertEquals(1, gm.getPolylines().size());
		assertEquals("198.8m", toast());
		item(R.id.mm_toggle);
		assertEquals(1, gm.getPolygons().size());
		assertTrue(gm.getPolylines().isEmpty());
		assertEquals("4873 m\u00b2", toast());
		item(R.id.mm_accept);
		pick(0);
		// Choosing 0 saves the shape as a t0_ track and not as waypoints.
		File[] f = tracks("t0_");
		assertEquals(1, f.length);
		TRACK t = Act_Tracks.LoadTrack(f[0].toString());
		assertEquals(37.975, t.w.get(0).y, 1e-9);
		assertEquals(23.736, t.w.get(t.w.size() - 1).x, 1e-9);
	}

	/** Job 16 (trail) */
	@Test
	public void trailWithDistanceBack()
	{
		openMap();
		fix(37.975, 23.735, 100, 5, 0);
		item(R.id.mm_wanderer);
		fix(37.976, 23.735, 100, 5, 0);
		fix(37.977, 23.735, 100, 5, 0);
		assertEquals(1, gm.getPolylines().size());
		assertEquals(3, gm.getPolylines().get(0).getPoints().size());
		// The trail started at 37.975 and the last fix is 0.002° north of it, 2 × 111.2 = 222.4 m
		// back.
		assertTrue(drawnText(m.findViewById(R.id.text)).contains("- 222.4m"));
		item(R.id.mm_wanderer);
		assertTrue(gm.getPolylines().isEmpty());
	}

	/** Jobs 14 (follow) and 16 (voice) */
	@Test
	public void followRouteWithVoice()
	{
		Dialog routes = planRoute();
		// Run and Save before a route is chosen do nothing
		routes.dismiss();
		item(R.id.mm_run);
		item(R.id.mm_import);
		assertEquals(0, Running.RunningMethod);
		assertEquals(0, tracks("ttr_").length);
		tapRow(routes, 0);
		item(R.id.mm_run);
		assertEquals(3, Running.RunningMethod);
		// The run adds a second polyline beside the route already drawn.
		assertEquals(2, gm.getPolylines().size());
		item(R.id.mm_voice);
		// Fixes are fed, at most 30, until the app has queued a sentence; the engine's init is
		// then reported as a success, which lets the queued text be spoken.
		for (int i = 0; i < 30 && (TTS.SpeakString == null || TTS.SpeakString.isEmpty()); i++)
			fix(37.975, 23.735, 100, 0, 0);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		until(() -> tts.getLastSpokenText() != null);
		assertEquals("Head to 37.98500,23.74500", tts.getLastSpokenText());
		// Ends the run this test started.
		Running.RunningEnd(m, 0, 0);
	}

	/** Job 17 */
	@Test
	public void searchAndPlaceAreMarked()
	{
		openMap();
		item(R.id.mm_search);
		// A search result is titled by its name only; a place result is titled by name and
		// address.
		placePicked(37.99, 23.76, "Museum", "Museum Street 1");
		assertAt(37.99, 23.76, marker("Museum").getPosition());
		assertAt(37.99, 23.76, camera());
		item(R.id.mm_place);
		placePicked(38.0, 23.7, "Park", "Park Road 2");
		assertAt(38.0, 23.7, marker("Park\r\nPark Road 2").getPosition());
		assertAt(38.0, 23.7, camera());
	}

	/** Rule (14, 15): encoded step lines decode to points, signs and long deltas included; a cut string throws */
	@Test
	public void decodePoly()
	{
		List<WAYPOINT> p = Google.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals(3, p.size());
		assertEquals(38.5, p.get(0).y, 1e-9);
		assertEquals(-120.2, p.get(0).x, 1e-9);
		assertEquals(40.7, p.get(1).y, 1e-9);
		assertEquals(-120.95, p.get(1).x, 1e-9);
		assertEquals(43.252, p.get(2).y, 1e-9);
		assertEquals(-126.453, p.get(2).x, 1e-9);
		assertTrue(Google.decodePoly("").isEmpty());
		// decodePoly of an encoded string that stops part way through a point throws instead of
		// returning a partial list.
		assertThrows(StringIndexOutOfBoundsException.class, () -> Google.decodePoly("_p~iF"));
	}

	/** Rule (14, 15): a reply with a leg per stop becomes one track with directions on each step's first point and the legs summed; no service calls Fail */
	@Test
	public void routeReplyWithStops()
	{
		List<TRACK> got = new ArrayList<>();
		// Done keeps the tracks it is given, and Fail adds a null, so a failure shows up as the
		// list [null].
		Google.CreateTrackFromGoogleCompleted done = new Google.CreateTrackFromGoogleCompleted()
		{
			public void Done(ArrayList<TRACK> ts) { got.addAll(ts); }
			public void Fail() { got.add(null); }
		};
		WAYPOINT b = w("B", 37.985, 23.745);
		// With one middle stop the reply has two legs, A to S and S to B; the five points carry
		// step text only at the first point of each step, with the HTML tags kept in
		// directionshtml and stripped from directions.
		Google.CreateTrackFromGoogle(main, false, false, false, 1, w("A", 37.975, 23.735), Arrays.asList(w("S", 37.985, 23.735)), b, done);
		TRACK t = got.get(0);
		assertEquals(1988, t.GoogleDistance);
		assertEquals(1432, t.GoogleTime);
		assertEquals(5, t.w.size());
		assertEquals("Head to <b>37.98500,23.73500</b>", t.w.get(0).directionshtml);
		assertEquals("Head to 37.98500,23.73500", t.w.get(0).directions);
		assertNull(t.w.get(1).directions);
		assertEquals("Head to 37.98500,23.74500", t.w.get(2).directions);
		assertEquals(23.745, t.w.get(3).x, 1e-9);
		assertEquals(b.x, t.w.get(4).x, 1e-9);
		// Local port 1 is not expected to answer, so the request fails, Fail runs once and the
		// no_internet toast is shown.
		Settings.GoogleServicesRoot = "http://127.0.0.1:1";
		got.clear();
		Google.CreateTrackFromGoogle(main, false, false, false, 0, b, null, b, done);
		assertEquals(Arrays.asList((TRACK) null), got);
		assertEquals(main.getString(R.string.no_internet), toast());
	}

	void touch(View v, long ms)
	{
		// Both events share down time t, and the looper idles for ms between them, so long-press
		// timers fire for 1500 ms but not for 200 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Rule (9): pressing the map for a second pauses the follow, a tap does not, the my-location button resumes it; the lock ignores touches */
	@Test
	public void touchesPauseTheFollow()
	{
		openMap();
		// Touches go to the view that holds the text view, the layer above the map.
		View wrapper = (View) m.findViewById(R.id.text).getParent();
		touch(wrapper, 200);
		fix(37.975, 23.735, 100, 0, 0);
		assertAt(37.975, 23.735, camera());
		touch(wrapper, 1500);
		fix(37.985, 23.745, 100, 0, 0);
		assertAt(37.975, 23.735, camera());
		// The button returns false and resumes following, so the next fix moves the camera again.
		assertFalse(m.onMyLocationButtonClick());
		fix(37.985, 23.745, 100, 0, 0);
		assertAt(37.985, 23.745, camera());
		item(R.id.mm_lock);
		touch(wrapper, 200);
		fix(37.995, 23.755, 100, 0, 0);
		assertAt(37.985, 23.745, camera());
	}

	/** Rule (15): the area of a captured shape, either winding, none under three points; tapping a captured point's marker drops it and routes again */
	@Test
	public void captureRules()
	{
		// A square with sides of 0.001° at the equator: 111.195 m × 111.195 m ≈ 12364.3 m².
		List<WAYPOINT> square = Arrays.asList(w("", 0, 0), w("", 0, 0.001), w("", 0.001, 0.001), w("", 0.001, 0));
		assertEquals(12364.3, Act_Map.calculateAreaOfGPSPolygonOnEarthInSquareMeters(square), 0.1);
		Collections.reverse(square);
		assertEquals(12364.3, Act_Map.calculateAreaOfGPSPolygonOnEarthInSquareMeters(square), 0.1);
		assertEquals(0, Act_Map.calculateAreaOfGPSPolygonOnEarthInSquareMeters(square.subList(0, 2)), 0);
		openMap();
		item(R.id.mm_capture);
		// Switching to the shape before tapping means each tap redraws the outline.
		item(R.id.mm_toggle);
		m.onMapClick(new LatLng(37.975, 23.735));
		m.onMapClick(new LatLng(37.976, 23.735));
		m.onMapClick(new LatLng(37.976, 23.736));
		assertEquals(5, gm.getPolylines().get(0).getPoints().size());
		// A captured point's marker consumes the click (true) and the point is removed: two
		// markers remain and the outline is routed again with three points.
		assertTrue(gm.getOnMarkerClickListener().onMarkerClick(marker("Point 37.97600, 23.73500")));
		assertEquals(2, gm.getMarkers().size());
		assertEquals(3, gm.getPolylines().get(0).getPoints().size());
	}
}
