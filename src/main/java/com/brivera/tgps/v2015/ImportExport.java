/*
 * Converts waypoint lists and tracks to and from several file formats. Waypoints are written as
 * KML, GPX, LOC, a custom XML tree or tab-separated text. Tracks are written as GPX tracks or
 * routes, KML or zipped KMZ, or LOC. Tracks are read back from KML with a pull parser, from GPX
 * and LOC with a DOM parser, and from a custom XML layout as a last resort. When no path is given,
 * the waypoint exporters and the KML track exporter ask Func for a unique name under the export
 * root. The multi-track exporters drive Func's shared progress dialog and poll Func.pdlc between
 * tracks to detect cancellation.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.content.Context;

import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLContent;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods and one static nested class, so it keeps no state of its own. Progress
 * and cancellation state live in Func.
 */
public class ImportExport
{

    // Waypoint Export Functions

    public static boolean WyExportKML(Context ctx,List<WAYPOINT> wyps,String UseWF)
    {
        // Writes a kml root, one Document, and one Placemark per waypoint. Each Placemark holds
        // the name, a fixed description, Point coordinates and, when the waypoint has a time
        // stamp, a TimeStamp. It returns false for a null list, when no unique name can be made,
        // or on any Throwable. An empty list still produces a file whose Document has no
        // Placemarks.
        if (wyps==null) return false;
        String wf;
        if (UseWF!=null) wf=UseWF;
        else
        {
            // Only used when the caller passes no path. A null name means no file could be chosen,
            // and the export stops with false.
            wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".kml");
            if (wf==null) return false;
        }

