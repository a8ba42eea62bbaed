/*
 * Lets the user set a URL, a poll interval in seconds and an on/off switch for pursuit, all kept
 * in static fields that live beyond this screen. Turning it on starts a background PursuitThread
 * that downloads text from the URL, reads two or three numbers from it as x, y and optional z, and
 * writes them into Act_Map.PursuitPoint. After each accepted position it refreshes the map, beeps
 * and sleeps for the interval. The thread rereads PursuitURL and PursuitTimeSec on every pass, so
 * edits take effect on the next pass. A notification that the user cannot clear stays up while
 * pursuit is on.
 */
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
import android.text.InputType;
import android.widget.ListView;

import java.util.StringTokenizer;

public class Act_Pursuit extends PreferenceActivity
{
	/**
	 * Shared on/off flag. PursuitBegin and PursuitEnd change it, the checkbox mirrors it and the
	 * thread polls it.
	 */
	public static boolean Active = false;
	/** The one polling thread that may go on; an older one still asleep stops when it wakes. */
	static PursuitThread Task = null;
	/**
	 * Empty until the user enters a URL. Only the thread reads it for each download.
	 */
	public static String PursuitURL = new String("");
	/**
	 * Poll interval in seconds. The thread multiplies it by 1000 for Thread.sleep.
	 */
	public static int PursuitTimeSec = 10;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
        Func.Localize(this);
		super.onCreate(savedInstanceState);
        setTitle(getString(R.string.mb0_8));
        addPreferencesFromResource(R.xml.pursuitpreferences);
        
        ListView lv = getListView();
        if (lv!=null)
        	lv.setCacheColorHint(Color.TRANSPARENT);
        
        EditTextPreference pURL = (EditTextPreference) findPreference("pur_url");
        if (pURL!=null)
        {
            // An empty URL leaves the preference showing its own stored text.
            if (PursuitURL.length()!=0)
            {
    			pURL.setText(String.valueOf(PursuitURL));
    			pURL.setSummary(PursuitURL);            
            }

            class UrlChangeListener implements Preference.OnPreferenceChangeListener 
    	    {
    	    	EditTextPreference target = null;    	    	
    	    	UrlChangeListener(EditTextPreference pref)
    	    	{
    	    		target = pref;
    	    	}
    	    	public boolean onPreferenceChange(Preference pref, Object data)
    	    	{
    	    		String newt = (String)data;
    	    		if (newt!=null)
    	    		{
						if (target!=null)
							if (newt.length()>0)
							{
								target.setSummary(newt);
								PursuitURL = new String(newt);
							}
	                }
	    	    	// Returning true accepts the change, so the preference persists the new text.
	    	    	return (true);
    	    	}
    	    } 
            
            pURL.setOnPreferenceChangeListener(new UrlChangeListener(pURL));
        }
            
        EditTextPreference pSEC = (EditTextPreference) findPreference("pur_time");
        if (pSEC!=null)
        {
            // Gives the edit box a numeric keyboard.
            pSEC.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);	            	            
			pSEC.setText(String.valueOf(PursuitTimeSec));
			pSEC.setSummary(String.valueOf(PursuitTimeSec));
			
            class TimeChangeListener implements Preference.OnPreferenceChangeListener 
    	    {
    	    	EditTextPreference target = null;    	    	
    	    	TimeChangeListener(EditTextPreference pref)
    	    	{
    	    		target = pref;
    	    	}
    	    	public boolean onPreferenceChange(Preference pref, Object data)
    	    	{
    	    		String newt = (String)data;
   	    		
    	    		if (newt!=null)
    	    		{
						if (target!=null)
						{
							target.setSummary(newt);
							// The summary shows the raw text, while the interval gets whatever
							// Func.iv parses from it.
							PursuitTimeSec = Func.iv(newt);
						}
    	    		}
    	    		
	    	    	return (true);
    	    	}
    	    } 
            
