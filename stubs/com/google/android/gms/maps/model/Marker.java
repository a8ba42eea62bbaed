// Stand-in for Google Play services maps marker: keeps its options; remove() takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	final String id;
	final MarkerOptions options;
	final List<Marker> map;

	/** Made by the stand-in GoogleMap, which adds it to map. */
	public Marker(String id, MarkerOptions options, List<Marker> map) {
		this.id = id;
		this.options = options;
		this.map = map;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setPosition(LatLng position) {
		options.position = position;
	}

	public String getTitle() {
		return options.title;
	}

	public void setSnippet(String snippet) {
		options.snippet = snippet;
	}

	/** Not called by the app; lets a test read the text a marker tap set. */
	public String getSnippet() {
		return options.snippet;
	}

	public float getAlpha() {
		return options.alpha;
	}

	public void remove() {
		map.remove(this);
	}
}
