/*
 * Drives the waypoint screens end to end under Robolectric through the helpers inherited from
 * AppTest. A typical test writes waypoints.xml, opens the list from the drawer, and acts through
 * menu items, taps, long clicks and dialogs. It then checks three things: the rows shown, what the
 * stored file holds, and the static state left behind. File helpers (save, stored, all, saved)
 * read and write the app folder directly, while the UI helpers (list, tap, select, edit, choose,
 * back) each end by idling so queued work runs before the next step. Static fields are reset
 * before each test and the running method is ended after it.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brivera.ar.ArMain;
import com.brivera.xml.XML;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 18-24 and the waypoint part of 12: the waypoint list and its commands */
@Config(shadows = ProximityHost.class)
public class WaypointsTest extends AppTest
{
	/**
	 * HOME stores z as 100.0 and WORK stores z as 0; the elevation test relies on WORK's 0 to
	 * detect when it has been filled in.
	 */
	static final String HOME = "<w n=\"Home\" x=\"23.735\" y=\"37.975\" z=\"100.0\" />";
	static final String WORK = "<w n=\"Work\" x=\"23.76\" y=\"37.99\" z=\"0\" />";

	@Before
	public void clean()
	{
		// Clears static navigation, directions, AR, alarm and running state that an earlier test
		// may have left set, so each test starts from none.
		Act_Map.NavTo = null; Act_Map.Dir_From = null; Act_Map.Dir_To = null; Act_Map.Dir_Middle.clear(); Act_Map.Dir_Show = false;
		Act_Map.DirectionsTracks = null; Act_StreetView.NavTo = null; ArMain.m = null; Act_Main.WyAlarms.clear();
		GpsInformation.GSMAlert = 0; Func.LastPlaceWy = null; Running.RunningTrack = null; Running.RunningMethod = 0;
	}

	@After
	public void end()
	{
		// Method 3 is the one a straight-line go starts, as goesStraightToWaypoint asserts; ending
		// it here keeps that run from reaching the next test.
		if (Running.RunningMethod == 3) Running.RunningEnd(main, 0, 0);
		GpsInformation.GSMAlert = 0;
	}

	File file(String name)
	{
		return new File(appDir(), name);
	}

	String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	void save(String waypoints) throws Exception
	{
		// Overwrites waypoints.xml in the app folder, wrapping the given elements in a root
		// element.
		Files.write(file("waypoints.xml").toPath(), ("<root>" + waypoints + "</root>").getBytes(StandardCharsets.UTF_8));
	}

	/** The waypoints stored in a file, categories spelled as name[children] */
	static String tree(XML.XMLElement e)
	{
		StringBuilder sb = new StringBuilder();
		// Elements named c recurse into bracketed children, so a category Places holding Home and
		// Work reads as Places[Home,Work].
		for (XML.XMLElement c : e.GetChildren())
			sb.append(sb.length() > 0 ? "," : "").append(c.FindVariableZ("n", false, true).GetValue())
				.append(c.GetName().equals("c") ? "[" + tree(c) + "]" : "");
		return sb.toString();
	}

	String stored(String name)
	{
		return tree(new XML(file(name).toString()).GetRootElement());
	}

	List<WAYPOINT> all(String fileName)
	{
		ArrayList<XML.XMLElement> els = new ArrayList<>();
		// GetAllChildren gathers the elements below the root into one flat list, and each one is
		// then loaded as a WAYPOINT in that order.
		new XML(file(fileName).toString()).GetRootElement().GetAllChildren(els);
		List<WAYPOINT> r = new ArrayList<>();
		for (XML.XMLElement e : els)
		{
			WAYPOINT w = new WAYPOINT();
			w.FromElement(e);
			r.add(w);
		}
		return r;
	}

	WAYPOINT saved(String name, String fileName)
	{
		// Returns the first waypoint whose n matches. When none matches, fail throws, so the null
		// return is never reached.
		for (WAYPOINT w : all(fileName)) if (w.n.equals(name)) return w;
		fail("not stored: " + name);
		return null;
	}

	Act_Waypoints list(int drawerRow)
	{
		// Row 1 opens the ordinary list and row 13 opens the GSM list, as the tests that read
		// gsmwaypoints.xml after list(13) show.
		drawer(drawerRow);
		return started(Act_Waypoints.class);
	}

