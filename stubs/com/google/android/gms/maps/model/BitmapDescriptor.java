// Stand-in for Google Play services maps marker image: a drawable resource id, or a default pin of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
