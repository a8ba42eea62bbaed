/*
 * Main screen of a GPS app: it picks a layout for watch, landscape or portrait, fills a left
 * drawer whose row positions map to other screens, and handles incoming geo: and maps.google.com
 * links and file: URIs for track import. The static fields are process-wide state that other
 * screens read, such as the live instance in ct, the system services and the back-press and
 * GPS-prompt flags. onCreate loads settings, rebuilds the interface through OrC and starts
 * positioning. onPause and onResume pass the GPS prompt state between them through
 * PendingResumeEnableGPS, and onDestroy tears everything down only when it runs on the instance
 * stored in ct.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Act_Main extends GpsActivity
{
    /**
     * Request code checked in onRequestPermissionsResult; code that asks for the GPS permission
     * must pass this same value, or RR is never called back.
     */
    static final int MY_PERMISSIONS_GPS = 1;

    /**
     * Backing store for RowAdapter, whose getCount and getItem read this list directly, so the
     * ArrayAdapter's own storage stays empty; InitLeftPanel clears and refills it whenever the
     * layout is rebuilt.
     */
    final ArrayList<LISTROW> _Rows = new ArrayList<LISTROW>(0);
    /**
     * Replaced by a new adapter each time InitLeftPanel finds the drawer list; it stays null when
     * the current layout has no left panel, which is why onResume checks it.
     */
    RowAdapter _RowsAdapter = null;
    /**
     * Set in onCreate only after the intent checks, and cleared in onDestroy only by that same
     * instance; a non-null value at onCreate means a main screen is already alive, so a new
     * instance hands off its link or file and finishes.
     */
    public static Act_Main ct = null;
    /**
     * Filled inside a try in onCreate, so it can stay null if the service lookup throws.
     */
    public static TelephonyManager tm = null;
    /**
     * Set in onCreate together with nm and g from system services; if any of the three comes back
     * null, the activity finishes before positioning starts.
     */
    public static SensorManager sm = null;
    public static LocationManager g = null;
    public static NotificationManager nm = null;
    public static String UsedProvider = new String("");
    /**
     * Reset to false in every onResume, so the exit confirmation must be repeated after leaving
     * and coming back to this screen.
     */
    public static boolean BackTwice = false; // back уже нажали один раз - следующее нажатие выходит
    /**
     * Trace: Start returns 2 in onCreate, giving 1; the user leaves to answer the prompt, and
     * onPause turns 1 into 2; onResume sees 2, calls Start again and resets to 0. While it is
     * still 1, onResume returns early.
     */
    public static int PendingResumeEnableGPS = 0; // 1 - ждём решения пользователя о включении gps, 2 - запустить gps при возврате
    public static int LastNotIDActive=0;
    public static int MaxCancelOut = 10;
    public static int CancelOut = MaxCancelOut;
    public static int LastNotID = 1;
    /**
     * Replaced on every OrC call by the night or day picture; it stays referenced from this static
     * field after the layout that showed it is gone.
     */
    public static Drawable bgd = null;

    // тревоги
    public static class WAYPOINTPROXIMITYALARM
    {
        public WAYPOINT wy; // якорная точка
        public float rad; // радиус от точки
        public int Type;

        public PendingIntent pi; // уведомление
    }
    /**
     * Shared list of proximity alarms; WyAlarmCodes sits beside it as a plain counter that starts
     * at zero.
     */
    public static ArrayList<WAYPOINTPROXIMITYALARM> WyAlarms = new ArrayList<WAYPOINTPROXIMITYALARM>(0);
    public static int WyAlarmCodes = 0;

    /**
     * Ответ на запрос пользовательского разрешения
     */
    public static Func.ReqResp RR=null;

    /**
     * При уходе - отложить включение gps и остановить компас
     */
    @Override
    public void onPause()
    {
        // Only an outstanding prompt (1) is promoted to 2; a value of 0 is left alone, so onResume
        // does not start positioning twice.
        if (PendingResumeEnableGPS==1)
            PendingResumeEnableGPS=2;

        super.onPause();

        // The compass view is looked up in the current layout and may be absent, for example in a
        // layout variant without it, hence the null check.
        if (Settings.CompassMode==0)
        {
            ViewGPSCompass c = (ViewGPSCompass)findViewById(R.id.compass);
            if (c!=null)
                c.PauseCompass();
        }
    }

    /**
     * Some call required permission has changed
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the GPS request code is handled; results for any other code are ignored here.
        switch (requestCode) {
            case MY_PERMISSIONS_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (RR!=null)
                        RR.Result(1);
                } else {

                    if (RR!=null)
                        RR.Result(0);
                }
                return;
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Обработчик нажатия
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back-key order: an open drawer is closed first; otherwise a second press exits;
        // otherwise a running track recording asks to stop; otherwise the exit is armed with a
        // hint message.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                // Any failure while finding or querying the drawer is swallowed, so the back key
                // still falls through to the exit logic.
                DrawerLayout s = (DrawerLayout) findViewById(R.id.SlidingPanel);
                if ((s!=null)&&(s.isDrawerOpen(Gravity.LEFT)))
                {
                    s.closeDrawer(Gravity.LEFT);
                    return true;
                }
            } catch(Throwable e){}

            // Second press: both ad flags are cleared and the default back handling runs, which
            // finishes the activity.
            if (BackTwice)
            {
                if (GpsCatalogActivity.TempDisableAds)
                {
                    GpsCatalogActivity.TempDisableAds=false;
                    GpsCatalogActivity.NotifyDisableAds=false;
                    return super.onKeyDown(keyCode,event);
                } else
                {
                    GpsCatalogActivity.TempDisableAds=false;
                    GpsCatalogActivity.NotifyDisableAds=false;
                    return super.onKeyDown(keyCode,event);
                }
            }

            if (!BackTwice)
            {
                // While a track is recording, the exit is never armed, so every back press asks
                // again until the recording ends.
                if (Running.RunningTrack!=null)
                {
                    QueryEnd(); // идёт запись трека - спросим его пожелания (хочет ли закончить принудительно)
                    return true;
                }

                // Stays armed until the next back press or until onResume clears it.
                BackTwice=true;
                Func.Msg(this, getString(R.string.press_exit));
                return true;
            }
        }

        // Keys other than back go straight to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by OrC right after setContentView, because every view it touches belongs to the
     * freshly inflated layout; mode comes from OrC as 0 for portrait, 1 for landscape and 3 for a
     * watch.
     */
    void ContentViewUpdates(int mode)
    {
        ViewTextInformation t1 = (ViewTextInformation)findViewById(R.id.t1);
        if (t1!=null) t1.mode = mode;

        // задаём формат показа широты и долготы
        if (t1!=null)
            t1.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View p1)
                {
                    // The pick index is stored as Settings.XYZMode, so the order of this array
                    // fixes the saved codes: choosing UTM stores 2 and D+M stores 4.
                    String[] x = {getString(R.string.decimal), getString(R.string.degrees),"UTM",getString(R.string.misc),"D+M"};
                    int xl=x.length;
                    final ViewTextInformation t1f = t1;
                    ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
                    for(int i=0;i<xl;i++)
                    {
                        final String n = x[i];
                        Func.PickQuestionItem pq0 = new Func.PickQuestionItem();
                        pq0.s=n;pq0.res = R.drawable.tb;pq0.fgc = Color.BLACK; pqs.add(pq0);
                    }
                    (new Func.PickItemFragment().X(Act_Main.ct, new Func.PickCompleted() {
                        @Override
                        public void Done(int pos) {
                            // A value of -1 means the picker was dismissed without a choice, and
                            // the setting is left unchanged.
                            if (pos==-1) return;
                            Settings.XYZMode = pos;
                            // Saved at once, then t1 is invalidated so it redraws in the new
                            // format without waiting for onResume.
                            Settings.Save(Act_Main.ct);
                            t1f.invalidate();
                        }
                    }, Act_Main.ct.getString(R.string.Pref_3),pqs,null,null,true)).show(Act_Main.GetFragmentManager(Act_Main.ct),"");
                    // Returning false reports the long press as not consumed to the view system.
                    return false;
                }
            });ViewTextInformation t2 = (ViewTextInformation)findViewById(R.id.t2);
        if (t2!=null) t2.mode = 2; // скорость
        if (t2!=null)
            t2.setOnLongClickListener(new View.OnLongClickListener(){

                @Override
                public boolean onLongClick(View p1)
                {
                    // The chosen index becomes Settings.SpeedModeView, so reordering this list
                    // changes what saved values mean: Mach is 5 and f/m is 6.
                    String[] x = {"Km/h", "Kn", "m/s", "MPh","f/s","Mach","f/m"};
                    int xl=x.length;
                    final ViewTextInformation t2f = t2;
                    ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
                    for(int i=0;i<xl;i++)
                    {
                        final String n = x[i];
                        Func.PickQuestionItem pq0 = new Func.PickQuestionItem();
                        pq0.s=n;pq0.res = R.drawable.tb;pq0.fgc = Color.BLACK; pqs.add(pq0);
                    }
                    (new Func.PickItemFragment().X(Act_Main.ct, new Func.PickCompleted() {
                        @Override
                        public void Done(int pos) {
                            if (pos==-1) return;
                            Settings.SpeedModeView = pos;
                            Settings.Save(Act_Main.ct);
                            t2f.invalidate();
                        }
                    }, Act_Main.ct.getString(R.string.speed),pqs,null,null,true)).show(Act_Main.GetFragmentManager(Act_Main.ct),"");
                    return false;
                }
            });

        // Direction text takes Settings.FGColor here, so a day/night toggle, which calls OrC,
        // recolors it too.
        TextView t3 = (TextView)findViewById(R.id.dirtext);
        if (t3!=null)
        {
            t3.setGravity(Gravity.CENTER);
            t3.setBackgroundColor(Color.TRANSPARENT);
            t3.setTextColor(Settings.FGColor);
        }
    }

    // По вертикали или по горизонтали
    void OrC()
    {
        // A watch wins over orientation; otherwise landscape selects mainh and anything else
        // selects main. Each call inflates a new layout, so listeners, the drawer list and the
        // background are set up again every time.
        int or=getResources().getConfiguration().orientation;

        if (Func.IsWear(this))
        {
            setContentView(R.layout.mainw);
            ContentViewUpdates(3);
        } else
        if ((or== Configuration.ORIENTATION_LANDSCAPE))
        {
            setContentView(R.layout.mainh);
            ContentViewUpdates(1);
        }
        else
        {
            setContentView(R.layout.main);
            ContentViewUpdates(0);
        }

        // Every layout variant must contain R.id.layout, because p is used without a null check.
        final ViewGroup p=(ViewGroup)findViewById(R.id.layout);
        p.setBackgroundColor(Settings.BGColor);

        // A picture the user places under the storage root, TurboGPS/night.jpg or
        // TurboGPS/day.jpg, overrides the bundled drawable for the current period.
        if (Func.IsNight())
        {
            java.io.File fz=new java.io.File (Func.GetStorageRoot().toString().concat("/TurboGPS/night.jpg"));
            if (fz.exists())
                bgd = android.graphics.drawable.Drawable.createFromPath(fz.toString()); // пока не закрыт - будет сидеть
            else
                bgd = getResources().getDrawable(R.drawable.night);
        }
        else
        {
            java.io.File fz=new java.io.File (Func.GetStorageRoot().toString().concat("/TurboGPS/day.jpg"));
            if (fz.exists())
                bgd = android.graphics.drawable.Drawable.createFromPath(fz.toString()); // пока не закрыт - будет сидеть
            else
                bgd = getResources().getDrawable(R.drawable.day);
        }

        // Must run after setContentView, because the drawer list it fills belongs to the new
        // layout; the background drawable is applied only after the drawer is built.
        InitLeftPanel();
        p.setBackgroundDrawable(bgd);
    }

    /**
     * Загрузить и импортировать еще один файл трека
     * @param act Активность
     * @param filePath Полный путь к файлу
     * @param atrk Если не null - то обновить список треков в списке
     * @param TrkRoot Корень треков - в который директорию добавить вновь созданный трек
     */
    static public void LoadAndImportTrackFile(final Activity act, String filePath, final Act_Tracks atrk, final String TrkRoot)
    {
        // Parsing runs on the calling thread; a null or empty result does nothing and shows no
        // message.
        final ArrayList<TRACK> tracks = ImportExport.ImportAll(filePath);
        if ((tracks!=null)&&(tracks.size()!=0))
        {
            // The progress maximum equals the track count; SetProgress(i+1) then reaches that
            // maximum on the last track.
            Func.ShowProgress(act, tracks.size(), act.getString(R.string.importing), false);
            final Thread backgrnd = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Each track is saved under TrkRoot; a track with AbsPath keeps its relative
                    // folder, for example TrkRoot /sd/Tracks and AbsPath /trips/a.xml give
                    // /sd/Tracks/trips/a.xml.
                    for(int i=0;i<tracks.size();i++)
                    {
                        Func.SetProgress(i+1);
                        TRACK T = tracks.get(i);

                        String ffil = "";
                        // When AbsPath is missing, the target file already exists or its folders
                        // cannot be created, ffil stays empty and a generated name is used
                        // instead.
                        if ((T.AbsPath!=null)&&(T.AbsPath.length()>0))
                        {
                            String fuppath = new String(T.AbsPath);
                            if (fuppath.startsWith("/"))
                                fuppath = fuppath.substring(1);

                            // The leading slash is stripped first so the joined path has no double
                            // slash after TrkRoot.
                            String al = String.format("%s/%s", TrkRoot, fuppath);

                            // перед именем файла должны быть папки
                            int lal = al.lastIndexOf("/");
                            if (lal!=-1)
                            {
                                String ponly = al.substring(0, lal);
                                File fal = new File(ponly);
                                if (fal.exists()||fal.mkdirs()) // создали все папки заранее - проверим хотя бы на 1
                                {
                                    ffil = String.format("%s", al);

                                    // проверить - может данный файл уже есть надо как то назвать по новому
                                    if (new File(ffil).exists())
                                        ffil="";// будет пересоздано другое имя
                                }
                            }
                        }

                        String t = ffil;
                        // Generated names use a one-based index prefix, so the third imported
                        // track gets a name starting with imp3_ and ending in .xml inside TrkRoot.
                        if ((t==null)||(t.length()==0))
                        {
                            // получить путь для сохранения файла
                            t = Func.UniqueNameTime(TrkRoot, String.format("imp%d_", i+1), ".xml");
                        }

                        // Saving happens on the background thread, one track at a time, in the
                        // order ImportAll returned them.
                        Act_Tracks.SaveTrack(t, T, null);
                    }

                    // Progress closing, the message and list refreshes touch views, so they are
                    // posted back to the UI thread after the last save.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Func.EndProgress();
                            Func.LongMsg(act, String.format("%s : %s", act.getString(R.string._import), act.getString(R.string.ok)));

                            // ImportFile passes null here, so an import started from an intent
                            // refreshes no track list.
                            if (atrk!=null)
                            {
                                atrk.CreateWList();
                                atrk.CreateList();
                                if (atrk.notes!=null)
                                    atrk.notes.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });

            backgrnd.start();
        }
    }

    boolean ImportFile(boolean test)
    {
        // проверим если ли запрос на импорт файла
        Intent inte = getIntent();
        if (inte==null) return false;

        Uri data = inte.getData();
        // Other schemes, such as content URIs, report no import request.
        if ((data==null)||(!"file".equals(data.getScheme()))) return false; // only a file has a path to import

        String filePath = data.getPath();
        if (filePath==null) return false;

        if (test) return true;

        // если вызывали импортировать - тогда созданные маршруты закинем в корень рутовой директории треков
        final String TrkRoot = Func.GetTracksRoot().toString();

        // Imported tracks go to the root of the tracks folder, with no list to refresh.
        Act_Main.LoadAndImportTrackFile(this, filePath, null, TrkRoot);
        return true;
    }

