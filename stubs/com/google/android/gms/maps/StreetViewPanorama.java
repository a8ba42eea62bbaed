// Stand-in for Google Play services Street View panorama: keeps position, camera and gesture flags; shows nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {
	StreetViewPanoramaLocation location = null;
	StreetViewPanoramaCamera camera = StreetViewPanoramaCamera.builder().build();
	boolean panningGesturesEnabled = true;
	boolean streetNamesEnabled = true;
	boolean userNavigationEnabled = true;
	boolean zoomGesturesEnabled = true;

	StreetViewPanorama() {
	}

	public void setPanningGesturesEnabled(boolean enabled) {
		panningGesturesEnabled = enabled;
	}

	public void setStreetNamesEnabled(boolean enabled) {
		streetNamesEnabled = enabled;
	}

	public void setUserNavigationEnabled(boolean enabled) {
		userNavigationEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setPosition(LatLng position) {
		location = new StreetViewPanoramaLocation(position);
	}

	/** null until a position is set. */
	public StreetViewPanoramaLocation getLocation() {
		return location;
	}

	public StreetViewPanoramaCamera getPanoramaCamera() {
		return camera;
	}

	/** Nothing is drawn, so the animation ends at once. */
	public void animateTo(StreetViewPanoramaCamera camera, long duration) {
		this.camera = camera;
	}
}
