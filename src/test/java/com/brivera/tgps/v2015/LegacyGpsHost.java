package com.brivera.tgps.v2015;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's location manager as Android runs it for an app that targets SDK 23: the GpsStatus
 * and GpsStatus.NmeaListener calls work. Robolectric refuses them above API 30 whatever the target.
 * simulateSatellites and simulateNmea deliver what the receiver would.
 */
@Implements(LocationManager.class)
public class LegacyGpsHost extends ShadowLocationManager
{
	final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
	final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();
	GnssStatus status = null;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return statusListeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		statusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener)
	{
		return nmeaListeners.add(listener);
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener)
	{
		nmeaListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus old)
	{
		return status == null ? null : GpsStatus.create(status, 0);
	}

	/** Satellites as {prn, snr, elevation, azimuth, used in fix 0/1} */
	public void simulateSatellites(float[]... sats)
	{
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (float[] s : sats)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, (int) s[0], s[1], s[2], s[3], true, true, s[4] != 0, false, 0, false, 0);
		status = b.build();
		for (GpsStatus.Listener l : new ArrayList<>(statusListeners))
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	public void simulateNmea(String sentence)
	{
		for (GpsStatus.NmeaListener l : new ArrayList<>(nmeaListeners))
			l.onNmeaReceived(System.currentTimeMillis(), sentence);
	}
}
