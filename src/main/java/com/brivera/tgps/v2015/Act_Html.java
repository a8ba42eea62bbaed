/*
 * Shows HTML handed over in the static s, optionally together with a Google map that draws the
 * static AlsoTrack. A caller sets s, AlsoMap and AlsoTrack before starting the activity; onPause
 * clears all three, and onCreate finishes at once when s is null or empty. The page can call
 * JSInterface.select with "x|y[|id]" to move the map and a single marker to that point.
 */
package com.brivera.tgps.v2015;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

public class Act_Html extends GpsActivity
{			
  /**
   * Static inputs read in onCreate, so they must be set before the activity starts.
   */
  public static String s = "";	
  public static boolean AlsoMap = false;
  public static TRACK AlsoTrack = null;
  
	ArrayList<Polyline> trackLines = null;
	Marker marker = null;
	
	int CurWyp = 0;
	
	public GoogleMap mMap=null;
	
	@Override
    public boolean onCreateOptionsMenu(Menu m) 
    { 
       return true; 
    } 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
      return true; 
    } 
	
	// Loads the HTML on the UI thread
	public static void wbl3(final Activity activity, final WebView webView, final String html, final String baseUrl) 
	{
     if ((webView==null) || (activity==null))  
    	 return;	 
	    
         if (!(Looper.getMainLooper().getThread() == Thread.currentThread())) 
         {
        	 activity.runOnUiThread(new Runnable() 
        	 {
                 public void run() 
                 {
                	 webView.loadDataWithBaseURL(baseUrl, html,"text/html", "UTF-8", null);
                 }
             });
        	 
          } 
         else    	 
        	    webView.loadDataWithBaseURL(baseUrl, html,"text/html", "UTF-8", null);
	}	
	
	@Override
	  public void onConfigurationChanged(Configuration newConfig)
	         {
	                 super.onConfigurationChanged(newConfig);
	         }
	           
	  @Override
	    public void onPause() 
	    {
	        super.onPause();
	        // Clearing the inputs here means that if the activity is recreated later without new
	        // values, s is empty and onCreate finishes.
	        AlsoTrack = null;
	        AlsoMap = false;
	        s = "";
	    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {        
    	
        super.onCreate(savedInstanceState); 
        
        Func.Localize(this);
        
        if (AlsoMap)
        	setContentView(R.layout.mapandhtml);
        else
             setContentView(R.layout.help); 
        
        setUpMapIfNeeded();
                
        WebView wb = (WebView)findViewById(R.id.web1);
        // Finishes when s is null or empty, because there is nothing to display.
        if ((wb != null) && (s != null))
         if (s.length() != 0)
         {        	 
        	 wb.getSettings().setJavaScriptEnabled(true);
        	 
        	 JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        	 wb.addJavascriptInterface(jsInterface, "JSInterface");
        	 
        	 wbl3(this, wb, s,null);
         }
         else
           finish();	
       else
  	     finish();	   
    }
    
    /**
     * The first call requests the map asynchronously; the callback stores mMap and calls this
     * method again. On that second pass the track is drawn, and the camera jumps to the track's
     * first point when the track has any points.
     */
    private void setUpMapIfNeeded() 
	{
	  if (mMap == null)
	  {      
		  MapFragment fr = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
	      fr.getMapAsync(new OnMapReadyCallback() 
		  {
		       public void onMapReady(GoogleMap googleMap) 
		        {	            
		          mMap = googleMap;
		          setUpMapIfNeeded();
		        }
		  });
	  }     
	  if (mMap != null)
   	  if (AlsoTrack!=null)
   	  {
   	       trackLines = Act_Map.AddTrack(mMap, AlsoTrack,false,false);
		   if (AlsoTrack.w.size() > 0)
	          GoTo(AlsoTrack.w.get(0).x, AlsoTrack.w.get(0).y, true, true);
   	  }    	   	   	   	 	 
    }

   
      public void GoTo(double x, double y, boolean Quick, boolean Z)
	{
	  // A zero x or y is treated as no position, so a point such as (0, 45) leaves the camera
	  // where it is.
	  if ((x != 0.0) && (y != 0.0))
	  {
		   CameraPosition ec = mMap.getCameraPosition();	
		   float bearing = ec.bearing;		   		   
		   
		   float zoom = ec.zoom;
		   // The zoom is raised to 10 only when Z is set and the current zoom is below 10;
		   // otherwise the current zoom, tilt and bearing are kept.
		   if (zoom<10)
		     if (Z)
			   zoom = 10;
		   
		   CameraPosition cameraPosition = new CameraPosition.Builder()
		   .target(new LatLng(y, x)) // Sets the center of the map
		   .zoom(zoom)      // Sets the zoom		   
		   .tilt(ec.tilt)   // Keeps the current tilt
		   .bearing(bearing)	   
		   .build();                   // Creates a CameraPosition from the builder
          
         if (Quick)
    	    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
         else
		    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		    
	  } 	
	}
      
    public class JavaScriptInterface 
    {
	        private Act_Html activity; 
	 
	        public JavaScriptInterface(Act_Html activiy) 
	        {
	            this.activity = activiy;
	        }
	 
	         @JavascriptInterface
	        public void select(final String s) 
	        {
	        	activity.runOnUiThread(new Runnable() 
	        	{
	        	  public void run() 
	        	  {
	        		  try
	        		  {	        			  
                         // Format: x|y[|waypoint id]
                         String[] a = s.split("\\|");						
						 WAYPOINT wy = new WAYPOINT();
						 wy.x = Float.valueOf(a[0]);
						 wy.y = Float.valueOf(a[1]);

									
						 if (a.length>2)
						 {
							 CurWyp = Func.iv(a[2]);
						 }
						 
	        		    GoTo(wy.x, wy.y, false, false);	
	        		    
	        		    // The previous marker is removed first, so only one marker is shown at a
	        		    // time.
	        		    if (marker != null)
	        		    	 marker.remove();
	        		    marker = Act_Map.AddWaypoint(mMap, wy, 0, 0, false, 0);
	        		  } catch(Throwable t)
	        		  { t.printStackTrace();
	        		  }
	        	  }
	        	});
	        } 
	
    }    
	
}