	String shown(Act_Waypoints w)
	{
		StringBuilder sb = new StringBuilder();
		// Joins the n of every adapter row with commas, so rows with empty n show as empty fields,
		// for example ",,Acropolis".
		for (int i = 0; i < w.notes.getCount(); i++) sb.append(i > 0 ? "," : "").append(w.notes.getItem(i).n);
		return sb.toString();
	}

	int row(Act_Waypoints w, String name)
	{
		for (int i = 0; i < w.notes.getCount(); i++) if (name.equals(w.notes.getItem(i).n)) return i;
		fail("no row " + name);
		return -1;
	}

	void tap(Act_Waypoints w, String name)
	{
		shadowOf((ListView) w.findViewById(R.id.list)).performItemClick(row(w, name));
		idle();
	}

	void select(Act_Waypoints w, String name)
	{
		ListView lv = w.findViewById(R.id.list);
		// The long-click listener is called directly with a null view and id 0. It marks the row
		// as selected, and the following menu command acts on that selection.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(w, name), 0);
		idle();
	}

	/** Leaves the top screen with Back and returns to the one under it */
	void back(Activity top, Activity under)
	{
		// Destroys the top screen's controller, then pauses and resumes the one under it so its
		// resume code reloads the list.
		for (ActivityController<?> c : opened) if (c.get() == top) c.pause().stop().destroy();
		for (ActivityController<?> c : opened) if (c.get() == under) c.pause().resume();
		idle();
	}

	/** Types text into an editor field and presses OK */
	void edit(Act_WypEdit e, String key, String text)
	{
		EditTextPreference p = (EditTextPreference) e.findPreference(key);
		ListView lv = e.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == p) shadowOf(lv).performItemClick(i);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	Intent next()
	{
		// Idles first so that activities started by queued work are recorded before the next one
		// is taken.
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Walks the file picker from the top folder down to f */
	void choose(File f)
	{
		String path = f.getAbsolutePath();
		// Descends at most 40 levels. At each level it clicks the entry equal to the target or to
		// one of its ancestor folders, then rescans the new listing. The "/" suffix stops "/a/b"
		// from matching a sibling such as "/a/bc".
		for (int depth = 0; depth < 40; depth++)
		{
			ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.list);
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
			{
				String p = ((File) lv.getAdapter().getItem(i)).getAbsolutePath();
				if (path.equals(p) || path.startsWith(p + "/"))
				{
					shadowOf(lv).performItemClick(i);
					idle();
					if (path.equals(p)) return;
					break;
				}
			}
		}
		fail("not reached " + f);
	}

	String notified()
	{
		// Looks up the notification with the last id posted and returns its ticker text, or null
		// when none is shown.
		Notification n = shadowOf(Act_Main.nm).getNotification(Act_Main.LastNotID);
		return n == null ? null : String.valueOf(n.tickerText);
	}

	/** Job 18: add at the current position, a blank one and one from a picked place */
	@Test
	public void addsAtPositionBlankAndFromPlace()
	{
		fix(37.975, 23.735, 120, 0, 0);
		Act_Waypoints w = list(1);
		// The empty list announces itself with the no_wyps toast.
		assertEquals(w.getString(R.string.no_wyps), ShadowToast.getTextOfLatestToast());
		menu(w, R.id.mm_addcurrent);
		back(started(Act_WypEdit.class), w);
		menu(w, R.id.mm_addnew);
		back(started(Act_WypEdit.class), w);
		menu(w, R.id.mm_place);
		Intent place = new Intent().putExtra("latitude", 37.9715).putExtra("longitude", 23.7257).putExtra("name", "Acropolis").putExtra("address", "Athens 105 58");
		// Feeds the place result back to the request that the place command started, which then
		// opens the editor for the new waypoint.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, place);
		back(started(Act_WypEdit.class), w);
		// The waypoints added at the position and blank have empty n, so only the place shows a
		// name.
		assertEquals(",,Acropolis", shown(w));
		List<WAYPOINT> all = all("waypoints.xml");
		assertEquals(3, all.size());
		// The fix's first argument ends up in y and its second in x.
		assertEquals(37.975, all.get(0).y, 1e-9);
		assertEquals(23.735, all.get(0).x, 1e-9);
		assertEquals(120, all.get(0).z, 1e-9);
		// The blank waypoint, stored second, is invalid.
		assertFalse(all.get(1).IsValid());
		assertEquals("Athens 105 58", all.get(2).geo);
		assertEquals(37.9715, all.get(2).y, 1e-9);
	}

