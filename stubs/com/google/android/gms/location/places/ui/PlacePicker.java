// Stand-in for Google Play services place picker (a screen of Play services, not present here).
// The picker intent has action "com.google.android.gms.location.places.ui.PICK_PLACE" and, when bounds are set,
// double extras "south", "west", "north", "east". getPlace reads the picker's result intent, whose extras are:
// "latitude" and "longitude" (double), "name" and "address" (String); without "latitude" there is no place (null).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class PlacePicker {
	public static class IntentBuilder {
		LatLngBounds bounds;

		public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
			this.bounds = bounds;
			return this;
		}

		public Intent build(Activity activity) {
			Intent i = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
			if (bounds != null) {
				i.putExtra("south", bounds.southwest.latitude);
				i.putExtra("west", bounds.southwest.longitude);
				i.putExtra("north", bounds.northeast.latitude);
				i.putExtra("east", bounds.northeast.longitude);
			}
			return i;
		}
	}

	public static Place getPlace(Intent intent, Context context) {
		if (intent == null || !intent.hasExtra("latitude")) return null;
		final LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
		final String name = intent.hasExtra("name") ? intent.getStringExtra("name") : "";
		final String address = intent.hasExtra("address") ? intent.getStringExtra("address") : "";
		return new Place() {
			@Override
			public LatLng getLatLng() {
				return latLng;
			}

			@Override
			public CharSequence getName() {
				return name;
			}

			@Override
			public CharSequence getAddress() {
				return address;
			}
		};
	}
}
