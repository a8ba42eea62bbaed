// Stand-in for Google Play services places: there is no place server, so autocomplete answers with success and no predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public final class Places {
	public static class GeoDataApi {
		GeoDataApi() {
		}

		/** filter: the app passes null; no filter type is kept. */
		public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, Object filter) {
			return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(new Status(0), new ArrayList<AutocompletePrediction>()));
		}
	}

	public static final Api GEO_DATA_API = new Api("places");
	public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
