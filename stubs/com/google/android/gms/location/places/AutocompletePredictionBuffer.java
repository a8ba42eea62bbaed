// Stand-in for Google Play services place autocomplete result: a status and the predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer {
	final Status status;
	final List<AutocompletePrediction> predictions;

	AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
		this.status = status;
		this.predictions = predictions;
	}

	public Status getStatus() {
		return status;
	}

	public int getCount() {
		return predictions.size();
	}

	public Iterator<AutocompletePrediction> iterator() {
		return predictions.iterator();
	}

	/**
	 * Frees nothing here; the real buffer releases its data.
	 */
	public void release() {
	}
}
