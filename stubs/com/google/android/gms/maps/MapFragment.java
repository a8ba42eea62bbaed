// Stand-in for Google Play services map fragment: an empty view; its map keeps state and draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	/** The map is ready at once, so the callback runs before this returns. */
	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}
}
