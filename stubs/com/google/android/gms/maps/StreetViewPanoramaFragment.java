// Stand-in for Google Play services Street View fragment: an empty view; its panorama keeps state and shows nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StreetViewPanoramaFragment extends Fragment {
	final StreetViewPanorama panorama = new StreetViewPanorama();

	public StreetViewPanoramaFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public StreetViewPanorama getStreetViewPanorama() {
		return panorama;
	}
}
