package com.brivera.tgps.v2015;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's location manager with proximity alerts as Android keeps them (Robolectric has none):
 * when a fix crosses an alert's circle, its PendingIntent is sent with the "entering" extra.
 */
@Implements(LocationManager.class)
public class ProximityHost extends LegacyGpsHost
{
	/** latitude, longitude, radius, last side (-1 unknown, 0 outside, 1 inside) */
	final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>();

	@Implementation
	protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent)
	{
		alerts.put(intent, new double[] { latitude, longitude, radius, -1 });
	}

	@Implementation
	protected void removeProximityAlert(PendingIntent intent)
	{
		alerts.remove(intent);
	}

	@Override
	public void simulateLocation(Location l)
	{
		super.simulateLocation(l);
		for (Map.Entry<PendingIntent, double[]> e : new ArrayList<>(alerts.entrySet()))
		{
			double[] a = e.getValue();
			float[] d = new float[1];
			Location.distanceBetween(a[0], a[1], l.getLatitude(), l.getLongitude(), d);
			int inside = d[0] <= Math.max(a[2], l.getAccuracy()) ? 1 : 0;
			boolean crossed = inside == 1 ? a[3] != 1 : a[3] == 1;
			a[3] = inside;
			if (crossed)
				try { e.getKey().send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside == 1)); }
				catch (PendingIntent.CanceledException x) { }
		}
	}
}
