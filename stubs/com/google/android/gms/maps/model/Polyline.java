// Stand-in for Google Play services maps line: keeps its options; remove() takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	final PolylineOptions options;
	final List<Polyline> map;

	/** Made by the stand-in GoogleMap, which adds it to map. */
	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.options = options;
		this.map = map;
	}

	/** Not called by the app; lets a test read what was drawn. */
	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		map.remove(this);
	}
}