        try
        {
            // Any file already at the target path is removed first. The boolean result of the
            // delete is ignored.
            new File(wf).delete();
            XML xu = new XML(wf);
            XMLElement root = xu.GetRootElement();

            root.SetName("kml");
            root.AddVariable("xmlns", "http://earth.google.com/kml/2.1");

            // The returned element is used without a null check, so this call (create flag true)
            // is relied on to return an existing or new child.
            XMLElement Document = root.FindElementZ("Document",false,true);
            WAYPOINT wu;
            for (int i=0;i<wyps.size();i++)
            {
                wu = wyps.get(i);

                // Placemark
                XMLElement Placemark = new XMLElement(Document, "Placemark");
                Document.AddElement(Placemark);

                XMLElement name = Placemark.FindElementZ("name", false, true);
                if (wu.n != null) name.AddContent(wu.n);

                XMLElement description = Placemark.FindElementZ("description", false, true);
                description.AddContent("Waypoint exported by Turbo GPS");

                XMLElement Point = Placemark.FindElementZ("Point", false, true);
                XMLElement coordinates = Point.FindElementZ("coordinates", false, true);
                // KML puts longitude before latitude, and x is the longitude here, matching the
                // lon attribute in the GPX exporters. For example, x=8.5, y=47.3, z=410.0 gives
                // "8.5,47.3,410.0".
                String cs = String.format("%s,%s,%s",String.valueOf(wu.x),String.valueOf(wu.y),String.valueOf(wu.z));
                coordinates.AddContent(cs);

                // Stamp is in milliseconds since the epoch, so a value of zero or less means no
                // time is known and the element is left out.
                if (wu.Stamp>0) // There is some timestamp info available
                {
                    XMLElement TimeStamp = Placemark.FindElementZ("TimeStamp",false,true);
                    XMLElement When = TimeStamp.FindElementZ("when",false,true);

                    // The calendar uses the device's default time zone, and the deprecated Date
                    // getters also report local time. The text therefore has no zone suffix,
                    // unlike the UTC "Z" times in the GPX track exporters. Date counts years from
                    // 1900 and months from 0, hence the +1900 and +1.
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTimeInMillis(wu.Stamp);
                    Date d = gc.getTime();
                    int ye,mo,da,ho,mm,ss;
                    ye = d.getYear() + 1900;
                    mo = d.getMonth() + 1;
                    da = d.getDate();
                    ho = d.getHours();
                    mm = d.getMinutes();
                    ss = d.getSeconds();
                    String ws = String.format("%04d-%02d-%02dT%02d:%02d:%02d", ye, mo, da, ho, mm, ss);
                    When.AddContent(ws);
                }

            }

            // The whole tree is built in memory and written only here. A Throwable before this
            // point leaves no new file, since the old one was already deleted.
            xu.Save(wf);
        }
        catch (Throwable e) { return false; }
        return true;
    }

    public static boolean WyExportGPX(Context ctx,List<WAYPOINT> wyps,String UseWF)
    {
        // Writes a GPX 1.0 root with version and creator attributes but no namespace. It adds one
        // wpt per waypoint with lat and lon attributes, an ele child and a name child. Return
        // values follow the KML waypoint exporter: false for a null list, a missing name or any
        // Throwable, true otherwise.
        if (wyps==null) return false;
        String wf;
        if (UseWF!=null) wf=UseWF;
        else
        {
            wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".gpx");
            if (wf==null) return false;
        }

        try
        {
            new File(wf).delete();
            XML xu = new XML(wf);
            XMLElement root = xu.GetRootElement();

            root.SetName("gpx");
            root.AddVariable("version", "1.0");
            root.AddVariable("creator","Turbo GPS");

            WAYPOINT wu;
            for (int i=0;i<wyps.size();i++)
            {
                wu = wyps.get(i);

                XMLElement wpt = new XMLElement(root,"wpt");
                root.AddElement(wpt);

                // Latitude comes from y and longitude from x. The create flag makes FindVariableZ
                // add the attribute when it is missing.
                wpt.FindVariableZ("lat",false,true).SetValue(String.valueOf(wu.y));
                wpt.FindVariableZ("lon",false,true).SetValue(String.valueOf(wu.x));

                XMLElement ele = wpt.FindElementZ("ele",false,true);
                // The elevation is always written, even when z was never set for the waypoint.
                ele.AddContent(String.valueOf(wu.z));

                XMLElement name = wpt.FindElementZ("name",false,true);
                if (wu.n != null) name.AddContent(wu.n);
            }

            xu.Save(wf);
        }
        catch (Throwable e) { return false; }
        return true;
    }

    public static boolean WyExportLOC(Context ctx,List<WAYPOINT> wyps,String UseWF)
    {
        // Writes a loc root with one waypoint element per entry. Each entry holds a name whose id
        // is the waypoint name, a coord with lat and lon, and a type that is always "Geocache".
        // Failure handling matches the other waypoint exporters.
        if (wyps==null) return false;
        String wf;
        if (UseWF!=null) wf=UseWF;
        else
        {
            wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".loc");
            if (wf==null) return false;
        }

        try
        {
            new File(wf).delete();
            XML xu = new XML(wf);

            XMLElement root = xu.GetRootElement();
            root.SetName("loc");
            root.AddVariable("version", "1.0");
            root.AddVariable("src","Turbo GPS");

            WAYPOINT wu;
            for (int i=0;i<wyps.size();i++)
            {
                wu = wyps.get(i);

                XMLElement wpt = new XMLElement(root,"waypoint");
                root.AddElement(wpt);

                wpt.FindElementZ("name",true).FindVariableZ("id",true).SetValue(wu.n);
                // Latitude is y and longitude is x, as in the GPX output.
                wpt.FindElementZ("coord",true).FindVariableZ("lat",true).SetValue(String.valueOf(wu.y));
                wpt.FindElementZ("coord",true).FindVariableZ("lon",true).SetValue(String.valueOf(wu.x));
                wpt.FindElementZ("type",false,true).AddContent("Geocache");
            }

            xu.Save(wf);
        }
        catch (Throwable e) { return false; }
        return true;
    }

    public static boolean WyExportXML(Context ctx,List<WAYPOINT> wyps,String UseWF)
    {
        // Leaves the root element under whatever name XML gives it by default. Each waypoint
        // serialises itself into a "w" child through WAYPOINT.ToElement, so the attributes written
        // depend entirely on that method.
        if (wyps==null) return false;
        String wf;
        if (UseWF!=null) wf=UseWF;
        else
        {
            wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".xml");
            if (wf==null) return false;
        }

        try
        {
            new File(wf).delete();
            XML xu = new XML(wf);
            XMLElement root = xu.GetRootElement();

            WAYPOINT wu;
            for (int i=0;i<wyps.size();i++)
            {
                wu = wyps.get(i);

                XMLElement wpt = new XMLElement(root,"w");
                wu.ToElement(wpt);
                root.AddElement(wpt);
            }

            xu.Save(wf);
        }
        catch (Throwable e) { return false; }
        return true;
    }

    public static String FormatOutputWaypoint(WAYPOINT wy)
    {
        // Never returns null; a null waypoint gives an empty line. The result has four
        // tab-separated columns: coordinate part 0, coordinate part 1 (both formatted by
        // WAYPOINT.ToString in the current Settings.XYZMode), altitude and name. It ends with
        // CRLF.
        if (wy == null) return new String("");
        String line = new String();
        line += wy.ToString(false, true, 0, Settings.XYZMode);
        line += "\t";
        line += wy.ToString(false,true,1, Settings.XYZMode);
        line += "\t";
        // One decimal place, so z=412.37 prints as "412.4". String.format without a Locale uses
        // the default locale, which may make the decimal separator a comma.
        line += String.format("%.1f", wy.z);
        line += "\t";
        // A waypoint with no name ends its line with a trailing tab.
        if (wy.n != null) line += wy.n;
        line+="\r\n";

        return line;
    }

    public static boolean WyExportTXT(Context ctx,List<WAYPOINT> wyps,String UseWF)
    {
        // The fixed header is written once, then one FormatOutputWaypoint line per waypoint.
        // getBytes encodes with the platform default charset.
        String Header = new String("Turbo GPS Waypoint List.\r\n------------------------\r\n\r\n");
        if (wyps==null) return false;
        String wf;
        if (UseWF!=null) wf=UseWF;
        else
        {
            wf = Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".txt");
            if (wf==null) return false;
        }

        try
        {
            new File(wf).delete();
            // Text is written straight to the file rather than through the XML helper, so lines
            // appear on disk as they are produced.
            FileOutputStream fs = new FileOutputStream(wf);
            fs.write(Header.getBytes());

            WAYPOINT wu;
            String a;
            for (int i=0;i<wyps.size();i++)
            {
                wu = wyps.get(i);
                a = FormatOutputWaypoint(wu);
                if (a!=null) fs.write((a.getBytes()));
            }
            fs.close();
        }
        catch (Throwable e) { return false; }
        return true;
    }

    // Track Export Functions

    // Returns 0 on error, 1 on success, 2 when cancelled or failed midway
    public static int ExportTrack_AGPXT(Activity ctx,List<Act_Tracks.TRACKITEM> TT,String fn)
    {
        // The result is 0 only for a null list. Once the progress dialog is shown, the result is 1
        // on a normal finish or 2 if the user cancelled or an Exception was caught. Each list item
        // is loaded from TI.f, and every track that loads becomes one trk with a single trkseg.
        int Result = 0;
        if (TT==null) return Result;

        int i,j,len;
        String xl,yl,zl;
        WAYPOINT wy;

        boolean Cancelled = false;
        // The progress maximum is the number of list items, and SetProgress reports the 1-based
        // index of the item being worked on.
        Func.ShowProgress(ctx, TT.size(), ctx.getString(R.string.exporting), true);

        try
        {
            // PrintStream records write errors internally instead of throwing them. So the catch
            // below mostly sees failures from opening the file or from the loop's own code, such
            // as a null speed object.
            PrintStream wf = new PrintStream(fn);

            wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
            wf.printf("<gpx version=\"1.0\" " +
                    "creator=\"Turbo GPS\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns=\"http://www.topografix.com/GPX/1/0\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n");

            Act_Tracks.TRACKITEM TI;
            TRACK T;
            int ye,mo,da,ho,mm,ss;

            for (j=0;j<TT.size();j++)
            {
                Func.SetProgress(j+1);
                // The flag is checked after the progress update. A break here still falls through
                // to the closing </gpx> and close below, so a cancelled export leaves a
                // well-formed file holding the tracks done so far.
                if (Func.pdlc) { Cancelled=true; break; }

                TI = TT.get(j);
                if (TI==null) continue;

                // Load any track
                T = Act_Tracks.LoadTrack(TI.f);
                // A null item or a track that fails to load is skipped silently and produces no
                // trk element.
                if (T==null) continue;

                // TI.nnext() is HTML-encoded so that characters like < and & in the name cannot
                // break the XML. The number is the item's 1-based position in the input list, so a
                // skipped second item gives numbers 1, 3, and so on.
                wf.printf("<trk>\r\n" +
                          "\t<name>%s</name>\r\n" +
                          "\t<number>%d</number>\r\n",
                          android.text.TextUtils.htmlEncode(TI.nnext()),j+1);

                wf.printf("\t<trkseg>\r\n");

                // Output co-ordinates
                len = T.w.size();
                wy = null;
                // i counts every list slot, including null waypoints that are skipped, so the "P
                // #" names can have gaps.
                for (i=0;i<len;i++)
                {
                    wy = T.w.get(i);
                    if (wy==null) continue;

                    xl = String.valueOf(wy.x);
                    yl = String.valueOf(wy.y);
                    zl = String.valueOf(wy.z);

                    if (wy.Stamp>0)
                    {
                            // The calendar is pinned to UTC so the time can carry a Z suffix. For
                            // example, Stamp=1000 becomes 1970-01-01T00:00:01Z, with the month
                            // shifted from 0-based to 1-based.
                            GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                            gc.setTimeInMillis(wy.Stamp);
                            ye = gc.get(Calendar.YEAR);
                            mo = gc.get(Calendar.MONTH) + 1;
                            da = gc.get(Calendar.DAY_OF_MONTH);
                            ho = gc.get(Calendar.HOUR_OF_DAY);
                            mm = gc.get(Calendar.MINUTE);
                            ss = gc.get(Calendar.SECOND);
                            // Latitude is y and longitude is x. Speed is wy.speed.SpMS and course
                            // is Bearing, so every written waypoint needs a non-null speed object.
                            wf.printf("\t\t\t<trkpt lat=\"%s\" lon=\"%s\">\r\n" +
                                      "\t\t\t\t<ele>%s</ele>\r\n" +
                                      "\t\t\t\t<name>P #%d</name>\r\n" +
                                      "\t\t\t\t<time>%04d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n" +
                                      "\t\t\t\t<speed>%s</speed>\r\n" +
                                      "\t\t\t\t<course>%s</course>\r\n" +
                                      "\t\t\t</trkpt>\r\n",
                                      yl,xl,zl,i+1,ye,mo,da,ho,mm,ss,String.valueOf(wy.speed.SpMS),String.valueOf(wy.Bearing));
                    }
                    else
                    {
                        // The same point without a time element; a blank indented line takes its
                        // place.
                        wf.printf("\t\t\t<trkpt lat=\"%s\" lon=\"%s\">\r\n" +
                                "\t\t\t\t<ele>%s</ele>\r\n" +
                                "\t\t\t\t<name>P #%d</name>\r\n" +
                                "\t\t\t\t\r\n" +
                                "\t\t\t\t<speed>%s</speed>\r\n" +
                                "\t\t\t\t<course>%s</course>\r\n" +
                                "\t\t\t</trkpt>\r\n",
                                yl,xl,zl,i+1,String.valueOf(wy.speed.SpMS),String.valueOf(wy.Bearing));
                    }


                }

                // Closes both the segment and the track that were opened for this item.
                wf.printf("\t\t</trkseg>\t</trk>\r\n");
            }

            wf.printf("</gpx>\r\n");

            wf.close();
        }
        catch (Exception e) { Cancelled=true; }

        // This sits after the catch, so the progress dialog is dismissed on success, on
        // cancellation and on Exception alike.
        Func.EndProgress();
        if (Cancelled) Result = 2;
        else Result = 1;

        return Result;
    }

    // Returns 0 on error, 1 on success, 2 when cancelled or failed midway
    public static int ExportTrack_AGPXR(Activity ctx,List<Act_Tracks.TRACKITEM> TT,String fn)
    {
        // Same flow and result codes as ExportTrack_AGPXT. The difference is that each loaded
        // track becomes a GPX rte of rtept points directly, with no segment level.
        int Result = 0;
        if (TT==null) return Result;

        int i,j,len;
        String xl,yl,zl;
        WAYPOINT wy;

        boolean Cancelled = false;
        Func.ShowProgress(ctx, TT.size(), ctx.getString(R.string.exporting), true);

        try
        {
            PrintStream wf = new PrintStream(fn);

            wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
            wf.printf("<gpx version=\"1.0\" " +
                    "creator=\"Turbo GPS\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns=\"http://www.topografix.com/GPX/1/0\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 " +
                    "http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n");

            Act_Tracks.TRACKITEM TI;
            TRACK T;
            int ye,mo,da,ho,mm,ss;

            for (j=0;j<TT.size();j++)
            {
                Func.SetProgress(j + 1);
                // As in the track variant, a break still writes </gpx> and closes the file, and
                // the result becomes 2.
                if (Func.pdlc) { Cancelled=true; break; }

                TI = TT.get(j);
                if (TI==null) continue;

                // Load any track
                T = Act_Tracks.LoadTrack(TI.f);
                if (T==null) continue;

                // The name is HTML-encoded, and the number is the item's 1-based position in the
                // input list.
                wf.printf("<rte>\r\n" +
                        "\t<name>%s</name>\r\n" +
                        "\t<number>%d</number>\r\n",
                        android.text.TextUtils.htmlEncode(TI.nnext()), j + 1);

                // Output co-ordinates
                len = T.w.size();
                wy = null;
                for (i=0;i<len;i++)
                {
                    wy = T.w.get(i);
                    if (wy==null) continue;

                    xl = String.valueOf(wy.x);
                    yl = String.valueOf(wy.y);
                    zl = String.valueOf(wy.z);

                    if (wy.Stamp>0)
                    {
                        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        gc.setTimeInMillis(wy.Stamp);
                        ye = gc.get(Calendar.YEAR);
                        mo = gc.get(Calendar.MONTH) + 1;
                        da = gc.get(Calendar.DAY_OF_MONTH);
                        ho = gc.get(Calendar.HOUR_OF_DAY);
                        mm = gc.get(Calendar.MINUTE);
                        ss = gc.get(Calendar.SECOND);
                        // Each route point gets lat=y, lon=x, elevation, a "P #" name by raw
                        // index, a UTC time, speed and course. The time element is written only
                        // when Stamp is positive.
                        wf.printf("\t\t\t<rtept lat=\"%s\" lon=\"%s\">\r\n" +
                                        "\t\t\t\t<ele>%s</ele>\r\n" +
                                        "\t\t\t\t<name>P #%d</name>\r\n" +
                                        "\t\t\t\t<time>%04d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n" +
                                        "\t\t\t\t<speed>%s</speed>\r\n" +
                                        "\t\t\t\t<course>%s</course>\r\n" +
                                        "\t\t\t</rtept>\r\n",
                                yl,xl,zl,i+1,ye,mo,da,ho,mm,ss,String.valueOf(wy.speed.SpMS),String.valueOf(wy.Bearing));
                    }
                    else
                    {
                        wf.printf("\t\t\t<rtept lat=\"%s\" lon=\"%s\">\r\n" +
                                        "\t\t\t\t<ele>%s</ele>\r\n" +
                                        "\t\t\t\t<name>P #%d</name>\r\n" +
                                        "\t\t\t\t\r\n" +
                                        "\t\t\t\t<speed>%s</speed>\r\n" +
                                        "\t\t\t\t<course>%s</course>\r\n" +
                                        "\t\t\t</rtept>\r\n",
                                yl,xl,zl,i+1,String.valueOf(wy.speed.SpMS),String.valueOf(wy.Bearing));
                    }
                }
                wf.printf("\t</rte>\r\n");
            }
            wf.printf("</gpx>\r\n");
            wf.close();
        }
        catch (Exception e) { Cancelled=true; }

        // Runs on every path after the dialog was shown, including cancellation and caught
        // exceptions.
        Func.EndProgress();

        if (Cancelled) Result = 2;
        else Result = 1;
        return Result;
    }

    // KMZ/KML

    public static boolean TrkExportKML(Activity ctx,List<Act_Tracks.TRACKITEM> TT,String UseWF,boolean KMZ)
    {
        // Returns true only on a normal finish. Cancellation, an Exception, a null list or an
        // unobtainable file name give false. With KMZ set, the same KML text goes into a zip
        // holding one entry named tracks.kml.
        if (TT==null) return false;
        String fn;
        if (UseWF!=null) fn=UseWF;
        else
        {
            // The extension is chosen from the KMZ flag only when the caller supplies no path. A
            // passed-in path is used exactly as given.
            if (KMZ) fn=Func.UniqueNameTime(Func.GetExportRoot().toString(), "trks_", ".kmz");
            else fn = Func.UniqueNameTime(Func.GetExportRoot().toString(), "trks_", ".kml");
            if (fn==null) return false;
        }

        int i,j,len;
        String xl,yl,zl;

        boolean Cancelled = false;
        Func.ShowProgress(ctx, TT.size(), ctx.getString(R.string.exporting), true);

        try
        {
            FileOutputStream fout = null;
            ZipOutputStream zf = null;
            ZipEntry ze = null;

            PrintStream wf;
            // The writers are stacked PrintStream over ZipOutputStream over FileOutputStream. The
            // entry must be opened before any text is printed, or there is no entry to receive it.
            if (KMZ)
            {
                fout = new FileOutputStream(fn);
                zf = new ZipOutputStream(fout);
                wf = new PrintStream(zf);
                ze = new ZipEntry("tracks.kml");
                zf.putNextEntry(ze);
            }
            else wf = new PrintStream(fn);

            wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
            wf.printf("<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n");

            Act_Tracks.TRACKITEM TI;
            TRACK T;

            // Document Header
            if (TT.size()==1) wf.printf("\t<Document><name>%s</name><description>Turbo GPS Track</description><Style id=\"sty1\"><LineStyle><color>7f00ffff</color><width>4</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>\r\n",android.text.TextUtils.htmlEncode(TT.get(0).nnext()));
            else wf.printf("\t<Document><name>Tracks</name><description>Turbo GPS Tracks</description><Style id=\"sty1\"><LineStyle><color>7f00ffff</color><width>4</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>\r\n" );

            for (j=0;j<TT.size();j++)
            {
                Func.SetProgress(j + 1);
                // Cancelling breaks out of the loop, but the trailer is still written and the
                // stream closed before false is returned.
                if (Func.pdlc) { Cancelled=true; break; }

                TI = TT.get(j);
                if (TI==null) continue;

                // Load any track
                T = Act_Tracks.LoadTrack(TI.f);
                if (T==null) continue;

                // Each track becomes one LineString placemark, extruded and tessellated, with
                // altitudes taken as absolute. The name is HTML-encoded.
                wf.printf("<Placemark>" +
                        "<name>%s</name>" +
                        "<description/>" +
                        "<styleUrl>#sty1</styleUrl>" +
                        "<LineString>" +
                        "<extrude>1</extrude><tessellate>1</tessellate>" +
                        "<altitudeMode>absolute</altitudeMode>" +
                        "<coordinates>", android.text.TextUtils.htmlEncode(TI.nnext()));

                // Output co-ordinates
                len = T.w.size();
                WAYPOINT wy=null;
                for (i=0;i<len;i++)
                {
                    wy = T.w.get(i);
                    if (wy==null) continue;

                    xl = String.valueOf(wy.x);
                    yl = String.valueOf(wy.y);
                    zl = String.valueOf(wy.z);
                    // Prints one "x,y,z" tuple per line. Whitespace-separated tuples are the form
                    // that PlacemarkCoords splits apart on import.
                    wf.printf("%s,%s,%s\r\n",
                            xl,
                            yl,
                            zl);
                }

                wf.printf("</coordinates></LineString></Placemark>\r\n");
            }

            // Trailer
            wf.printf("</Document></kml>\r\n");

            // For KMZ, the entry is closed and the zip finished before the outer close, so the
            // central directory is written. Closing the PrintStream then closes the zip and file
            // streams under it.
            if (zf!=null)
            {
                zf.closeEntry();
                zf.finish();
            }
            wf.close();
        }
        catch (Exception e) { Cancelled=true; }

        Func.EndProgress();
        // Unlike the GPX track exporters, cancellation and failure are not told apart here; both
        // give false.
        if (Cancelled) return false;
        return true;
    }

    // LOC

    // Returns 0 on error, 1 on success
    public static int ExportTrack_LOC(TRACK T,String fn)
    {
        // The two try blocks separate failure to open the file from failure while writing; both
        // give 0. T must be non-null, because T.w is read inside the second block. Each non-null
        // waypoint becomes a LOC waypoint named "WP n", with n its 1-based list index.
        PrintStream wf=null;

        try
        {
            // Opening the PrintStream creates or truncates the file at fn.
            wf = new PrintStream(fn);
        }
        catch (Exception e) { return 0; }

        try
        {
            int i,len;
            String xl,yl;

            // Header
            wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
            wf.printf("<loc version=\"1.0\" src=\"Turbo GPS\" >\r\n");


                // Output co-ordinates
                len = T.w.size();
                WAYPOINT wy = null;
                for (i=0;i<len;i++)
                {
                    wy = T.w.get(i);
                    if (wy==null) continue;

                    xl = String.valueOf(wy.x);
                    yl = String.valueOf(wy.y);

                    // Latitude is y and longitude is x. The type is always "Geocache", as in the
                    // waypoint LOC exporter.
                    wf.printf("\t<waypoint>\r\n" +
                            "\t\t<name id=\"WP %d\"/>\r\n" +
                            "\t\t<coord lat=\"%s\" lon=\"%s\" />\r\n" +
                            "\t\t<type>Geocache</type>\r\n" +
                            "\t</waypoint>\r\n", i + 1, yl, xl);
                }

            // Trailer
            wf.printf("</loc>\r\n");
            wf.close();
        }
        catch (Exception e) { return 0; }

        return 1;
    }

    // Import Functions

    // PullXML Parser

    static class PLACEMARK
    {
        /**
         * Both time fields default to empty strings rather than null, so a placemark without a
         * TimeSpan needs no null check. The coordinate list starts empty and is filled by
         * PlacemarkCoords.
         */
        public String t_begin="";
        public String t_end="";
        public ArrayList<WAYPOINT> coordinates = new ArrayList<WAYPOINT>(0);
    };

    public static void PlacemarkCoords(String cont,ArrayList<WAYPOINT> w)
    {
        // Appends parsed waypoints to w and returns nothing; a null string adds nothing. Text with
        // no comma is read as a single space-separated point. Text with commas is read as
        // whitespace-separated "lon,lat[,alt]" tuples.
        if (cont == null) return;

        StringTokenizer tok;
        String cc;
        int cs;
        WAYPOINT wy;

        // Some coordinates contain no commas but just spaces - in the format
        // <coordinates>Lon Lat Alt</coordinates> !
        String s[];
        // This branch handles gx:coord style text such as "8.5 47.3 410", which gives x=8.5,
        // y=47.3, z=410. It yields at most one waypoint.
        if (!cont.contains(","))
        {
             if ((s=cont.split(" "))!=null)
             {
                 if (s.length>=2)
                 {
                     wy = new WAYPOINT();
                     wy.x = Func.dv(s[0]);
                     wy.y = Func.dv(s[1]);
                     if (s.length>=3) wy.z = Func.dv(s[2]);
                     // A point whose x or y is exactly zero is dropped. This also drops real
                     // points on the equator or the prime meridian.
                     if ((wy.x!=0) && (wy.y!=0)) w.add(wy);
                 }
             }
        }
        else
        {
            // StringTokenizer's default delimiters are space, tab, newline, carriage return and
            // form feed. So "8.5,47.3,410 8.6,47.4" yields two tuples, and the second keeps its
            // default z.
            tok = new StringTokenizer(cont);
            cs = tok.countTokens();

            for (int i=0;i<cs;i++)
            {
                w.ensureCapacity(cs);

                try
                {
                    wy = new WAYPOINT();

                    cc = tok.nextToken();
                    s = cc.split(",");

                    if (s!=null)
                    {
                        if (s.length>=2)
                        {
                            wy.x = Func.dv(s[0]);
                            wy.y = Func.dv(s[1]);
                            if (s.length>=3) wy.z = Func.dv(s[2]);
                            if ((wy.x!=0) && (wy.y!=0))
                            {
                                w.add(wy);
                            }
                        }
                    }

                }
                catch (Throwable e) { }
            }
        }

    }

    /**
     * Returns null only for a null element. Otherwise the PLACEMARK holds the TimeSpan begin and
     * end (first content of each) plus coordinates from Point, LineString and
     * gx:MultiTrack/gx:Track. All coordinates are appended to one list in that order. Lookups with
     * create=false return null when the child is absent, which is why those results are checked.
     */
    public static PLACEMARK p2p(XMLElement e)
    {
        PLACEMARK p;
        if (e==null) return null;
        p = new PLACEMARK();
        XMLElement coord;

        XMLContent cont;

        // TimeSpan (begin, end)
        XMLElement time = e.FindElementZ("TimeSpan",false,false);
        if (time!=null)
        {
            XMLElement t_b = time.FindElementZ("begin",false,true);
            XMLElement t_e = time.FindElementZ("end",false,true);
            // Only the first content node of begin or end is read. An empty element leaves the
            // default empty string.
            if (!t_b.GetContents().isEmpty()) p.t_begin = t_b.GetContents().get(0).GetValue();
            if (!t_e.GetContents().isEmpty()) p.t_end = t_e.GetContents().get(0).GetValue();
        }

        // point
        XMLElement point = e.FindElementZ("Point",false,false);
        if (point!=null)
        {
            coord = point.FindElementZ("coordinates",false,true);
            if (!coord.GetContents().isEmpty())
            {
                cont = coord.GetContents().get(0);
                PlacemarkCoords(cont.GetValue(),p.coordinates);
            }
        }

        //
        // Line String
        //
        XMLElement linestring = e.FindElementZ("LineString",false,false);
        if (linestring!=null)
        {
            coord = linestring.FindElementZ("coordinates",false,true);
            if (!coord.GetContents().isEmpty())
            {
                cont = coord.GetContents().get(0);
                PlacemarkCoords(cont.GetValue(),p.coordinates);
            }
        }

        // GX:MultiTrack
        XMLElement gxm = e.FindElementZ("gx:MultiTrack",false,false);
        if (gxm!=null)
        {
            XMLElement gxt = gxm.FindElementZ("gx:Track",false,false);
            if (gxt!=null)
            {
                // Only direct children named gx:coord are used. Other gx:Track children, such as
                // when elements, are passed over.
                for (int i=0;i<gxt.GetChildren().size();i++)
                {
                    coord = gxt.GetChildren().get(i);
                    if (coord.GetName().equals("gx:coord"))
                    {
                        if (!coord.GetContents().isEmpty())
                        {
                            cont = coord.GetContents().get(0);
                            // Space separated values: lon lat alt
                            PlacemarkCoords(cont.GetValue(),p.coordinates);
                        }
                    }
                }
            }
        }


        return p;
    }

    /**
     * Streams KML from stt when it is given, otherwise from the file nf, and returns a list that
     * is never null. Status is set to 1 at the first Placemark start tag. After that, name,
     * description and coordinates tags set NextEntity, which decides how the next text event is
     * handled. On any Throwable, the tracks collected so far are still returned.
     */
    public static ArrayList<TRACK> ImportKML_PullX(String nf,InputStream stt,boolean IsPoi)
    {
        ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
        TRACK T;
        PLACEMARK p;
        XmlPullParserFactory pf;
        XmlPullParser pp;
        String text,name;
        int event;

        String TheName=null;

        int NextEntity=0; // 0: None, 1: Name, 2: coordinates, 3: description

        int Status=0; // 0:None, 1: Placemark

        try
        {
            InputStream wf;
            if (stt!=null) wf = stt;
            else wf = new FileInputStream(nf);

            pf = XmlPullParserFactory.newInstance();
            pp = pf.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            pp.setInput(wf,null);

            event = pp.next();
            for (; event!=XmlPullParser.END_DOCUMENT; event = pp.next())
            {
                // Read for every event; for start tags it is null, and only text events use it.
                text = pp.getText();

                // Get Text in between Entry-Points
                if (event==XmlPullParser.TEXT)
                {
                    if (NextEntity!=0)
                    {
                        if ((NextEntity==1) && (text!=null))
                        {
                            // Must be name
                            TheName = text.trim();
                            NextEntity=0;
                        }

                        // Each coordinates block becomes its own TRACK; the coordinates are not
                        // merged per Placemark.
                        if ((NextEntity==2) && (text!=null))
                        {
                            // coordinates
                            p = new PLACEMARK();
                            PlacemarkCoords(text,p.coordinates);
                            if (p.coordinates!=null)
                            {
                                if (IsPoi)
                                {
                                    // continue still advances the parser, because pp.next() is the
                                    // loop's update step. In POI mode a block is kept if it has at
                                    // least one point; in track mode it needs at least two. So a
                                    // lone Point is dropped when IsPoi is false.
                                    if (p.coordinates.isEmpty()) continue;
                                }
                                else
                                {
                                    if (p.coordinates.size()<=1) continue;
                                }

                                // Create new Track an initialize it
                                T = new TRACK();
                                T.w=p.coordinates;
                                T.cpos=0;

                                if (IsPoi)
                                {
                                    // The last name text seen is attached only when the block is a
                                    // single point. A multi-point block keeps its waypoints
                                    // unnamed.
                                    if ((TheName!=null) && (p.coordinates.size()==1))
                                    {
                                        T.w.get(0).n = new String(TheName);
                                    }
                                }

                                AT.add(T);
                            } // co-ords != null

                        }
                    } // Entity != 0
                }

                // Check for entry points
                if (event==XmlPullParser.START_TAG)
                {
                    name = pp.getName();
                    if (name!=null)
                    {
                        if ("Placemark".equals(name))
                        {
                            Status=1; // Waiting for Name or Coordinates
                        }
                        else
                        if (("name".equals(name)) && (Status==1))
                        {
                            NextEntity=1;
                        }
                        else
                        if (("description".equals(name)) && (Status==1))
                        {
                            // Description text is marked but never stored, since no text branch
                            // handles the value 3.
                            NextEntity = 3;
                        }
                        else
                        if (("coordinates".equals(name)) && (Status==1))
                        {
                            NextEntity=2;
                        }
                    }
                }
            }

        }
        catch (Throwable e) { e.printStackTrace(); }

        return AT;
    }

    // GPX

    public static ArrayList<TRACK> ImportGPX(String nf)
    {
        // Returns null when the file cannot be opened, when it has no trk or rte element, or on
        // any Throwable during parsing. Otherwise it returns one TRACK per trk and then per rte,
        // in document order within each kind. Only longitude and latitude are read; elevation and
        // time are ignored.
        ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
        FileInputStream wf=null;

        try
        {
            wf = new FileInputStream(nf);
        }
        catch (Throwable e) { return null; }

        try
        {
            DocumentBuilder x = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = x.parse(wf);
            // The whole document is in memory once parse returns, so the stream can be closed
            // before walking it.
            wf.close();

            Element root = doc.getDocumentElement();

            // Scan for both track types (rte, trk)
            Element e;
            NodeList nx1 = root.getElementsByTagName("trk");
            NodeList nx2 = root.getElementsByTagName("rte");
            NodeList nl,nl1,nl2;
            Element el;
            String lon,lat;
            TRACK T;

            int nTracks=nx1.getLength();
            int nAll=nx2.getLength()+nTracks;
            if (nAll==0) return null;

            WAYPOINT wy;

            for (int j=0;j<nAll;j++)
            {
                // Indices below nTracks address trk elements, and the rest address rte elements,
                // offset by nTracks. With 2 trk and 1 rte, j=2 reads rte item 0.
                if (j<nTracks) e = (Element)nx1.item(j);
                else e = (Element)nx2.item(j-nTracks);

                // getElementsByTagName searches all descendants, so every trkseg of a trk is
                // merged into one TRACK. rtept is preferred when both kinds appear.
                nl1 = e.getElementsByTagName("rtept");
                nl2 = e.getElementsByTagName("trkpt");
                if (nl1.getLength()>0) nl = nl1;
                else
                if (nl2.getLength()>0) nl = nl2;
                else continue;

                T = new TRACK();

                int len = nl.getLength();
                T.w.ensureCapacity(len);

                for (int i=0;i<len;i++)
                {
                    el = (Element)nl.item(i);

                    // DOM's getAttribute returns an empty string for a missing attribute. The null
                    // check passes, Double.valueOf("") throws, and the inner catch skips that
                    // point.
                    lon = el.getAttribute("lon");
                    lat = el.getAttribute("lat");

                    if ((lon!=null) && (lat!=null))
                    {
                        try
                        {
                            wy = new WAYPOINT();
                            wy.x = Double.valueOf(lon).doubleValue();
                            wy.y = Double.valueOf(lat).doubleValue();

                            T.w.add(wy);
                        }
                        catch (Throwable e1) { }

                    }

                }

                // Added even if every point failed to parse, so the result can contain empty
                // tracks.
                AT.add(T);
            }
        }
        catch (Throwable e)
        {
            return null;
        }


        return AT;
    }


    // LOC

    public static ArrayList<TRACK> ImportLOC(String nf)
    {
        // Every waypoint of the file goes into one TRACK. The result is null if the file cannot be
        // opened or parsed. It is an empty list when no coord parses, and otherwise a list holding
        // that single track.
        ArrayList<TRACK> AT = new ArrayList<TRACK>(0);
        FileInputStream wf=null;
        TRACK T = new TRACK();

        try
        {
            wf = new FileInputStream(nf);
        }
        catch (Throwable e) { return null; }

        try
        {
            DocumentBuilder x = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = x.parse(wf);
            wf.close();

            Element root = doc.getDocumentElement();

            // Get All waypoints
            NodeList nl = root.getElementsByTagName("waypoint");
            NodeList nl2;
            Element el,el2;
            String lon,lat;

            int len = nl.getLength();
            T.w.ensureCapacity(len);

            WAYPOINT wy;

            for (int i=0;i<len;i++)
            {
                el = (Element)nl.item(i);
                nl2 = el.getElementsByTagName("coord");
                int len2 = nl2.getLength();

                // One waypoint without exactly one coord element abandons the whole import with
                // null, discarding points already read.
                if (len2!=1) return null;
                el2 = (Element)nl2.item(0);

                lon = el2.getAttribute("lon");
                lat = el2.getAttribute("lat");

                if ((lon!=null) && (lat!=null))
                {
                    try
                    {
                        wy = new WAYPOINT();
                        wy.x = Double.valueOf(lon).doubleValue();
                        wy.y = Double.valueOf(lat).doubleValue();
                        T.w.add(wy);
                    }
                    catch (Throwable e1) { }

                }
            }

        }
        catch (Throwable e)
        {
            return null;
        }

        // An empty track is not added, so a file with no usable coords gives an empty list rather
        // than null.
        if (T.w.size()>0) AT.add(T);
        return AT;

    }

    // Universal Import Function (more or less a joker)

    public static ArrayList<TRACK> ImportAll(String nf)
    {
        // Runs the KML, GPX and LOC importers on the same path and concatenates whatever each
        // produces. A format that does not match usually yields null or an empty list. Only when
        // all three give nothing is the custom XML layout tried.
        ArrayList<TRACK> t = new ArrayList<TRACK>(0);

        try
        {
            ArrayList<TRACK> kml = ImportKML_PullX(nf,null,false);
            if ((kml!=null) && (kml.size()>0))
                t.addAll(kml);
        }
        catch (Throwable e) { }

        try
        {
            ArrayList<TRACK> gpx = ImportGPX(nf);
            if ((gpx!=null) && (gpx.size()>0))
                t.addAll(gpx);
        }
        catch (Throwable e) { }

        try
        {
            ArrayList<TRACK> loc = ImportLOC(nf);
            if ((loc!=null) && (loc.size()>0))
                t.addAll(loc);
        }
        catch (Throwable e) { }

        // Unlike the three attempts above, this block is not inside a try, so anything it throws
        // reaches the caller.
        if (t.size()==0)
        {
            // Try to import TGPS Tracks (the real thing)
            XML x = new XML(nf);
            XMLElement et;

            // Each child of the root is one track. Its absfilename attribute becomes AbsPath, and
            // each of its children is read as a waypoint.
            for (int i=0;i<x.GetRootElement().GetChildrenNum();i++)
            {
                et = x.GetRootElement().GetChildren().get(i);
                TRACK T = new TRACK();

                int len = et.GetChildren().size();
                T.AbsPath = et.FindVariableZ("absfilename",true).GetValue();
                T.w.ensureCapacity(len);
                WAYPOINT wy;
                XMLElement e;
                for (int y=0;y<len;y++)
                {
                    e = et.GetChildren().get(y);
                    if (e!=null)
                    {
                        wy = new WAYPOINT();
                        try
                        {
                            // A waypoint whose FromElement throws is still added, holding whatever
                            // values it had reached, including its defaults.
                            wy.FromElement(e);
                        }
                        catch (Exception e1) {}
                        T.w.add(wy);
                    }
                }
                // Tracks are added even when they have no waypoints.
                t.add(T);
            }
        }

        return t;
    }



}
