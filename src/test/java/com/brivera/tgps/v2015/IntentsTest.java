/*
 * Opens Act_Main with VIEW intents, as another app would, carrying GPX files, the app's own
 * exported track list, or maps.google.com links. Each test checks where the intent lands: track
 * files under Func.GetTracksRoot, or markers and a route line on Act_Map. Imports end with a
 * toast, which imported() waits for. Route state lives in static Act_Map fields that outlast
 * activities, so the tests clear them before and after use.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brivera.xml.XML;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 6 and 7: files and routes handed to the app by other apps, and the file formats they rest on */
public class IntentsTest extends AppTest
{
	/**
	 * saddr and daddr give the start and end of the route as latitude,longitude.
	 */
	static final Uri MAPS_LINK = Uri.parse("http://maps.google.com/maps?saddr=37.97,23.72&daddr=37.99,23.76");

	File write(String name, String text) throws Exception
	{
		// Files are written to downloads inside the app's folder, beside the tracks folder.
		File f = new File(appDir(), "downloads/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	void imported()
	{
		// The expected toast is the two strings joined by a space, a colon and a space.
		String ok = main.getString(R.string._import) + " : " + main.getString(R.string.ok);
		until(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 6: a GPX file opened with the app (not yet running) becomes a track under tracks/ */
	@Test
	public void viewIntentImportsGpxFile() throws Exception
	{
		File f = write("my walk.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>w</name><trkseg>"
			+ "<trkpt lat=\"37.97\" lon=\"23.72\"/><trkpt lat=\"37.98\" lon=\"23.73\"/><trkpt lat=\"37.99\" lon=\"23.74\"/>"
			+ "</trkseg></trk></gpx>");
		// The Act_Main started by launch is destroyed first, so the intent arrives as it would
		// when the app is not running.
		opened.remove(0).pause().stop().destroy();
		main = open(Act_Main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		imported();
		File[] t = Func.GetTracksRoot().listFiles();
		assertEquals(1, t.length);
		assertTrue(t[0].getName(), t[0].getName().startsWith("imp1_"));
		List<XML.XMLElement> p = new XML(t[0].getPath()).GetRootElement().GetChildren();
		assertEquals(3, p.size());
		// Each point is a child of the root, with y as latitude and x as longitude.
		assertEquals(37.98, Func.dv(p.get(1).FindVariableZ("y", false, false).GetValue()), 1e-5);
		assertEquals(23.73, Func.dv(p.get(1).FindVariableZ("x", false, false).GetValue()), 1e-5);
	}

	/** Job 6 rule: tracks from the app's own export keep their folders; a name already taken gets a fresh one */
	@Test
	public void exportedTracksKeepFoldersTakenNamesRenamed() throws Exception
	{
		File root = Func.GetTracksRoot();
		new File(root, "trips").mkdirs();
		Files.write(new File(root, "trips/b.xml").toPath(), "<t/>".getBytes("UTF-8"));
		// absfilename gives each track's path below the tracks root, and trips/b.xml already
		// exists there.
		File f = write("trks.xml", "<x><t absfilename=\"/trips/a.xml\"><p x=\"23.5\" y=\"37.5\" z=\"5\"/></t>"
			+ "<t absfilename=\"/trips/b.xml\"><p x=\"23.75\" y=\"37.75\" z=\"5\"/><p x=\"23.8\" y=\"37.8\" z=\"5\"/></t></x>");
		Act_Main.LoadAndImportTrackFile(main, f.getPath(), null, root.toString());
		imported();
		List<XML.XMLElement> a = new XML(new File(root, "trips/a.xml").getPath()).GetRootElement().GetChildren();
		assertEquals(1, a.size());
		assertEquals(23.5, Func.dv(a.get(0).FindVariableZ("x", false, false).GetValue()), 1e-9);
		// The existing b.xml is left as it was; its two points go to a new file whose name starts
		// with imp2_.
		assertEquals("<t/>", read(new File(root, "trips/b.xml")));
		File[] renamed = root.listFiles((d, n) -> n.startsWith("imp2_"));
		assertEquals(1, renamed.length);
		assertEquals(2, new XML(renamed[0].getPath()).GetRootElement().GetChildren().size());
	}

	/** Job 7: a maps.google.com link opened while the app runs shows both points and the route; the app runs on */
	@Test
	public void mapsLinkShowsRouteOnMap()
	{
		Act_Map.Dir_Middle.clear();
		Act_Map.DirectionsTracks = null;
		Act_Map.TracksInMap.clear();
		// Only create runs: this second Act_Main finishes at once, while the one started by launch
		// stays as Act_Main.ct.
		ActivityController<Act_Main> link = Robolectric.buildActivity(Act_Main.class, new Intent(Intent.ACTION_VIEW, MAPS_LINK)).create();
		assertTrue(link.get().isFinishing());
		link.destroy();
		assertSame(main, Act_Main.ct);
		Act_Map m = started(Act_Map.class);
		// The map fills in after the activity starts, so the test polls until both markers are
		// there, start first and end second.
		until(() -> m.mMap.getMarkers().size() == 2);
		Marker to = m.mMap.getMarkers().get(1);
		assertEquals(37.99, to.getPosition().latitude, 1e-6);
		assertEquals(23.76, to.getPosition().longitude, 1e-6);
		assertTrue(to.getTitle(), to.getTitle().contains("37.99"));

		// The go button asks for directions. The finished fragment appears under the tag df, and
		// picking its first row draws one polyline from start to end.
		ShadowDialog.getLatestDialog().findViewById(R.id.gobutton).performClick();
		until(() -> m.getFragmentManager().findFragmentByTag("df") instanceof Act_Map.CompletedDirectionsFragment);
		pick(0);
		assertEquals(1, m.mMap.getPolylines().size());
		List<com.google.android.gms.maps.model.LatLng> line = m.mMap.getPolylines().get(0).getPoints();
		assertEquals(37.97, line.get(0).latitude, 1e-4);
		assertEquals(23.76, line.get(line.size() - 1).longitude, 1e-4);
		// Static route state is cleared, so later tests start without a route.
		Act_Map.DirectionsTracks = null;
		Act_Map.Dir_From = null;
		Act_Map.Dir_To = null;
	}

	/** Jobs 6 and 7 rules: a file opened while the app runs is imported, not taken for a route; a maps link opens the map at a cold start */
	@Test
	public void filesAndLinksReachTheirJobs() throws Exception
	{
		File f = write("walk.gpx", "<gpx><trk><trkseg><trkpt lat=\"37.97\" lon=\"23.72\"/><trkpt lat=\"37.98\" lon=\"23.73\"/></trkseg></trk></gpx>");
		// While the app runs, a file intent is imported and the extra Act_Main finishes; no
		// activity is started for it.
		ActivityController<Act_Main> file = Robolectric.buildActivity(Act_Main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).create();
		assertTrue(file.get().isFinishing());
		imported();
		file.destroy();
		assertEquals(1, Func.GetTracksRoot().listFiles().length);
		assertNull(shadowOf(app).getNextStartedActivity());
		// A link that carries only q has no route points, so Act_Map is not started.
		Robolectric.buildActivity(Act_Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=Lisboa"))).create().destroy();
		idle();
		assertNull("a search is no route", shadowOf(app).getNextStartedActivity());
		Act_Map.Dir_To = null;
		// A link with only daddr still sets Dir_To, with y holding the latitude, and starts
		// Act_Map.
		Robolectric.buildActivity(Act_Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=37.99,23.76"))).create().destroy();
		assertEquals(37.99, Act_Map.Dir_To.y, 1e-9);
		started(Act_Map.class);

		Act_Map.TracksInMap.clear();
		// Destroying the running Act_Main makes this maps link a cold start, and Act_Map opens
		// straight from launch.
		opened.remove(0).pause().stop().destroy();
		main = open(Act_Main.class, new Intent(Intent.ACTION_VIEW, MAPS_LINK));
		Act_Map m = started(Act_Map.class);
		until(() -> m.mMap.getMarkers().size() == 2);
		assertEquals(37.97, m.mMap.getMarkers().get(0).getPosition().latitude, 1e-6);
	}
}
