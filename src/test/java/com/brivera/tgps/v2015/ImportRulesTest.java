package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 6 rules: what ImportExport takes from KML, GPX and LOC files */
public class ImportRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String file(String name, String text) throws Exception
	{
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/** KML: a line's coordinates (longitude first, split over lines) make a track; a single point does not */
	@Test
	public void kmlLinesBecomeTracksSinglePointsDoNot() throws Exception
	{
		ArrayList<TRACK> t = ImportExport.ImportAll(file("a.kml", "<kml><Document>"
			+ "<Placemark><name>P</name><Point><coordinates>23.7,37.9,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>L</name><LineString><coordinates>\n  23.70,37.90,10 23.71,37.91,20\n\t23.72,37.92,30\n</coordinates></LineString></Placemark>"
			+ "</Document></kml>"));
		assertEquals(1, t.size());
		assertEquals(3, t.get(0).w.size());
		assertEquals(23.71, t.get(0).w.get(1).x, 1e-9);
		assertEquals(37.91, t.get(0).w.get(1).y, 1e-9);
		assertEquals(20, t.get(0).w.get(1).z, 1e-9);
	}

	/** GPX: tracks come before routes, and a track without points is left out */
	@Test
	public void gpxTracksBeforeRoutesEmptyOnesLeftOut() throws Exception
	{
		ArrayList<TRACK> t = ImportExport.ImportAll(file("a.gpx", "<gpx><rte><rtept lat=\"1.5\" lon=\"2.5\"/><rtept lat=\"1.75\" lon=\"2.75\"/></rte>"
			+ "<trk><trkseg/></trk><trk><trkseg><trkpt lat=\"3.5\" lon=\"4.5\"/></trkseg></trk></gpx>"));
		assertEquals(2, t.size());
		assertEquals(1, t.get(0).w.size());
		assertEquals(4.5, t.get(0).w.get(0).x, 1e-9);
		assertEquals(2, t.get(1).w.size());
		assertEquals(1.75, t.get(1).w.get(1).y, 1e-9);
	}

	/** LOC: every waypoint is a point of one track; a waypoint with two positions rejects the file */
	@Test
	public void locWaypointsMakeOneTrackAmbiguousFileRejected() throws Exception
	{
		ArrayList<TRACK> t = ImportExport.ImportAll(file("a.loc", "<loc version=\"1.0\"><waypoint><name id=\"A\"/><coord lat=\"37.5\" lon=\"23.5\"/></waypoint>"
			+ "<waypoint><name id=\"B\"/><coord lat=\"37.75\" lon=\"23.75\"/></waypoint></loc>"));
		assertEquals(1, t.size());
		assertEquals(2, t.get(0).w.size());
		assertEquals(23.75, t.get(0).w.get(1).x, 1e-9);
		assertNull(ImportExport.ImportLOC(file("b.loc", "<loc><waypoint><coord lat=\"1\" lon=\"2\"/><coord lat=\"3\" lon=\"4\"/></waypoint></loc>")));
	}
}
