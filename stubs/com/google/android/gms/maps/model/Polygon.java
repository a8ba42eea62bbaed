// Stand-in for Google Play services maps area: keeps its options; remove() takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
	final PolygonOptions options;
	final List<Polygon> map;

	/** Made by the stand-in GoogleMap, which adds it to map. */
	public Polygon(PolygonOptions options, List<Polygon> map) {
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
