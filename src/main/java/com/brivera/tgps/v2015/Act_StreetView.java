package com.brivera.tgps.v2015;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Street View screen. Its mode comes from the static fields set before launch: Pick returns a
 * spot, PlayTo steps through a track, NavTo shows a waypoint, and otherwise the camera follows the
 * current fix.
 */
public class Act_StreetView extends GpsActivity {
		
	/**
	 * onDestroy resets these, so the next launch defaults to following the fix.
	 */
	public static WAYPOINT NavTo = null;
	public static TRACK PlayTo = null;
	public static boolean Pick = false;
	/**
	 * A nonzero value stops OnGPSUpdate from moving the camera. mm_lock toggles it, and onDestroy
	 * resets it.
	 */
	public static int MovingPaused = 0;
	
	public StreetViewPanorama svp = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
    		MenuInflater _inflater = new MenuInflater (getApplication());
    		
    		// Precedence is Pick, then PlayTo, then the plain menu.
    		if(Pick) _inflater.inflate(R.menu.m_okcancel, menu);
    		else
    		if(PlayTo!=null) _inflater.inflate(R.menu.streetviewtrack, menu);
    		else _inflater.inflate(R.menu.streetview, menu);
			 
    		return true;
    }
	
	@Override
	public void onDestroy() {
	
			super.onDestroy();
			
			NavTo = null;
			Pick = false;
			PlayTo = null;
			MovingPaused = 0;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
		Func.Localize(this);
        
        setContentView(R.layout.streetview);
        
        StreetViewPanoramaFragment svpFragment = (StreetViewPanoramaFragment)getFragmentManager().findFragmentById(R.id.map);
        
        svp = svpFragment.getStreetViewPanorama();
        // Every later use of svp assumes it is non-null.
        if(svp==null) { finish(); return; }
        	
        svp.setPanningGesturesEnabled(true);
        svp.setStreetNamesEnabled(true);
        svp.setUserNavigationEnabled(true);
        svp.setZoomGesturesEnabled(true);
      
        
        // Playback restarts at the first waypoint. An empty track falls through to NavTo or the
        // current fix.
        if(PlayTo!=null && PlayTo.w.size()>0) { PlayTo.cpos = 0; svp.setPosition(PlayTo.w.get(0).getll()); }
        else
        if(NavTo!=null) 	{
        					svp.setPosition(NavTo.getll());
        					setTitle(String.format("%s: %s %s",getString(R.string.streetview),NavTo.n,NavTo.ToString(false,true,' ')));        					        					
        				}
        else 				{        					
        					// p.y is the latitude and p.x is the longitude.
        					if(GpsInformation.Current.p.IsValid()) svp.setPosition(new LatLng(GpsInformation.Current.p.y,GpsInformation.Current.p.x));
        				}
        
        ViewTextInformation tx = (ViewTextInformation)findViewById(R.id.text);
        if(tx!=null)  {        	
        	tx.mode = 5;
        	tx.Directions = "";
        	
        	if(NavTo!=null || PlayTo!=null) tx.setVisibility(View.INVISIBLE);
        }
        
       if(!Func.IsNetworkAvailable(this)) Func.Msg(this, getString(R.string.no_internet));        	
	}

	void ForceCompassUpdate()
	{
		// Auto mode uses Func.GetOr when there is no valid fix or the speed is not above 0 (this
		// includes NaN). Otherwise it uses the GPS bearing. Mode 1 is always GPS and mode 2 is
		// always GetOr.
		if(Settings.CompassMode==0)
    	{
    		if(!GpsInformation.Current.p.IsValid() || !(GpsInformation.Current.p.speed.SpK>0)) SetBearing(Func.GetOr(true));
    		else SetBearing(GpsInformation.Current.p.Bearing);
    	}
  	
    	if(Settings.CompassMode==1) SetBearing(GpsInformation.Current.p.Bearing);
    	if(Settings.CompassMode==2) SetBearing(Func.GetOr(true));
	}
	
	public void SetBearing(float Bearing)
	{
		// Keeps the current tilt and only turns the bearing, animated over 500 ms.
		StreetViewPanoramaCamera c = svp.getPanoramaCamera();		
		
    	StreetViewPanoramaCamera.Builder bldr = StreetViewPanoramaCamera.builder ();
    	bldr.bearing(Bearing);
    	bldr.tilt(c.tilt);
    	StreetViewPanoramaCamera cam = bldr.build();
    	
    	svp.animateTo(cam, 500);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		
		if(item.getItemId()==R.id.mm_prev && PlayTo!=null) {
				
				// At the first waypoint Prev does nothing. The title counts from 1, so cpos 2 of
				// 10 shows "3/10".
				if(PlayTo.cpos>0) PlayTo.cpos--; else return true;
				
				WAYPOINT wim = PlayTo.w.get(PlayTo.cpos);
				
				svp.setPosition(wim.getll()); 
				if(wim.directions!=null) Func.Msg(this,wim.directions);
				// A bearing of 0 counts as none, so the camera is left as it is.
				if(wim.Bearing!=0) SetBearing(wim.Bearing);
				
				setTitle(String.format("%s: %s %d/%d %s",getString(R.string.streetview),PlayTo.w.get(0).n,PlayTo.cpos+1,PlayTo.w.size(),wim.ToString(false,true,' ')));
				return true;
    	}
	
	if(item.getItemId()==R.id.mm_next && PlayTo!=null) {
		
		if(PlayTo.cpos<PlayTo.w.size()-1) PlayTo.cpos++; else return true;
		
		WAYPOINT wim = PlayTo.w.get(PlayTo.cpos); 
		
		if(wim.directions!=null) Func.Msg(this,wim.directions);
				
		svp.setPosition(wim.getll()); 		
		if(wim.Bearing!=0) SetBearing(wim.Bearing);
		setTitle(String.format("%s: %s %d/%d %s",getString(R.string.streetview),PlayTo.w.get(0).n,PlayTo.cpos+1,PlayTo.w.size(),wim.ToString(false,true,' ')));
		return true;
	}
	
	if(item.getItemId()==R.id.mm_lock) { 
		if(MovingPaused>0) {
								MovingPaused = 0;
								
								if(GpsInformation.Current.p.IsValid()) svp.setPosition(new LatLng(GpsInformation.Current.p.y,GpsInformation.Current.p.x));
								Func.Msg(this,getString(R.string.off)); 
								return true;
							}
							else
							{
						Func.Msg(this,getString(R.string.on));
						MovingPaused = 1;								
						return true; 
				}
	}
	
	if(item.getItemId()==R.id.mm_import) { 
		
		if(svp==null) return true; 
		else {
				StreetViewPanoramaLocation svpl = svp.getLocation();
				if(svpl==null) return true;
	
				// The constructor takes longitude, then latitude, then altitude 0.
				WAYPOINT wim = new WAYPOINT(svpl.position.longitude,svpl.position.latitude,0.0);
				
				if(NavTo!=null && NavTo.n!=null) wim.n = new String(NavTo.n);
				
				Act_Waypoints.WypToImport = wim;
				Func.Start(Act_Waypoints.class);
						return true; }
	}
	
	if(item.getItemId()==R.id.mm_cancel && Pick) { finish(); return true; }
	
	if(item.getItemId()==R.id.mm_ok && Pick) { 
																						if(svp!=null) {
																									StreetViewPanoramaLocation svpl = svp.getLocation();
																									// No panorama at this spot: nothing to pick
																									if(svpl!=null) {
																									WAYPOINT wim = new WAYPOINT(
																													svpl.position.longitude,
																													svpl.position.latitude,0.0); 
																							
																									Act_Map.WypFromSV = wim;

																									finish();
																									}
																						}
	return true; }
	
	if(item.getItemId()==R.id.mm_compass)
	{
		if(Settings.CompassMode==2 || Settings.CompassMode==1) ForceCompassUpdate();
		else 
		{
			// Auto mode with Func.cs null and no usable GPS bearing calls GetOr(true), then
			// updates 1.5 s later and calls GetOr(false). The Timer fires off the UI thread, hence
			// runOnUiThread.
			if(Func.cs==null && (GpsInformation.Current.p.Bearing==0 || !(GpsInformation.Current.p.speed.SpK>0)))
			{	
				Func.GetOr(true);
			
				final Timer timer = new Timer();
		        timer.schedule(new TimerTask() { public void run() { timer.cancel(); runOnUiThread(new Runnable() { public void run() { ForceCompassUpdate();
		        																																		  	Func.GetOr(false);}});
		      	} }, 1500);
			}
			else
			ForceCompassUpdate(); 
		}
	return true;}
				
return false; }
	
	@Override
	public void OnGPSUpdate(Location location)
	{
		super.OnGPSUpdate(location);
		
		if(MovingPaused>0) return;
		
		ViewTextInformation tx = (ViewTextInformation)findViewById(R.id.text);		
		if(tx!=null)  {
			if(NavTo==null && PlayTo==null) tx.postInvalidate();
		}
		
		// Follows the fix unless paused or a track or waypoint is shown.
		if(NavTo==null && PlayTo==null) {
		svp.setPosition(new LatLng(GpsInformation.Current.p.y,GpsInformation.Current.p.x));
		SetBearing(GpsInformation.Current.p.Bearing);
		}
	}
}
