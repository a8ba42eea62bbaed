package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.widget.ListView;

/**
 * Tracking settings. While Active, a background thread sends the position to PostURL every
 * TrackingTimeSec seconds.
 */
public class Act_Tracking extends PreferenceActivity {
		
	public static boolean Active = false;
	/** The one posting thread that may go on; an older one still asleep stops when it wakes. */
	static TrackThread Task = null;
	public static int TrackingTimeSec = 10;
	public static String PostURL = new String("");
	/**
	 * The same id is used to cancel and to post the tracking notification.
	 */
	public static int TID = 1793;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Func.Localize(this);
		
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.mb0_7));
		addPreferencesFromResource(R.xml.trackingpreferences);
		ListView listView = getListView();
		if(listView!=null) listView.setCacheColorHint(Color.TRANSPARENT);
		
		EditTextPreference pref = (EditTextPreference)findPreference("trk_url");
		if(pref!=null) {
			// When PostURL is empty, the preference keeps its own text.
			if(PostURL.length()!=0) { pref.setText(String.valueOf(PostURL)); pref.setSummary(String.valueOf(PostURL)); }
						
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				EditTextPreference pref = null;
				
				public Preference.OnPreferenceChangeListener setpref(EditTextPreference _pref) {
					pref = _pref;
					return this;
				}
				
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					String val = (String) newValue;
					if(val==null) return true;
					if(pref==null) return true;
					
					// Empty input is ignored, so PostURL keeps its previous value.
					if(val.length()>0) { pref.setSummary(val);
										   PostURL = new String(val); }
					
					return true; }
			}.setpref(pref));	
		}
		
		pref = (EditTextPreference)findPreference("trk_time");
		if(pref!=null) {
			
			pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			pref.setText(String.valueOf(TrackingTimeSec));
			pref.setSummary(String.valueOf(TrackingTimeSec));
										
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			EditTextPreference pref = null;
						
			public Preference.OnPreferenceChangeListener setpref(EditTextPreference _pref) {
				pref = _pref;
				return this;
			}
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String val = (String) newValue;
				if(val==null) return true;
				if(pref==null) return true;
				
				pref.setSummary(val);
				// The thread sleeps 1000*TrackingTimeSec ms, so 10 gives 10,000 ms.
				TrackingTimeSec = Func.iv(val);
				
				return true; }
			}.setpref(pref));
		}
		
		CheckBoxPreference cb_pref = (CheckBoxPreference)findPreference("trk_ok");
		if(cb_pref!=null) { if(Active) cb_pref.setChecked(true); else cb_pref.setChecked(false); 
														 final Act_Tracking act = this;
														 
															cb_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {															 												
																public boolean onPreferenceChange(Preference preference, Object newValue) {
																	boolean checked = (Boolean) newValue;
																	
																	if(checked) TrackingBegin(act);
																							else TrackingEnd(act);													 
																	return true; }
															});																	 
														 }
		
	}

	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
		public static void Not(Context c,boolean bAdd)
	{
		// Any earlier notification is cancelled first, so bAdd false only removes it. Without
		// Act_Main.nm, nothing happens.
		if(Act_Main.nm!=null) Act_Main.nm.cancel(TID);
		else
			return;
					 					  
        if(bAdd) {	String tickerText = c.getString(R.string.mb0_7);
					long when = System.currentTimeMillis();					
					Notification notification = new Notification(R.drawable.itrack, tickerText, when);
					
		            Intent notificationIntent = new Intent(c, Act_Tracking.class);
		            notification.contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
		            
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.flags |= Notification.FLAG_NO_CLEAR;
		            Act_Main.nm.notify(TID, notification); }
	}
	
	  public static void TrackingBegin(Activity act)
	  {
		  // The guard prevents a second thread while one is running.
		  if(!Active) {
				  	Active = true;	      
				  	
				  	TrackThread tt = Task = new TrackThread(act);
			       	Thread thread = new Thread(tt);
			       	thread.start();
			       	Func.OK(act);
			       	Not(act,true);
			       	}
	  }
	  
	  public static void TrackingEnd(Activity act)
	  {
		  // Only the flag is cleared. The thread sees it when it wakes, at most one interval
		  // later.
		  if(Active) { Active = false;
		   				Func.OK(act);
		   				Not(act,false);}
	  }
	  
	  /**
	   * Each match advances 2 characters from its start, which fits a two-character fnd. For
	   * example, "\r\n" in "a\r\nb\r\n" counts 2.
	   */
	  public static int CountF(String str, String fnd)
	  {
	  	int c = 0;
	  	
	  	str = new String(str);
	  	
	  	int idx = 0;
	  	
	  	while( (idx = str.indexOf(fnd)) != -1)
	  	{
	  		c++;
	  		str = str.substring(idx+2);
	  	}
	  	
	  	return c;
	  }
	  
	  
	  static class TrackThread implements Runnable {
		  	Context c = null;
		  	TrackThread(Context _c) { c = _c; }
		    public void run() {
		    while(Active && Task == this) {
		      try {
		    	  // Sleeps first, so the first post comes one interval after start. An interrupt
		    	  // ends the loop.
		    	  Thread.sleep(1000*TrackingTimeSec);
		      }
		      catch (InterruptedException e) {
		        break;
		      }
		      
		      // Rechecked after the sleep, so nothing is posted once TrackingEnd has run.
		      if(Active && Task == this) try {
		    	  TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
						
				  String imei = telephonyManager.getDeviceId();
		    	  
		    	  // A zero x or y counts as no fix, and that round is skipped.
		    	  if(GpsInformation.Current.p.x!=0 && GpsInformation.Current.p.y!=0) {
		    	  	  	String url = new String(PostURL);		    	  		    	  	 
		    	  	  	// A base URL P becomes "P?x=...&t=...&id=...".
		    	  	  	if(url.indexOf('?')==-1) url = url.concat("?");
		    	  	  	
		    	  	  	url = url.concat( String.format("x=%s&y=%s&z=%s&km=%s&be=%s&c1=%d&c2=%d&t=%d",
		    	  				String.valueOf(GpsInformation.Current.p.x),
		    	  				String.valueOf(GpsInformation.Current.p.y),
		    	  				String.valueOf(GpsInformation.Current.p.z),
		    	  				String.valueOf(GpsInformation.Current.p.speed.SpKmH),
		    	  				String.valueOf(GpsInformation.Current.p.Bearing),
		    	  				GpsInformation.Current.p.CellID,
		    	  				GpsInformation.Current.p.CellLac,
		    	  				GpsInformation.Current.p.Stamp) );
		    	  		
		    	  		url = url.concat( String.format("&id=%s",imei) );
		    	  		
		    	  		Func.DownloadFileToString(c, url);
		    	  		
		    	  		Func.PlayIt(c, R.raw.directionsbeep);
						
		    	  	  }
		      		  } catch(Throwable t) { break; }
		      		else
		      			break;
		    		
		    }
		    // Every exit, including an error or an interrupt, clears Active, so TrackingBegin can
		    // start a new thread.
		    Active = false;
		    }
		  }
}
