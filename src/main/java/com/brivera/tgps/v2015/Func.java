/*
 * Static helpers shared by the app's screens: distance and angle math on WAYPOINT coordinates (x
 * is longitude, y is latitude), number parsing that falls back to zero, storage paths under a
 * TurboGPS folder, preferences, downloads, toasts, dialogs and notifications. Much of it keeps
 * process-wide state in static fields, such as the single toast, the single progress dialog with
 * its cancel flag pdlc, the media player, the compass sensor and the current Alert input field, so
 * each new call replaces what the previous one left. The UI helpers check whether they run on the
 * main thread and re-post themselves through runOnUiThread when they don't. The download helpers
 * do the opposite: when called on the main thread they move the network work to a worker thread.
 * Many helpers need Act_Main.ct to be set; without it they do nothing, or return 0, null or an
 * empty string.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivera.ar.ArMain;
import com.brivera.xml.XML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Func {

    /**
     * Result of TextSizeToFit: re is the text box placed at the origin (measured, or Suggested's
     * right and bottom when enl is 0), nsz is the chosen text size, and SuggestedY is half of that
     * box's height, truncated.
     */
    public static class TSTF {

        public RectF re;
        public float nsz;
        public int SuggestedY;

        TSTF(RectF ree, float nn, int sy) {
            re = new RectF(ree);
            nsz = nn;
            SuggestedY = sy;
        }
    }

    /**
     * Sliding window of at most max entries: once the list is full, Add drops the oldest item, so
     * after adding 1.0 through 7.0 with max 5 the list holds 3.0 to 7.0 and DoubleMean gives 5.0.
     */
    public static class ArrayQueue {

        /**
         * Backing list, with the oldest entry at index 0.
         */
        public ArrayList<Object> o = new ArrayList<Object>(0);
        int max = 5;

        public ArrayQueue(int m) {
            return;
        }

        /**
         * Returns 0 until the window is full and whenever any entry is not a Double; otherwise it
         * returns the plain arithmetic mean of all entries.
         */
        public double DoubleMean() {
            double sum = 0;
            if (o.size() < max) {
                return 0;
            }

            for (int i = 0; i < o.size(); i++) {
                Object oj = o.get(i);
                if (!(oj instanceof Double)) {
                    return 0;
                }

                Double d = (Double) oj;

                sum += d;
            }

            return sum / o.size();
        }

        public void Add(Object j) {
            if (o.size() < max) {
                o.add(j);
            } else {
                o.remove(0);
                o.add(j);
            }
        }

        public void clear() {
            o.clear();
            return;
        }

    }

    public static void nop() {
        return;
    }

    public static WAYPOINT LastPlaceWy = null;
    /**
     * Rows of a 4x5 color matrix that give R' = 255 - R, G' = 255 - G and B' = 255 - B and keep
     * alpha, so filtered icons show inverted colours; PickItemAdapter applies it to resource
     * icons.
     */
    static float colorMatrix_Negative[] = {-1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0, 255, 0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0};
    static ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(colorMatrix_Negative);

    /**
     * Index of the choice last tapped in the rating dialog; the list's click handler in AskRating
     * writes it and the OK handler reads it.
     */
    public static int wbuX = 0;

    private static MediaPlayer mediaPlayer = null;

    /**
     * Locale built by Localize on its first call and reused on every later call.
     */
    public static Locale lu2 = null;
    public static final double PI = 3.1415926535f;
    /**
     * Multiply degrees by PIDIV to get radians and divide to go back; kmLen2D and FullDist use it
     * both ways.
     */
    public static final double PIDIV = PI / 180.0f;

    /**
     * Single shared toast; Msg and LongMsg cancel it before showing a new one, so a new message
     * replaces the one still on screen.
     */
    public static Toast toast = null;

    /**
     * Text field of the most recent Alert. The button handlers and the place-prediction code read
     * it through this static, so opening a second Alert replaces the field that the first dialog's
     * buttons read.
     */
    static EditText input = null;

    /**
     * Sequence number of the latest autocomplete request. A background result that carries a
     * smaller number is discarded as stale, and -1 marks that the next text change comes from
     * picking a suggestion and must not start a request.
     */
    static int CurPredictionCount = 0;

    public static CompassSensor cs = null;

    /**
     * Treats the device as a watch when both display dimensions from DispSize are at most 360; for
     * example 320x320 counts and 360x640 does not.
     */
    public static boolean IsWear(GpsActivity ct) {
        if (ct == null) {
            return false;
        }

        Point pt = ct.DispSize();

        int hh = pt.y;
        int ww = pt.x;

        if (hh <= 360 && ww <= 360) {
            return true;
        }

        return false;
    }

    /**
     * The one progress dialog managed by ShowProgress, SetProgress and EndProgress. pdlc becomes
     * true when the user cancels it and is reset on every ShowProgress, so a caller can poll it.
     */
    static ProgressDialog pdlg = null;
    public static boolean pdlc = false;

    /**
     * Request code that PickPlaceWithFunction passes to startActivityForResult.
     */
    static int PLACE_PICKER_REQUEST_CB = 2;

    interface PickPlaceCB {
        void Ready(Place d);
    }

    /**
     * Callback stored by PickPlaceWithFunction; nothing in this class invokes it.
     */
    static PickPlaceCB cbx = null;

    /**
     * Recursively copies a file or a directory tree. Identical paths return true without copying.
     * For a directory the result is false if any child copy failed, and the remaining children are
     * still attempted. A single file returns true once it is fully copied and false on any
     * exception.
     */
    public static boolean copyDirectory(File sourceLocation, File targetLocation) {
        if (sourceLocation == null || targetLocation == null) {
            return false;
        }

        // Comparing the string forms also catches two distinct File objects that name the same
        // path; opening the output stream would otherwise truncate the source before it is read.
        if (sourceLocation == targetLocation || sourceLocation.toString().equals(targetLocation.toString())) {
            return true;
        }

        boolean ok = true;

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir creates only the last level, so the parent of targetLocation must already
                // exist; the recursion creates nested levels from the top down.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                if (!copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i])))
                    ok = false;
            }
        } else {

            ok= false;

            try {
                InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation);

                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // A successful copy returns here; ok is only reported for the exception path.
                return true;
            } catch (Throwable t) {
                ok = false;
            }
        }

        return ok;
    }


    public abstract static class DownloadCompleted {
        public abstract void OnCompleted(boolean success, String buff);
        public abstract void OnCompleted(boolean success, ArrayList<String> buff);
    }

    /**
     * Worker used by DownloadFileToString when it is called on the main thread: run calls that
     * method again, now off the main thread, and leaves the text in x, which the caller reads
     * after join.
     */
    static class DownloadRunnable implements Runnable {

        public String uu = "";
        public String x = "";
        public Context ct;

        public DownloadRunnable(Context a, String ab) {
            ct = a;
            uu = new String(ab);
            return;
        }

        @Override
        public void run() {
            x = DownloadFileToString(ct, uu);
            return;
        }

    }

    /**
     * Byte counterpart of DownloadRunnable; it fills x for DownloadFileToBytes.
     */
    static class DownloadRunnable2 implements Runnable {

        public String uu = "";
        public byte[] x = null;
        public Context ct;

        public DownloadRunnable2(Context a, String ab) {
            ct = a;
            uu = new String(ab);
            return;
        }

        @Override
        public void run() {
            x = DownloadFileToBytes(ct, uu);
            return;
        }

    }

    /**
     * Returns true when the connectivity service reports any active network, without checking
     * whether that network is connected. Any exception, such as a missing service, gives false.
     */
    public static boolean IsNetworkAvailable(Context ctx) {
        boolean availableNetwork = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if(netInfo != null) {
                availableNetwork = true;
            }
        } catch (Throwable t) {
            return false;
        }

        return availableNetwork;
    }

    public static void Start(Class<?> c) {
        Start(c, null);
    }

    public static void StartMap() {
        Start(Act_Map.class, null);
    }

    /**
     * Launches activity class c from Act_Main.ct, the application-wide context, and does nothing
     * until that context is set.
     */
    public static void Start(Class<?> c, String p) {
        Context ct = Act_Main.ct;
        if (ct == null) {
            return;
        }

        Intent inte = new Intent(ct, c);

        // Optional string parameter passed to the started activity
        if (p != null) {
            Bundle b = new Bundle();
            b.putString("p", new String(p));
            inte.putExtras(b);
        }

        ct.startActivity(inte);
    }

    /**
     * Opens the augmented reality view with the GPS provider and skips all checks of the overload
     * below.
     */
    public static boolean StartAr() {
        ArMain.SetLocationProvider("gps");
        Start(ArMain.class);
        return true;
    }

    /**
     * Starts augmented reality with one marker per waypoint. Returns false for null arguments, or
     * when the GPS provider is off or the current fix has a zero coordinate, and shows the message
     * in those last two cases. Any exception while building the markers or starting is swallowed,
     * and the method still returns true.
     */
    public static boolean StartAr(Activity ct, WAYPOINT[] ww) {
        if (ct == null || ww == null) {
            return false;
        }

        String err = new String("Augmented reality works only with working and fixed satellite GPS signal.");

        try {
            if (!Act_Main.g.isProviderEnabled("gps")) {
                Message(ct, "", err);
                return false;
            }

            // A zero x or y is treated as no fix yet.
            if (GpsInformation.Current.p.x == 0 || GpsInformation.Current.p.y == 0) {
                Message(ct, "", err);
                return false;
            }

            ArMain.SetLocationProvider("gps");

            ArrayList<ArMain.MARKER> mm = new ArrayList<ArMain.MARKER>(0);
            for (int j = 0; j < ww.length; j++) {
                ArMain.MARKER ma = ww[j].GetAnArMarker();
                mm.add(ma);
            }

            ArMain.SetTheMarkers(mm);
            Start(ArMain.class);
        } catch (Throwable t) {

        }

        return true;
    }

    public static boolean StartAr(Activity ct, WAYPOINT wSel) {
        WAYPOINT[] wa = {wSel};
        return StartAr(ct, wa);
    }

    /**
     * Fills an HTML page that draws an area chart of elevations with the Google visualization
     * library. Each child of the response root needs location/lat, location/lng and elevation
     * elements, and an empty elevation is charted as 0. Selecting a point calls
     * window.JSInterface.select with the row label, a bar and the row index, for example
     * "23.7|37.9|4". The WebView that shows the page therefore needs a JavaScript interface
     * registered under that name.
     */
    public static String CreateElevationHTML(TRACK T, XML response) {
        if (response == null) {
            return "";
        }

        // In this template %% stands for a literal percent sign, and the two %s receive the data
        // rows and the chart title.
        String pat = "<html>\r\n  <head>\r\n    <script type=\"text/javascript\" src=\"https://www.google.com/jsapi\"></script>\r\n    <script type=\"text/javascript\">\r\n      google.load(\"visualization\", \"1\", {packages:[\"corechart\"]});\r\n      google.setOnLoadCallback(drawChart);\r\nvar chart;\r\n var data;\r\n  function selectHandler() {\r\n  var selection = chart.getSelection();\r\n  var message = '';\r\n  for (var i = 0; i < selection.length; i++) {\r\n    var item = selection[i];\r\n    if (item.row != null && item.column != null) {\r\n      var str = data.getFormattedValue(item.row, item.column - 1);\r\n str += '|';\r\n str += item.row;\r\n      message += str;\r\n    }   }\r\n  if (message == '') {\r\n    message = 'nothing';\r\n  }\r\n  window.JSInterface.select(message);\r\n}      function drawChart() {\r\n        data = google.visualization.arrayToDataTable([\r\n          ['Path', 'Altitude'],\r\n          %s        ]);\r\n\r\n        var options = {\r\n          title: '%s',\r\n          hAxis: {title: '',  titleTextStyle: {color: '#333'}},\r\n          vAxis: {minValue: 0}\r\n        };\r\n\r\n        chart = new google.visualization.AreaChart(document.getElementById('chart_div'));\r\n        chart.draw(data, options);\r\n\t\t google.visualization.events.addListener(chart, 'select', selectHandler);       }\r\n    </script>\r\n  </head>\r\n  <body>\r\n    <div id=\"chart_div\" style=\"width: 100%%; height: 100%%;\"></div>\r\n  </body>\r\n</html>";

        // One chart row per elevation sample: "lon|lat" label and the elevation
        String pr = "";
        for (XML.XMLElement xx : response.GetRootElement().GetChildren()) {
            String lat = xx.el("location").el("lat").GetContent();
            String lon = xx.el("location").el("lng").GetContent();
            String el = xx.el("elevation").GetContent();
            if (el.length() == 0) {
                el = "0";
            }

            pr = pr + String.format("['%s|%s', %s],\r\n", lon, lat, el);
        }

        // The second argument fills the chart title, which is left empty here.
        return String.format(pat, pr, "");
    }

    /**
     * Decides on each run whether to show the rating dialog, using counters in the "tgps"
     * preferences. The first run after the installed version code rises only records that code and
     * returns false. Otherwise runs are counted in "tr", and the dialog appears from the ninth
     * counted run on, unless "rm" is nonzero or no network is active. A null activity or a watch
     * skips everything, and every path except the version one returns true.
     */
    public static boolean AskRating(GpsActivity ctx) {
        if (ctx == null) {
            return true;
        }

        if (Func.IsWear(ctx)) {
            return true;
        }

        SharedPreferences sp = ctx.getSharedPreferences("tgps", Context.MODE_PRIVATE);

        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo("com.brivera.tgps.v2015", 0);
            int versionCode = info.versionCode;

            int LatestFor = sp.getInt("latestfor", 0);
            if (LatestFor < versionCode) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("latestfor", versionCode);
                editor.commit();

                return false;
            }
        } catch (Throwable t) {

        }

        int TimesRun = sp.getInt("tr", 0);

        if (TimesRun < 8) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("tr", TimesRun + 1);
            editor.commit();

            return true;
        }

        int RatingMode = sp.getInt("rm", 0);

        if (RatingMode != 0) {
            return true;
        }

        if (!IsNetworkAvailable(ctx)) {
            return true;
        }


        // 0 = Not Rated Yet
        // 1 = Rating given

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle("Rate Turbo GPS!");

        CharSequence[] choices = {"Later", "Yes!", "I 've already rated", "I do not want to rate"};

        // The list only records the tapped index; the choice takes effect when OK is pressed.
        alert.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                wbuX = which;
            }

        });

        String BS = new String("OK");
        alert.setPositiveButton(BS, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,
                                int whichButton) {

                // Yes stores rm=1, so the dialog does not come back, and opens the store page.
                // Later resets tr, so another eight counted runs pass before the next ask.
                // Already-rated and do-not-want both store rm=1. Closing the dialog without OK
                // changes nothing, so the next run asks again.
                if (wbuX == 1) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("rm", 1);
                    editor.commit();
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.brivera.tgps.v2015"));
                    ctx.startActivity(goToMarket);
                } else if (wbuX == 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("tr", 0);
                    editor.commit();
                } else if (wbuX == 2 || wbuX == 3) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("rm", 1);
                    editor.commit();
                }

            }
        });

        alert.show();

        return true;
    }

    /**
     * Keeps the screen on for activity a. When Settings.LanguageIndex selects a language (1 up to
     * MAX_LANGUAGE - 1), it also switches the activity's resources to that locale. Index 0 leaves
     * the system locale, but the screen flag is still set because it comes first.
     */
    public static void Localize(Activity a) {
        a.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Settings.LanguageIndex == 0 || Settings.LanguageIndex >= Settings.MAX_LANGUAGE) {
            return;
        }

        if (lu2 == null) {
            lu2 = new Locale(Settings.Languages_Locales[Settings.LanguageIndex], Settings.Languages_Countries[Settings.LanguageIndex]);
        }

        if (lu2 != null) {
            Configuration nc = new Configuration(a.getBaseContext()
                    .getResources().getConfiguration());
            nc.locale = lu2;
            a.getBaseContext().getResources()
                    .updateConfiguration(nc, null);
            nop();
        }
    }

    /**
     * Plays a raw resource. The previous player, if any, is stopped and released first, so
     * mediaPlayer holds at most one sound.
     */
    public static void PlayIt(Context ct, int ID) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(ct, ID);
        mediaPlayer.start();

    }

    /**
     * Plays the file or URL at f, preparing synchronously on the calling thread; errors while
     * loading or starting are ignored.
     */
    public static void PlayIt(Context ct, String f) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();
        if (mediaPlayer == null) {
            return;
        }

        try {
            mediaPlayer.setDataSource(f);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Throwable t) {

        }

    }

    /**
     * Deletes a file, or a directory after all its contents, because a directory must be empty
     * before File.delete succeeds. Failures do not stop the walk; the result is false if any
     * single deletion failed, and false for null.
     */
    public static boolean Delete(File src) {
        if (src == null) {
            return false;
        }

        boolean ok = true;

        if (!src.isDirectory()) {
            ok = src.delete();
        } else {
            String[] children = src.list();
            for (int i = 0; i < children.length; i++) {
                File fx = new File(src, children[i]);
                if (!Delete(fx)) {
                    ok = false;
                }
            }

            if (!src.delete()) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Loads the HTML text tt into the WebView as UTF-8 with no base URL. A WebView must be used on
     * the main thread, so calls from other threads are posted through act.runOnUiThread and return
     * before the page loads.
     */
    public static void wbl3(final Activity act, final WebView wb,
                            final String tt) {
        if (wb == null || act == null) {
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wb.loadDataWithBaseURL(null, tt, "text/html", "UTF-8",
                            null);
                }
            });
        } else {
            wb.loadDataWithBaseURL(null, tt, "text/html", "UTF-8", null);
        }
    }

    /**
     * Returns StorageRoot/TurboGPS/maps, or null when there is no storage root. Like the other
     * Get...Root path helpers it only builds the path; the folder itself is made by
     * CreateDirectories.
     */
    public static File GetOfflineMapsRoot() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return null;
        }

        String x = f.toString();
        x += "/TurboGPS/maps";
        f = new File(x);

        return f;
    }

    /**
     * App-private cache directory, independent of external storage.
     */
    public static File GetCacheRoot(Context ct) {
        return ct.getCacheDir();
    }

    public static File GetImportsRoot() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return null;
        }

        String x = f.toString();
        x += "/TurboGPS/imports";
        f = new File(x);

        return f;
    }

    public static File GetExportRoot() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return null;
        }

        String x = f.toString();
        x += "/TurboGPS/exports";
        f = new File(x);

        return f;
    }

    /**
     * Creates the TurboGPS folder and then its subfolders one level at a time, so TurboGPS must be
     * made first. mkdir results are ignored, so folders that already exist are fine; only an
     * exception, or a missing storage root, gives false.
     */
    public static Boolean CreateDirectories() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return false;
        }

        try {
            String x = String.format("%s/TurboGPS", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/tracks", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/images", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/exports", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/maps", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/sslists", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/imports", f.getAbsoluteFile());
            new File(x).mkdir();

            x = String.format("%s/TurboGPS/downloads", f.getAbsoluteFile());
            new File(x).mkdir();
            x = String.format("%s/TurboGPS/poi", f.getAbsoluteFile());
            new File(x).mkdir();
            x = String.format("%s/TurboGPS/audio", f.getAbsoluteFile());
            new File(x).mkdir();
            x = String.format("%s/TurboGPS/simulation", f.getAbsoluteFile());
            new File(x).mkdir();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public static File GetPoisRoot() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return null;
        }

        String x = f.toString();
        x += "/TurboGPS/poi";
        f = new File(x);

        return f;
    }

    /**
     * Sums file lengths recursively; a plain file returns its own length, so the method also
     * accepts a single file.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = dir.length();
        }
        return size;
    }

    public static File GetTracksRoot() {
        File f = Func.GetStorageRoot();
        if (f == null) {
            return null;
        }

        String x = f.toString();
        x += "/TurboGPS/tracks";
        f = new File(x);

        return f;
    }

    /**
     * Uses external storage only when it is mounted writable. Read-only or missing media falls
     * back to the app's private files directory through Act_Main.ct, and the result is null when
     * that context is not set yet.
     */
    public static File GetStorageRoot() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageWriteable;
        boolean mExternalStorageAvailable;

        mExternalStorageAvailable = mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            return Environment.getExternalStorageDirectory();
        } else if (Act_Main.ct != null) {
            return Act_Main.ct.getFilesDir();
        }

        return null;
    }

    /**
     * Parses a decimal int and gives 0 for null, empty, non-numeric or out-of-range text; iv("42")
     * is 42 and iv("4.2") is 0.
     */
    public static int iv(String x) {
        if (x == null) {
            return 0;
        }

        int i = 0;

        try {
            i = Integer.valueOf(x);
        } catch (Throwable t) {

        }

        return i;
    }

    public static void Msg(final Activity ct, final String ttt) {
        Msg(ct, ttt, -1);
    }

    /**
     * Shows a short toast, with gravity g unless g is -1. On the main thread it cancels any toast
     * still showing so the new text replaces it. From another thread the call is re-posted to ct's
     * UI thread.
     */
    public static void Msg(final Activity ct, final String ttt, final int g) {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (toast != null) {
                toast.cancel();
            }

            toast = null;
            toast = Toast.makeText(ct, String.format("%s", ttt),
                    Toast.LENGTH_SHORT);

            if (g != -1) {
                toast.setGravity(g, 0, 0);
            }

            toast.show();
        } else {
            ct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Msg(ct, ttt);
                }
            });
        }
    }

    public static void LongMsg(final Activity ct, final String ttt) {
        LongMsg(ct, ttt, -1);
    }

    /**
     * Same flow as Msg with the long duration; both share the toast field, so a long message also
     * replaces a short one.
     */
    public static void LongMsg(final Activity ct, final String ttt, final int g) {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (toast != null) {
                toast.cancel();
            }

            toast = null;
            toast = Toast.makeText(ct, String.format("%s", ttt),
                    Toast.LENGTH_LONG);

            if (g != -1) {
                toast.setGravity(g, 0, 0);
            }

            toast.show();
        } else {
            ct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LongMsg(ct, ttt);
                }
            });
        }
    }

    /**
     * Long version of iv with the same zero fallback.
     */
    public static long lv(String x) {
        if (x == null) {
            return 0;
        }

        long i = 0;

        try {
            i = Long.valueOf(x);
        } catch (Throwable t) {

        }

        return i;
    }

    /**
     * Parses a double with a 0 fallback; dv("1e3") is 1000.0 and dv("abc") is 0.
     */
    public static double dv(String x) {
        if (x == null) {
            return 0;
        }

        double i = 0;

        try {
            i = Double.valueOf(x);
        } catch (Throwable t) {

        }

        return i;
    }

    /**
     * Float version of dv with the same zero fallback.
     */
    public static float fv(String x) {
        if (x == null) {
            return 0;
        }

        float i = 0;

        try {
            i = Float.valueOf(x);
        } catch (Throwable t) {

        }

        return i;
    }

    /**
     * The helpers below each show one fixed localized string as a short toast.
     */
    public static void nyi(Activity act) {
        Msg(act, act.getString(R.string.nyi));
    }

    public static void OK(Activity act) {
        Msg(act, act.getString(R.string.ok));
    }

    public static void Cancel(Activity act) {
        Msg(act, act.getString(R.string.cancel));
    }

    public static void Fail(Activity act) {
        Msg(act, act.getString(R.string.fail));
    }

    public static void NoIt(Activity act) {
        Msg(act, act.getString(R.string.noit));
    }

    interface ReqResp {
        void Result(int result);
    }

    /**
     * Shows an informational dialog with a single OK button and no callback.
     */
    public static void Message(Activity ctx, String title, String msg) {
        Alert(ctx, title, msg, true, false, null, null, null, false, false, null);
    }

    /**
     * Formats seconds as HH:MM:SS. For 3725, the hours are 3725/3600 = 1 and the remainder 125
     * gives 2 minutes and 5 seconds, so the result is "01:02:05"; 75 gives "00:01:15". Hours above
     * 99 widen the first field.
     */
    static String SecsToTime(int s) {
        int h, m;
        if (s >= 3600) {
            h = s / 3600;
            int i = s % 3600;
            m = i / 60;

            return (String.format("%02d:%02d:%02d", h, m, i % 60));
        } else if (s >= 60) {
            m = s / 60;
            return String.format("%02d:%02d:%02d", 0, m, s % 60);
        }

        return String.format("00:00:%02d", s);
    }

    /**
     * These overloads fill the missing arguments with false and no place prediction.
     */
    public static void Alert(Context ctx, String title, String msg, Boolean Yes, Boolean No, String Input, AlertResponse ArYes, AlertResponse ArNo, boolean Number) {
        Alert(ctx, title, msg, Yes, No, Input, ArYes, ArNo, Number, false, null);
    }

    public static void Alert(Context ctx, String title, String msg, Boolean Yes, Boolean No, String Input, AlertResponse ArYes, AlertResponse ArNo, boolean Number, boolean Pwd) {
        Alert(ctx, title, msg, Yes, No, Input, ArYes, ArNo, Number, Pwd, null);
    }

    /**
     * Callback for Alert buttons; Done receives the input text, or null when the dialog has no
     * input field.
     */
    public static abstract class AlertResponse {
        public Activity ct;

        public AlertResponse(Activity xt) {
            ct = xt;
        }

        public abstract void Done(String x);
    }

    /**
     * Builds and shows a dialog whose buttons report through AlertResponse callbacks. A non-null
     * Input adds a text field preset to that text, which the buttons read back; when PredictPlace
     * is given, the field is an auto-complete field. Yes and No choose which buttons appear, and
     * ArYes and ArNo may be null. The answer arrives later through a callback, never as a return
     * value.
     */
    public static void Alert(Context ctx, String title, String msg, Boolean Yes, Boolean No, String Input, AlertResponse ArYes, AlertResponse ArNo, boolean Number, boolean Pwd, final Act_Map PredictPlace) {
        if (ctx == null) {
            return;
        }

        // Clearing the shared field first makes the buttons pass null when this dialog has no
        // input, instead of reading a field left by an earlier Alert.
        input = null;

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(title);
        alert.setMessage(msg);

        if (Input != null) {
            if (PredictPlace != null) {
                input = new AutoCompleteTextView(ctx);
            } else {
                input = new EditText(ctx);
            }

            alert.setView(input);

            // Input types: Number alone gives a decimal number pad, Pwd alone gives masked text,
            // and both give a masked decimal pad, because each later setInputType overwrites the
            // earlier one.
            if (Number) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }


            if (Pwd) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (Number) {
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
            }

            input.setText(Input);
            input.requestFocus();

            if (PredictPlace != null) {
                // Numbering restarts at 0 for each dialog with prediction.
                CurPredictionCount = 0;
                input.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    // Waits off the main thread, for up to 60 seconds, for one autocomplete
                    // request. A failed request, or one overtaken by a newer request (its number
                    // below CurPredictionCount), is released and dropped. Otherwise the suggestion
                    // texts fill a new adapter, the buffer is released, and the adapter is handed
                    // to the UI thread, which shows the drop-down.
                    class Rx implements Runnable {
                        int predictionNumber = 0;
                        PendingResult<AutocompletePredictionBuffer> results = null;

                        public Rx(PendingResult<AutocompletePredictionBuffer> r, int pc) {
                            results = r;
                            predictionNumber = pc;
                        }

                        @Override
                        public void run() {
                            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
                            Status status = autocompletePredictions.getStatus();
                            if (!status.isSuccess() || predictionNumber < CurPredictionCount) {
                                autocompletePredictions.release();
                                return;
                            }

                            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Act_Main.ct,
                                    android.R.layout.simple_dropdown_item_1line);
                            while (iterator.hasNext()) {
                                String de = iterator.next().getFullText(null).toString();

                                adapter.add(de);
                            }

                            // The buffer must be released once read; its strings were already
                            // copied into the adapter.
                            autocompletePredictions.release();

                            final AutoCompleteTextView at = (AutoCompleteTextView) input;

                            // Views can only be changed on the main thread, so the adapter is
                            // attached through Act_Main.ct.runOnUiThread.
                            Act_Main.ct.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    at.setAdapter(adapter);
                                    at.setThreshold(1);
                                    at.showDropDown();

                                    at.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Choosing a suggestion writes its text into the
                                            // field, which fires afterTextChanged; -1 tells that
                                            // handler to skip this one change.
                                            CurPredictionCount = -1;
                                            AutoCompleteTextView at = (AutoCompleteTextView) input;
                                            at.dismissDropDown();
                                        }
                                    });
                                }
                            });
                        }
                    }

                    // Sends the current text as an autocomplete query biased to the map's visible
                    // area, then numbers the request and waits for it on a new thread. Nothing
                    // happens until the API client is connected and the map exists. For example,
                    // typing "Ro" and then "Rom" starts requests 1 and 2; if request 1 finishes
                    // after request 2 was numbered, then 1 < 2 and its suggestions are dropped.
                    @Override
                    public void afterTextChanged(final Editable s) {
                        if (PredictPlace.mGoogleApiClient == null) {
                            return;
                        }

                        if (PredictPlace.mMap == null) {
                            return;
                        }

                        if (s == null) {
                            return;
                        }

                        if (!PredictPlace.mGoogleApiClient.isConnected()) {
                            return;
                        }

                        PendingResult<AutocompletePredictionBuffer> r = Places.GeoDataApi.getAutocompletePredictions(
                                PredictPlace.mGoogleApiClient, s.toString(),
                                PredictPlace.mMap.getProjection().getVisibleRegion().latLngBounds,
                                null);

                        // After a suggestion was picked, the counter goes back to 0 and no waiter
                        // is started for this change, so its result is never shown.
                        if (CurPredictionCount < 0) {
                            CurPredictionCount = 0;
                            return;
                        }

                        // The pre-increment gives this request the new highest number, so any
                        // older waiter still running sees its own number fall below
                        // CurPredictionCount.
                        Rx rx = new Rx(r, ++CurPredictionCount);
                        new Thread(rx).start();
                    }
                });
            }
        }
        // The positive button reads yes for a plain yes/no question and OK whenever there is an
        // input field or no No button.
        if (Yes) {
            String BS = ctx.getString(R.string.ok);

            if (No && Input == null) {
                BS = ctx.getString(R.string.yes);
            }

            alert.setPositiveButton(BS,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // z stays null when the dialog has no input field, so
                            // AlertResponse.Done must accept null.
                            String z = null;

                            if (input != null) {
                                z = input.getText().toString();
                            }

                            if (ArYes != null) {
                                ArYes.Done(z);
                            }
                        }
                    });
        }

        // The negative button reads cancel when there is an input field and no otherwise; like the
        // positive button, it passes the current text or null.
        if (No) {
            String BS = ctx.getString(R.string.no);

            if (Input != null) {
                BS = ctx.getString(R.string.cancel);
            }

            alert.setNegativeButton(BS,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            String z = null;

                            if (input != null) {
                                z = input.getText().toString();
                            }

                            if (ArNo != null) {
                                ArNo.Done(z);
                            }
                        }
                    });
        }

        // Forcing the soft keyboard visible lets the user type into the field straight away.
        final AlertDialog al = alert.create();
        al.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        al.show();

        if (input != null) {
            input.requestFocus();
        }
    }

    /**
     * Path of the waypoint file under TurboGPS, with a separate file when GSM is true; it needs
     * GetStorageRoot to return a directory.
     */
    public static String GetWaypointsXML(boolean GSM) {
        String str = null;

        if (!GSM) {
            str = String.format("%s/TurboGPS/waypoints.xml", GetStorageRoot()
                    .toString());
        } else {
            str = String.format("%s/TurboGPS/gsmwaypoints.xml",
                    GetStorageRoot().toString());
        }

        return str;
    }

    /**
     * Asks a yes/no delete confirmation with st inserted into the localized sure_delete text.
     */
    public static void AreYouReallySure(Context a, String st, AlertResponse y, AlertResponse n) {
        Alert(a, "", String.format(a.getString(R.string.sure_delete), st), true, true, null, y, n, false);
    }

    /**
     * Any foreground colour other than opaque black counts as night mode.
     */
    public static boolean IsNight() {
        return Settings.FGColor != 0xFF000000;
    }

    /**
     * Returns every plain file below parentDir, descending into subfolders; the folders themselves
     * are not listed.
     */
    static public List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                inFiles.add(file);
            }
        }

        return inFiles;
    }

    /**
     * Starts or stops the shared compass. With On true it creates the sensor on first use and
     * returns the value currently held in CompassSensor.azimuthInDegress. With On false it shuts
     * the sensor down and returns 0. It returns 0 when Act_Main.ct is null.
     */
    public static float GetOr(boolean On) {
        float azimuth = 0;

        if (Act_Main.ct == null) {
            return azimuth;
        }

        if (!On) {
            if (cs != null) {
                cs.Done();
            }

            cs = null;
        } else {
            if (cs == null) {
                cs = new CompassSensor(Act_Main.ct);
            }

            azimuth = CompassSensor.azimuthInDegress;
        }

        return azimuth;
    }

    /**
     * Receives the picked row index, or -1 when the list is cancelled or closed with the back key.
     */
    public static abstract class PickCompleted {
        public abstract void Done(int item);
    }

    /**
     * Dialog fragment that shows a list of PickQuestionItem rows and reports the tapped row. X
     * must be called before the fragment creates its dialog, because onCreateDialog reads the
     * context, title, cancel flag and items that X stores. Closing reports through completion: the
     * row index on a tap, and -1 on cancel or the back key.
     */
    public static class PickItemFragment extends GpsActivity.MyDialogFragment implements AdapterView.OnItemClickListener {

        ListView listView = null;
        Dialog dialog = null;
        Context act = null;
        String titl = "";
        boolean Canc = false;
        PickCompleted completion = null;
        ArrayList<PickQuestionItem> items = null;
        PickItemAdapter notes = null;

        /**
         * Adapter that reads items directly: getCount and getItem use the fragment's list rather
         * than the ArrayAdapter's own storage, which stays empty.
         */
        class PickItemAdapter extends ArrayAdapter<PickQuestionItem> {

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public PickQuestionItem getItem(int index) {
                return items.get(index);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.pickerline, parent, false);
                }

                PickQuestionItem Item = getItem(position);

                ImageView Icon = (ImageView) row.findViewById(R.id.image);
                TextView t1 = (TextView) row.findViewById(R.id.text1);

                if (Icon != null) {
                    // A drawable is used only when no resource id is set; otherwise the resource
                    // icon is drawn through the negative filter, so its colours appear inverted.
                    if (Item.res == 0 && Item.drw != null) {
                        Icon.setImageDrawable(Item.drw);
                    } else {
                        Icon.setImageResource(Item.res);
                        Icon.setColorFilter(colorFilter_Negative);
                    }
                }

                if (t1 != null) {
                    t1.setText(Item.s);
                    t1.setTextColor(Item.fgc);
                }

                return row;
            }


            public PickItemAdapter(Context context, int resource) {
                super(context, resource);
            }
        }

        /**
         * Stores the settings and returns this for chaining. When questionItems is null, the rows
         * are built from ResStrings, taking ResDrw[i] as the icon of row i, so ResDrw needs at
         * least as many entries as ResStrings.
         */
        public PickItemFragment X(Context a, PickCompleted callback, String tit, ArrayList<PickQuestionItem> questionItems, int[] ResStrings, int[] ResDrw, boolean cancelable) {
            Canc = cancelable;
            titl = tit;
            act = a;

            completion = callback;
            items = questionItems;

            if (questionItems == null && ResStrings != null) {
                items = new ArrayList<PickQuestionItem>(0);

                for (int i = 0; i < ResStrings.length; i++) {
                    PickQuestionItem pqi = new PickQuestionItem();
                    pqi.s = a.getString(ResStrings[i]);

                    if (ResDrw != null) {
                        pqi.res = ResDrw[i];
                    }

                    items.add(pqi);
                }
            }

            return this;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            completion.Done(-1);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new Dialog(act);
            dialog.setContentView(R.layout.pickerlist);

            ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.layout);
            if (vg != null) {
                vg.setBackgroundColor(Color.WHITE);
            }

            listView = (ListView) dialog.findViewById(R.id.list);
            listView.setOnItemClickListener(this);
            listView.setFastScrollEnabled(true);

            notes = new PickItemAdapter(act, 0);
            listView.setAdapter(notes);

            setCancelable(Canc);
            dialog.setTitle(titl);

            // The back key reports -1 and closes the dialog itself, so the key is consumed even
            // when the fragment is not cancelable.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        completion.Done(-1);
                        dialogInterface.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            return dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            completion.Done(position);
            dialog.dismiss();
        }
    }

    /**
     * One picker row: text s, icon resource res (0 for none), text colour fgc, and a drawable used
     * only when res is 0.
     */
    public static class PickQuestionItem {

        String s = "";
        int res = 0;
        int fgc = Color.BLACK;
        Drawable drw = null;
    }

    /**
     * Hands the waypoint to an outside maps app. With no valid current fix, only the target is
     * sent as a geo URI; with a fix, a directions URL runs from the current position to the
     * waypoint. Both put y before x, that is, latitude then longitude.
     */
    public static boolean GoExternal(Context ct, WAYPOINT wy) {
        if (wy == null) {
            return false;
        }

        if (!GpsInformation.Current.p.IsValid()) {
            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:" + wy.y + ","
                            + wy.x));
            ct.startActivity(intent);
        } else {
            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr="
                            + GpsInformation.Current.p.y + ","
                            + GpsInformation.Current.p.x + "&daddr="
                            + wy.y + "," + wy.x));
            ct.startActivity(intent);
        }

        return true;
    }

    /**
     * Maps the display rotation to 0, 90, 180 or 270 degrees; a null context, window manager or
     * display gives 0.
     */
    public static int GetOrientationDegrees(Context c) {
        if (c == null) {
            return 0;
        }

        WindowManager wm = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE));
        if (wm == null) {
            return 0;
        }

        Display di = wm.getDefaultDisplay();

        if (di == null) {
            return 0;
        }

        int ro = di.getRotation();
        int ret = 0;

        if (ro == Surface.ROTATION_0) {
            ret = 0;
        }

        if (ro == Surface.ROTATION_90) {
            ret = 90;
        }

        if (ro == Surface.ROTATION_180) {
            ret = 180;
        }

        if (ro == Surface.ROTATION_270) {
            ret = 270;
        }

        return ret;
    }

    /**
     * Centre of a rect. The int version divides with truncation, so left 1 and right 4 give 1 +
     * 3/2 = 2.
     */
    public static int midx(Rect ru) {
        return ru.left + (ru.right - ru.left) / 2;
    }

    public static int midy(Rect ru) {
        return ru.top + (ru.bottom - ru.top) / 2;
    }

    public static float midx(RectF ru) {
        return ru.left + (ru.right - ru.left) / 2;
    }

    public static float midy(RectF ru) {
        return ru.top + (ru.bottom - ru.top) / 2;
    }

    /**
     * Formats the X field of GR87.XYToGR's result with two decimals; GetUTMY formats the Y field
     * with one decimal, followed by the z field of the same result.
     */
    public static String GetUTMX(double x, double y, int UTMMode) {
        GR87.UTMResults u = GR87.XYToGR(x, y, UTMMode);
        return String.format("%.2f", u.X);
    }

    public static String GetUTMY(double x, double y, int UTMMode) {
        GR87.UTMResults u = GR87.XYToGR(x, y, UTMMode);
        return String.format("%.1f %s", u.Y, u.z);
    }

    /**
     * Distance between two waypoints in the unit chosen by P (see Len2D), including altitude when
     * Is3 is true; the waypoints are copied before use.
     */
    public static double LenPP(WAYPOINT aa, WAYPOINT bb, int P, boolean Is3, double KHint) {
        WAYPOINT p1 = new WAYPOINT(aa);
        WAYPOINT p2 = new WAYPOINT(bb);

        if (Is3) {
            return Len3D(p1, p2, P, KHint);
        }

        return Len2D(p1, p2, P, KHint);
    }

    /**
     * Applies a single correction of one turn, so the result lies in [0, 360) only for input from
     * -360 to 719; -30 becomes 330 and 400 becomes 40.
     */
    public static int NormDeg(int deg) {
        if (deg < 0) {
            deg += 360;
        } else if (deg >= 360) {
            deg -= 360;
        }

        return deg;
    }

    public static double NormDeg(double deg) {
        if (deg < 0) {
            deg += 360;
        } else if (deg >= 360) {
            deg -= 360;
        }

        return deg;
    }

    /**
     * Bearing formula between a and b with x as longitude and y as latitude, both already in
     * radians, because the values go straight into sin and cos. The longitude difference is taken
     * as a minus b, and the atan2 result is negated, so the output is in radians.
     */
    public static double AngleFrom2A(WAYPOINT a, WAYPOINT b) {
        double DLong = a.x - b.x;

        double sinDLong = Math.sin(DLong);
        double cosDLong = Math.cos(DLong);

        double cosLat2 = Math.cos(b.y);
        double cosLat1 = Math.cos(a.y);

        double SinLat2 = Math.sin(b.y);
        double SinLat1 = Math.sin(a.y);

        double th = Math.atan2(sinDLong * cosLat2, cosLat1 * SinLat2 - SinLat1 * cosLat2 * cosDLong);

        return -th;
    }

    /**
     * Replaces any open progress dialog with a new one; calls from other threads are re-posted to
     * aa's UI thread. Max 0 shows an indeterminate spinner, and a positive Max shows a horizontal
     * bar from 0 to Max that SetProgress advances. Cancelling, when allowed, only sets pdlc; the
     * work being reported has to check that flag itself.
     */
    public static void ShowProgress(final Activity aa, final int Max, final String msg, final boolean Cancelable) {
        if (Act_Main.ct == null) {
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            aa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowProgress(aa, Max, msg, Cancelable);
                }
            });

            return;
        }

        if (pdlg != null) {
            pdlg.dismiss();
            pdlg = null;
        }

        pdlc = false;

        pdlg = new ProgressDialog(aa);

        if (Max == 0) {
            pdlg.setIndeterminate(true);
        } else {
            pdlg.setIndeterminate(false);
        }

        if (Max > 0) {
            pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdlg.setMax(Max);
        }
        pdlg.setCancelable(Cancelable);

        if (Cancelable) {
            pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pdlc = true;
                }
            });
        }

        pdlg.setMessage(msg);

        pdlg.show();

    }

    /**
     * Fits the text with an upper size limit of 50.
     */
    public static TSTF TextSizeToFit(Canvas c, String t, Paint pz, RectF Suggested) {
        return TextSizeToFit(c, t, pz, Suggested, 50);
    }

    /**
     * Finds the largest text size, no more than enl, at which the bounds of t fit inside
     * Suggested, starting from the size of pz. The first loop shrinks one unit at a time until the
     * text fits; the second grows from there until it no longer fits, then steps back one. Bounds
     * are shifted to the origin before comparing, so Suggested.left and top must not be positive,
     * or the text never fits.
     */
    public static TSTF TextSizeToFit(Canvas c, String t, Paint pz, RectF Suggested, int enl) {
        PointF pp = new PointF();
        Paint p = new Paint(pz);

        pp.x = 0;
        pp.y = 0;

        float sz = pz.getTextSize();

        Rect bou = new Rect(0, 0, 0, 0);

        while (true) {
            p.setTextSize(sz);

            p.getTextBounds(t, 0, t.length(), bou);

            bou.right = bou.right - bou.left;
            bou.left = 0;

            bou.bottom = bou.bottom - bou.top;
            bou.top = 0;

            // For example, with Suggested 0,0,100,20 and a paint at size 30 whose text measures
            // 150 wide, the loop steps down until the width is at most 100 and the height at most
            // 20.
            if (bou.left < Suggested.left || bou.right > Suggested.right) {
                sz -= 1;

                continue;
            }

            if (bou.top < Suggested.top || bou.bottom > Suggested.bottom) {
                sz -= 1;

                continue;
            }

            break;
        }
        // A size of 0 or less means nothing fits, so an empty result is returned.
        if (sz <= 0) {
            return new TSTF(new RectF(), 0, 0);
        }

        // Grows from the fitting size. When every size up to enl fits, the loop ends with sz at
        // enl + 1, which the cap below brings back to enl.
        for (; sz <= enl; sz += 1) {
            p.setTextSize(sz);

            p.getTextBounds(t, 0, t.length(), bou);

            bou.right = bou.right - bou.left;
            bou.left = 0;

            bou.bottom = bou.bottom - bou.top;
            bou.top = 0;

            if (bou.left < Suggested.left || bou.right > Suggested.right) {
                sz -= 1;

                break;
            }

            if (bou.top < Suggested.top || bou.bottom > Suggested.bottom) {
                sz -= 1;

                break;
            }
        }

        pp.x = bou.right;
        pp.y = bou.bottom;

        // With enl 0 the grow loop does not run for a positive size, and the reported box is
        // Suggested's right and bottom instead of the measured text.
        if (enl == 0) {
            pp.x = Suggested.right;
            pp.y = Suggested.bottom;
        }

        if (sz > enl && enl != 0) {
            sz = enl;
        }

        // Half the reported height, truncated; a box 37 high gives 18.
        int sy = (int) (pp.y / 2.0f);

        return new TSTF(new RectF(0, 0, pp.x, pp.y), sz, sy);
    }

    /**
     * Moves the bar of the current progress dialog, re-posting to the UI thread through
     * Act_Main.ct when needed; with no dialog open it does nothing.
     */
    public static void SetProgress(final int P) {
        if (Act_Main.ct == null) {
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Act_Main.ct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetProgress(P);
                }
            });

            return;
        }

        if (pdlg != null) {
            pdlg.setProgress(P);
        }
    }

    /**
     * Dismisses and forgets the progress dialog so the next ShowProgress starts fresh; it follows
     * the same threading rule as SetProgress.
     */
    public static void EndProgress() {
        if (Act_Main.ct == null) {
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Act_Main.ct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EndProgress();
                }
            });

            return;
        }

        if (pdlg != null) {
            pdlg.dismiss();
            pdlg = null;
        }
    }

    /**
     * Offers the file at path f to other apps through the system chooser as a file URI. With Type
     * null, the MIME type comes from the text after the last dot, so "track.gpx" looks up "gpx";
     * an unknown extension leaves the type unset. Failures to start the chooser are printed and
     * ignored.
     */
    public static void ShareFile(Context ct, String f, String Type) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(f)));

        if (Type == null) {
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            Type = mtm.getMimeTypeFromExtension(f.substring(f.lastIndexOf('.')+1));
        }

        if ( Type != null ) {
            share.setType(Type);
        }

        try {
            ct.startActivity(Intent.createChooser(share, "Share"));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Small key-value store in the "tgps3" preferences, separate from the "tgps" file that
     * AskRating uses; each write is committed synchronously, and writes are dropped without
     * Act_Main.ct.
     */
    public static void PutValue(String key, int v) {
        if (Act_Main.ct == null) {
            return;
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, v);

        editor.commit();
    }

    /**
     * Without Act_Main.ct the getters return 0 or an empty string, not defaultValue. Reading a key
     * stored with another type makes SharedPreferences throw ClassCastException.
     */
    public static int GetValue(String key, int defaultValue) {
        if (Act_Main.ct == null) {
            return 0;
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);

        return prefs.getInt(key, defaultValue);
    }

    public static String GetValue(String key, String defaultValue) {
        if (Act_Main.ct == null) {
            return "";
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);

        return prefs.getString(key, defaultValue);
    }

    public static void PutValue(String key, float v) {
        if (Act_Main.ct == null) {
            return;
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, v);

        editor.commit();
    }

    public static void PutValue(String key, String v) {
        if (Act_Main.ct == null) {
            return;
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, v);

        editor.commit();

    }

    public static float GetValue(String key, float defaultValue) {
        if (Act_Main.ct == null) {
            return 0;
        }

        android.content.SharedPreferences prefs = Act_Main.ct
                .getSharedPreferences("tgps3",
                        android.content.Context.MODE_PRIVATE);

        return prefs.getFloat(key, defaultValue);

    }

    /**
     * Bearing from cur to nxt, the same as AngleFrom2A, so it needs the same radian inputs.
     */
    public static double CalcAngleNext(WAYPOINT cur, WAYPOINT nxt) {
        return AngleFrom2A(cur, nxt);
    }

    /**
     * Point reached from hh after d kilometres along an initial bearing of Bearing degrees, on a
     * sphere of radius 6371 km; input and result are in degrees. For example, from 0,0 with
     * bearing 90 and d 111.19, d/R is about 0.01745 rad (1 degree), which gives latitude 0 and
     * longitude about 1. Only x and y of the result are set.
     */
    public static WAYPOINT FullDist(WAYPOINT hh, float Bearing, float d) {
        WAYPOINT a = new WAYPOINT(hh);

        a.y *= Func.PIDIV;
        a.x *= Func.PIDIV;

        WAYPOINT r = new WAYPOINT();

        double R = 6371.0;

        float b = (float) (Func.PIDIV * Bearing);

        r.y = Math.asin(Math.sin(a.y) * Math.cos(d / R) + Math.cos(a.y)
                * Math.sin(d / R) * Math.cos(b));

        r.x = a.x
                + Math.atan2(Math.sin(b) * Math.sin(d / R) * Math.cos(a.y),
                Math.cos(d / R) - Math.sin(a.y) * Math.sin(r.y));

        r.x /= Func.PIDIV;
        r.y /= Func.PIDIV;

        return r;
    }

    /**
     * Straight-line distance in raw coordinate units, with no earth model; AngleFrom3 uses it.
     */
    public static double PointLen2D(WAYPOINT a, WAYPOINT b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Angle at b between a and c in radians, by the law of cosines. For a at 1,0, b at 0,0 and c
     * at 0,1, the sides are 1, 1 and √2, cos is (1+1-2)/2 = 0, and the angle is π/2. When b equals
     * a or c, the division is 0/0 and the result is NaN.
     */
    public static double AngleTriangle(WAYPOINT a, WAYPOINT b, WAYPOINT c) {
        double ab = Math.sqrt((a.x - b.x) * (a.x - b.x)
                + (a.y - b.y) * (a.y - b.y));
        double ac = Math.sqrt((a.x - c.x) * (a.x - c.x)
                + (a.y - c.y) * (a.y - c.y));
        double bc = Math.sqrt((b.x - c.x) * (b.x - c.x)
                + (b.y - c.y) * (b.y - c.y));
        double cosang = (ab * ab + bc * bc - ac * ac) / (2 * ab * bc);
        return Math.acos(cosang);
    }

    /**
     * Same angle at b as AngleTriangle, computed through PointLen2D.
     */
    public static double AngleFrom3(WAYPOINT a, WAYPOINT b, WAYPOINT c) {
        double ab = PointLen2D(a, b);
        double bc = PointLen2D(b, c);
        double ac = PointLen2D(a, c);

        double cosang = (ab * ab + bc * bc - ac * ac) / (2 * ab * bc);
        return Math.acos(cosang);
    }

    /**
     * Great-circle distance in km between two points given in degrees, on a sphere of radius 6371
     * km; the inputs are copied before they are converted to radians. One degree of latitude along
     * a meridian gives about 111.19 km.
     */
    public static double kmLen2D(WAYPOINT aap, WAYPOINT bbp) {

        WAYPOINT a = new WAYPOINT(aap);
        WAYPOINT b = new WAYPOINT(bbp);

        a.y *= Func.PIDIV;
        a.x *= Func.PIDIV;
        b.x *= Func.PIDIV;
        b.y *= Func.PIDIV;

        double R = 6371.0f;

        double dy = b.y - a.y;
        double dx = b.x - a.x;

        // Haversine formula
        double aa = Math.sin(dy / 2.0) * Math.sin(dy / 2.0) + Math.cos(a.y)
                * Math.cos(b.y) * Math.sin(dx / 2.0) * Math.sin(dx / 2.0);

        double c = 2.0f * Math.atan2(Math.sqrt(aa), Math.sqrt(1.0 - aa));
        return R * c;
    }

    /**
     * Below 1 km the text uses the short unit from Settings.DistanceModeViewShort; from 1 km on it
     * uses the long unit. For example, 5 km in long mode 1 gives 5/1.609344, shown as "3.1 Sm",
     * and 0.5 km in short mode 2 gives 500 × 3.28084, shown as "1640.4ft".
     */
    static public String GetDistanceInString(double dKM) {
        String yy = new String();

        if (dKM >= 1.0) {
            double x = KmToValue(dKM, -1);

            if (Settings.DistanceModeViewLong == 2) {
                yy = String.format("%.1f Nm", x);
            } else if (Settings.DistanceModeViewLong == 1) {
                yy = String.format("%.1f Sm", x);
            } else {
                yy = String.format("%.1f Km", x);
            }

        } else {
            double x = MToValue(dKM * 1000.0, -1);

            if (Settings.DistanceModeViewShort == 2) {
                yy = String.format("%.1fft", x);
            } else if (Settings.DistanceModeViewShort == 1) {
                yy = String.format("%.1fi", x);
            } else {
                yy = String.format("%.1fm", x);
            }
        }

        return yy;
    }

    /**
     * Converts metres to the short unit: P 2 gives feet, P 1 gives inches, and any other value
     * leaves metres; -1 selects Settings.DistanceModeViewShort.
     */
    public static double MToValue(double M, int P) {
        if (P == -1) {
            P = Settings.DistanceModeViewShort;
        }

        if (P == 2) {
            M *= 3.28084;
        } else if (P == 1) {
            M *= 39.3701f;
        }

        return M;
    }

    /**
     * Converts km to the long unit: 1 gives statute miles, 2 gives nautical miles, and 0 or any
     * other value leaves km unchanged; -1 selects Settings.DistanceModeViewLong.
     */
    public static double KmToValue(double K, int P) {
        if (P == -1) {
            P = Settings.DistanceModeViewLong;
        }

        if (P == 0) {
            return K;
        }

        if (P == 1) {
            K /= 1.609344f;
        } else if (P == 2) {
            K /= 1.852f;
        }

        return K;
    }

    /**
     * Surface distance in unit P. A positive KHint is taken as a known distance in km and skips
     * the calculation. Unlike KmToValue, a mode other than 0, 1 or 2 gives 0.
     */
    public static double Len2D(WAYPOINT aa, WAYPOINT bb, int P, double KHint) {
        WAYPOINT a = new WAYPOINT(aa);
        WAYPOINT b = new WAYPOINT(bb);

        double K;

        if (KHint > 0) {
            K = KHint;
        } else {
            K = Func.kmLen2D(a, b);
        }

        if (P == -1) {
            P = Settings.DistanceModeViewLong;
        }

        if (P == 0) {
            return K;
        }

        if (P == 1) {
            K /= 1.609344f;
        } else if (P == 2) {
            K /= 1.852f;
        } else {
            return 0;
        }

        return K;
    }

    /**
     * Only subtype 0 with ii 0 produces text, the Maidenhead locator of x,y; every other
     * combination gives an empty string.
     */
    public static String OtherFormat(int SubType, double x, double y, int ii) {
        if (SubType == 0) {
            if (ii != 0) {
                return new String("");
            }

            return positionToMaidenhead(x, y);
        }

        return new String("");
    }

    /**
     * Adds height to the surface distance: the z difference in metres is turned into km and
     * combined by Pythagoras, so points 3 km apart with 4000 m of height difference give √(9+16) =
     * 5 km. A positive KHint stands in for the surface km, and the unit rules match Len2D.
     */
    public static double Len3D(WAYPOINT aa, WAYPOINT bb, int P, double KHint) {
        WAYPOINT a = new WAYPOINT(aa);
        WAYPOINT b = new WAYPOINT(bb);

        double K;

        if (KHint > 0) {
            K = KHint;
        } else {
            K = Func.Len2D(a, b, 0, 0);
        }

        double ZD = Math.abs(a.z - b.z) / 1000.0;

        double KK = Math.sqrt(K * K + ZD * ZD);
        if (P == -1) {
            P = Settings.DistanceModeViewLong;
        }

        if (P == 0) {
            return KK;
        }

        if (P == 1) {
            KK /= 1.609344f;
        } else if (P == 2) {
            KK /= 1.852f;
        } else {
            return 0;
        }

        return KK;
    }

    /**
     * Downloads uu as text with a plain GET. Android forbids network use on the main thread, so a
     * main-thread call runs this same method on a worker thread and waits with join, which still
     * blocks the caller until the download ends. Off the main thread, the body is read fully and
     * decoded with the platform default charset. Any failure returns null, and an interrupted wait
     * returns the string BOO.
     */
    public static String DownloadFileToString(Context ct, String uu) {
        String a;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DownloadRunnable dr = new DownloadRunnable(ct, uu);
            Thread th = new Thread(dr);
            th.start();

            try {
                th.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return "BOO";
            }

            a = dr.x;
        } else {
            a = new String("");

            try {
                // The bytes are decoded once at the end, so a character split between two reads
                // stays whole.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                URL u = new URL(uu);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                InputStream in = c.getInputStream();

                byte[] buffer = new byte[1024];

                // Reading stops when read returns -1 at the end of the stream.
                for (; ; ) {
                    int len = in.read(buffer);
                    if (len <= 0) {
                        break;
                    }

                    byte[] chunk = new byte[len];
                    for (int i = 0; i < len; i++) {
                        chunk[i] = buffer[i];
                    }

                    all.write(chunk, 0, len);
                }
                a = all.toString();

                in.close();

                return a;

            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        return a;
    }

    /**
     * Byte version of DownloadFileToString with the same main-thread hand-off; it returns the
     * whole body, or null on any failure or interrupted wait.
     */
    public static byte[] DownloadFileToBytes(Context ct, String uu) {
        byte[] bs = null;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            DownloadRunnable2 dr = new DownloadRunnable2(ct, uu);
            Thread th = new Thread(dr);
            th.start();

            try {
                th.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                return bs;
            }

            bs = dr.x;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                URL u = new URL(uu);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                InputStream in = c.getInputStream();

                byte[] buffer = new byte[1024];

                for (; ; ) {
                    int len = in.read(buffer);
                    if (len <= 0) {
                        break;
                    }

                    byte[] chunk = new byte[len];
                    for (int i = 0; i < len; i++) {
                        chunk[i] = buffer[i];
                    }

                    baos.write(chunk);
                }

                in.close();

                return baos.toByteArray();

            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        return bs;
    }

    /**
     * Replaces the app's status notification. The one shown before, tracked in
     * Act_Main.LastNotIDActive, is cancelled. When m is non-null, a new one with text m, the
     * default sound and a green light blinking 300 ms on and 1000 ms off is posted under
     * Act_Main.LastNotID, and Act_Main.CancelOut is reset to its maximum. A null m only clears,
     * and any error is swallowed.
     */
    public static void not(Context aa, String m) {

        try {
            if (Act_Main.LastNotIDActive != 0) {
                Act_Main.nm.cancel(Act_Main.LastNotIDActive);
            }

            Act_Main.LastNotIDActive = 0;

            if (m != null) {

                long when = System.currentTimeMillis();

                Notification no = new Notification(R.drawable.ic_launcher, m,
                        when);

                Intent notificationIntent = new Intent(aa, Act_Main.class);
                PendingIntent.getActivity(aa, 0,
                        notificationIntent, 0);

                no.defaults |= Notification.DEFAULT_SOUND;

                no.ledARGB = Color.GREEN;
                no.ledOnMS = 300;
                no.ledOffMS = 1000;
                no.flags |= Notification.FLAG_SHOW_LIGHTS;

                Act_Main.CancelOut = Act_Main.MaxCancelOut;

                Act_Main.nm.notify(Act_Main.LastNotID, no);
                Act_Main.LastNotIDActive = Act_Main.LastNotID;
            }
        } catch (Throwable t) {

        }

    }

    /**
     * Opens the place picker. Without a waypoint it uses LastPlaceWy, and with either one it
     * limits the view to a box 0.05 degrees each way, for example latitude 37.95 to 38.05 around
     * 38.0. The callback is only stored in cbx here; the picked place comes back as an activity
     * result with request code PLACE_PICKER_REQUEST_CB. Errors while building the intent are
     * ignored.
     */
    public static void PickPlaceWithFunction(Activity act, WAYPOINT wy, PickPlaceCB cb) {
        cbx = cb;

        if (wy == null) {
            wy = LastPlaceWy;
        }

        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

            if (wy != null) {
                LatLng tl = new LatLng(wy.y - 0.05f,
                        wy.x - 0.05f);
                LatLng br = new LatLng(wy.y + 0.05f,
                        wy.x + 0.05f);
                LatLngBounds lb = new LatLngBounds(tl, br);
                builder.setLatLngBounds(lb);
            }

            act.startActivityForResult(builder.build(act), PLACE_PICKER_REQUEST_CB);
        } catch (Exception e) {
        }

    }

    /**
     * Searches Act_Main.WyAlarms in order for the first alarm whose waypoint name equals n
     * exactly; returns null when none matches or the list cannot be read.
     */
    public static Act_Main.WAYPOINTPROXIMITYALARM FindProximityAlarmByName(String n) {
        try {
            for (int i = 0; i < Act_Main.WyAlarms.size(); i++) {
                if (Act_Main.WyAlarms.get(i).wy.n.equals(n)) {
                    return Act_Main.WyAlarms.get(i);
                }

            }
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Starts following tu, sets its first waypoint as the map's navigation target when it has one,
     * then opens the map.
     */
    public static void StartTrackAndMap(TRACK tu) {
        StartTrack(tu);

        if (tu.w.size() > 0) {
            Act_Map.NavTo = tu.w.get(0);
        }

        StartMap();
    }

    /**
     * Makes a copy of T the running track and resets the progress state. It then stores on each
     * waypoint of T the remaining 3D distance in km to the last point. The loop walks backwards,
     * so xup holds the distance already summed after j; with legs of 2 km and 3 km, the three
     * waypoints get 5, 3 and 0.
     */
    public static void StartTrack(TRACK T) {
        Running.RunningTrack = new TRACK(T);
        Running.RunningTrack.cpos = 0;
        Running.CposDirs = 0;
        ViewTextInformation.FromCposToLastKM = 0;
        Running.RunningMethod = 3;

        if (T.w.size() > 0) {
            double xup = 0.0f;

            for (int j = T.w.size() - 1; j >= 0; j--) {
                if (j == T.w.size() - 1) {
                    T.w.get(j).DistToEndKM = 0;
                } else {
                    double di = Func.Len3D(T.w.get(j),
                            T.w.get(j + 1), 0, 0);

                    T.w.get(j).DistToEndKM = di + xup;
                    xup += di;
                }
            }
        }

        Running.PlayTerm = -2;

        // Asks the main activity to rebuild its options menu now that a track is running.
        if (Act_Main.ct != null) {
            Act_Main.ct.invalidateOptionsMenu();
        }

    }

    /**
     * Checks permission P and asks for it when missing. Returns 1 when it is already granted and 0
     * when a request was made, whose answer arrives later with request code RES; rr is stored in
     * Act_Main.RR in both cases.
     */
    public static int Req(Activity act, String P, int RES, Func.ReqResp rr) {
        Act_Main.RR = rr;

        if (ContextCompat.checkSelfPermission(act, P) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act,
                    new String[]{P},
                    RES);
        } else {
            return 1;
        }

        return 0;
    }


    /**
     * Passes the text through a double, which normalises its form: "7" becomes "7.0", and
     * unparseable text becomes "0.0".
     */
    public static String ConvertReConvert(String x) {
        return String.valueOf(dv(x));
    }

    /**
     * Writes whole degrees, a dot, then the minutes with six decimals, so 12.5 gives
     * "12.30.000000"; the sign appears only on the degree part.
     */
    public static String ConvertXToDM(double x) {
        int DE = (int) x;

        return String.format("%d.%f", DE, Math.abs((x - DE) * 60.0));
    }

    /**
     * Builds a name from the current local time: pfx, then day, month, hour, minute and second as
     * two-digit fields joined by underscores, then sfx. When r is given, the name is placed under
     * directory r.
     */
    public static String UniqueNameTime(String r, String pfx, String sfx) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());
        Date d = c.getTime();

        String su;

        if (r == null) {
            su = String.format("%s%02d_%02d_%02d_%02d_%02d%s", pfx,
                    d.getDate(), d.getMonth() + 1, d.getHours(),
                    d.getMinutes(), d.getSeconds(), sfx);
        } else {
            su = String.format("%s/%s%02d_%02d_%02d_%02d_%02d%s", r, pfx,
                    d.getDate(), d.getMonth() + 1, d.getHours(),
                    d.getMinutes(), d.getSeconds(), sfx);
        }

        return su;
    }

    /**
     * Builds the 8-character Maidenhead locator for longitude x and latitude y in four pairs:
     * letters A–R, digits, letters a–x, digits. Each pair takes the remainder of the shifted
     * coordinate within the previous cell size and divides it by the next size, with latitude
     * using half the longitude sizes. For 0,0, 180 % 360 / 20 = 9 gives J and 90 % 180 / 10 = 9
     * gives J; every later remainder is 0, so the result is JJ00aa00.
     */
    public static String positionToMaidenhead(double x, double y) {
        int numPairs = 4;
        double[] scaling = {360, 20, 2, 1.0 / 12.0, 1.0 / 120.0, 1.0 / 2880.0, 1.0 / 28800.0};
        char[] m = new char[9];
        for (int i = 0; i < numPairs; i++) {
            double fmx = (180 + x) % scaling[i];
            int index = (int) Math.floor(fmx / scaling[i + 1]);

            if ((i & 1) != 0) {
                m[i * 2] = ((char) (index + '0'));
            } else if ((i & 2) != 0) {
                m[i * 2] = ((char) (index + 'a'));
            } else {
                m[i * 2] = ((char) (index + 'A'));
            }

            index = (int) Math.floor(((90 + y) % (scaling[i] / 2)) / (scaling[i + 1] / 2));
            if ((i & 1) != 0) {
                m[i * 2 + 1] = ((char) (index + '0'));
            } else if ((i & 2) != 0) {
                m[i * 2 + 1] = ((char) (index + 'a'));
            } else {
                m[i * 2 + 1] = ((char) (index + 'A'));
            }
        }

        // The ninth slot is a terminator, which the returned String leaves out.
        m[8] = 0;

        return new String(m, 0, 8);
    }

}