            pSEC.setOnPreferenceChangeListener(new TimeChangeListener(pSEC));
            
        }            
            
        CheckBoxPreference pOK = (CheckBoxPreference) findPreference("pur_ok");
        if (pOK!=null)
        {	            	            
			// The checkbox is set from Active on each creation, because the thread can turn
			// pursuit off while this screen is closed.
			if (Active)
				pOK.setChecked(true);
			else
				pOK.setChecked(false);
						
            Activity activity = this;
            
            class PursuitToggleListener implements Preference.OnPreferenceChangeListener 
    	    {
				public boolean onPreferenceChange(Preference pref, Object data)
    	    	{    	    				    	    	
    	    		// For a CheckBoxPreference the new value arrives as a Boolean. It is unboxed
    	    		// here.
    	    		boolean enabled = (Boolean)data;
					if (enabled)
						PursuitBegin(activity);
					else
						PursuitEnd(activity);
    	    		
    	    		return (true);
    	    	}
    	    } 
            
            pOK.setOnPreferenceChangeListener(new PursuitToggleListener());        
		}
	}		
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Cancels any notification with id TID, then, when on is true, posts a new one that reopens
	 * this screen, plays the default sound and cannot be cleared by the user. Nothing happens if
	 * Act_Main.nm is null.
	 */
	public static void Not(Context caller, boolean on)
	{
		if (Act_Main.nm!=null)
		{
			Act_Main.nm.cancel(TID);
			
			if (on)
			{
			    String message = caller.getString(R.string.mb0_8);
			    long when = System.currentTimeMillis();
			    Notification notification = new Notification(R.drawable.pursuit, message, when);
			    Intent notificationIntent = new Intent(caller, Act_Pursuit.class);
			    PendingIntent contentIntent = PendingIntent.getActivity(caller, 0, notificationIntent, 0);
			    notification.contentIntent = contentIntent;
			    notification.defaults |= Notification.DEFAULT_SOUND;
			    notification.flags |= Notification.FLAG_NO_CLEAR;
			    Act_Main.nm.notify(TID, notification);
			}
		}
	}	
	
	/**
	 * The same id is used for cancel and notify, so each call replaces the earlier pursuit
	 * notification.
	 */
	public static int TID = 1794;
	
	/**
	 * Does nothing if pursuit is already on. Otherwise it names the pursuit waypoint, starts a new
	 * thread, shows the notification and calls Func.OK.
	 */
	public static void PursuitBegin(Activity caller)
	{
		if (Active==false)
		{	
			Active = true;
			
			if (Act_Map.PursuitPoint==null)
				Act_Map.PursuitPoint = new WAYPOINT(); 
			
			Act_Map.PursuitPoint.n = "PURSUIT";
			
			// Task is set before the thread starts, so the new thread passes its Task == this
			// check. Any older thread still asleep sees a different Task when it wakes and stops.
			PursuitThread task = Task = new PursuitThread(caller);
			Thread thr = new Thread(task);
			thr.start();
		
			Not(caller, true);
        
			Func.OK(caller);
		}
	}
	
	/**
	 * Clearing Active makes the thread leave its loop when it next checks. The map marker gm is
	 * removed and the point dropped here, and the notification is removed last.
	 */
	public static void PursuitEnd(Activity caller)
	{
		if (Active==true)
		{			
			Active = false;
			
			if (Act_Map.PursuitPoint!=null)
			{		
				if (Act_Map.PursuitPoint.gm!=null)
					Act_Map.PursuitPoint.gm.remove();
				
				Act_Map.PursuitPoint = null;
			}
					
			Func.OK(caller);
			
			Not(caller, false);
		}
	}

	/**
	 * Polls PursuitURL until Active goes false, Task points to another thread, the reply is
	 * unusable, or the sleep is interrupted.
	 */
	static class PursuitThread implements Runnable 
	{			
		Context c = null;
		
		PursuitThread(Context caller)
		{
			c = caller;
		}
		
		public void run()
		{
			// Any exception ends the thread, and pursuit is then off (see below).
			try
			{
				// Both conditions are checked again after each sleep, so a switch-off or a restart
				// takes effect within one interval.
				while (Active && Task == this)
				{
					String reply = Func.DownloadFileToString(c, PursuitURL);
					
					// A null download or fewer than two tokens ends the thread for good, and
					// pursuit with it.
					if (reply==null)
					{
						break;
					}
					
					StringTokenizer tk = new StringTokenizer(reply);
					
					if (tk.countTokens()<2)
					{
						break;
					}
					
					boolean UseZ = false;
					
					// With three or more tokens the third is z, and any more are ignored. For
					// example, "12.5 45.1" gives z 0, and "12.5 45.1 300" gives z 300.
					if (tk.countTokens()>=3)
						UseZ=true;
															
					double XX = Func.dv(tk.nextToken());
					double YY = Func.dv(tk.nextToken());
					double ZZ = 0.0d;
					
					if (UseZ)
						ZZ = Func.dv(tk.nextToken());
					
					// a zero coordinate is retried at once, without waiting
					if (XX==0.0 || YY==0.0)
						continue;
					
					if (Act_Map.PursuitPoint==null)
						Act_Map.PursuitPoint = new WAYPOINT(); 
					
					// The fields are written one at a time from this thread.
					Act_Map.PursuitPoint.x = XX;
					Act_Map.PursuitPoint.y = YY;
					Act_Map.PursuitPoint.z = ZZ;
					
					if (Act_Map.map!=null)
						Act_Map.map.UpdatePursuitPoint();
					
					// One beep for each accepted position.
					Func.PlayIt(c, R.raw.directionsbeep);
					
					try
					{
						// The default of 10 seconds sleeps 10000 ms.
						Thread.sleep(PursuitTimeSec * 1000);
					}
					catch(InterruptedException ie)
					{
						break;
					}
				}
			}
			catch(Throwable th)
			{
			}
			// Ended by itself, pursuit is off and can be turned on again.
			if (Active && Task == this)
			{
				Active = false;
				// Removes the notification, but Act_Map.PursuitPoint is left as it is.
				Not(c, false);
			}
		}
	}
}
