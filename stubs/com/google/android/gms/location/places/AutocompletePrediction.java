// Stand-in for Google Play services place autocomplete prediction.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
	CharSequence getFullText(CharacterStyle matchStyle);
}
