// Stand-in for Google Play services Street View camera: bearing and tilt.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {
	public static final class Builder {
		float bearing;
		float tilt;

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public StreetViewPanoramaCamera build() {
			return new StreetViewPanoramaCamera(bearing, tilt);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	public final float bearing;
	public final float tilt;

	StreetViewPanoramaCamera(float bearing, float tilt) {
		this.bearing = bearing;
		this.tilt = tilt;
	}
}
