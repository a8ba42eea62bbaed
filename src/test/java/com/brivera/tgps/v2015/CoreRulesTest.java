package com.brivera.tgps.v2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivera.xml.XML;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** Rules that the stored files and the coordinate formats rest on */
public class CoreRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** UTM from latitude and longitude in their order: zone 31's central meridian on the equator */
	@Test
	public void utmTakesLatitudeAndLongitudeInOrder()
	{
		GR87.UTMResults u = GR87.XYToGR(3, 0, 0);
		assertEquals("31N", u.z);
		assertEquals(500000, u.X, 0.01);
		assertEquals(0, u.Y, 0.01);
		u = GR87.XYToGR(23.7275, 37.9838, 0);
		assertEquals("34S", u.z);
		assertTrue(String.valueOf(u.Y), u.Y > 4200000 && u.Y < 4220000);
	}

	/** A point west of the 90th meridian keeps its longitude: the arctangent is turned by 180 degrees, not mirrored */
	@Test
	public void geocentricToLongitudeInTheWestHalf()
	{
		GR87.sphere_xyz_to_philambda(-1, 1, 0, 0, 0, 2);
		assertEquals(0.75 * Math.PI, GR87.l2, 1e-12);
		GR87.XYG hs = new GR87.XYG(), r = new GR87.XYG();
		hs.x = -1;
		hs.y = 1;
		GR87.sphere_xyz_to_philambda(hs, r, 2);
		assertEquals(0.75 * Math.PI, r.y, 1e-12);
	}

	/** A missing file is an empty document whose root takes elements and attributes; saved, it reads back the same */
	@Test
	public void missingFileStartsEmptyAndSavesRoundTrip() throws Exception
	{
		String f = new File(tmp.getRoot(), "a.xml").getPath();
		XML x = new XML(f);
		assertEquals(0, x.GetRootElement().GetChildrenNum());
		XML.XMLElement w = new XML.XMLElement(x.GetRootElement(), "w");
		x.GetRootElement().AddElement(w);
		w.FindVariableZ("n", false, true).SetValue("A & <B> \"c\"\r\nd");
		w.AddContent("text & more");
		w.AddElement(new XML.XMLElement(w, "gx:coord"));
		x.Save(f);

		XML.XMLElement r = new XML(f).GetRootElement().FindElementZ("w", false, false);
		assertEquals("A & <B> \"c\"\r\nd", r.FindVariableZ("n", false, false).GetValue());
		assertEquals("text & more", r.GetContent());
		assertEquals("gx:coord", r.GetChildren().get(0).GetName());
		assertNull(r.FindVariableZ("m", false, false));
		assertNull(r.FindElementZ("x", false, false));
		assertEquals("", r.FindVariableZ("m", false, true).GetValue());
		assertSame(r.FindElementZ("x", true), r.FindElementZ("x", true));
	}

	/** Duplicate copies deeply; text of other documents is parsed with namespaced names kept */
	@Test
	public void duplicateIsDeepAndParsedTextKeepsNames()
	{
		XML x = XML.FromString("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name><![CDATA[P&1]]></name>"
			+ "<gx:Track><gx:coord>23.7 37.9 10</gx:coord></gx:Track></Placemark></kml>");
		XML.XMLElement p = x.GetRootElement().el("Placemark");
		assertEquals("P&1", p.el("name").GetContent());
		assertEquals("23.7 37.9 10", p.el("gx:Track").el("gx:coord").GetContent());
		XML.XMLElement d = p.Duplicate(null);
		d.el("name").GetContents().clear();
		assertEquals("P&1", p.el("name").GetContent());
		assertNotSame(p.el("gx:Track"), d.el("gx:Track"));
		assertEquals("", XML.FromString("not xml").GetRootElement().GetContent());
	}
}