	/** Job 18: a category; cut a waypoint into it, copy another, delete a third */
	@Test
	public void categoryCutCopyPasteDelete() throws Exception
	{
		save(HOME + WORK + "<w n=\"Gym\" x=\"23.7\" y=\"37.9\" />");
		Act_Waypoints w = list(1);
		menu(w, R.id.mm_addcategory);
		answer("Places");
		select(w, "Home");
		menu(w, R.id.mm_cut);
		tap(w, "Places");
		menu(w, R.id.mm_paste);
		assertEquals("Home", shown(w));
		// Back leaves the category and returns to the top level before the next selection.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		select(w, "Work");
		menu(w, R.id.mm_copy);
		tap(w, "Places");
		menu(w, R.id.mm_paste);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		select(w, "Gym");
		menu(w, R.id.mm_delete);
		answer(null);
		// The list shows the category ahead of the waypoints. The file keeps Work at the top level
		// and holds Home (cut) and a copy of Work inside Places, while Gym is gone.
		assertEquals("Places,Work", shown(w));
		assertEquals("Work,Places[Home,Work]", stored("waypoints.xml"));
	}

	/** Job 18: sort by distance from the current position and back by name, categories first */
	@Test
	public void sortsByDistanceAndName() throws Exception
	{
		save("<w n=\"Far\" x=\"24.5\" y=\"38.5\" /><w n=\"Near\" x=\"23.74\" y=\"37.98\" /><c n=\"Zoo\" />" + WORK + "<c n=\"Attic\" />");
		fix(37.975, 23.735, 0, 0, 0);
		Act_Waypoints w = list(1);
		menu(w, R.id.mm_sortdistance);
		// Categories come first in name order; the waypoints then follow by distance from the fix,
		// with Near about 0.005 degrees away, Work about 0.025 and Far about 0.8.
		assertEquals("Attic,Zoo,Near,Work,Far", shown(w));
		menu(w, R.id.mm_sortname);
		assertEquals("Attic,Zoo,Far,Near,Work", shown(w));
	}

	/** Job 19: edit name, info, address, coordinates (decimal and degrees) and altitude */
	@Test
	public void editorStoresEveryField() throws Exception
	{
		save(HOME);
		Act_Waypoints w = list(1);
		select(w, "Home");
		menu(w, R.id.mm_edit);
		Act_WypEdit e = started(Act_WypEdit.class);
		edit(e, "wyp_c1_name", "Cottage");
		edit(e, "wyp_c1_info", "Key under the mat");
		edit(e, "wyp_c1_addr", "Hill Road 1");
		edit(e, "wyp_c2_y", "38.5");
		// The degrees field takes W as negative: 22 + 30/60 + 36/3600 = 22.51, stored as -22.51.
		edit(e, "wyp_d2_x", "22 30 36 W");
		edit(e, "wyp_c2_z", "250");
		back(e, w);
		assertEquals("Cottage", shown(w));
		WAYPOINT s = saved("Cottage", "waypoints.xml");
		assertEquals("Key under the mat", s.info);
		assertEquals("Hill Road 1", s.geo);
		assertEquals(38.5, s.y, 1e-9);
		assertEquals(-22.51, s.x, 1e-9);
		assertEquals(250, s.z, 1e-9);
	}

	/** Job 20: export the selected waypoint as KML, GPX, LOC, TXT (decimal, then D+M) and XML, each shared */
	@Test
	public void exportsSelectionInEveryFormat() throws Exception
	{
		save(HOME + WORK);
		Act_Waypoints w = list(1);
		int[] ids = { R.id.mm_exportkml, R.id.mm_exportgpx, R.id.mm_exportloc, R.id.mm_exporttxt, R.id.mm_exportxml, R.id.mm_exporttxt };
		// The last mark is TXT in mode 4, degrees and decimal minutes: 0.735 * 60 = 44.1 and 0.975
		// * 60 = 58.5.
		String[] marks = { "23.735,37.975,100.0", "lat=\"37.975\" lon=\"23.735\"", "lat=\"37.975\" lon=\"23.735\"", "23.735000\t37.975000\t100.0\tHome", "n=\"Home\" x=\"23.735\" y=\"37.975\"",
			"23.44.100000\t37.58.500000\t100.0\tHome" };
		for (int i = 0; i < ids.length; i++)
		{
			// Only the last export, the repeated TXT, runs in mode 4; the rest run in mode 0.
			Settings.XYZMode = i < 5 ? 0 : 4;
			select(w, "Home");
			menu(w, ids[i]);
			// The started intent wraps the share intent, and the share intent's stream path is the
			// written file.
			Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
			File f = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertEquals(new File(appDir(), "exports"), f.getParentFile());
			assertTrue(f.getName(), f.getName().startsWith("wyps_"));
			String text = read(f);
			// Only the selected waypoint is written; Work must be absent.
			assertTrue(text, text.contains(marks[i]) && text.contains("Home") && !text.contains("Work"));
		}
		Settings.XYZMode = 0;
	}

