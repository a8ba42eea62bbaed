package com.brivera.tgps.v2015;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.brivera.xml.XML;

import java.io.File;
import java.util.List;

/**
 * Preference screen that loads each setting from an XML variable in t2s.xml and mirrors every
 * change into the matching static Settings field.
 */
public class Act_Settings extends PreferenceActivity {
	
	/**
	 * Set when the language, GPS update time, GPS update distance or provider changes, and checked
	 * in onDestroy to show the restart notice. It is static, so it survives between openings of
	 * this screen, and the shown code never clears it.
	 */
	public static boolean RequireRestart = false;
	
	XML x = null;
	
	/**
	 * The entry values are the index strings "0".."entries.length-1", so S stores a position, not
	 * a label. n selects the Settings field to update: 0 language, 1 XYZ, 2 UTM, 3 other, 4 speed,
	 * 5 long distance, 6 short distance, 7 compass. Only for n==0 does the summary add the
	 * translator line, from Languages_Translators at the same index.
	 */
	public void P_List(ListPreference listPreference,CharSequence[] entries,XML.XMLVariable S,final int n)
	{
		if(listPreference==null) return;

		listPreference.setEntries(entries);
		
		// For example, entries {Km, SmI, NmI} get the values "0", "1", "2".
		CharSequence[] entryValues = new CharSequence[entries.length];
		
		for(int i=0;i<entryValues.length;i++) 
			entryValues[i] = String.format("%d",i);
		
		listPreference.setEntryValues(entryValues);
		
		String val = S.GetValue();
		
		// A stored index past the end of entries or Languages_Translators throws here and is
		// swallowed, which leaves the summary unset.
		try { 
		if(n==0) {
			if(val.length()>0)
			{
				listPreference.setValue(val);
				String sum = String.format("%s\r\n%s",
						entries [ Func.iv(val) ],
						Settings.Languages_Translators [ Func.iv(val) ]);
				listPreference.setSummary(sum); 
			}
			else
			{
				listPreference.setValue("0");
				String sum = String.format("%s\r\n%s",
				entries [ 0 ],
				Settings.Languages_Translators[0]);
		listPreference.setSummary(sum);
			}
		}
		else {
		
		if(val.length()==0) val = String.format("%s",entries[0]);
		else val = String.format("%s",entries [ Func.iv(val) ]);
		
		listPreference.setSummary(val); }
		}
		catch(Throwable t) { }
		
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			  public boolean onPreferenceChange(Preference pref, Object newValue) {				  

				  String val = (String) newValue;
				  
				  try {
					  // If parsing throws, the change is still accepted (true), but S and the
					  // summary are left unchanged.
					  if(n==0) { Settings.LanguageIndex = Func.iv(val); RequireRestart = true; }  
					  if(n==1) Settings.XYZMode = Func.iv(val);
					  if(n==2) Settings.UTMMode = Func.iv(val);
					  if(n==3) Settings.OtherMode = Func.iv(val);
					  if(n==4) Settings.SpeedModeView = Func.iv(val);
					  if(n==5) Settings.DistanceModeViewLong = Func.iv(val);
					  if(n==6) Settings.DistanceModeViewShort = Func.iv(val);
					  if(n==7) Settings.CompassMode = Func.iv(val);
				  }
				  catch(Throwable t) { return true; }
				
				  try { 
				  S.SetValue((String)newValue); 

				  
					  if(n==0) {

						  String sum = String.format("%s\r\n%s",
									entries [ Func.iv((String)newValue) ],
									Settings.Languages_Translators [ Func.iv((String)newValue) ]);
	  
					  pref.setSummary(sum); 
					  }
					  else {
					
						  
					  String sum = String.format("%s",entries [ Func.iv((String)newValue) ]);
				  
					  pref.setSummary(sum); }
					  
					  
					  
					   }
				  		catch(Throwable t) { }
				  
			    // Returning true lets the preference keep the new value even when updating the
			    // mirror failed.
			    return true;
			  }
			});		    	    
	}
	
	/**
	 * n==0 sets the minimum GPS update time and n==1 the minimum GPS update distance. Both set
	 * RequireRestart.
	 */
	public void P_Edit(EditTextPreference eTextPreference,XML.XMLVariable S,boolean bNeedRestart,final int n)
	{
		if(eTextPreference==null || S==null) return;
		// Only the variation bits are compared, so any number, text or web password field has its
		// summary masked as "*".
		final boolean passwordMode = (eTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION)==InputType.TYPE_NUMBER_VARIATION_PASSWORD ||
										(eTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_PASSWORD ||
										(eTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
		
		eTextPreference.setText(S.GetValue());

		if(!passwordMode) eTextPreference.setSummary(S.GetValue());
		else
        eTextPreference.setSummary("*");
		
		eTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			  public boolean onPreferenceChange(Preference pref, Object newValue) {		
				  
				  String val = (String) newValue;
				  if(val==null) return true;
				  
				  if(n==0) {Settings.Gps_MinUpdateTime = Func.iv(val); RequireRestart = true; }
				  if(n==1) {Settings.Gps_MinUpdateMeters = Func.iv(val); RequireRestart = true; }

				  if(!passwordMode) pref.setSummary(val); 
				  else
				  pref.setSummary("*");

				  S.SetValue(val);
				  
				  return true;
			  }
			});		    			
	}
	
	@Override
	public void onDestroy() {
	
		// Saves the Settings fields that the listeners changed. The restart notice follows.
		Settings.Save(this);
		super.onDestroy();
		x = null;
		
		if(RequireRestart) Func.Msg(this,getString(R.string.restart_required));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		Func.Localize(this);
	
		File dir = Func.GetStorageRoot();
        // A storage root R gives the path R/TurboGPS/t2s.xml.
        String xmlf = String.format("%s/TurboGPS/t2s.xml",dir.getAbsoluteFile());
        
        x = new XML(xmlf);
        
        int i;
        addPreferencesFromResource(R.xml.settings);
			
        // Assumes Languages_Names holds at least MAX_LANGUAGE names.
        CharSequence[] entries = new CharSequence[Settings.MAX_LANGUAGE];
        
        for(i=0;i<Settings.MAX_LANGUAGE;i++)
        	entries[i] = Settings.Languages_Names[i];
        
        ListPreference lpref = (ListPreference)findPreference("pr_cat1_lang");        
        P_List(lpref,entries, x.GetRootElement().el("lang").FindVariableZ("idx",false,true),0);
        	        
        // Providers
        
        lpref = (ListPreference)findPreference("pr_cat2_provider");
        if(lpref!=null) {
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			List<String> _providers = locationManager.getAllProviders();
			
			// Two fixed entries come first, "Auto" at 0 and "Both" at 1, then the providers from
			// index 2. Three providers give 5 entries. Here the values equal the labels, so
			// Settings.Provider stores a name, not an index. sel stays 0 when no provider name
			// matches.
			entries = new CharSequence[_providers.size()+2];
			
			int sel = 0;
			
			for(i=0;i<(_providers.size()+2);i++)
			{
				if(i==0) entries[0] = new String("Auto");
				else if(i==1) { entries[1] = new String("Both"); if(Settings.Provider.equals(entries[1])) sel = 1; }
				else
				{
					entries[i] = new String(_providers.get(i-2));
					if(Settings.Provider.equals(entries[i])) sel = i;
				}
			}
			
			lpref.setEntries(entries);
			lpref.setEntryValues(entries);
			lpref.setValueIndex(sel);
			lpref.setSummary(lpref.getValue());
						
			final ListPreference _lpref = lpref;
			final Act_Settings activity = this;

			lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				ListPreference lpref = null;
				
				// Passes the preference in and returns the listener itself, so it can be
				// registered inline.
				public Preference.OnPreferenceChangeListener setLp(ListPreference _lpref) {
					lpref = _lpref;
					return this;
				}
				public boolean onPreferenceChange(Preference pref, Object newValue) {	
					String val = (String) newValue;
					if(val!=null && lpref!=null) {
						lpref.setSummary(val);
						Settings.Provider = new String(val);
						
						// The provider is saved at once, not only in onDestroy.
						Settings.Save(activity);
					}
					RequireRestart = true;
					return true;
				}
			}.setLp(_lpref));	
		}
        
        // The saved "xyz" value is the position in this array, so reordering it changes the
        // meaning of stored settings.
        entries = new CharSequence[5];
        
        entries[0] = getString(R.string.decimal);
        entries[1] = getString(R.string.degrees);
        entries[2] = getString(R.string.utm);
        entries[3] = getString(R.string.misc);
        entries[4] = "D+M";        
        
        lpref = (ListPreference)findPreference("pr_cat3_xyz");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("xyz",false,true),1);
        
        entries = new CharSequence[3];
        
        entries[0] = getString(R.string.auto);
        entries[1] = "GPS";
        entries[2] = getString(R.string.mb0_4);
        
        lpref = (ListPreference)findPreference("pr_cat2_compass");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("compassmode",false,true),7);
        
        EditTextPreference edpref = (EditTextPreference)findPreference("pr_cat2_mut");
        P_Edit(edpref,x.GetRootElement().el("gps").FindVariableZ("mut",true),true,0);    

        edpref = (EditTextPreference)findPreference("pr_cat2_mum");
        P_Edit(edpref,x.GetRootElement().el("gps").FindVariableZ("mum",true),true,1); 
        
        // UTM Ellipsoids
        GR87.InitEllipsoids();
        
        entries = new CharSequence[GR87.ellipsoid.size()];
        
        for(i=0;i<GR87.ellipsoid.size();i++)
        	entries[i] = GR87.ellipsoid.get(i).ellipsoidName;
        
        lpref = (ListPreference)findPreference("pr_cat3_utm");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("utm",false,true),2);
        
        entries= new CharSequence[1];
        entries[0] = new String("Maidenhead Grid");
        
        lpref = (ListPreference)findPreference("pr_cat3_otm");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("otm",false,true),3);
        
        // The stored "speed" value is the index into this array, so keep the order.
        entries= new CharSequence[7];
        entries[0] = "Km/H";
        entries[1] = "Kn";
        entries[2] = "m/s";
        entries[3] = "MpH";
        entries[4] = "f/s";
        entries[5] = "Mach";
        entries[6] = "f/m";
        
        lpref = (ListPreference)findPreference("pr_cat3_speed");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("speed",false,true),4);
        
        entries= new CharSequence[3];
        entries[0] = "Km";
        entries[1] = "SmI";
        entries[2] = "NmI";
        
        lpref = (ListPreference)findPreference("pr_cat3_ld");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("ld",false,true),5);
        
        entries= new CharSequence[3];
        entries[0] = "m";
        entries[1] = "in";
        entries[2] = "ft";
        
        lpref = (ListPreference)findPreference("pr_cat3_sd");
        P_List(lpref,entries, x.GetRootElement().el("appear").FindVariableZ("sd",false,true),6);
        
	}
}
