package com.brivera.tgps.v2015;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** Rules the track jobs (25-29) rest on: the track file, its length and thinning */
public class TrackRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static TRACK line(int n, double dLat, double dLon, boolean zigzag)
	{
		TRACK t = new TRACK();
		for (int i = 0; i < n; i++)
			t.w.add(TracksTest.p(37.9 + i * dLat, 23.7 + (zigzag ? i % 2 : i) * dLon, 0, null));
		return t;
	}

	/** Jobs 25-29: every field SaveTrack writes reads back through LoadTrack; null points are skipped */
	@Test
	public void savedTrackReadsBack() throws Exception
	{
		TRACK t = new TRACK();
		t.GoogleDistance = 1200;
		t.GoogleTime = 90;
		WAYPOINT w = TracksTest.p(37.9, 23.7, 150.5, "Turn \"left\" <b>&</b>\r\nthen on");
		w.CellID = 7;
		w.CellLac = 8;
		w.Mark = 2;
		w.Bearing = 45.5f;
		w.speed.FromMS(10);
		w.Stamp = 1500000000123L;
		t.w.add(w);
		t.w.add(null);
		t.w.add(TracksTest.p(38, 24, 0, null));
		String f = new File(tmp.getRoot(), "t.xml").getPath();
		assertEquals(1, Act_Tracks.SaveTrack(f, t, null));

		TRACK r = Act_Tracks.LoadTrack(f);
		assertEquals(2, r.w.size());
		assertEquals(1200, r.GoogleDistance);
		assertEquals(90, r.GoogleTime);
		WAYPOINT a = r.w.get(0);
		assertEquals(23.7, a.x, 0);
		assertEquals(37.9, a.y, 0);
		assertEquals(150.5, a.z, 0);
		assertEquals(7, a.CellID);
		assertEquals(8, a.CellLac);
		assertEquals(2, a.Mark);
		assertEquals(45.5f, a.Bearing, 0);
		assertEquals(10, a.speed.SpMS, 1e-4);
		assertEquals(1500000000123L, a.Stamp);
		assertEquals(w.directions, a.directions);
		assertNull(r.w.get(1).directions);
		assertEquals(0, Act_Tracks.SaveTrack(null, t, null));
	}

	/** Jobs 25-29: a missing or broken file loads as a track, empty or with the points read */
	@Test
	public void unreadableFilesLoadAsTracks() throws Exception
	{
		assertEquals(0, Act_Tracks.LoadTrack(new File(tmp.getRoot(), "none.xml").getPath()).w.size());
		File f = tmp.newFile("b.xml");
		Files.write(f.toPath(), "<t gd=\"x\" gt=\"5\"><p x=\"1\" y=\"2\" /></t>".getBytes());
		TRACK r = Act_Tracks.LoadTrack(f.getPath());
		assertEquals(0, r.GoogleTime);
		assertEquals(2, r.w.get(0).y, 0);
	}

	/** Jobs 25, 26: legs are stored on their first point and summed; 3D adds the climb; the cached form reuses stored legs */
	@Test
	public void trackLengthLegsAndCache()
	{
		TRACK t = line(3, 0.01, 0, false);
		t.w.get(2).z = 1000;
		double all = Act_Tracks.CalcTrackLen(t, false);
		assertEquals(2.224, all, 0.01);
		assertEquals(all, t.w.get(0).DistToNextKM + t.w.get(1).DistToNextKM, 1e-12);
		assertEquals(0, t.w.get(2).DistToNextKM, 0);
		assertTrue(Act_Tracks.CalcTrackLen(t, true) > all + 0.3);
		assertEquals(0, Act_Tracks.CalcTrackLen(null, false), 0);
		Act_Tracks.CalcTrackLen(t, false);
		t.w.get(1).DistToNextKM = 5;
		t.w.get(0).DistToNextKM = 0;
		assertEquals(all / 2 + 5, Act_Tracks.CalcTrackLenCache(t, false), 0.01);
	}

	/** Job 27, thinning: under six points nothing; straight runs go, corners and ends stay; close points go only within one cell */
	@Test
	public void thinningRules()
	{
		Settings.TrackChangeAngle = 5;
		Settings.NormalizeTrackMeters = 15;
		TRACK t = line(5, 0.01, 0, false);
		assertEquals(0, Act_Tracks.NormalizeTrack(t, false, false));
		assertEquals(5, t.w.size());

		t = line(8, 0.01, 0, false);
		t.w.add(TracksTest.p(37.97, 23.75, 0, null));
		assertEquals(3, Act_Tracks.NormalizeTrack(t, false, true));
		assertEquals(37.97, t.w.get(1).y, 1e-9);

		TRACK same = line(12, 0.00002, 0.00002, true);
		TRACK cells = line(12, 0.00002, 0.00002, true);
		for (int i = 0; i < 12; i++)
			cells.w.get(i).CellID = i;
		assertEquals(8, Act_Tracks.NormalizeTrack(same, false, false));
		assertEquals(12, Act_Tracks.NormalizeTrack(cells, false, false));
	}
}
