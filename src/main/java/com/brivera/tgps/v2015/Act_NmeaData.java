/*
 * Shows an Android list with one row for each NMEA sentence type received, holding its latest raw
 * text and, for GGA, RMC, GLL and VTG, a decoded summary line. Update may be called from any
 * thread; it reposts itself to the UI thread, then replaces or appends the row in wlist and
 * refreshes the adapter. Tapping a row flips a per-type on/off flag that is persisted under a key
 * and shown as a tick icon. Static parsers split sentences by comma position into small field
 * holders. For satellites, ParseGSV gathers one group of GSV sentences into a caller-owned list,
 * ParseGSA lists the PRNs used in the fix, and ParseGSVFull joins the two.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class Act_NmeaData extends GpsCatalogActivity implements android.widget.AdapterView.OnItemClickListener {

    /**
     * Live instance, set in onCreate and cleared in onDestroy, so it is null whenever the screen
     * is not alive and callers must check it before calling Update.
     */
    public static Act_NmeaData n = null;
    /**
     * One entry per sentence type in first-seen order; only read or changed on the UI thread,
     * because Update reposts itself there first.
     */
    List<NMEASTRING> wlist = new ArrayList<NMEASTRING>(0);
    /**
     * Set in CreateList even when the list view is missing, so Update can always call
     * notifyDataSetChanged on it.
     */
    NmeaListAdapter notes = null;

    /**
     * One satellite from a GSV record; the numeric fields hold whole numbers because they are
     * filled from Func.iv, whose result is stored in the int PRN. InFix is true when the PRN also
     * appears in the GSA list.
     */
    public static class ALL_SAT_INFO {
        int PRN;
        double AZI;
        double ELE;
        double SNR;
        boolean InFix;
    }

    /**
     * One PRN taken from a non-zero GSA satellite slot.
     */
    public static class FIX_SAT_INFO {
        int PRN;
    }

    /**
     * Walks every stored GSV sentence of a group and turns each complete four-field record into an
     * ALL_SAT_INFO, marking it InFix when its PRN is in PRNFix. Records from all sentences end up
     * in one list in arrival order.
     */
    public static ArrayList<ALL_SAT_INFO> ParseGSVFull(ArrayList<FIX_SAT_INFO> PRNFix, ArrayList<String> AllGSV) {
        ArrayList<ALL_SAT_INFO> AllSat = new ArrayList<ALL_SAT_INFO>(0);

        for (int ji = 0; ji < AllGSV.size(); ji++) {
            String x = AllGSV.get(ji);
            // Reset for each sentence, so a record never carries over from one sentence into the
            // next.
            ALL_SAT_INFO satInfo = null;

            try {
                // Splitting on "*" drops the checksum before the fields are counted.
                StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
                int ntk = st.countTokens();
                String s;
                int i = -1;
                boolean PrevMatchC = false;
                for (int ij = 0; ij < ntk; ij++) {
                    s = st.nextToken();
                    if (s != null) {
                        if (s.matches(",")) {
                            if (PrevMatchC) {
                                i++;
                            } else PrevMatchC = true;
                            continue;
                        } else PrevMatchC = false;
                        i++;
                        if (i < 4) continue;
                        // Each satellite takes four fields: PRN, elevation, azimuth, SNR
                        int jx = i - 4;
                        // Field 3 is the number of satellites in view. Fields 4 to 7 fill the first
                        // record and 8 to 11 the second. A record is added only when its fourth
                        // field arrives, so a cut-short record is dropped and each sentence starts
                        // afresh at i = 4.
                        if (jx % 4 == 0) {
                            satInfo = new ALL_SAT_INFO();
                            satInfo.PRN = Func.iv(s);
                            satInfo.InFix = false;
                            // Linear scan over the fix list; a null PRNFix throws here, which the
                            // catch below turns into a null result.
                            for (int jjj = 0; jjj < PRNFix.size(); jjj++) {
                                if (PRNFix.get(jjj).PRN == satInfo.PRN) {
                                    satInfo.InFix = true;
                                }
                            }

                        }
                        if (jx % 4 == 1) satInfo.ELE = Func.iv(s);
                        if (jx % 4 == 2) satInfo.AZI = Func.iv(s);
                        // A satellite whose SNR field is empty mid-sentence never reaches this
                        // step: the double comma skips index 7, the next PRN at index 8 starts a
                        // new record, and the previous one is discarded.
                        if (jx % 4 == 3) {
                            satInfo.SNR = Func.iv(s);
                            AllSat.add(satInfo);
                        }
                    }
                }
            } catch (Throwable e) {
                // One bad sentence discards the whole result, not just that sentence.
                return null;
            }
        }

        return AllSat;
    }

    // Returns 2 when the last sentence of a GSV group was stored, 1 otherwise, 0 on error
    public static int ParseGSV(String x, ArrayList<String> AllGSV) {
        // AllGSV belongs to the caller and carries the group across calls; call this for each GSV
        // sentence and, once it returns 2, pass the list to ParseGSVFull.
        try {
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int nSent = 0;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();
                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;
                    if (i == 0) continue;
                    // Field 1 is the number of sentences in the group and field 2 the number of
                    // this sentence.
                    if (i == 1) nSent = Func.iv(s);
                    if (i == 2) {
                        int nThis = Func.iv(s);

                        // The list is only emptied when sentence 1 arrives, so if sentence 1 is
                        // lost, sentences 2 and 3 are appended to the previous group's entries.
                        if (nThis == 1) {
                            AllGSV.clear();
                        }
                        // The whole sentence, checksum included, is kept; ParseGSVFull strips the
                        // checksum again.
                        AllGSV.add(new String(x));
                        // For example, "$GPGSV,3,2,..." gives 1 and "$GPGSV,3,3,..." gives 2.
                        return nThis == nSent ? 2 : 1;
                    }
                }
            }
        } catch (Throwable e) {
            return 0;
        }
        // Reached only when the sentence has fewer than three fields; nothing is stored.
        return 1;
    }


    /**
     * Collects the PRNs of satellites used in the fix from a GSA sentence, or returns null if
     * parsing throws, including when x is null.
     */
    public static ArrayList<FIX_SAT_INFO> ParseGSA(String x) {
        ArrayList<FIX_SAT_INFO> PRNFix = new ArrayList<FIX_SAT_INFO>(0);

        try {
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();
                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;

                    if (i == 0)
                        continue;
                    if (i == 1)
                        continue;
                    if (i == 2)
                        continue;
                    // Fields 3 to 14 are the twelve satellite slots; fields after them, such as
                    // the dilution values, are skipped by the next check.
                    if (i < 3) continue;
                    if (i > 14) continue;

                    int vx = Func.iv(s);
                    // Empty slots never get here because consecutive commas skip their index; an
                    // explicit 0 is dropped here.
                    if (vx == 0) continue;

                    FIX_SAT_INFO fst = new FIX_SAT_INFO();
                    fst.PRN = vx;
                    PRNFix.add(fst);
                }
            }
        } catch (Throwable e) {
            PRNFix = null;
        }
        return PRNFix;
    }

    /**
     * x is longitude and y latitude in signed decimal degrees, z is the value of field 9, fixt is
     * the time field as received, and Validity comes from the quality field.
     */
    public static class GPS_GGA {
        public String fixt = "";
        public double x;
        public double y;
        public double z;
        public double MSL;
        public double HDOP;
        public boolean Validity;
    }

    // Converts an NMEA (d)ddmm.mmmm value to decimal degrees
    public static double NMEAStringToCoord(String s) {
        // Null, malformed or unsupported input all give 0.0, which callers cannot tell apart from
        // a real zero coordinate.
        if (s == null)
            return 0.0;
        try {
            StringTokenizer st = new StringTokenizer(s, ".");
            // Exactly one dot is needed: "4530" or "45.30.1" both give 0.0.
            if (st.countTokens() != 2) return 0.0;
            String Left = st.nextToken();
            st.nextToken();
            int DEG = 0;
            double MI = 0.0;

            // The digit count left of the dot picks the degree width. Five digits is dddmm:
            // "00833.5000" gives 8 + 33.5 / 60 = 8.558333.
            if (Left.length() == 5) {
                DEG = Integer.valueOf(Left.substring(0, 3));
                // Minutes are the rest of s after the degree digits: "4530.1234" gives
                // 45 + 30.1234 / 60 = 45.502057.
                MI = Double.valueOf(s.substring(3));
            }
            if (Left.length() == 4) {
                DEG = Integer.valueOf(Left.substring(0, 2));
                MI = Double.valueOf(s.substring(2));
            }
            // Three digits is dmm: "530.0" gives 5 + 30 / 60 = 5.5. Any other length leaves both
            // parts at zero and returns 0.0.
            if (Left.length() == 3) {
                DEG = Integer.valueOf(Left.substring(0, 1));
                MI = Double.valueOf(s.substring(1));
            }
            // The result is unsigned; the parsers negate it when the hemisphere letter that
            // follows is S or W.
            return DEG + MI / 60.0;
        } catch (Throwable e) {
            return 0.0;
        }
    }

    /**
     * x and y are signed longitude and latitude; SpeedKN, Bearing and MagVar are taken from fields
     * 7, 8 and 10.
     */
    static public class GPS_RMC {
        public String fixt = "";
        public double x;
        public double y;
        public double SpeedKN;
        public double MagVar;
        public double Bearing;
        public boolean Validity;
    }

    static public class GPS_GLL {
        public String fixt = "";
        public double x;
        public double y;
        public boolean Validity;
    }

    static public class GPS_VTG {
        public double TrueTrackDeg;
        public double MagTrackDeg;
        public double SpeedKN;
        public double SpeedKM;
    }

    /**
     * Builds a time for today's local date at the given hour, minute and second, in the default
     * time zone.
     */
    public long GetStamp(int hh, int mm, int se) {
        GregorianCalendar c = new GregorianCalendar();

        long ms = System.currentTimeMillis();
        c.setTimeInMillis(ms);
        // Deprecated Date getters: the month is 0-based, which matches what Calendar.set expects,
        // and the year counts from 1900, hence the added 1900.
        int da = c.getTime().getDate();
        int mo = c.getTime().getMonth();
        int ye = c.getTime().getYear() + 1900;
        // set leaves MILLISECOND untouched, so the result keeps the millisecond part of the
        // current time.
        c.set(ye, mo, da, hh, mm, se);
        return c.getTimeInMillis();
    }

    /**
     * Reads a GGA sentence into a GPS_GGA, or returns null if anything throws, for example when x
     * is null.
     */
    public static GPS_GGA ParseGGA(String x) {
        GPS_GGA CurrentGGA = new GPS_GGA();
        try {
            // With delimiters returned, each comma arrives as its own token. One comma only
            // separates fields, and each further comma straight after it steps i past one more
            // empty field.
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();

                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;

                    if (i == 0) {
                        continue;
                    }
                    if (i == 1) {
                        CurrentGGA.fixt = s;
                        continue;
                    }
                    if (i == 2) {
                        CurrentGGA.y = NMEAStringToCoord(s);
                    }
                    if (i == 3) {
                        // This negates the latitude already read from field 2, so it depends on
                        // field 2 being parsed first. An empty latitude stays 0 and is negated to
                        // 0.
                        if (s.matches("S") || s.matches("s")) CurrentGGA.y = -CurrentGGA.y;
                    }
                    if (i == 4) CurrentGGA.x = NMEAStringToCoord(s);
                    if (i == 5) {
                        if (s.matches("W") || s.matches("w")) CurrentGGA.x = -CurrentGGA.x;
                    }
                    // Quality 1 or 2 counts as valid; 0 and every other code count as invalid.
                    if (i == 6) {
                        if (s.matches("1") || s.matches("2"))
                            CurrentGGA.Validity = true;
                        else CurrentGGA.Validity = false;
                    }
                    // Field 8 is HDOP, field 9 is stored as z, and field 11 is stored as MSL; unit
                    // fields 10 and 12 are skipped.
                    if (i == 8)
                        CurrentGGA.HDOP = Func.dv(s);
                    if (i == 9)
                        CurrentGGA.z = Func.dv(s);
                    if (i == 11)
                        CurrentGGA.MSL = Func.dv(s);
                }
            }
        } catch (Throwable e) {
            CurrentGGA = null;
        }

        return CurrentGGA;
    }

    /**
     * Reads an RMC sentence into a GPS_RMC, or returns null on any failure. Field 9, the date, is
     * not read.
     */
    public static GPS_RMC ParseRMC(String x) {
        GPS_RMC CurrentRMC = new GPS_RMC();
        try {
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();

                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;

                    if (i == 0)
                        continue;
                    if (i == 1) {
                        CurrentRMC.fixt = s;
                        continue;
                    }
                    if (i == 2) {
                        // Status A, in either case, means valid; anything else, such as V, means
                        // invalid.
                        if (s.matches("A") || s.matches("a"))
                            CurrentRMC.Validity = true;
                        else CurrentRMC.Validity = false;
                    }
                    if (i == 3)
                        CurrentRMC.y = NMEAStringToCoord(s);
                    if (i == 4) {
                        if (s.matches("S") || s.matches("s")) CurrentRMC.y = -CurrentRMC.y;
                    }
                    if (i == 5) CurrentRMC.x = NMEAStringToCoord(s);
                    if (i == 6) {
                        if (s.matches("W") || s.matches("w")) CurrentRMC.x = -CurrentRMC.x;
                    }
                    if (i == 7)
                        CurrentRMC.SpeedKN = Func.dv(s);
                    if (i == 8)
                        CurrentRMC.Bearing = Func.dv(s);
                    // The direction letter after the variation in field 11 is not read, so MagVar
                    // keeps the sign of the number as written.
                    if (i == 10)
                        CurrentRMC.MagVar = Func.dv(s);
                }
            }
        } catch (Throwable e) {
            CurrentRMC = null;
        }

        return CurrentRMC;
    }

    /**
     * Reads a GLL sentence: latitude and its letter in fields 1 and 2, longitude and its letter in
     * 3 and 4, time in 5, and status in 6.
     */
    public static GPS_GLL ParseGLL(String x) {
        GPS_GLL CurrentGLL = new GPS_GLL();
        try {
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();

                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;

                    if (i == 0)
                        continue;
                    if (i == 1)
                        CurrentGLL.y = NMEAStringToCoord(s);
                    if (i == 3)
                        CurrentGLL.x = NMEAStringToCoord(s);
                    if (i == 5) {
                        CurrentGLL.fixt = s;
                        continue;
                    }
                    if (i == 6) {
                        if (s.matches("A") || s.matches("a"))
                            CurrentGLL.Validity = true;
                        else CurrentGLL.Validity = false;
                    }
                    // The checks run once per token, so their order here does not matter; the
                    // latitude from field 1 is already set by the time field 2 arrives.
                    if (i == 2) {
                        if (s.matches("S") || s.matches("s")) CurrentGLL.y = -CurrentGLL.y;
                    }

                    if (i == 4) {
                        if (s.matches("W") || s.matches("w")) CurrentGLL.x = -CurrentGLL.x;
                    }
                }
            }
        } catch (Throwable e) {
            CurrentGLL = null;
        }
        return CurrentGLL;
    }

    /**
     * Reads a VTG sentence, or returns null on failure. Only the numeric fields 1, 3, 5 and 7 are
     * read; the unit letters in between are ignored.
     */
    public static GPS_VTG ParseVTG(String x) {
        GPS_VTG CurrentVTG = new GPS_VTG();
        try {
            StringTokenizer st = new StringTokenizer(x.split("\\*")[0], ",", true);
            int ntk = st.countTokens();
            String s;
            int i = -1;
            boolean PrevMatchC = false;

            for (int ij = 0; ij < ntk; ij++) {
                s = st.nextToken();

                if (s != null) {
                    if (s.matches(",")) {
                        if (PrevMatchC) {
                            i++;
                        } else PrevMatchC = true;
                        continue;
                    } else PrevMatchC = false;
                    i++;
                    if (i == 1)
                        CurrentVTG.TrueTrackDeg = Func.dv(s);
                    if (i == 3)
                        CurrentVTG.MagTrackDeg = Func.dv(s);
                    if (i == 5)
                        CurrentVTG.SpeedKN = Func.dv(s);
                    if (i == 7)
                        CurrentVTG.SpeedKM = Func.dv(s);
                }
            }
        } catch (Throwable e) {
            return null;
        }
        return CurrentVTG;
    }

    /**
     * One list row: str and desc hold the raw sentence, cat its first field, and trs the decoded
     * summary. IsUsedString is the key for the row's on/off flag and stays empty for types that
     * have no parser here.
     */
    public static class NMEASTRING {
        public String str = "";
        public String cat = "";
        public String desc = "";
        public String trs = "";
        public int IsUsed = 0;
        public String IsUsedString = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance so other code can push sentences through Update while the screen
        // exists.
        n = this;
        Func.Localize(this);
        setContentView(R.layout.generallistlayoutnosearch);
        CreateList();
    }

    /**
     * Reads rows straight from wlist rather than from the ArrayAdapter's own storage, which stays
     * empty, so changing wlist and then calling notifyDataSetChanged is how the list refreshes.
     */
    class NmeaListAdapter extends ArrayAdapter<NMEASTRING> {
        public NmeaListAdapter(Context context, int textViewResourceId) {
            // getView inflates R.layout.nmearow itself, so the 0 passed as resource id is never
            // used to build rows.
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return wlist.size();
        }

        @Override
        public NMEASTRING getItem(int index) {
            return wlist.get(index);
        }


        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused and only inflated when none is offered; every field is then
            // set again, so no stale values are left.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.nmearow, parent, false);
            }

            NMEASTRING Item = getItem(position);
            ImageView Icon = (ImageView) row.findViewById(R.id.image);
            TextView t1 = (TextView) row.findViewById(R.id.text1);
            TextView t2 = (TextView) row.findViewById(R.id.text2);
            TextView t3 = (TextView) row.findViewById(R.id.text3);

            if (Icon != null) {
                // Any non-zero IsUsed shows the tick; otherwise the plain icon is picked according
                // to night mode.
                if (Item.IsUsed > 0) Icon.setImageResource(R.drawable.tick2);
                else {
                    if (!Func.IsNight())
                        Icon.setImageResource(R.drawable.nmea);
                    else
                        Icon.setImageResource(R.drawable.nmeaw);
                }
            }

            // Each view is null-checked, so a row layout that lacks one of these ids still renders
            // the others.
            if (t1 != null) {
                t1.setTextColor(Settings.FGColor);
                t1.setText(Item.cat.trim());
            }

            if (t2 != null) {
                t2.setTextColor(Settings.FGColor);
                t2.setText(Item.desc.trim());
            }

            if (t3 != null) {
                t3.setTextColor(Settings.FGColor);
                t3.setText(Item.trs.trim());
            }

            return row;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that callers holding only the static reference stop feeding a destroyed
        // screen.
        n = null;
    }

    private void CreateList() {
        // The adapter is created before looking up the list, so notes is set even if R.id.list is
        // absent.
        notes = new NmeaListAdapter(this, 0);
        ListView lv = (ListView) findViewById(R.id.list);

        if (lv != null) {
            lv.setAdapter(notes);
            registerForContextMenu(lv);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
            lv.setOnItemClickListener(this);
        }
    }

    /**
     * Entry point for each received sentence; nmea null is ignored.
     */
    public void Update(final long timestamp, final String nmea) {

        if (nmea != null) {

            // Calls from other threads repost the same arguments to the UI thread through
            // Act_Main.ct, so wlist and the adapter are only touched there.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Act_Main.ct.runOnUiThread(new Runnable() {
                    public void run() {
                        Update(timestamp, nmea);
                    }
                });
            } else {
                NMEASTRING ns;
                String t[] = nmea.split(",");
                // String.split drops trailing empty strings, so a sentence made only of commas,
                // such as ",,,", yields length 0 and is ignored.
                if (t == null || t.length == 0) return;
                int ifound = -1;
                ns = null;

                // One row per sentence type, matched case-insensitively on the first field.
                for (int i = 0; i < wlist.size(); i++) {
                    NMEASTRING entry = wlist.get(i);
                    if (entry.cat.equalsIgnoreCase(t[0])) {
                        ifound = i;
                        ns = entry;
                    }
                }
                // When a row already exists its object is reused, so IsUsed and IsUsedString keep
                // their old values unless a parser branch below sets them again.
                if (ns == null)
                    ns = new NMEASTRING();

                ns.str = new String(nmea);
                ns.cat = new String(t[0]);
                ns.desc = new String(nmea);
                ns.trs = "";

                try {
                    // Only the $GP prefixes are decoded. Sentences such as $GNGGA keep an empty
                    // trs and, when new, an empty IsUsedString, so clicks on them do nothing.
                    if (ns.str.startsWith("$GPGGA")) {
                        GPS_GGA g = ParseGGA(ns.str);
                        ns.IsUsedString = "parsenmea_gga";
                        // IsUsed is reloaded from the value stored under this key, which
                        // onItemClick writes, so the stored value wins over the row's earlier
                        // state.
                        ns.IsUsed = Func.GetValue(ns.IsUsedString, 0);

                        if (g != null) {
                            WAYPOINT wy = new WAYPOINT(g.x, g.y, g.z);
                            ns.trs = String.format("%s ", g.fixt);
                            ns.trs = ns.trs + String.format("(%s) ", wy.ToString(false, true, ' '));
                            char ValC = 'N';
                            if (g.Validity) ValC = 'Y';
                            // For a valid fix with HDOP 0.9 and MSL 46.9, this appends "Y 0.90
                            // 46.90". The format uses the default locale, so the decimal mark may
                            // be a comma.
                            ns.trs = ns.trs + String.format("%c %.2f %.2f",
                                    ValC,
                                    g.HDOP,
                                    g.MSL);
                        }
                    }
                    if (ns.str.startsWith("$GPRMC")) {
                        GPS_RMC g = ParseRMC(ns.str);
                        ns.IsUsedString = "parsenmea_rmc";
                        ns.IsUsed = Func.GetValue(ns.IsUsedString, 0);
                        if (g != null) {
                            WAYPOINT wy = new WAYPOINT(g.x, g.y, 0.0);
                            ns.trs = String.format("%s ", g.fixt);
                            ns.trs = ns.trs + String.format("(%s) ", wy.ToString(false, true, ' '));
                            char ValC = 'N';
                            if (g.Validity) ValC = 'Y';
                            // For example "Y B:54.7 M:3.1 S:22.4" for bearing 54.7, variation 3.1
                            // and 22.4 knots.
                            ns.trs = ns.trs + String.format("%c B:%.1f M:%.1f S:%.1f",
                                    ValC,
                                    g.Bearing,
                                    g.MagVar,
                                    g.SpeedKN);
                        }
                    }
                    if (ns.str.startsWith("$GPGLL")) {
                        GPS_GLL g = ParseGLL(ns.str);
                        ns.IsUsedString = "parsenmea_gll";
                        ns.IsUsed = Func.GetValue(ns.IsUsedString, 0);
                        if (g != null) {
                            WAYPOINT wy = new WAYPOINT(g.x, g.y, 0.0);
                            ns.trs = String.format("%s ", g.fixt);
                            ns.trs = ns.trs + String.format("(%s) ", wy.ToString(false, true, ' '));
                            char ValC = 'N';
                            if (g.Validity) ValC = 'Y';
                            ns.trs = ns.trs + String.format("%c",
                                    ValC);

                        }
                    }
                    if (ns.str.startsWith("$GPVTG")) {
                        GPS_VTG g = ParseVTG(ns.str);
                        ns.IsUsedString = "parsenmea_vtg";
                        ns.IsUsed = Func.GetValue(ns.IsUsedString, 0);
                        if (g != null) {
                            // VTG has no position, so the summary shows the two speeds followed by
                            // the magnetic and true tracks.
                            ns.trs = String.format("KN: %.1f KM/H: %.1f ",
                                    g.SpeedKN,
                                    g.SpeedKM);
                            ns.trs = ns.trs + String.format("MB %.1f TB:%.1f",
                                    g.MagTrackDeg,
                                    g.TrueTrackDeg);

                        }
                    }
                } catch (Throwable e) {

                }

                // A type seen for the first time is appended; otherwise its row is replaced in
                // place, so row order stays first-seen. If a parser throws, the row is still
                // stored with whatever trs was built so far.
                if (ifound == -1)
                    wlist.add(ns);
                else
                    wlist.set(ifound, ns);

                notes.notifyDataSetChanged();
            }
        }
    }

    /**
     * Toggles the tapped row's flag between 0 and 1 and saves it under the row's key, so the next
     * Update of that type reads the new value.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NMEASTRING Item = notes.getItem(position);

        // Rows without a key, that is types with no parser here, cannot be toggled.
        if (Item.IsUsedString.length() == 0) return;
        // Any non-zero value counts as on and is turned off; 0 is turned on.
        if (Item.IsUsed != 0) {
            Item.IsUsed = 0;
            Func.PutValue(Item.IsUsedString, 0);
        } else {
            Item.IsUsed = 1;
            Func.PutValue(Item.IsUsedString, 1);
        }
        notes.notifyDataSetChanged();
    }
}
