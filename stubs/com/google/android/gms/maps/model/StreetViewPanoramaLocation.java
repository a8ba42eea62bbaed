// Stand-in for Google Play services Street View location: where the panorama stands.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
	public final LatLng position;

	public StreetViewPanoramaLocation(LatLng position) {
		this.position = position;
	}
}