/** Проверить - есть ли запрос на навигацию между двумя точками */
    boolean NavigateTo(boolean test)
    {
        // With test true, the method returns right after parsing, but Act_Map.Dir_To and Dir_From
        // have already been written by then; only the show flags and the map start are skipped.
        Intent inte = getIntent();
        if (inte==null) return false;

        String st=inte.getDataString();
        if (st==null) return false;

        WAYPOINT from = new WAYPOINT();
        WAYPOINT to = new WAYPOINT();
        // Any exception thrown while parsing the link makes the method report that there is no
        // navigation request.
        try
        {
            // In a geo: link, the first number is stored as y and the second as x: geo:55.7,37.6
            // gives y from 55.7 and x from 37.6. A link with fewer than two parts still counts as
            // a request but sets no target.
            if (st.startsWith("geo:"))
            {
                // Если начинается с geo - то значит это один адрес
                String[] stx = st.substring(4).split(",");
                if (stx.length>=2)
                {
                    to.y=Func.dv(stx[0]);to.x = Func.dv(stx[1]); Act_Map.Dir_To = new WAYPOINT(to);
                }
            } else
            if (st.startsWith("http://maps.google.com")||st.startsWith("maps.google.com"))
            {
                // saddr - начальная точка, daddr - конечная точка
                Uri u = Uri.parse(st);
                String saddr = u.getQueryParameter("saddr");
                String daddr = u.getQueryParameter("daddr");
                String[] stx = (saddr == null ? "" : saddr).split(","); // with no start the route begins at the fix
                if (stx.length>=2)
                {
                    from.y=Func.dv(stx[0]);from.x = Func.dv(stx[1]); Act_Map.Dir_From = new WAYPOINT(from);
                }

                // The destination is split the same way, latitude first into y, so daddr=10,20
                // gives y from 10 and x from 20.
                stx = daddr.split(",");
                if (stx.length>=2)
                {
                    to.y=Func.dv(stx[0]);to.x = Func.dv(stx[1]); Act_Map.Dir_To = new WAYPOINT(to);
                }
            } else return false; // not a navigation request

            // Test mode stops here; the real call goes on to set the map flags and start the map.
            if (test) return true;
        } catch (Throwable e) { return false; }

        Act_Map.Dir_Show = true; // показать направление на карте
        Act_Map.Dir_ShowOnly = true; // при этом только показать - и ничего больше
        Func.StartMap(); // начать эту канитель

        return true;
    }

    /**
     * При возврате - заставляем обновить круг - может настройка поменялась
     */
    @Override
    public void onResume()
    {
        // The steps below run on every return to this screen, including returns from screens
        // started from the drawer.
        super.onResume();

        // The exit confirmation is disarmed, so one back press after returning only shows the hint
        // again.
        BackTwice=false;
        // Clears the red highlight so that, after coming back from a screen opened from the
        // drawer, no row stays marked.
        if (_RowsAdapter!=null)
        {
            for(int ii=0;ii<_RowsAdapter.getCount();ii++)
                _RowsAdapter.getItem(ii).selected=false;
            _RowsAdapter.notifyDataSetChanged();
        }

        // While the GPS prompt is unanswered, nothing else runs, including the redraw below.
        if (PendingResumeEnableGPS==1) return; // пока меню не подтвердится - ничего не делаем + не плодить вызов

        // если было - то возобновим
        if (PendingResumeEnableGPS==2)
        {
            // Second start attempt after the user returned from the prompt; its return value is
            // not checked here.
            GpsInformation.Current.Start(this, null);
        }

        PendingResumeEnableGPS=0;

        // Redraws each direct child so views pick up settings changed on other screens.
        final ViewGroup p=(ViewGroup)findViewById(R.id.layout);

        if (p!=null)
        {
            for(int i=0;i<p.getChildCount();i++)
            {
                View vi=p.getChildAt(i);
                if (vi!=null)
                    vi.invalidate();
            }
        }
    }

    // сменилась ориентация
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Android calls this only for changes the activity declares it handles; for those, the
        // layout is rebuilt in place instead of the activity being recreated.
        super.onConfigurationChanged(newConfig);
        OrC();
    }

    // Добавить левую панель
    void InitLeftPanel()
    {
        // Does nothing if the current layout has no drawer list, which leaves the previous adapter
        // reference in _RowsAdapter.
        ListView lv = (ListView)findViewById(R.id.leftpanel);

        if (lv!=null)
        {
            // A resource id of 0 is harmless, since getView inflates its own row layout.
            _RowsAdapter = new RowAdapter(this, 0);

            lv.setBackgroundColor(Color.BLACK);

            // добавить строки
            _Rows.clear();

            // Labels and icons are paired by index, so x and x2 must stay the same length and
            // order; the row index also becomes the position PosClick switches on, for example 3
            // opens the recording picker and 13 opens waypoints in GSM mode.
            int[] x={R.string.map, R.string.waypoints, R.string.mb2_2, R.string.mb0_5, R.string.streetview, R.string.contacts, R.string.mb1_2
                ,R.string.mb1_3, R.string.augmented_reality, R.string.mb0_7
                ,R.string.mb0_8,R.string.mb0_4, R.string.mb1_5, R.string.gsmwaypoints, R.string.bluetooth, R.string.mb0_9,R.string.help};
            int[] x2={R.drawable.mapw, R.drawable.wpw, R.drawable.trkw, R.drawable.recordw, R.drawable.streetvieww, R.drawable.contactsw, R.drawable.satsw
                ,R.drawable.flightw, R.drawable.cameraw, R.drawable.itrack
                ,R.drawable.pursuit, R.drawable.sensorsw, R.drawable.nmeaw, R.drawable.wpw, R.drawable.bluetoothw, R.drawable.optionsw, R.drawable.helpw};
            // Each row's id is set equal to its position.
            for(int i=0;i<x.length;i++)
            {
                LISTROW lr = new LISTROW();
                lr.id=i;
                lr.label = getString(x[i]);
                lr.res=x2[i];
                _Rows.add(lr);
            }

            lv.setAdapter(_RowsAdapter);

            registerForContextMenu(lv);

            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Single-selection is kept by hand: every row is cleared and then only the
                    // tapped one is marked, so getView paints it red.
                    for(int ii=0;ii<_RowsAdapter.getCount();ii++)
                        _RowsAdapter.getItem(ii).selected=false;
                    _RowsAdapter.getItem(i).selected=true;
                    _RowsAdapter.notifyDataSetChanged();

                    PosClick(i);
                }
            });
        }
    }

    /**
     * На создание - подготовимся к загрузке
     */
    @Override
    protected void onCreate(Bundle b)
    {
        // Steps run in order: the telephony service is fetched, then settings are loaded and
        // localized, then incoming intents are checked, and only then is this instance registered
        // and the interface built.
        super.onCreate(b);

        try
        {
            // A failure to get the telephony service is ignored and leaves tm as it was.
            Act_Main.tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        } catch(Throwable e){}

        // Settings must load before Localize and before OrC, which read colors and modes from
        // them.
        Settings.Load(this);
        Func.Localize(this);

        // главный экран уже открыт - выполнить запрос навигации и закрыться
        if ((NavigateTo(true))&&(Act_Main.ct!=null))
        {
            // The navigation is handed to the running instance's map flags, and this second
            // instance closes without touching ct or positioning.
            NavigateTo(false);
            finish();
            return;
        }

        // главный экран уже открыт - выполнить импорт файла и закрыться
        if ((ImportFile(true))&&(Act_Main.ct!=null))
        {
            // The import runs on a background thread started by this instance, which then
            // finishes; the running main screen is left unchanged.
            ImportFile(false);
            finish();
            return;
        }

        // Registered only after the hand-off checks, so an instance that forwards a request and
        // finishes never becomes ct.
        ct = this;

		// Builds the layout, the drawer and the background before the services below are fetched.
		OrC(); // инциализировать интерфейс
        Act_Settings.RequireRestart = false; // у нас-то всё ок

        Func.CreateDirectories();

        // инициализировать реальный мир
        Act_Main.sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Act_Main.nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Act_Main.g = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Finishing here still leads to onDestroy, where ct equals this, so the normal teardown
        // runs.
        if ((Act_Main.sm == null) || (Act_Main.nm == null) || (Act_Main.g == null))
        {
            finish();
            return;
        }

        // The return value decides what comes next: 2 sets up the GPS prompt, 0 does nothing more
        // here, and any other value handles a pending import or navigation, or else offers the
        // rating request or opens the drawer.
        int ri = GpsInformation.Current.Start(this, null); // инициализировать позиционирование
        // A first launch carrying a link or file, with this return value, does not act on that
        // intent in onCreate.
        if (ri==2) PendingResumeEnableGPS = 1; //нужно предупредить и запросить у пользователя о включении гпс
        else
        if  (ri!=0)
        {
            if ((ImportFile(true)))
                ImportFile(false); else
            if ((NavigateTo(true)))
                NavigateTo(false); else
            if (!Func.AskRating(this))
            {
                // The drawer opens at start only when AskRating returns false.
                try
                {
                    final DrawerLayout s = (DrawerLayout) findViewById(R.id.SlidingPanel); // показ панели вначале
                    if (s != null)
                        s.openDrawer(Gravity.LEFT);
                } catch (Throwable e) {}
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Teardown below runs only on the registered instance; a short-lived forwarding instance
        // skips it.
        super.onDestroy();
        if (ct != this) return; // a second instance that handled a link or a file closes; the running one goes on

        Func.not(this, null);
        // Positioning is stopped before ct is cleared and settings are saved.
        GpsInformation.Current.Stop(this);
        Act_Main.ct = null;
        // This saves settings changed without an explicit save, such as the day/night colors.
        Settings.Save(this);

        GpsCatalogActivity.TempDisableAds = false;
        Func.GetOr(false);

        ViewGPSCompass c = (ViewGPSCompass)findViewById(R.id.compass);
        if (c!=null) // остановить компас
        {
            c.PauseCompass();
        }

        Act_Tracking.TrackingEnd(Act_Main.this);
        Act_Pursuit.PursuitEnd(Act_Main.this);


        Act_Bluetooth.Disconnect(null,true);

        // Exiting the process drops every static field here, so the next launch reloads all
        // settings and data from scratch.
        if ((Act_Settings.RequireRestart) || (Act_Tracks.InSimulation)) // рестарт требуется для принудительной перезагрузки данных
        {
            Act_Settings.RequireRestart = false;
            // Pending finalizers run before System.exit ends the process.
            System.runFinalization();
            System.exit(0);
        }
    }

    // показать менюшку - чтоб пользователь переключал треки виды записи
    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        // The menu is chosen by recording state: mainrun while a track is running, main otherwise.
        // QueryEnd calls invalidateOptionsMenu so the choice is made again.
        final MenuInflater mf = new MenuInflater(this.getApplication());
        if (mf!=null)
        {
            if (Running.RunningTrack != null)
                mf.inflate(R.menu.mainrun, m);
            else
                mf.inflate(R.menu.main, m);
        }
        return true;
    }

    public void QueryEnd()
    {
        String fu = getString(R.string.mb0_5b);
        // The question text depends on RunningMethod: 1 selects one label, and any other value
        // selects the other.
        if (Running.RunningMethod==1) fu = getString(R.string.mb0_5a);

        final Act_Main main = this;
        // The Done callback ends the run with RunningEnd(main, 0, 0), redraws the screen, clears
        // the direction text and rebuilds the menu so the run-only items disappear.
        Func.Alert(this, getString(R.string.app_name), String.format("%s ?", fu), true, true, null, new Func.AlertResponse(this) {
            @Override
            public void Done(String value) {
                Running.RunningEnd(main, 0, 0);

                final ViewGroup p = (ViewGroup) main.findViewById(R.id.layout);

                if (p != null) {
                    for (int i = 0; i < p.getChildCount(); i++) {
                        View vi = p.getChildAt(i);
                        if (vi != null)
                            vi.invalidate(); // без onResume всё равно верхнее будет перекрывать и будет 2 кнопки Start/Stop одновремнно
                    }
                }

                TextView t3 = (TextView)Act_Main.this.findViewById(R.id.dirtext);
                if (t3!=null)
                    t3.setText("");

                // This makes onCreateOptionsMenu run again, now with no running track, so the
                // normal menu replaces the run menu.
                main.invalidateOptionsMenu();
            }
        },null,false,false);
    }

    /**
     * Пользователь выбрал - изменить формат записи трека
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // In order to decide which item in the menu is clicked
        // use the method getItemId, which returns the id that you set in your menu XML
        int id = item.getItemId();

        // Handle all possible menu item by their ID
        // This is a static number that you assign to a menu item in the XML file
        if (id == R.id.mm_map)
        {
            // Map and views are handled first; every other id falls into the preset chain below.
            Func.StartMap();
        } else if (id == R.id.mm_views)
        {
            GoTab(1);
        } else
        {
            // The four preset ifs are independent; their values must match the recording picker in
            // PosClick. Walking, for example, sets speed 2, angle 5, altitude 3 and reach 10.
            if (id == R.id.mm_recordwalking)
            {
                Settings.TrackChangeSpeed = 2; Settings.TrackChangeAngle = 5; Settings.TrackChangeAltitude = 3; Settings.WpReachMeters = 10;
            }
            if (id == R.id.mm_recorddriving)
            {
                Settings.TrackChangeSpeed = 5; Settings.TrackChangeAngle = 10; Settings.TrackChangeAltitude = 20; Settings.WpReachMeters = 15;
            }
            if (id == R.id.mm_recordflying)
            {
                Settings.TrackChangeSpeed = 0; Settings.TrackChangeAngle = 5; Settings.TrackChangeAltitude = 10; Settings.WpReachMeters = 20;
            }
            if (id == R.id.mm_recordentire)
            {
                Settings.TrackChangeSpeed = 1; Settings.TrackChangeAngle = 1; Settings.TrackChangeAltitude = 1; Settings.WpReachMeters = 20;
            }
            if (id == R.id.mm_recordcustom)
            {
                // The custom item opens its editor and does not start a run; only the four presets
                // reach BeginRun.
                Func.Start(Act_CustomRecord.class);
            }
            else if ((id == R.id.mm_recordflying) || (id == R.id.mm_recorddriving) || (id == R.id.mm_recordwalking) || (id == R.id.mm_recordentire))
            {
                // параметры наверное поменял - если еще не viewing то начать viewing
                Running.BeginRun(Act_Main.this);
            } else if (id == R.id.mm_runcancel) // принудительное завершение записи трека
            {
                if (Running.RunningTrack != null)
                {
                    QueryEnd(); // идёт запись трека - спросим его пожелания (хочет ли закончить принудительно)
                }
            } else
            if (id==R.id.mm_daynight)
            {
                // The switch tests only for opaque black text: black text gets the dark scheme,
                // and any other foreground color, including a custom one, gets the light scheme.
                if (Settings.FGColor==0xff000000)
                {
                    Settings.FGColor=0xffffffff;
                    Settings.BGColor=0xff000000;
                    Settings.OKColor=0xff00ff00;
                    Settings.ErrColor=0xffffff00;
                }
                else
                {
                    Settings.BGColor=0xffffffff;
                    Settings.FGColor=0xff000000;
                    Settings.OKColor=0xff0000ff;
                    Settings.ErrColor=0xffff0000;
                }
                // OrC rebuilds the layout so the new colors apply; they are saved later in
                // onDestroy.
                OrC();
            } else
            if (id==R.id.mm_help)
            {
                Func.Start(Act_Help.class);
            } else
            if (id==R.id.mm_options)
            {
                Func.Start(Act_Settings.class);
            } else
            if (id==R.id.mm_bluetooth)
            {
                Func.Start(Act_Bluetooth.class);
            } else
            if (id==R.id.mm_waypoints)
            {
                Act_Waypoints.GSM=false;
                Func.Start(Act_Waypoints.class);
            } else
            if (id==R.id.mm_tracks)
            {
                Func.Start(Act_Tracks.class);
            }
        }

        // True is returned for every id, including ones matched by no branch.
        return true;
    }

    void PosClick(int pos)
    {
        // The drawer closes before the target screen starts; a failure to close it is ignored.
        try
        {
            final DrawerLayout s = (DrawerLayout) findViewById(R.id.SlidingPanel);
            if (s != null)
                s.closeDrawer(Gravity.LEFT);
        } catch(Throwable e){}

        // Positions follow the order of the row arrays in InitLeftPanel, so both places must
        // change together.
        if (pos==0)
        {
            Func.StartMap();
        }

        if (pos==1)
        {
            Act_Waypoints.GSM=false;
            Func.Start(Act_Waypoints.class);
        }

        if (pos==2)
        {
            Func.Start(Act_Tracks.class);
        }

        if (pos==3)
        {
            // The picker order differs from the menu order: index 0 is driving, 1 walking, 2
            // flying, 3 combined and 4 custom, and Done maps these indexes to the same presets as
            // onOptionsItemSelected.
            String[] x = {getString(R.string.driving), getString(R.string.walking), getString(R.string.flying), getString(R.string.combine), getString(R.string.custom)};
            int xl = x.length;
            ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
            for (int i = 0; i < xl; i++) {
                final String n = x[i];
                Func.PickQuestionItem pq0 = new Func.PickQuestionItem();
                pq0.s = n;
                pq0.res = R.drawable.tb;
                pq0.fgc = Color.BLACK;
                pqs.add(pq0);
            }
            (new Func.PickItemFragment().X(Act_Main.ct, new Func.PickCompleted() {
                // This pos is the picker index and hides the drawer position of the enclosing
                // method.
                @Override
                public void Done(int pos) {
                    // Dismissing the picker leaves the recording settings unchanged and starts
                    // nothing.
                    if (pos == -1) return;

                    if (pos == 1) {
                        Settings.TrackChangeSpeed = 2;
                        Settings.TrackChangeAngle = 5;
                        Settings.TrackChangeAltitude = 3;
                        Settings.WpReachMeters = 10;
                    }
                    if (pos == 0) {
                        Settings.TrackChangeSpeed = 5;
                        Settings.TrackChangeAngle = 10;
                        Settings.TrackChangeAltitude = 20;
                        Settings.WpReachMeters = 15;
                    }
                    if (pos == 2) {
                        Settings.TrackChangeSpeed = 0;
                        Settings.TrackChangeAngle = 5;
                        Settings.TrackChangeAltitude = 10;
                        Settings.WpReachMeters = 20;
                    }
                    if (pos == 3) {
                        Settings.TrackChangeSpeed = 1;
                        Settings.TrackChangeAngle = 1;
                        Settings.TrackChangeAltitude = 1;
                        Settings.WpReachMeters = 20;
                    }

                    // Index 4 opens the custom editor; indexes 0 to 3 apply their preset and start
                    // the run at once.
                    if (pos == 4)
                        Func.Start(Act_CustomRecord.class); else
                        Running.BeginRun(Act_Main.ct);
                }
            }, ct.getString(R.string.record), pqs, null, null, true)).show(Act_Main.GetFragmentManager(Act_Main.ct),"");

        } else
        {
            // Positions 0 to 2 also reach this branch but match none of its tests, so they only
            // run their earlier blocks.
            if (pos == 4)
                Func.Start(Act_StreetView.class);

            if (pos == 5)
                Func.Start(Act_Contacts.class);
            if (pos == 6)
                Func.Start(Act_Satellites.class);
            if (pos == 7)
                Func.Start(Act_Flight.class);
            if (pos == 8)
                Func.StartAr();
            if (pos == 9)
                Func.Start(Act_Tracking.class);

            if (pos == 10)
                Func.Start(Act_Pursuit.class);
            if (pos == 11)
                Func.Start(Act_Sensors.class);
            if (pos == 12)
                Func.Start(Act_NmeaData.class);
            if (pos == 13)
            {
                // Same screen as position 1, but with the GSM flag set before it starts.
                Act_Waypoints.GSM=true;
                Func.Start(Act_Waypoints.class);
            }

            if (pos == 14)
                Func.Start(Act_Bluetooth.class);

            if (pos == 15)
                Func.Start(Act_Settings.class);
            if (pos == 16)
                Func.Start(Act_Help.class);
        }
    }

    void GoTab(int pos)
    {
        // Only 1 and 2 do anything; any other value is ignored.
        if (pos==2) // карта
            Func.StartMap();

        // Opening the drawer is wrapped like the other drawer calls, so a failure is ignored.
        if (pos==1) // views
        {
            try
            {
                final DrawerLayout s = (DrawerLayout) findViewById(R.id.SlidingPanel);
                if (s != null)
                    s.openDrawer(Gravity.LEFT);
            } catch(Throwable e){}
        }
    }

    public void UpdateDirections(Spanned Directions)
    {
        // A Spanned keeps its formatting in the text view; a null value or a missing view leaves
        // the current text in place.
        TextView t3 = (TextView)findViewById(R.id.dirtext);
        if ((t3!=null)&&(Directions!=null)) t3.setText(Directions);
    }

    public void UpdateDirections(String Directions)
    {
        // Plain-text variant with the same null handling.
        TextView t3 = (TextView)findViewById(R.id.dirtext);
        if ((t3!=null)&&(Directions!=null)) t3.setText(Directions);
    }

    /**
     * Model of one drawer row: id equals its position, res is the icon drawable id, and selected
     * makes getView draw the label in red.
     */
    class LISTROW
    {
        LISTROW()
        {
            label="";
            id=0;
            res = 0;
            selected=false;
        }

        String label;
        int id;
        int res;
        boolean selected;
    }

    /**
     * Adapter whose count and items come from _Rows rather than from ArrayAdapter's own storage,
     * so rows are changed through _Rows and then notifyDataSetChanged.
     */
    class RowAdapter extends ArrayAdapter<LISTROW>
    {
        public RowAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public int getCount()
        {
            // The count follows _Rows, so clearing that list empties the drawer at the next
            // refresh.
            return _Rows.size();
        }

        @Override
        public LISTROW getItem(int index)
        {
            return _Rows.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // 1. Create inflater
            View row = convertView;
            // Recycled rows are reused as they are, so every visual property that varies per row,
            // text, icon and color, is set again below.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                // 2. Get rowView from inflater

                row=inflater.inflate(R.layout.generalrow1, parent, false);
            }

            // Item comes from _Rows through the overridden getItem.
            LISTROW Item = getItem(position);

            ImageView Icon = (ImageView)row.findViewById(R.id.image);
            TextView t1 = (TextView)row.findViewById(R.id.text1);
            if (Icon!=null)
                Icon.setImageResource(Item.res);

            if (t1!=null)
            {
                t1.setBackgroundColor(Color.BLACK);
                row.setBackgroundColor(Color.BLACK);
                t1.setText(String.format("%s", Item.label));

                // Every row is repainted here, so a reused row from a selected item does not keep
                // its red color.
                if (Item.selected)
                    t1.setTextColor(Color.RED);
                else
                    t1.setTextColor(Color.WHITE);
            }

            // 3. return rowView
            return row;
        }
    }

}
