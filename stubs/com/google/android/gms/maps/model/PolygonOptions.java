// Stand-in for Google Play services maps area options: the corner points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	final List<LatLng> points = new ArrayList<LatLng>();

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