	/** Job 21: import waypoints from a KML file and from an XML file */
	@Test
	public void importsFromKmlAndXml() throws Exception
	{
		save(HOME);
		File kml = new File(appDir(), "imports/lake.kml"), xml = new File(appDir(), "imports/trip.xml");
		kml.getParentFile().mkdirs();
		Files.write(kml.toPath(), "<kml><Document><Placemark><name>Lake</name><Point><coordinates>22.9,38.2,5</coordinates></Point></Placemark></Document></kml>".getBytes());
		Files.write(xml.toPath(), ("<root>" + WORK + "<c n=\"Trip\"><w n=\"Camp\" x=\"22.1\" y=\"39.1\" /></c></root>").getBytes());
		Act_Waypoints w = list(1);
		menu(w, R.id.mm_import);
		choose(kml);
		menu(w, R.id.mm_import);
		choose(xml);
		// The list shows the imported category first. The file keeps the existing Home, then the
		// imported entries in file order, with the category last.
		assertEquals("Trip,Home,Lake,Work", shown(w));
		assertEquals("Home,Lake,Work,Trip[Camp]", stored("waypoints.xml"));
		assertEquals(38.2, saved("Lake", "waypoints.xml").y, 1e-9);
	}

	/** Job 22: go to a waypoint in a straight line from the current position */
	@Test
	public void goesStraightToWaypoint() throws Exception
	{
		save(HOME);
		fix(37.9, 23.7, 0, 0, 0);
		Act_Waypoints w = list(1);
		tap(w, "Home");
		// The first pick opens the go submenu, and the second chooses the straight line.
		pick(0);
		pick(0);
		assertEquals(3, Running.RunningMethod);
		// The running track has two points: the fix first, then the waypoint.
		assertEquals(2, Running.RunningTrack.w.size());
		assertEquals(37.9, Running.RunningTrack.w.get(0).y, 1e-9);
		assertEquals("Home", Running.RunningTrack.w.get(1).n);
		assertEquals(Act_Map.class.getName(), next().getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	/** Job 22: a Google route to the waypoint and the external maps app */
	@Test
	public void routesThroughGoogleAndExternalMaps() throws Exception
	{
		save(HOME);
		fix(37.9, 23.7, 0, 0, 0);
		Act_Waypoints w = list(1);
		tap(w, "Home");
		pick(0);
		// The third entry of the go submenu opens the web route, with the fix as start and the
		// waypoint as destination.
		pick(2);
		assertEquals("http://maps.google.com/maps?saddr=37.9,23.7&daddr=37.975,23.735", next().getDataString());
		tap(w, "Home");
		pick(0);
		pick(1);
		Act_Map m = started(Act_Map.class);
		assertEquals("Home", Act_Map.Dir_To.n);
		m.dirFrg.dlg.findViewById(R.id.gobutton).performClick();
		// Waits until the directions fragment tagged df has been replaced by the completed one,
		// which means the route has been computed.
		until(() -> m.getFragmentManager().findFragmentByTag("df") instanceof Act_Map.CompletedDirectionsFragment);
		List<WAYPOINT> route = Act_Map.DirectionsTracks.get(0).w;
		// The route must end within 1e-4 degrees of Home's latitude.
		assertEquals(37.975, route.get(route.size() - 1).y, 1e-4);
	}

	/** Job 22: augmented reality and Street View at the waypoint, which stays there through fixes; the drawer's then follows again */
	@Test
	public void showsWaypointInArAndStreetView() throws Exception
	{
		save(HOME);
		fix(37.9, 23.7, 0, 0, 0);
		Act_Waypoints w = list(1);
		tap(w, "Home");
		pick(2);
		assertEquals(ArMain.class.getName(), next().getComponent().getClassName());
		assertEquals("Home", ArMain.m.get(0).n);
		assertEquals(37.975, ArMain.m.get(0).y, 1e-9);
		tap(w, "Home");
		pick(3);
		Act_StreetView s = started(Act_StreetView.class);
		// A new fix must not move Street View away from the waypoint.
		fix(37.95, 23.72, 0, 0, 0);
		assertEquals(37.975, s.svp.getLocation().position.latitude, 1e-9);
		assertEquals(23.735, s.svp.getLocation().position.longitude, 1e-9);
		back(s, w);
		// Street View opened from the drawer follows the fix again.
		drawer(4);
		s = started(Act_StreetView.class);
		fix(37.9, 23.7, 0, 0, 0);
		assertEquals(37.9, s.svp.getLocation().position.latitude, 1e-9);
	}

	/** Job 22: a proximity alert notifies once on reaching the waypoint */
	@Test
	public void proximityAlertNotifies() throws Exception
	{
		save(HOME);
		fix(37.9, 23.7, 0, 0, 0);
		Act_Waypoints w = list(1);
		tap(w, "Home");
		pick(4);
		pick(0);
		answer("200");
		// At the first fix, about 8.9 km from Home, nothing is notified.
		assertNull(notified());
		// This fix is about 0.0005 degrees off in each axis, roughly 70 m, which is inside the 200
		// m radius.
		fix(37.9755, 23.7355, 0, 0, 0);
		assertEquals("Home", notified());
		// The alert is removed after firing, so it notifies only once.
		assertTrue(Act_Main.WyAlarms.isEmpty());
	}

	/** Job 23: back up the waypoints to Drive and restore them */
	@Test
	public void backsUpAndRestoresThroughDrive() throws Exception
	{
		save(HOME + WORK);
		Act_Waypoints w = list(1);
		menu(w, R.id.mm_googleput);
		Sync s = started(Sync.class);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(w.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
		select(w, "Home");
		// With a selection active, a tap adds Work to it; the empty store after the delete shows
		// that both were removed.
		tap(w, "Work");
		menu(w, R.id.mm_delete);
		answer(null);
		assertEquals("", stored("waypoints.xml"));
		menu(w, R.id.mm_googleget);
		Sync r = started(Sync.class);
		// Restoring finishes the sync screen, and the list itself then finishes, so a freshly
		// opened list must show the restored waypoints.
		until(r::isFinishing);
		back(r, w);
		assertTrue(w.isFinishing());
		assertEquals("Home,Work", shown(list(1)));
	}

	/** Job 24: a GSM waypoint stores the current cell with the position */
	@Test
	public void storesCurrentCell() throws Exception
	{
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(56, 1234);
		// The shadow telephony manager reports LAC 56 and CID 1234; the stored row is named after
		// these values.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		fix(37.975, 23.735, 120, 0, 0);
		Act_Waypoints w = list(13);
		menu(w, R.id.mm_addcurrent);
		assertEquals("CID: 1234, LAC: 56", shown(w));
		WAYPOINT s = saved("CID: 1234, LAC: 56", "gsmwaypoints.xml");
		assertEquals(1234, s.CellID);
		assertEquals(56, s.CellLac);
		assertEquals(37.975, s.y, 1e-9);
	}

	/** Job 24: a cell change notifies and, in capture mode, stores the new cell */
	@Test
	public void cellChangeAlertCaptures() throws Exception
	{
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(77, 4321);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		fix(37.975, 23.735, 120, 0, 0);
		Act_Waypoints w = list(13);
		menu(w, R.id.mm_alertcapture);
		// Feeds the same NMEA sentence up to 300 times, stopping as soon as a notification
		// appears.
		for (int i = 0; i < 300 && notified() == null; i++)
			host().simulateNmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		assertEquals("CELL: 4321, LAC: 77", notified());
		assertEquals(4321, saved("CID: 4321, LAC: 77", "gsmwaypoints.xml").CellID);
	}

	/** Jobs 12, 13: elevation and address of the selected waypoints from the web services */
	@Test
	public void storesElevationOfSelected() throws Exception
	{
		save(HOME + WORK);
		Act_Waypoints w = list(1);
		select(w, "Work");
		menu(w, R.id.mm_elevation);
		until(() -> saved("Work", "waypoints.xml").z != 0);
		// Applies the same formula to Work's coordinates to give the value it expects, accurate to
		// 0.01.
		double expected = 500 + 400 * Math.sin(Math.toRadians(37.99 * 60)) * Math.cos(Math.toRadians(23.76 * 60));
		assertEquals(expected, saved("Work", "waypoints.xml").z, 0.01);
		// Home was not selected, so its stored z stays at 100.
		assertEquals(100, saved("Home", "waypoints.xml").z, 1e-9);
		select(w, "Work");
		menu(w, R.id.mm_place);
		// The place command fills the address of the selected waypoint only.
		until(() -> saved("Work", "waypoints.xml").geo.length() > 0);
		assertEquals("", saved("Home", "waypoints.xml").geo);
	}

	/** Job 22: going with no fix yet only warns */
	@Test
	public void goWithoutFixOnlyWarns() throws Exception
	{
		save(HOME);
		// Zeroing both coordinates leaves no position to start from.
		GpsInformation.Current.p.x = GpsInformation.Current.p.y = 0;
		Act_Waypoints w = list(1);
		tap(w, "Home");
		pick(0);
		pick(0);
		assertEquals(w.getString(R.string.no_signal), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Running.RunningMethod);
		assertFalse(w.isFinishing());
	}

	/** Job 22: a radius that is not a number adds no alert; a leaving alert waits past the arrival */
	@Test
	public void proximityRadiusAndLeaving() throws Exception
	{
		save(HOME);
		fix(37.9, 23.7, 0, 0, 0);
		Act_Waypoints w = list(1);
		tap(w, "Home");
		pick(4);
		pick(1);
		// A radius that is not a number gives the fail toast and adds no alert.
		answer("far");
		assertEquals(w.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
		assertTrue(Act_Main.WyAlarms.isEmpty());
		tap(w, "Home");
		pick(4);
		pick(1);
		answer("200");
		// A leaving alert stays silent on arrival and notifies once the fix moves away again.
		fix(37.9755, 23.7355, 0, 0, 0);
		assertNull(notified());
		fix(37.9, 23.7, 0, 0, 0);
		assertEquals("Home", notified());
	}

	/** Job 22: two alerts notify their own waypoint, and one firing leaves the other */
	@Test
	public void twoProximityAlerts() throws Exception
	{
		save("<w n=\"Camp\" x=\"16.36\" y=\"48.20\" /><w n=\"Gate\" x=\"16.38\" y=\"48.21\" />");
		fix(48.1, 16.2, 0, 0, 0);
		Act_Waypoints w = list(1);
		for (String n : new String[] { "Camp", "Gate" })
		{
			tap(w, n);
			pick(4);
			// Camp gets a leaving alert (entry 1) and Gate an arriving alert (entry 0).
			pick(n.equals("Camp") ? 1 : 0);
			answer("200");
		}
		// This fix lies on Gate and about 1.8 km from Camp, so only Gate's alert fires.
		fix(48.21, 16.38, 0, 0, 0);
		assertEquals("Gate", notified());
		// Camp's leaving alert fires only after the fix has first reached Camp and then moved
		// away.
		fix(48.20, 16.36, 0, 0, 0);
		fix(48.1, 16.2, 0, 0, 0);
		assertEquals("Camp", notified());
	}

	/** Jobs 20, 24: a checked category exports the waypoints under it, XML keeps the category; an unknown cell adds nothing */
	@Test
	public void categoryExportsAndUnknownCell() throws Exception
	{
		save("<c n=\"Trip\"><w n=\"Camp\" x=\"22.1\" y=\"39.1\" /></c>" + HOME);
		Act_Waypoints w = list(1);
		select(w, "Trip");
		menu(w, R.id.mm_exportgpx);
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		String gpx = read(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// Selecting a category exports the waypoints under it, without the category's own name and
		// without the top-level Home.
		assertTrue(gpx, gpx.contains("<name>Camp</name>") && !gpx.contains("Home") && !gpx.contains("Trip"));
		select(w, "Trip");
		menu(w, R.id.mm_exportxml);
		share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		XML x = new XML(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// XML export keeps the category around its waypoint.
		assertEquals("Trip[Camp]", tree(x.GetRootElement()));
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCellLocation(new GsmCellLocation());
		Act_Waypoints g = list(13);
		menu(g, R.id.mm_addcurrent);
		// An empty cell location adds no row.
		assertEquals("", shown(g));
	}
}
