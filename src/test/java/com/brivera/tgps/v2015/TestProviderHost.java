package com.brivera.tgps.v2015;

import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;

/**
 * The host's location manager with the test providers Android offers (Robolectric has none): a
 * test provider is a provider like any other whose fixes come from setTestProviderLocation.
 */
@Implements(LocationManager.class)
public class TestProviderHost extends LegacyGpsHost
{
	@Implementation
	protected void addTestProvider(String provider, ProviderProperties properties, Set<String> extraAttributionTags)
	{
		setProviderEnabled(provider, false);
	}

	@Implementation
	protected void setTestProviderEnabled(String provider, boolean enabled)
	{
		setProviderEnabled(provider, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String provider, Location location)
	{
		simulateLocation(provider, location);
	}

	@Implementation
	protected void removeTestProvider(String provider)
	{
		removeProvider(provider);
	}
}
