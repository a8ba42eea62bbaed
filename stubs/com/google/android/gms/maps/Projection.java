// Stand-in for Google Play services maps projection: the visible region is a box around the camera target,
// 360/2^zoom degrees of longitude by 180/2^zoom degrees of latitude (one map tile at that zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double halfLng = 180 / Math.pow(2, camera.zoom);
		double halfLat = 90 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(
			new LatLng(Math.max(-90, t.latitude - halfLat), t.longitude - halfLng),
			new LatLng(Math.min(90, t.latitude + halfLat), t.longitude + halfLng)));
	}
}
