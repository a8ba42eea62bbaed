/*
 * Checks waypoint rules directly on WAYPOINT, Act_WypEdit and ImportExport under Robolectric,
 * without driving any screens. Each test writes into its own TemporaryFolder, so files never carry
 * over between tests.
 */
package com.brivera.tgps.v2015;

import static org.junit.Assert.*;

import com.brivera.xml.XML;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules under jobs 18-21: stored waypoint fields, degree entry, export formats, KML points */
@RunWith(RobolectricTestRunner.class)
public class WaypointRulesTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Builds a waypoint with the given n and passes x, y, z to the constructor unchanged.
	 */
	static WAYPOINT point(String n, double x, double y, double z)
	{
		WAYPOINT w = new WAYPOINT(x, y, z);
		w.n = n;
		return w;
	}

	/** Jobs 18, 19: every stored field survives a save and a load; a nameless waypoint keeps the stored name */
	@Test
	public void elementRoundTrip()
	{
		WAYPOINT w = point("Home", 23.735, -37.975, 100.5);
		// The ampersand, quotes and angle brackets check that the text is escaped on save and
		// unescaped on load.
		w.info = "Gate & \"blue\" <door>";
		w.geo = "Hill Road 1";
		w.hue = 240;
		w.CellID = 1234;
		w.CellLac = 56;
		w.Stamp = 1700000000123L;
		w.SkipMap = 1;
		String f = new File(dir.getRoot(), "w.xml").toString();
		XML x = new XML(f);
		XML.XMLElement e = new XML.XMLElement(x.GetRootElement(), "w");
		w.ToElement(e);
		x.GetRootElement().AddElement(e);
		x.Save(f);
		// Reads the file afresh, so the values come from disk and not from the in-memory tree; the
		// saved element is the root's only child.
		XML.XMLElement back = new XML(f).GetRootElement().GetChildren().get(0);
		WAYPOINT r = new WAYPOINT();
		r.FromElement(back);
		assertEquals("Home", r.n);
		assertEquals(w.info, r.info);
		assertEquals(w.geo, r.geo);
		// A delta of 0 demands that the doubles survive the text form exactly.
		assertEquals(23.735, r.x, 0);
		assertEquals(-37.975, r.y, 0);
		assertEquals(100.5, r.z, 0);
		assertEquals(240, r.hue);
		assertEquals(1234, r.CellID);
		assertEquals(56, r.CellLac);
		assertEquals(1700000000123L, r.Stamp);
		assertEquals(1, r.SkipMap);
		// Writing a waypoint with no n over the loaded element must keep the stored n attribute
		// while x changes to 1.
		new WAYPOINT(1, 2, 3).ToElement(back);
		r.FromElement(back);
		assertEquals("Home", r.n);
		assertEquals(1, r.x, 0);
		WAYPOINT blank = new WAYPOINT();
		// An element with no attributes must give an empty n and an invalid waypoint.
		blank.FromElement(new XML.XMLElement(null, "w"));
		assertEquals("", blank.n);
		assertFalse(blank.IsValid());
	}

	/** Job 19: degrees, minutes, seconds as the editor shows them and as typed, with S/W negative */
	@Test
	public void degreesEntry()
	{
		Act_WypEdit e = new Act_WypEdit();
		// The value is formatted with d2s in mode 1 and parsed back; the wider tolerance allows
		// for rounding in the text.
		assertEquals(37.975, e.FormatFromDRG(GpsInformation.d2s(37.975, 1), 0), 1e-6);
		assertEquals(-33.5, e.FormatFromDRG(GpsInformation.d2s(-33.5, 1), 0), 1e-9);
		// W makes the result negative, and a comma is accepted as the decimal mark: 22 + 0.5 +
		// 36.5/3600 ≈ 22.5101 becomes -22.5101.
		assertEquals(-(22 + 30 / 60.0 + 36.5 / 3600), e.FormatFromDRG("22 30 36,5 W", 0), 1e-9);
		// Two parts read as degrees and minutes: 12 + 30/60 = 12.5.
		assertEquals(12.5, e.FormatFromDRG("12 30", 0), 1e-9);
		// A null text returns the second argument unchanged.
		assertEquals(5.0, e.FormatFromDRG(null, 5.0), 0);
	}

	/** Job 20: TXT rows follow the chosen coordinate format */
	@Test
	public void textRowsFollowCoordinateFormat()
	{
		WAYPOINT w = point("Home", 23.25, 37.5, 100);
		int mode = Settings.XYZMode;
		try
		{
			// Mode 0 prints six decimals; mode 1 prints degrees, minutes and seconds with a
			// hemisphere letter, so 23.25 becomes 23 15' and 37.5 becomes 37 30'.
			Settings.XYZMode = 0;
			assertEquals("23.250000\t37.500000\t100.0\tHome\r\n", ImportExport.FormatOutputWaypoint(w));
			Settings.XYZMode = 1;
			assertEquals("23 15' 0.000'' E \t37 30' 0.000'' N \t100.0\tHome\r\n", ImportExport.FormatOutputWaypoint(w));
		}
		finally
		{
			// XYZMode is static, so the finally block restores it for later tests even when an
			// assertion fails.
			Settings.XYZMode = mode;
		}
	}

	/** Jobs 20, 21: exported KML imports back as named points; "lon lat alt" coordinates too; a point at 0,0 is dropped */
	@Test
	public void kmlPointsImport() throws Exception
	{
		String f = new File(dir.getRoot(), "p.kml").toString();
		assertTrue(ImportExport.WyExportKML(null, Arrays.asList(point("Home", 23.735, 37.975, 100), point("London", -0.1276, 51.5072, 11)), f));
		// The two exported points come back as two TRACKs, and each point is read as its track's
		// first waypoint.
		ArrayList<TRACK> t = ImportExport.ImportKML_PullX(f, null, true);
		assertEquals(2, t.size());
		WAYPOINT a = t.get(0).w.get(0), b = t.get(1).w.get(0);
		assertEquals("Home", a.n);
		assertEquals(23.735, a.x, 0);
		assertEquals(37.975, a.y, 0);
		assertEquals(100, a.z, 0);
		assertEquals("London", b.n);
		assertEquals(-0.1276, b.x, 0);
		String k = "<kml><Document><Placemark><name>Spaced</name><Point><coordinates>22.5 38.25 7</coordinates></Point></Placemark>"
			+ "<Placemark><name>Null</name><Point><coordinates>0,0,0</coordinates></Point></Placemark></Document></kml>";
		// With a null path, the stream is parsed instead.
		t = ImportExport.ImportKML_PullX(null, new ByteArrayInputStream(k.getBytes()), true);
		// The space-separated coordinates are accepted, and the 0,0,0 placemark is dropped, which
		// leaves one track.
		assertEquals(1, t.size());
		a = t.get(0).w.get(0);
		assertEquals("Spaced", a.n);
		assertEquals(22.5, a.x, 0);
		assertEquals(38.25, a.y, 0);
		assertEquals(7, a.z, 0);
	}
}
