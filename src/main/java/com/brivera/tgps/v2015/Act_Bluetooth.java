/*
 * Lists paired and newly discovered Bluetooth devices and lets the user turn one of them on as the
 * location source. It does this by opening an RFCOMM serial socket to the device and reading NMEA
 * sentences from it. A connect runs on a worker thread, and on success a reading thread takes
 * over. The first recognised sentence registers a test location provider named after the device
 * and restarts GpsInformation on it; later GGA, RMC, GSA and GSV sentences feed positions and
 * satellite lists into that provider and into GpsInformation.Current. The connected device is held
 * in the static CurrentDevice, and Disconnect with ParserEnd removes the provider and restarts the
 * normal source.
 */
package com.brivera.tgps.v2015;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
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

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Act_Bluetooth extends GpsCatalogActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Holds the one connected BD, shared by all instances of this activity. It is set after a
     * successful connect and cleared by Disconnect; null means no Bluetooth source is active.
     */
    static BD CurrentDevice = null;

    BluetoothAdapter adapter = null;
    /**
     * Backing list that DeviceAdapter reads directly. It is rebuilt by CreateWList and appended to
     * by the scan receiver.
     */
    List<BD> wlist= new ArrayList<BD>(0);
    DeviceAdapter notes=null;
    /**
     * Request code matched in onActivityResult for the system prompt that enables Bluetooth.
     */
    int REQUEST_ENABLE_BT = 1003;

    /**
     * Ends the parser, closes the socket so the reading thread's blocked read fails and that
     * thread exits, then resets the state and clears CurrentDevice. NoRest is passed on to
     * ParserEnd: Connect passes true because it starts a source itself, while the user turning a
     * device off and a read failure pass false. activity may be null, in which case only the list
     * refresh is skipped. Nothing happens when no device is current.
     */
    public static void Disconnect(final Act_Bluetooth activity,final boolean NoRest)
    {
        if (CurrentDevice!=null)
        {
            // Must run before CurrentDevice is cleared, since ParserEnd reads the device name
            // from it to remove the test provider.
            ParserEnd(NoRest);

            if (CurrentDevice.s!=null)
            {
                try
                {
                    CurrentDevice.s.close();
                }
                catch (IOException e) {  e.printStackTrace(); }
            }

            // State is reset on the object itself so that its row shows off after the refresh.
            CurrentDevice.State = 0;
            CurrentDevice = null;

            if (activity!=null)  activity.notes.notifyDataSetChanged();
        }
    }

    /**
     * Attaches a new DeviceAdapter to the list view on each call. The adapter reads wlist
     * directly, so CreateWList refreshes the contents by changing wlist. notes is created even
     * when the layout has no list view, so later notifyDataSetChanged calls still have an adapter.
     */
    private void CreateList()
    {
        notes = new DeviceAdapter(this, 0);

        ListView lv = (ListView) findViewById(R.id.list);
        if (lv != null)
        {
            lv.setAdapter(notes);
            registerForContextMenu(lv);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
            lv.setOnItemClickListener(this);
            lv.setOnItemLongClickListener(this);
        }
    }

    /**
     * Stops GpsInformation, removes the device-named test provider and, unless NoRest is set,
     * restarts GpsInformation with a null provider name, which is how this class returns to the
     * normal source. Removal errors are ignored, for example when no sentence arrived and the
     * provider was never added.
     */
    public static void ParserEnd(boolean NoRest)
    {
        if (CurrentDevice!=null)
        {
            LocationManager locationManager = Act_Main.g;

            GpsInformation.Current.Stop(Act_Main.ct);

            try
            {
                locationManager.removeTestProvider(CurrentDevice.n.getName());
            }
            catch (Throwable Ignore) { }

            if (NoRest==false)
                GpsInformation.Current.Start(Act_Main.ct, null);
        }
    }

    /**
     * Called from the reading thread on the first recognised sentence. It stops GpsInformation,
     * then adds and enables a test provider named after the device, declared as needing no
     * network, satellite or cell and having no cost, with altitude, speed and bearing support. It
     * then restarts GpsInformation on that name. A failure to add the provider, such as a missing
     * mock-location permission, is swallowed and the restart still runs.
     */
    protected void ParserSuccess()
    {
        LocationManager locationManager = Act_Main.g;

        GpsInformation.Current.Stop(Act_Main.ct);

        try
        {
            locationManager.addTestProvider(CurrentDevice.n.getName(), false, false, false, false, true, true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(CurrentDevice.n.getName(), true);

        }
        catch (Throwable Ignore) { }

        GpsInformation.Current.Start(Act_Main.ct, CurrentDevice.n.getName());
    }


    /**
     * One row of the device list and, once connected, the live connection: device, socket and the
     * Location that the reading thread keeps updating.
     */
    public static class BD
    {
        /**
         * 0 off, 1 connect in progress, 2 socket connected but no NMEA yet, 3 sentences arriving;
         * getView maps each value to an icon and status text. It is written from the connect,
         * reading and UI threads.
         */
        int State = 0;
        public BluetoothSocket s;
        public BluetoothDevice n;
        /**
         * Created by FirstTimeParse and reused for every fix; the UI side receives copies of it.
         */
        public Location lu ;

        BD()
        {
            State =0;
            s=null;
            n=null;
            lu=null;
        }

        public  boolean InUse()
        {
            // Compares addresses rather than objects, because CreateWList and the scan receiver
            // make new BD objects for a device that CurrentDevice may still hold an older object
            // for.
            return n != null &&  CurrentDevice!=null &&  n.getAddress().equalsIgnoreCase(CurrentDevice.n.getAddress());
        }

        /**
         * Opens an RFCOMM socket to the Serial Port Profile service on a worker thread, because
         * connect blocks, and posts the outcome to the UI thread. On success this object becomes
         * CurrentDevice in State 2 and a Reading thread starts; on failure State returns to 0.
         */
        public void Connect(final  Act_Bluetooth activity)
        {
            if (State==1) return;

            // Any current device is dropped first, so only one socket is open at a time. The
            // normal location source that this stops is started again if the connect fails.
            final boolean Stopped = CurrentDevice != null;
            Disconnect(activity, true);

            // Serial Port Profile UUID
            UUID MY_UUID =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            s=null;
            try
            {
                // State 1 is set before the socket is created, so the list shows connecting and
                // onItemClick ignores taps on this row until the outcome arrives.
                State = 1;
                activity.notes.notifyDataSetChanged();

                s = n.createRfcommSocketToServiceRecord(MY_UUID);

                Func.Msg(activity,activity.getString(R.string.loading));

               // ME captures this BD for the inner runnables, where this refers to the runnable.
               final  BD ME = this;

                new Thread (new Runnable()
                {
                    public void run()
                    {
                        boolean Connected = false;
                        try
                        {
                            s.connect();
                            Connected = true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        // Copied to a final local so the UI runnable can read it.
                        final  boolean WasConnected = Connected;
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (WasConnected == false)
                                {
                                    // On failure the socket is closed and CurrentDevice is left
                                    // unchanged.
                                    State = 0;
                                    try
                                    {
                                        s.close();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (Stopped) GpsInformation.Current.Start(Act_Main.ct, null);
                                    Func.Fail(activity);
                                    activity.notes.notifyDataSetChanged();
                                }
                                else
                                {
                                    State = 2;
                                    Func.OK(activity);
                                    // CurrentDevice is set only once connect succeeds; during the
                                    // attempt it is null because of the earlier Disconnect.
                                    CurrentDevice = ME;
                                    activity.notes.notifyDataSetChanged();
                                    // Started after CurrentDevice is set, so the failure path of
                                    // the reading thread can compare its entry against it.
                                    new Thread(new Reading(activity,ME)).start();
                                }
                            }
                        });
                    }
                }
                ).start();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                Func.Fail(activity);
            }
        }

        /**
         * Inner class of BD, so the State, n and lu used here belong to the BD whose connect
         * started it, which is the same object as entry. The read loop is left only through an
         * exception, usually from the socket being closed by Disconnect.
         */
        public class Reading implements  Runnable
        {
            Act_Bluetooth activity = null;
            InputStream inputStream= null;
            BD entry;

            public Reading(final Act_Bluetooth abt, final BD b)
            {
                activity = abt;
                entry =b;
                inputStream=null;
            }

            /**
             * Runs its body once per connection. In State 2 it creates lu, registers the provider
             * through ParserSuccess and moves to State 3, so later calls do nothing. It is called
             * before a sentence is handled, so lu exists by the time the GGA and RMC branches
             * write to it.
             */
            void FirstTimeParse()
            {
                if (State ==2)
                {
                    lu  = new Location(n.getName());

                    activity.ParserSuccess();

                    State = 3;
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            activity.notes.notifyDataSetChanged();
                        }
                    });
                }
            }

            public void run()
            {
                try
                {
                    inputStream = entry.s.getInputStream();
                }
                catch (IOException e) { e.printStackTrace(); return; }


                // The buffer is zero-filled before each read. The NUL padding after the bytes
                // actually read ends up at the end of the last line, where trim removes it,
                // because trim drops characters up to U+0020.
                final byte[]  buffer = new byte[10000];
                // Carries a partial sentence from one read into the next by being prefixed to the
                // new text before splitting on newlines.
                String keep = "";
                // HDOP from the last GGA, reused as the accuracy of RMC fixes; the starting 100
                // applies to RMC sentences that arrive before any GGA.
                double  GGAHDOP = 100;

                // fsi holds the latest GSA result and stays null until a GSA arrives. fsg collects
                // GSV data across reads; both feed ParseGSVFull.
                ArrayList<Act_NmeaData.FIX_SAT_INFO> fsi=null;
                ArrayList<String> fsg= new ArrayList<String>(0);


                try
                {
                    while (true)
                    {
                        java.util.Arrays.fill(buffer,(byte)0);
                        inputStream.read(buffer);
                                                                     
                        String string = new String(buffer);
                        String[] data = (keep + string).split("\n");
                        keep = "";

                        if (data !=null)
                        {
                            for (int x=0; x<data.length;x++)
                            {
                                String dp = data[x].trim();

                                if (dp.length()==0) continue;

                                // Any of these four sentence types triggers the one-time setup.
                                if (dp.startsWith("$GPGGA")) FirstTimeParse();
                                if (dp.startsWith("$GPRMC")) FirstTimeParse();
                                if (dp.startsWith("$GPGSV")) FirstTimeParse();
                                if (dp.startsWith("$GPGSA")) FirstTimeParse();


                                // Incomplete sentence: keep it for the next read
                                if (dp.indexOf(',')==-1 || dp.indexOf('*')==-1)
                                {
                                    keep =new String(dp);
                                    // The break ends the pass over this read, so the kept fragment
                                    // is what the next read's text is joined to. For example,
                                    // "$GPRMC,0815" kept here becomes whole once "19,A,...*6A"
                                    // arrives.
                                    break;
                                }

                                // Every complete line starting with $ is passed on as raw NMEA,
                                // whatever its type, before the type-specific handling below.
                                if (dp.startsWith("$"))
                                    GpsInformation.Current.onNmeaReceived(System.currentTimeMillis(), dp);


                                if (dp.startsWith("$GPGGA"))
                                {
                                    Act_NmeaData.GPS_GGA gga =  Act_NmeaData.ParseGGA(dp);

                                    // HDOP is stored as the accuracy without scaling, so an HDOP
                                    // of 1.2 gives an accuracy of 1.2.
                                    lu.setAccuracy((float)gga.HDOP);
                                    GGAHDOP = gga.HDOP;

                                    lu.setAltitude(gga.z);
                                    lu.setLatitude(gga.y);
                                    lu.setLongitude(gga.x);
                                    // The fix time is the phone clock at parse time, not the UTC
                                    // field of the sentence.
                                    lu.setTime(System.currentTimeMillis());

                                    try
                                    {
                                        // On newer platform versions setTestProviderLocation
                                        // rejects a Location lacking fields such as the
                                        // elapsed-realtime stamp. makeComplete fills them in but
                                        // is not public API, so it is looked up by reflection and
                                        // any failure is only logged.
                                        Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                                        if (locationJellyBeanFixMethod != null) locationJellyBeanFixMethod.invoke(lu);
                                    }
                                    catch (Throwable e) { e.printStackTrace(); }

                                    // Pushes the fix into the device-named test provider from this
                                    // worker thread.
                                    Act_Main.g.setTestProviderLocation(entry.n.getName(), lu);

                                    // A copy goes to the UI thread because lu keeps being changed
                                    // by later sentences on this thread.
                                    final  Location f = new Location(lu);
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            GpsInformation.Current.onLocationChanged(f);
                                        }
                                    });
                                }


                                if (dp.startsWith("$GPRMC"))
                                {
                                    Act_NmeaData.GPS_RMC rmc =  Act_NmeaData.ParseRMC(dp);

                                    // RMC carries no HDOP, so the last GGA value is reused, and
                                    // altitude stays as the last GGA set it. The speed line turns,
                                    // for example, 10 knots into about 5.14 m/s.
                                    lu.setAccuracy((float)GGAHDOP);

                                    lu.setLatitude(rmc.y);
                                    lu.setLongitude(rmc.x);
                                    // knots to m/s
                                    lu.setSpeed((float) rmc.SpeedKN * 0.51444444444444444444f);
                                    lu.setTime(System.currentTimeMillis());


                                    try
                                    {
                                        Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                                        if (locationJellyBeanFixMethod != null) locationJellyBeanFixMethod.invoke(lu);

                                    }
                                    catch (Throwable e) { e.printStackTrace(); }

                                    Act_Main.g.setTestProviderLocation(entry.n.getName(), lu);

                                    final  Location f = new Location(lu);

                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            GpsInformation.Current.onLocationChanged(f);
                                        }
                                    });
                                }

                                if (dp.startsWith("$GPGSA"))
                                {
                                    // Each GSA replaces the previous set of fix satellites.
                                    fsi =  Act_NmeaData.ParseGSA(dp);
                                }

                                if (dp.startsWith("$GPGSV"))
                                {
                                    // fsg is filled across calls, and the full satellite list is
                                    // built only when the result is 2.
                                    int result = Act_NmeaData.ParseGSV(dp, fsg);


                                    if (result ==2)
                                    {
                                        ArrayList<Act_NmeaData.ALL_SAT_INFO> AllSat =  Act_NmeaData.ParseGSVFull(fsi, fsg);

                                        if (AllSat !=null)
                                        {
                                            // The satellite counts and list in the shared
                                            // GpsInformation are rebuilt from scratch on each
                                            // complete cycle. nMaxSat counts every satellite
                                            // reported and nSat only those in the fix, so 10 in
                                            // view with 6 in the fix gives 10 and 6.
                                            GpsInformation gps = GpsInformation.Current;
                                            gps.nSat=0;
                                            gps.nMaxSat = AllSat.size();
                                            gps.Sats.clear();

                                            for (int y=0;y<AllSat.size();y++)
                                            {
                                                Act_NmeaData.ALL_SAT_INFO v = AllSat.get(y);

                                                boolean inFix = v.InFix;

                                                SAT_INFORMATION  si = new SAT_INFORMATION();
                                                si.Az = v.AZI;
                                                si.Snr = v.SNR;
                                                si.Prn = v.PRN;
                                                si.Ele = v.ELE;
                                                si.InFix  = inFix;
                                                // These flags are always false for satellites
                                                // reported by this source.
                                                si.Almanac=false;
                                                si.Emepheris =false;

                                                gps.Sats.add(si);

                                                if (inFix)
                                                    gps.nSat++;
                                            }

                                            // Notifies the screen currently shown, if any; this
                                            // call is made from the reading thread.
                                            if (GpsActivity.ActiveActivity !=null)
                                                GpsActivity.ActiveActivity.OnSatsUpdate();
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    State = 0;
                    // A device that went away is dropped as if turned off, so the normal location
                    // source runs again. After Disconnect it is no longer the current one.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // The check skips Disconnect when the user already turned this device
                            // off or another device replaced it, since in both cases CurrentDevice
                            // is no longer this entry.
                            if (CurrentDevice == entry) Disconnect(activity, false);
                        }
                    });
                }
            }
        };
    }


    /**
     * Rebuilds wlist from paired devices only, sorted by name, which drops rows added by earlier
     * scans. The fresh BD objects start in State 0, so the live connection object stays reachable
     * only through CurrentDevice.
     */
    void CreateWList()
    {
        wlist.clear();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices != null)
        {
            if (pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices)
               {
                    BD bd = new BD();
                    bd.n = device;
                    wlist.add(bd);
                }
            }

            java.util.Collections.sort(wlist, new Comparator<BD>()
            {
                @Override
                public int compare(BD lhs, BD rhs) {
                    return lhs.n.getName().compareTo(rhs.n.getName());
                }
            });
        }
    }

    /**
     * Leaves the screen if the user declined to turn Bluetooth on; otherwise it builds the list as
     * onCreate would.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_ENABLE_BT)
        {
            if (resultCode != RESULT_OK)
                finish();
            else
                DoBT();
        }
    }

    /**
     * Appends each device reported by discovery to the end of wlist and refreshes the list, so
     * scanned rows are not sorted.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BD btDevice = new BD();
                btDevice.n = device;
                wlist.add(btDevice);
                notes.notifyDataSetChanged();
            }
        }
    };

    /**
     * Keeps DoBT from registering mReceiver twice and tells onDestroy whether to unregister it.
     */
    boolean ReceiverRegistered= false;

    /**
     * Runs once Bluetooth is known to be on, either from onCreate or after the enable prompt. It
     * fills wlist before attaching the adapter.
     */
    void DoBT()
    {
        if (ReceiverRegistered ==false)
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, filter);

            ReceiverRegistered = true;
        }

        CreateWList();
        CreateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        MenuInflater M = new MenuInflater(this.getApplication());
        M.inflate(R.menu.bluetooth, m);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (ReceiverRegistered)
        {
            unregisterReceiver(mReceiver);
            ReceiverRegistered =false;
        }
    }

    /**
     * Cancels any discovery in progress before starting a new one; results arrive through
     * mReceiver. true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()==R.id.mm_scan)
        {
            adapter.cancelDiscovery();
            adapter.startDiscovery();
            Func.Msg(this, getString(R.string.loading));
        }
        return  true;
    }

    /**
     * Closes the activity when the device has no Bluetooth adapter. If Bluetooth is off, it asks
     * the system to enable it and defers building the list to onActivityResult.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        Func.Localize(this);

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            finish();
        }
        else
        {
            setContentView(R.layout.generallistlayoutnosearch);
            ViewGroup p = (ViewGroup) findViewById(R.id.layout);
            p.setBackgroundColor(Settings.BGColor);

            if (!adapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else
                DoBT();
        }
    }

    /**
     * Returning false leaves long presses unconsumed, so the context menu registered in CreateList
     * can still open.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int index, long arg3)
    {
            return false;
    }

    /**
     * Reads wlist directly instead of the ArrayAdapter's own storage, which stays empty, so
     * changing wlist and calling notifyDataSetChanged is enough to refresh. The resource id 0 is
     * never used, because getView inflates its own row layout.
     */
    class DeviceAdapter extends ArrayAdapter<BD>
    {
        public DeviceAdapter(final Context context,final int resourceId)
        {
            super(context, resourceId);
        }

        public int getCount() {
            return wlist.size();
        }

        public BD getItem(int index) {
            return wlist.get(index);
        }

        public View getView(int position, View convertView, ViewGroup aparent)
        {
            // Reuses the recycled row when the list offers one and inflates only for new rows.
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.nmearow, aparent, false);
            }

            BD item = this.getItem(position);

            ImageView  icon = (ImageView)row.findViewById(R.id.image);

            TextView text1 = (TextView) row.findViewById(R.id.text1);
            TextView text2 = (TextView) row.findViewById(R.id.text2);
            TextView text3 = (TextView) row.findViewById(R.id.text3);

            // The checks run in order: connected without data, then connecting, then current
            // device. A State 3 row therefore falls through to the current-device icon.
            if (icon !=null)
            {
                if (item.n !=null && item.State == 2)
                {
                    if (Func.IsNight())  icon.setImageResource(R.drawable.trkw); else
                        icon.setImageResource(R.drawable.trk);
                }
                else if (item.n !=null && item.State ==1)
                {
                    if (Func.IsNight())  icon.setImageResource(R.drawable.wpw); else
                        icon.setImageResource(R.drawable.wp);
                }
                else if (item.n!=null && item.InUse())
                {
                    icon.setImageResource(R.drawable.tick2);
                }
                else
                {
                    if (Func.IsNight())  icon.setImageResource(R.drawable.tb); else
                        icon.setImageResource(R.drawable.tb2);
                }
            }

            if (text1 !=null)
            {
                text1.setTextColor(Settings.FGColor);
                text1.setText(String.format("%s", item.n.getName()));
            }

            if (text2 !=null)
            {
                 text2.setText("");
                 text2.setTextColor(Settings.FGColor);
                 text2.setText(String.format("%s", item.n.getAddress()));
            }

            if (text3 != null)
            {
                // Each of the four states has its own status text; any other value leaves the
                // recycled row's earlier text.
                if (item.State == 0)  text3.setText(getString(R.string.off));
                if (item.State == 1)  text3.setText(getString(R.string.loading));
                if (item.State == 2)  text3.setText(getString(R.string.waiting_signal));
                if (item.State ==3) text3.setText(getString(R.string.on));
            }

            return row;
        }
    }

    /**
     * Offers a one-entry picker whose label is the action: off for the current device, on
     * otherwise. Rows without a device, or with a connect in progress, are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        final BD btDevice = wlist.get(position);

        if  (btDevice==null) return;
        if  (btDevice.n ==null) return;
        if  (btDevice.State ==1) return;

        final Act_Bluetooth bluetooth  = this;
        ArrayList<Func.PickQuestionItem>  pqs = new ArrayList<Func.PickQuestionItem>(0);

        for (int i=0;i<1;i++)
        {
            String qq = getString(R.string.on);

            // InUse compares addresses, so a row that CreateWList rebuilt for the connected device
            // still offers off.
            if (btDevice.InUse()) qq = getString(R.string.off);

            Func.PickQuestionItem question = new Func.PickQuestionItem();

            question.s  = qq;
            question.res = R.drawable.tb2;
            question.fgc = Color.BLACK;

            pqs.add(question);
        }

        Func.PickItemFragment pif = new Func.PickItemFragment();
        pif.X(this, new Func.PickCompleted()
        {
            public void Done(int entry)
            {
            // Entry -1 does nothing. Entry 0 checks InUse again at this point, since the
            // connection can change while the picker is open.
            if (entry != -1)
            {
                switch (entry)
                {
                    case 0:
                        if (!btDevice.InUse()) btDevice.Connect(bluetooth) ; else Disconnect(bluetooth, false);
                        break;
                }

            }
            }
        }, getString(R.string.bluetooth), pqs, null, null, true).show(GetFragmentManager(this), "");
    }
}
