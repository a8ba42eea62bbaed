/*
 * Preference screen for custom recording thresholds. Each time it opens, it resets four Settings
 * values to fixed defaults (2, 5, 3 and 10) and shows them in the EditTextPreferences keyed
 * cur_c1_1 to cur_c1_4. A listener writes each edit back into the matching Settings field, and
 * when the screen is destroyed, Running.BeginRun is started with whatever values are then in
 * effect.
 */
package com.brivera.tgps.v2015;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;

public class Act_CustomRecord extends PreferenceActivity
{
	@Override 
	public void onDestroy()
	{
		super.onDestroy();  		
		Running.BeginRun(this);
	}


@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	Func.Localize(this);	
	addPreferencesFromResource(R.xml.customrun);
	
	// These defaults are applied on every onCreate, so values edited during an earlier visit are
	// overwritten here.
	Settings.TrackChangeSpeed = 2; 
	Settings.TrackChangeAngle = 5;  
	Settings.TrackChangeAltitude = 3;  
	Settings.WpReachMeters = 10;
			
	for (int ji=0; ji<4; ji++)
	{	
			// ji 0 to 3 maps to the keys cur_c1_1 to cur_c1_4, and to speed, angle, altitude and
			// waypoint-reach distance in that order.
			String key = String.format("cur_c1_%d",ji+1);
			String txt = null;
			String sum = null;
						
			if (ji == 0) txt = String.format("%d",Settings.TrackChangeSpeed);
			if (ji == 1) txt = String.format("%d",Settings.TrackChangeAngle);
			if (ji == 2) txt = String.format("%d",Settings.TrackChangeAltitude);
			if (ji == 3) txt = String.format("%d",Settings.WpReachMeters);

			if (ji == 0) sum = String.format("%d Km/h",Settings.TrackChangeSpeed);
			if (ji == 1) sum = String.format("%d Nm",Settings.TrackChangeAngle);
			if (ji == 2) sum = String.format("%d m",Settings.TrackChangeAltitude);
			if (ji == 3) sum = String.format("%d m",Settings.WpReachMeters);
						
			final EditTextPreference pref = (EditTextPreference)findPreference(key);			
			if (pref != null)
			{
		        pref.setText(txt);
		        pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
				pref.setSummary(sum);
				
				// index selects which Settings field the typed text updates. The summary is
				// replaced by the raw number, without a unit. Returning true lets the preference
				// also store the new text.
				class ChangeListener implements Preference.OnPreferenceChangeListener
				{	
					public EditTextPreference target = null;
					int index;
					
					public ChangeListener(EditTextPreference targetPref, int indexValue)
					{  
						index = indexValue;
						target = targetPref;  
					}
					
					public boolean onPreferenceChange(Preference preference, Object newValue)	
					{
						String value = (String)newValue;
						if (value != null)
						 if (target != null)
						 {
						    target.setSummary(value);
						    if (index == 0) Settings.TrackChangeSpeed = Func.iv(value);
						    if (index == 1) Settings.TrackChangeAngle = Func.iv(value);
						    if (index == 2) Settings.TrackChangeAltitude = Func.iv(value);
						    if (index == 3) Settings.WpReachMeters = Func.iv(value);
						 }
							
						return true;
					}
				}		
				
				pref.setOnPreferenceChangeListener(new ChangeListener(pref, ji));
			}				
	}
		  
}
}
