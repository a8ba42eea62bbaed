/*
 * Receives platform location, GPS status and NMEA callbacks, and keeps the live fix in the shared
 * static Current, with PreviousPosition as the snapshot taken before each update. Start chooses a
 * provider from Settings or a forced name, requests permission and registers this object for all
 * three callback types. Stop unregisters it and clears proximity alerts. Each NMEA sentence may
 * replace the stored parsed GLL, GGA, RMC or VTG record, and those records can override fields of
 * the next location fix. The fix is then copied into Current, vertical speed is derived, and the
 * result is pushed to the active screen and to Running. NMEA and location callbacks also drive a
 * throttled GSM cell check.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.brivera.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;

public class GpsInformation implements GpsStatus.Listener,LocationListener,GpsStatus.NmeaListener
{
	
	/**
	 * Degree, minute, second and thousandth parts plus the hemisphere letter, filled by d2s2.
	 */
	class d2sstruct
	{
	   public int DE;//Degress
	   public int MI;//Minutes
	   public int SE;//Seconds
	   public int MS;//MSeconds
	   String C;
	}
	
	/**
	 * Mode for UpdateCell: 0 turns cell checks off, 1 shows a notification when the cell changes,
	 * and 2 also stores a new cell as a waypoint.
	 */
	public static int GSMAlert=0;
	public static AppWidgetManager awm=null;
	public static ComponentName thisWidget=null;
	public static final int STATUS_TRAINING = 2;
	public static final int STATUS_FINE_FIX = 4;
	public static final int STATUS_DISABLED = 1;
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_COARSE_FIX = 3;
	public float Accuracy = 0;
	/**
	 * nSat counts satellites used in the fix and nMaxSat counts all listed satellites; both are
	 * rebuilt on each satellite status event.
	 */
	public int nSat = 0;
	public int nMaxSat = 0;
	/**
	 * Current is the shared live fix written by onLocationChanged; PreviousPosition is replaced by
	 * a fresh copy of it just before each write, and the vertical speed is computed from it.
	 */
	public static GpsInformation Current = new GpsInformation();
	public static GpsInformation PreviousPosition = new GpsInformation();
	public static boolean WarnedGPSDisabled = false;
	/**
	 * Guards Start and Stop so listeners are registered at most once and removed only when
	 * registered.
	 */
	public static boolean GPSEnabled = false;
	/**
	 * History of recent vertical speed samples, built with argument 5; its DoubleMean becomes
	 * vspeed5. It is cleared on each Start.
	 */
	static Func.ArrayQueue LastVerts = new Func.ArrayQueue(5);
	public GpsStatus gs = null;
	/**
	 * Latest parsed NMEA records, replaced in onNmeaReceived when the matching parsenmea setting
	 * is 1 and read in onLocationChanged.
	 */
	public static Act_NmeaData.GPS_VTG cVTG = new Act_NmeaData.GPS_VTG();
	public static Act_NmeaData.GPS_GGA cGGA = new Act_NmeaData.GPS_GGA();
	public static Act_NmeaData.GPS_RMC cRMC = new Act_NmeaData.GPS_RMC();
	public static Act_NmeaData.GPS_GLL cGLL = new Act_NmeaData.GPS_GLL();
	public WAYPOINT p;
	public Location

			loc = null;
	public ArrayList<SAT_INFORMATION> Sats;


	public GpsInformation ()
	{
		p = new WAYPOINT();
		Sats = new ArrayList<SAT_INFORMATION>(0);
	}

	/**
	 * Copies the waypoint through its copy constructor and the satellite list into a new
	 * ArrayList, whose elements are shared with the source. It also copies nSat and Accuracy;
	 * nMaxSat, gs and loc keep their defaults.
	 */
	public GpsInformation (final GpsInformation Copy)
	{
		p = new WAYPOINT(Copy.p);
		nSat = Copy.nSat;
		Sats = new ArrayList<SAT_INFORMATION>(Copy.Sats);
		Accuracy = Copy.Accuracy;
	}

	/**
	 * Counts the entries flagged InFix; right after a satellite status event this equals nSat.
	 */
	public int SatsForFix ()
	{
		int n = 0;
		for (int i = 0; i < Sats.size(); i++)
		{
			if (Sats.get(i).InFix)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Splits the absolute value into degrees, minutes, seconds and thousandths, truncating at each
	 * step. EWNS 0 adds E or W, 1 adds N or S, and any other value adds no letter. For example,
	 * -12.5 with EWNS 1 gives 12, then 0.5*60=30, then 0, producing "12 30' 0.000'' S". The same
	 * parts are also written into ds.
	 */
	public static String d2s2
	(
	final double y,
	final int EWNS,
	final d2sstruct ds
	)
	{
		double rx = Math.abs(y);
		int DE = (int)rx;
		rx = (rx - DE) * 60;
		int MI = (int)rx;
		rx = (rx - MI) * 60;
		int SE = (int)rx;
		rx = (rx - SE) * 1000;
		int MS = (int)rx;
		String C = new String("");
		if (EWNS == 0)
		{
			if (y < 0)
			{
				C = new String("W");
			}
			else
			{
				C = new String("E");
			}
		}
		else if (EWNS == 1)
		{
			if (y < 0)
			{
				C = new String("S");
			}
			else
			{
				C = new String("N");
			}
		}
		String s = String.format("%d %d' %d.%03d'' %s", DE, MI, SE, MS, C);
		ds.DE = DE;
		ds.MI = MI;
		ds.SE = SE;
		ds.MS = MS;
		ds.C = new String(C);
		return s;
	}

	/**
	 * Same formatting as d2s2, without filling a struct.
	 */
	public static String d2s
	(
	final double y,
	final int EWNS
	)
	{
		double rx = Math.abs(y);
		int DE = (int)rx;
		rx = (rx - DE) * 60;
		int MI = (int)rx;
		rx = (rx - MI) * 60;
		int SE = (int)rx;
		rx = (rx - SE) * 1000;
		int MS = (int)rx;
		String C = new String("");
		if (EWNS == 0)
		{
			if (y < 0)
			{
				C = new String("W");
			}
			else
			{
				C = new String("E");
			}
		}
		else if (EWNS == 1)
		{
			if (y < 0)
			{
				C = new String("S");
			}
			else
			{
				C = new String("N");
			}
		}
		return String.format("%d %d' %d.%03d'' %s", DE, MI, SE, MS, C);
	}

	/**
	 * Removes the alerts whose waypoint name equals tn, or every alert when tn is null. Returns
	 * true if any alert was removed.
	 */
	public static boolean DisableAllProximityAlerts(final String tn)
	{
		boolean Removed = false;
		for (int i = 0; i < Act_Main.WyAlarms.size(); i++)
		{
			final Act_Main.WAYPOINTPROXIMITYALARM alarm = Act_Main.WyAlarms.get(i);
			if ((tn == null) || (alarm.wy.n.equals(tn)))
			{
				Act_Main.g.removeProximityAlert(alarm.pi);
				// remove(i--) steps the index back, so the element that shifts into slot i is
				// checked on the next pass.
				Act_Main.WyAlarms.remove(i--);
				Removed = true;
			}
		}
		return Removed;
	}

	/**
	 * Acts only while GPSEnabled; errors while unregistering are ignored and the flag is cleared
	 * anyway.
	 */
	public void Stop (final Activity activity)
	{
		if (GPSEnabled)
		{
			try
			{
				GpsInformation.DisableAllProximityAlerts(null);
				Act_Main.g.removeUpdates(this);
				Act_Main.g.removeGpsStatusListener(this);
				Act_Main.g.removeNmeaListener(this);
			}
			catch (Exception foo)
			{
			}

			GPSEnabled = false;
		}
	}

	/**
	 * Pushes the last known location of UsedProvider through onLocationChanged when either
	 * location permission is granted; onLocationChanged ignores a null location.
	 */
	public void ForceUpdate ()
	{	if (Act_Main.g==null)	return;

		if (ActivityCompat.checkSelfPermission(Act_Main.ct,
				android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(Act_Main.ct,
				android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				) {
			onLocationChanged(Act_Main.g.getLastKnownLocation(Act_Main.UsedProvider));
		}
	}

	/**
	 * Returns 1 when already running or started, 2 when waiting on the permission request or the
	 * enable-GPS prompt, and 0 when permission is missing or registration throws. The ReqResp
	 * callback runs Start again with the same arguments when the request result is 1.
	 */
	public int Start (final Activity activity, final String forcedProvider)
	{
		final GpsInformation gi = this;
		if (GPSEnabled)
		{
			return 1;
		}
        Func.ReqResp rr = new Func.ReqResp() {
            @Override
            public void Result(int result) {
                if (result==1) {
                    gi.Start(activity, forcedProvider);
                }
            }
        };
        int rs = Func.Req(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, Act_Main.MY_PERMISSIONS_GPS, rr);
        // A result of 0 from Func.Req leaves the listeners unregistered for now; the callback
        // above retries once the request is answered.
        if (rs==0) return 2;
		if ((ActivityCompat.checkSelfPermission(Act_Main.ct
			, android.Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED)
			 || (ActivityCompat.checkSelfPermission(Act_Main.ct
			, android.Manifest.permission.ACCESS_COARSE_LOCATION)
			== PackageManager.PERMISSION_GRANTED)) {
			LastVerts.clear();
			final LocationManager locationManager = Act_Main.g;
			/**
			 * Start the gps status listener
			 */
			String Provider = new String("gps");
			// "Auto", "Both" and an empty setting keep the default "gps"; any other setting names
			// the provider directly, and a non-null forcedProvider overrides both.
			if (Settings.Provider.equalsIgnoreCase("Auto") || Settings.Provider.equalsIgnoreCase("Both") || (Settings.Provider.length() == 0))
			{
			}
			else
			{
				Provider = new String(Settings.Provider);
			}
			if (forcedProvider != null)
			{
				Provider = forcedProvider;
			}
			// The static flag limits this prompt to once per process. Returning 2 here registers
			// no listeners, and the alert response opens the system location source settings.
			if ((WarnedGPSDisabled == false) && Provider.equalsIgnoreCase("gps") && (!locationManager.isProviderEnabled(Provider)))
			{
				WarnedGPSDisabled = true;
				Func.Alert(
						activity
						, activity.getString(R.string.app_name)
						, activity.getString(R.string.enable_gps)
						, true, true,
						null
						, new Func.AlertResponse(activity) {
							@Override
							public void Done(final String tag) {
								try {
									final Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									ct.startActivity(callGPSSettingIntent);
								} catch (Throwable ex) {
									;
								}
							}
						}
						, null
						, false
				);
				return 2;
			}
			try
			{
				// In Auto and Both mode without a forced provider, the last network fix is shown
				// at once. Only Both also keeps receiving network updates next to the main
				// provider.
				if (Settings.Provider.equalsIgnoreCase("Auto") || Settings.Provider.equalsIgnoreCase("Both"))
				{
					if (forcedProvider == null)
					{
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						{
							Location lo = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							if (Settings.Provider.equalsIgnoreCase("Both"))
							{
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
							}
							onLocationChanged(lo);
						}
					}
				}
				if (locationManager.isProviderEnabled(Provider))
				{
					// Recorded so ForceUpdate can later re-read the last fix from the provider
					// actually in use.
					Act_Main.UsedProvider = new String(Provider);
					locationManager.requestLocationUpdates(Provider, Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
					onLocationChanged(locationManager.getLastKnownLocation(Provider));
				}
				else
				{
					// When the chosen provider is off, it tells the user and falls back to network
					// updates, or to passive updates when network is off too.
					String nz = String.format(activity.getString(R.string.gps_network), Provider);
					Toast.makeText(activity, nz, Toast.LENGTH_LONG).show();
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
					}
					else
					{
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, Settings.Gps_MinUpdateTime, Settings.Gps_MinUpdateMeters, this);
					}
					// The last network fix is fed in whichever fallback was registered; a null
					// result is ignored by onLocationChanged.
					onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
				}
				// Status and NMEA listeners are added in both branches, so satellite and sentence
				// data flow even on a fallback provider.
				locationManager.addGpsStatusListener(this);
				locationManager.addNmeaListener(this);
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				GPSEnabled = false;
				return 0;
			}
			GPSEnabled = true;
		}
		else
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Throttled check of the serving GSM cell. Each NMEA call decrements CellNMEAV and proceeds
	 * only once it reaches 0, so the first check comes at sentence 200 and later ones every 100
	 * sentences. Location calls count CellLoV down from 50, but only while CellNMEAV is still 200,
	 * that is, before any check or NMEA sentence resets it. Any error is ignored.
	 */
	void UpdateCell(final boolean FromNMEA)
	{
		if (GSMAlert == 0)
		{
			return;
		}

		if (FromNMEA)
		{
			CellNMEAV--;
			if (CellNMEAV > 0)
			{
				return;
			}
		}
		if (FromNMEA || (CellNMEAV == 200))
		{
			if (FromNMEA == false)
			{
				CellLoV--;
				if (CellLoV > 0)
				{
					return;
				}
			}
			CellLoV = 20;
			CellNMEAV = 100;
			try
			{
				GsmCellLocation gLoc = (GsmCellLocation)Act_Main.tm.getCellLocation();
				if (gLoc != null)
				{
					int cid = gLoc.getCid();
					int lac = gLoc.getLac();
					// Only a change of cell id or LAC acts; the stored pair starts at 0 and 0.
					if ((cid != prevcid) || (lac != prevlac))
					{
						prevcid = cid;
						prevlac = lac;
						if (GSMAlert == 1)
						{
							Func.not(Act_Main.ct, String.format("CELL: %d, LAC: %d", cid, lac));
						}
						if (GSMAlert == 2)
						{
							Func.not(Act_Main.ct, String.format("CELL: %d, LAC: %d", cid, lac));
							// Mode 2 loads the waypoint XML, adds a GSM waypoint only when no
							// existing waypoint has the same cell id and LAC, and saves the file
							// back.
							final XML CurrentWaypointXML = new XML(Func.GetWaypointsXML(true));
							boolean isNew = true;

							ArrayList<XML.XMLElement> children = new ArrayList<XML.XMLElement>(0);
							CurrentWaypointXML.GetRootElement().GetAllChildren(children);
							for (int i = 0; i < children.size(); i++)
							{
								final WAYPOINT wy = new WAYPOINT();
								wy.FromElement(children.get(i));
								if ((wy.CellID == cid) && (wy.CellLac == lac))
								{
									isNew = false; break;
								}
							}
							if (isNew)
							{
								Act_Waypoints.AddCurrentGSM(CurrentWaypointXML.GetRootElement());
								CurrentWaypointXML.Save(Func.GetWaypointsXML(true));
							}
						}
					}
				}
			}
			catch (Throwable ex)
			{
			}
		}
	}

	int prevcid = 0;
	int prevlac = 0;
	/**
	 * Countdowns used by UpdateCell; both are reset to 20 and 100 after each check.
	 */
	int CellNMEAV = 200;
	int CellLoV = 50;

	@Override
	public void onLocationChanged (final android.location.Location location)
	{
		if (location != null)
		{
			// Taken before Current is overwritten, so the vertical speed below compares against
			// the previous fix.
			PreviousPosition = new GpsInformation(Current);
			// When enabled, parsed NMEA values with a valid fix replace the platform fix in the
			// order GLL, GGA, RMC, so the later sentence wins for position. VTG overrides the RMC speed.
			if (Func.GetValue("parsenmea_gll", 0) == 1 && cGLL.Validity)
			{
				location.setLongitude(cGLL.x);
				location.setLatitude(cGLL.y);
			}
			if (Func.GetValue("parsenmea_gga", 0) == 1 && cGGA.Validity)
			{
				location.setLongitude(cGGA.x);
				location.setLatitude(cGGA.y);
				location.setAltitude(cGGA.z);
			}
			if (Func.GetValue("parsenmea_rmc", 0) == 1 && cRMC.Validity)
			{
				location.setLongitude(cRMC.x);
				location.setLatitude(cRMC.y);
				location.setBearing((float)cRMC.Bearing);
				// Converts knots to metres per second; for example, 10 kn becomes about 5.14 m/s.
				location.setSpeed((float)(cRMC.SpeedKN * 0.5144444108009338));
			}
			if (Func.GetValue("parsenmea_vtg", 0) == 1)
			{
				location.setSpeed((float)(cVTG.SpeedKN * 0.5144444108009338));
			}
			Current.p.x = location.getLongitude();
			Current.p.y = location.getLatitude();
			Current.p.z = location.getAltitude();
			// Computed before Bearing is overwritten; the raw difference is kept, so moving from
			// 350 to 10 degrees gives -340.
			Current.p.BearingDiff = location.getBearing() - Current.p.Bearing;
			Current.p.Bearing = location.getBearing();
			Current.p.speed.zero();
			Current.p.speed.FromMS(location.getSpeed());
			Current.p.Stamp = location.getTime();
			
			// Device clock in whole seconds, while Stamp holds the fix time in milliseconds.
			Current.p.LocalStamp=(long)(System.currentTimeMillis()/1000.0);
			Current.Accuracy = location.getAccuracy();
			Current.loc = location;

			try
			{
				// Altitude change divided by the time change in seconds; for example, 105 m after
				// 100 m, 2000 ms apart, gives 2.5 m/s. Equal timestamps, as when a fix is fed in
				// again, skip the sample.
				double SpV = Current.p.z - PreviousPosition.p.z;
				double tdiff = (Current.p.Stamp - PreviousPosition.p.Stamp) / 1000.0f;
				if (tdiff != 0)
				{
					SpV = SpV / tdiff;
					LastVerts.Add(SpV);

					if (Current.p.vspeed1 == null)
					{
						Current.p.vspeed1 = new WAYPOINT.Speed();
					}
					if (Current.p.vspeed5 == null)
					{
						Current.p.vspeed5 = new WAYPOINT.Speed();
					}
					Current.p.vspeed1.FromMS((float)SpV);
					Current.p.vspeed5.FromMS((float)LastVerts.DoubleMean());
				}
			}
			catch (Throwable ex)
			{
			}

			// The screen and Running are notified only after Current is fully updated, so they
			// read the new values.
			UpdateCell(false);
			if (GpsActivity.ActiveActivity!=null)
			GpsActivity.ActiveActivity.OnGPSUpdate(location);
			// Play3 runs only with a loaded track and method 3; Record runs for method 1 whether
			// or not a track is loaded.
			if (Running.RunningTrack!=null)
			{if (Running.RunningMethod==3)
			{
				Running.Play3(Act_Main.ct);
			}
			}
			if (Running.RunningMethod==1)
			{
			Running.Record(Act_Main.ct);
			}
		}
	}

	@Override
	public void onProviderDisabled (final String provider)
	{
	}

	@Override
	public void onProviderEnabled (final String provider)
	{
	}

	@Override
	public void onStatusChanged (final String provider, final int status, final Bundle extras)
	{
	}

	/**
	 * On a satellite status event, it rebuilds Sats from the platform status and reads up to
	 * getMaxSatellites entries. It stops early at the end of the iterator or at a null satellite.
	 * Counts are reset first, so nSat and nMaxSat describe only this event. Any exception leaves
	 * the previous state partly updated and is ignored.
	 */
	@Override
	public void onGpsStatusChanged (final int event)
	{
		try
		{
			final GpsInformation gps = Current;
			if ((ActivityCompat.checkSelfPermission(Act_Main.ct
				, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) ||
				(ActivityCompat.checkSelfPermission(Act_Main.ct
					, android.Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) ) {

				gps.gs = Act_Main.g.getGpsStatus(null);
				if ((gps.gs != null) && (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS))
				{
					if (gps.gs == null)
					{
					}
					else
					{
						final Iterable<GpsSatellite> satellites = gps.gs.getSatellites();
						if (satellites == null)
						{
						}
						else
						{
							gps.nSat = 0;
							gps.nMaxSat = 0;
							int MaxSat = gps.gs.getMaxSatellites();
							final Iterator<GpsSatellite> iterator = satellites.iterator();
							if (iterator == null)
							{
							}
							else
							{
								gps.Sats.clear();
								for (int i = 0; i < MaxSat; i++)
								{
									if (iterator.hasNext() == false)
									{
										break;
									}

									final GpsSatellite satellite = iterator.next();
									if (satellite == null)
									{
										break;
									}
									boolean usedInFix = satellite.usedInFix();

									SAT_INFORMATION si = new SAT_INFORMATION();
									si.Az = satellite.getAzimuth();
									si.Snr = satellite.getSnr();
									si.Prn = satellite.getPrn();
									si.Ele = satellite.getElevation();
									si.InFix = usedInFix;
									si.Almanac = satellite.hasAlmanac();
									si.Emepheris = satellite.hasEphemeris();
									gps.Sats.add(si);

									if (usedInFix)
									{
										gps.nSat++;
									}
									gps.nMaxSat++;
								}
							}
							if (GpsActivity.ActiveActivity!=null)
							GpsActivity.ActiveActivity.OnSatsUpdate();
						}
					}
				}
			}
		}
		catch (Throwable ex)
		{
		;
		}
	}

	@Override
	public void onNmeaReceived (long timestamp, String nmea)
	{
		// Forwards the raw sentence to the NMEA screen when it is open and advances the cell
		// countdown. It then stores a parsed record for each enabled type whose sentence starts
		// with the "$GP" prefix; sentences with other prefixes are not parsed.
		if (nmea != null)
		{
			if (Act_NmeaData.n != null)
			{
				Act_NmeaData.n.Update(timestamp, nmea);
			}
			UpdateCell(true);
			if (Func.GetValue("parsenmea_vtg", 0) == 1)
			{
				if (nmea.startsWith("$GPVTG"))
				{
					cVTG = Act_NmeaData.ParseVTG(nmea);
				}
			}
			if (Func.GetValue("parsenmea_rmc", 0) == 1)
			{
				if (nmea.startsWith("$GPRMC"))
				{
					cRMC = Act_NmeaData.ParseRMC(nmea);
				}
			}
			if (Func.GetValue("parsenmea_gga", 0) == 1)
			{
				if (nmea.startsWith("$GPGGA"))
				{
					cGGA = Act_NmeaData.ParseGGA(nmea);
				}
			}
			if (Func.GetValue("parsenmea_gll", 0) == 1)
			{
				if (nmea.startsWith("$GPGLL"))
				{
					cGLL = Act_NmeaData.ParseGLL(nmea);
				}
			}
		}
	}
}
