/*
 * Drives the track list of drawer row 2 as a user would: a row is tapped by its shown name,
 * long-pressed to start a selection, and left with the back key. Tracks are written with
 * Act_Tracks.SaveTrack under Func.GetTracksRoot and read back with LoadTrack. Commands can finish
 * after the menu call returns, so tests wait with until() on file contents, list rows or the next
 * started activity. Some tests set Settings, Act_Map or TimeZone statics that later tests see.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/** Jobs 25-29 and the track parts of 12 and 23: the track list (drawer row 2) */
public class TracksTest extends AppTest
{
	/**
	 * Latitude is stored in y and longitude in x, the order the track file uses.
	 */
	static WAYPOINT p(double lat, double lon, double alt, String directions)
	{
		WAYPOINT w = new WAYPOINT();
		w.x = lon;
		w.y = lat;
		w.z = alt;
		w.directions = directions;
		return w;
	}

	/**
	 * The name may contain a folder, as in "trips/a", and that folder must already exist. Returns
	 * the file's full path; SaveTrack's result is not checked.
	 */
	static String save(String name, WAYPOINT... pts)
	{
		TRACK t = new TRACK();
		t.w.addAll(Arrays.asList(pts));
		String f = Func.GetTracksRoot() + "/" + name + ".xml";
		Act_Tracks.SaveTrack(f, t, null);
		return f;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	Act_Tracks tracks()
	{
		drawer(2);
		return started(Act_Tracks.class);
	}

	static ListView list(Act_Tracks a)
	{
		return a.findViewById(R.id.list);
	}

	/**
	 * Each row's name as the list shows it: "a" for a.xml, or a folder name. Every adapter item
	 * must be a TRACKITEM.
	 */
	static List<String> rows(Act_Tracks a)
	{
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			r.add(((Act_Tracks.TRACKITEM) list(a).getAdapter().getItem(i)).nnext());
		return r;
	}

	void tap(Act_Tracks a, String name)
	{
		// A name that is not listed gives index -1.
		shadowOf(list(a)).performItemClick(rows(a).indexOf(name));
		idle();
	}

	void select(Act_Tracks a, String... names)
	{
		// A long press on the first name starts a selection; each later name is added with a plain
		// tap.
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, rows(a).indexOf(names[0]), 0);
		idle();
		for (int i = 1; i < names.length; i++)
			tap(a, names[i]);
	}

	void back(Act_Tracks a)
	{
		// Back goes through onKeyDown, so the list's own handling runs; inside a folder it returns
		// to the parent list.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static String alertText()
	{
		// Gives "" when no alert has been shown.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	void written(String f, int n)
	{
		// Waits until the file holds n points, since the command may write it after the menu call
		// returns.
		until(() -> Act_Tracks.LoadTrack(f).w.size() == n);
	}

	File shared()
	{
		// The share goes out wrapped in a chooser; the inner intent's stream URI gives the
		// exported file's path. The started activity is consumed, so the next call waits for a new
		// one.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		return new File(i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath());
	}

	/** Job 25: new folder, cut and copy into it, back out, rename, delete */
	@Test
	public void foldersRenameDeleteCutCopyPaste()
	{
		String root = Func.GetTracksRoot().toString();
		save("a", p(37.90, 23.70, 0, null), p(37.91, 23.71, 0, null));
		save("b", p(37.90, 23.70, 0, null), p(37.92, 23.72, 0, null));
		Act_Tracks t = tracks();
		menu(t, R.id.mm_addfolder);
		answer("trips");
		// Folders are listed before tracks.
		assertEquals(Arrays.asList("trips", "a", "b"), rows(t));

		// Cut and paste moves a into trips, so the folder lists only a.
		select(t, "a");
		menu(t, R.id.mm_cut);
		tap(t, "trips");
		menu(t, R.id.mm_paste);
		assertEquals(Arrays.asList("a"), rows(t));
		back(t);
		select(t, "b");
		menu(t, R.id.mm_copy);
		tap(t, "trips");
		menu(t, R.id.mm_paste);
		assertEquals(Arrays.asList("a", "b"), rows(t));
		back(t);
		// A copy leaves b in place, and its copy has the same length as the original.
		assertEquals(Arrays.asList("trips", "b"), rows(t));
		assertEquals(new File(root + "/b.xml").length(), new File(root + "/trips/b.xml").length());

		select(t, "b");
		menu(t, R.id.mm_edit);
		answer("c");
		assertEquals(Arrays.asList("trips", "c"), rows(t));
		assertTrue(new File(root + "/c.xml").exists());
		select(t, "trips");
		// Deleting the folder after confirming removes it along with its contents.
		menu(t, R.id.mm_delete);
		answer(null);
		assertEquals(Arrays.asList("c"), rows(t));
		assertFalse(new File(root + "/trips").exists());
	}

	/** Job 25: a track's statistics, and the track shown on the map */
	@Test
	public void statisticsAndShowOnMap()
	{
		Settings.DistanceModeViewLong = 0;
		// Each leg is 0.01° of latitude, about 1.112 km, so the 2D length is 2.2 Km; the last
		// point climbs 300 m, which the 3D length takes in.
		save("a", p(37.90, 23.70, 100, null), p(37.91, 23.70, 100, null), p(37.92, 23.70, 400, null));
		Act_Tracks t = tracks();
		tap(t, "a");
		pick(2);
		// Waits for the full statistics, whose text contains "#".
		until(() -> alertText().contains("#"));
		String msg = alertText();
		assertTrue(msg, msg.contains(t.getString(R.string.waypoints) + ":\t 3") && msg.contains(t.getString(R.string.length2D) + ":\t 2.2 Km"));
		assertTrue(msg, msg.contains(t.getString(R.string.length3D)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Act_Map.TracksInMap.clear();
		tap(t, "a");
		pick(1);
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Act_Map m = started(Act_Map.class);
		// The map shows the track as one polyline of 3 points ending at 37.92, and the track list
		// closes.
		assertTrue(m.mMap.getPolylines().stream().anyMatch(l -> l.getPoints().size() == 3 && l.getPoints().get(2).latitude == 37.92));
		assertTrue(t.isFinishing());
	}

	/** Job 26: follow a track: ETA, directions with a beep and speech, arrival notice */
	@Test
	public void followTrackWithDirectionsAndArrival()
	{
		Settings.DistanceModeViewLong = 0;
		save("a", p(37.90, 23.70, 0, "Head north"), p(37.91, 23.70, 0, "Turn right"), p(37.91, 23.71, 0, null));
		List<ShadowMediaPlayer> beeps = new ArrayList<>();
		// Collects every media player the app creates, so the direction beep can be checked.
		ShadowMediaPlayer.setCreateListener((mp, sh) -> beeps.add(sh));
		// Each clip reports a length of 300 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		Act_Map.Speaking = true;
		Act_Tracks t = tracks();
		tap(t, "a");
		// The first choice and then its first sub-choice start following the track.
		pick(0);
		pick(0);
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Act_Map m = started(Act_Map.class);
		host().simulateSatellites(new float[] { 1, 40, 45, 90, 1 }, new float[] { 2, 40, 45, 180, 1 }, new float[] { 3, 40, 45, 270, 1 });
		fix(37.90, 23.70, 0, 10, 0);
		// Text-to-speech reports it is ready, so the directions can be spoken.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Fixes are repeated, up to 40, until the screen shows the next point's directions.
		for (int i = 0; i < 40 && !drawnText(m.findViewById(R.id.text)).contains("Turn right"); i++)
			fix(37.90, 23.70, 0, 10, 0);
		String shown = drawnText(m.findViewById(R.id.text));
		// The next point is 1.112 km away, and 1112 m at 10 m/s is 111 s, shown as 00:01:51.
		assertTrue(shown, shown.contains("Turn right") && shown.contains("00:01:51 - 1.1 Km") && shown.contains("1/3 P"));
		assertEquals(R.raw.directionsbeep, beeps.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
		until(() -> "Turn right".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));

		// Fixes at the last point end the run, clear RunningTrack and post the arrival notice.
		for (int i = 0; i < 40 && Running.RunningTrack != null; i++)
			fix(37.91, 23.71, 0, 10, 0);
		Act_Map.Speaking = false;
		assertNull(Running.RunningTrack);
		Notification n = shadowOf(Act_Main.nm).getAllNotifications().get(0);
		assertEquals(t.getString(R.string.arrived), n.tickerText);

		// A second track in the same run: next and total are the 0.556 km left of its one leg
		save("b", p(37.91, 23.71, 0, null), p(37.92, 23.71, 0, null));
		tap(tracks(), "b");
		pick(0);
		pick(0);
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		m = started(Act_Map.class);
		// The fix at 37.915 is 0.005° of latitude short of b's end, about 556 m; at 10 m/s that is
		// 55.6 s, shown as 00:00:55.
		fix(37.915, 23.71, 0, 10, 0);
		shown = drawnText(m.findViewById(R.id.text));
		assertTrue(shown, shown.contains("0/2 P\n00:00:55 - 556.0m\n00:00:55 - 556.0m\n"));
	}

	/** Job 27: reverse, thin, remove directions, snap to a route */
	@Test
	public void reverseThinRemoveDirectionsSnap()
	{
		// Seven points run due north along 23.70, then one point turns east to 23.75; the
		// directions sit on the first point.
		String f = save("a", p(37.90, 23.70, 0, "Go"), p(37.91, 23.70, 0, null), p(37.92, 23.70, 0, null), p(37.93, 23.70, 0, null),
			p(37.94, 23.70, 0, null), p(37.95, 23.70, 0, null), p(37.96, 23.70, 0, null), p(37.96, 23.75, 0, null));
		Act_Tracks t = tracks();
		select(t, "a");
		menu(t, R.id.mm_reverse);
		// Reversing puts the east corner first and moves "Go" onto the last point.
		until(() -> { TRACK r = Act_Tracks.LoadTrack(f); return r.w.size() == 8 && r.w.get(0).x == 23.75; });
		assertEquals("Go", Act_Tracks.LoadTrack(f).w.get(7).directions);

		Settings.TrackChangeAngle = 5;
		select(t, "a");
		menu(t, R.id.mm_normalize);
		pick(0);
		// With a 5° change angle, thinning keeps the two ends and the corner at 37.96; the
		// straight run between them goes.
		written(f, 3);
		assertEquals(37.96, Act_Tracks.LoadTrack(f).w.get(1).y, 0);

		tap(t, "a");
		// The sixth choice, then its second sub-choice, clears every direction in the track.
		pick(5);
		pick(1);
		assertFalse(Act_Tracks.LoadTrack(f).HasDirections());

		select(t, "a");
		menu(t, R.id.mm_interpolate);
		// Snapping waits for a route distance and a three-point result; the first point then gets
		// "Head to…" directions, and the end stays at 23.70.
		until(() -> { TRACK r = Act_Tracks.LoadTrack(f); return r.GoogleDistance > 0 && r.w.size() == 3; });
		TRACK s = Act_Tracks.LoadTrack(f);
		assertTrue(s.w.get(0).directions, s.w.get(0).directions.startsWith("Head to"));
		assertEquals(23.70, s.w.get(s.w.size() - 1).x, 0);
	}

	/** Job 28: Misc, simulate: the track replayed as fixes of a test provider, then the gps again */
	@Test
	@Config(shadows = TestProviderHost.class)
	public void simulateReplaysTrackAsFixes()
	{
		save("a", p(37.90, 23.70, 10, null), p(37.91, 23.71, 20, null));
		Act_Tracks t = tracks();
		tap(t, "a");
		pick(5);
		// The sixth choice, then its first sub-choice, replays the track through a test provider
		// named "Simulation" and closes the list.
		pick(0);
		assertTrue(Act_Tracks.InSimulation);
		assertTrue(t.isFinishing());
		until(() -> GpsInformation.Current.p.y == 37.91);
		assertEquals("Simulation", Act_Main.UsedProvider);
		assertEquals(20, GpsInformation.Current.p.z, 0);
		// When the replay ends, the provider is removed and ordinary fixes are taken again.
		until(() -> !lm.getAllProviders().contains("Simulation"));
		assertFalse(Act_Tracks.InSimulation);
		fix(37.5, 23.5, 0, 0, 0);
		assertEquals(37.5, GpsInformation.Current.p.y, 0);
	}

	/** Job 29: export in every format and share; GPX times are UTC */
	@Test
	public void exportEveryFormatAndShare() throws Exception
	{
		WAYPOINT b = p(37.91, 23.71, 6, null);
		b.Stamp = 1717236000000L; // 2024-06-01T10:00:00Z, given in UTC whatever the phone's zone
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// A zone that is not UTC shows that GPX times are written in UTC rather than local time.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Lisbon"));
		save("a", p(37.90, 23.70, 5, null), b);
		Act_Tracks t = tracks();
		// ids and has are parallel. The KMZ entry in has is empty, because its tracks.kml inside
		// the zip is checked against the KML text.
		int[] ids = { R.id.mg_kml, R.id.mg_kmz, R.id.mg_gpxt, R.id.mg_gpxr, R.id.mg_loc, R.id.mg_xml, R.id.mg_kmlwyps };
		String[] has = { "<coordinates>23.7,37.9,5.0\r\n23.71,37.91,6.0\r\n</coordinates>", "", "<trkpt lat=\"37.91\" lon=\"23.71\">",
			"<rtept lat=\"37.91\" lon=\"23.71\">", "<coord lat=\"37.91\" lon=\"23.71\" />", "absfilename=\"/a.xml\"", "<coordinates>23.71,37.91,6.0</coordinates>" };
		for (int i = 0; i < ids.length; i++)
		{
			select(t, "a");
			menu(t, ids[i]);
			File f = shared();
			assertEquals(Func.GetExportRoot(), f.getParentFile());
			assertTrue(f.getName(), f.getName().startsWith("trks_"));
			// For the GPX track and route exports (i = 2 and 3), the file must also hold the
			// point's UTC time, since && binds tighter than ||.
			if (ids[i] == R.id.mg_kmz)
				try (ZipFile z = new ZipFile(f))
				{
					// KML coordinates are longitude,latitude,altitude lines, each ending in \r\n.
					assertTrue(new String(z.getInputStream(z.getEntry("tracks.kml")).readAllBytes(), "UTF-8").contains(has[0]));
				}
			else
				assertTrue(read(f), read(f).contains(has[i]) && (i != 2 && i != 3 || read(f).contains("<time>2024-06-01T10:00:00Z</time>")));
			f.delete();
		}
		java.util.TimeZone.setDefault(zone);
	}

	/** Job 29: import a GPX file picked from the storage into the current folder */
	@Test
	public void importPickedFile() throws Exception
	{
		File g = new File(Func.GetImportsRoot(), "walk.gpx");
		Files.write(g.toPath(), "<gpx><trk><trkseg><trkpt lat=\"37.9\" lon=\"23.7\"/><trkpt lat=\"37.95\" lon=\"23.75\"/></trkseg></trk></gpx>".getBytes());
		Act_Tracks t = tracks();
		menu(t, R.id.mm_import);
		// The file dialog is walked one path part at a time from the root; each tap opens the next
		// listing.
		for (String part : g.getAbsolutePath().substring(1).split("/"))
		{
			ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.list);
			int i = 0;
			while (!((File) lv.getAdapter().getItem(i)).getName().equals(part))
				i++;
			shadowOf(lv).performItemClick(i);
			idle();
		}
		until(() -> rows(t).size() == 1);
		assertEquals(t.getString(R.string._import) + " : " + t.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
		// An imported track gets a name beginning with imp1_ in the current folder.
		assertTrue(rows(t).get(0).startsWith("imp1_"));
		TRACK r = Act_Tracks.LoadTrack(Func.GetTracksRoot() + "/" + rows(t).get(0) + ".xml");
		assertEquals(37.95, r.w.get(1).y, 1e-5);
	}

	/** Job 12: the elevation profile of a track, a chart row per sample beside the track on a map */
	@Test
	public void elevationProfileChart()
	{
		save("a", p(37.90, 23.70, 5, null), p(37.91, 23.71, 6, null));
		Act_Tracks t = tracks();
		tap(t, "a");
		pick(4);
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Act_Html h = started(Act_Html.class);
		String html = shadowOf((android.webkit.WebView) h.findViewById(R.id.web1)).getLastLoadDataWithBaseURL().data;
		// Each chart row is keyed by "longitude|latitude" with six decimals.
		assertTrue(html, html.contains("['23.700000|37.900000', ") && html.contains("['23.710000|37.910000', "));
		assertEquals(2, h.mMap.getPolylines().get(0).getPoints().size());
	}

	/** Job 23: tracks backed up to Drive, then restored into their folders */
	@Test
	public void backupAndRestoreTracks()
	{
		new File(Func.GetTracksRoot(), "trips").mkdir();
		String f = save("trips/a", p(37.90, 23.70, 5, null), p(37.91, 23.71, 6, null));
		Act_Tracks t = tracks();
		// The list's controller is kept so the list can be paused and resumed around the restore.
		org.robolectric.android.controller.ActivityController<?> list = opened.get(opened.size() - 1);
		menu(t, R.id.mm_googleput);
		started(Sync.class);
		File drive = new File(app.getFilesDir(), "drive/1");
		// The backup counts as done once the Drive copy under the app's files dir is non-empty.
		until(() -> drive.length() > 0);
		select(t, "trips");
		menu(t, R.id.mm_delete);
		answer(null);
		menu(t, R.id.mm_googleget);
		// The list is paused while Sync is in front.
		list.pause();
		Sync s = started(Sync.class);
		written(f, 2);
		assertEquals(23.71, Act_Tracks.LoadTrack(f).w.get(1).x, 0);
		// Sync closes itself and the list, back in front, shows the restored folder
		until(s::isFinishing);
		list.resume();
		assertEquals(Arrays.asList("trips"), rows(t));
	}

	/** Job 25 rule: folders first, then names in case-sensitive order; the search is a case-blind pattern */
	@Test
	public void listOrderAndSearch()
	{
		new File(Func.GetTracksRoot(), "Zed").mkdir();
		save("b", p(37.9, 23.7, 0, null));
		save("A", p(37.9, 23.7, 0, null));
		save("a2", p(37.9, 23.7, 0, null));
		Act_Tracks t = tracks();
		// Folders come first even though Z sorts after the others; then names in character order,
		// where "A" (65) comes before "a2" (97).
		assertEquals(Arrays.asList("Zed", "A", "a2", "b"), rows(t));
		((android.widget.SearchView) t.findViewById(R.id.search)).setQuery("^a", false);
		// "^a" is matched without regard to case, so it keeps A and a2.
		assertEquals(Arrays.asList("A", "a2"), rows(t));
		select(t, "a2");
		for (Act_Tracks.TRACKITEM i : t.wlist)
			assertEquals(i.nnext(), "a2".equals(i.nnext()), i.Checked);
		((android.widget.SearchView) t.findViewById(R.id.search)).setQuery("a[", false);
		// "a[" is not a valid pattern and yields an empty list.
		assertEquals(Arrays.asList(), rows(t));
	}

	/** Jobs 25, 29 error path: LOC export and rename take one track; with two selected nothing is written or asked */
	@Test
	public void singleTrackCommandsRefuseTwo()
	{
		save("a", p(37.9, 23.7, 0, null));
		save("b", p(37.9, 23.7, 0, null));
		Act_Tracks t = tracks();
		select(t, "a", "b");
		menu(t, R.id.mg_loc);
		menu(t, R.id.mm_edit);
		// With two tracks selected, LOC export and rename neither share a file nor ask for a name.
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, Func.GetExportRoot().list().length);
		assertEquals(Arrays.asList("a", "b"), rows(t));
	}

	/** Jobs 23, 29 rule: an XML export puts each track back in its folder, under a new name if that one is taken */
	@Test
	public void xmlExportImportsBackIntoItsFolder() throws Exception
	{
		String root = Func.GetTracksRoot().toString();
		new File(root, "trips").mkdir();
		save("trips/a", p(37.9, 23.7, 0, null), p(37.95, 23.75, 0, null));
		Act_Tracks t = tracks();
		select(t, "trips");
		menu(t, R.id.mg_xml);
		String x = shared().getPath();
		Act_Main.LoadAndImportTrackFile(t, x, t, root);
		until(() -> rows(t).size() == 2);
		// While trips/a still exists, importing the export adds a second row whose name begins
		// with imp1_.
		assertTrue(rows(t).get(1).startsWith("imp1_"));
		Func.Delete(new File(root, "trips"));
		Act_Main.LoadAndImportTrackFile(t, x, t, root);
		// With trips deleted, the same export puts a.xml back in a recreated trips folder.
		written(root + "/trips/a.xml", 2);
		assertEquals(37.95, Act_Tracks.LoadTrack(root + "/trips/a.xml").w.get(1).y, 0);
	}
}
