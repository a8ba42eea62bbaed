/*
 * Shows a Google map that follows the GPS position, draws saved waypoints from the waypoint XML
 * file and the tracks held in TracksInMap, and hosts three dialogs for building, choosing and
 * reading Google directions. Static fields such as Dir_From, Dir_Middle, Dir_To, DirectionsTracks,
 * Dir_CurrentTrack, NavTo, TrackNavTo and WypFromSV carry state between this activity, its dialog
 * fragments and other screens, and ResumeM consumes them each time the map becomes visible. The
 * map object arrives asynchronously: setUpMapIfNeeded stores it, registers the listeners, then
 * runs FinishMapInit and ResumeM. While InCaptureMode is above zero, map taps become captured
 * points that RecalcCapture turns into a route or a polygon through Google.CreateTrackFromGoogle.
 * The options menu and its handler choose among capture mode, directions mode, a running track and
 * the normal map, in that order of precedence.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brivera.xml.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class  Act_Map extends GpsActivity implements
		GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMyLocationButtonClickListener,
		GoogleMap.OnMapClickListener,
		TouchableWrapper.UpdateMapAfterUserInterection,
		GoogleMap.OnMarkerDragListener,
		LocationSource,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	
	/**
	 * Flipped by the voice menu item; the toast shows the new state, on or off.
	 */
	public static boolean Speaking = false;
	
	/**
	 * Waypoint handed back from another screen; ResumeM copies it into Dir_From when
	 * InCaptureParam is 0 or into Dir_To when it is 1, reopens the directions editor, then sets it
	 * to null so it is used once.
	 */
	public static WAYPOINT WypFromSV = null;

	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy; the dialog
	 * fragments pass it to place picking and waypoint commands.
	 */
	public static Act_Map map = null;
	
	/**
	 * Camera and layer state saved in onPause; ResumeM applies it and then nulls
	 * PrevCameraPosition, so a restore happens once per pause.
	 */
	public static CameraPosition PrevCameraPosition = null;
	public static boolean Was3D    = false;
	public static boolean WasTraffic = true;
	public static int WasType = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * Waypoint to show on the next ResumeM: a marker is added only when its MarkerColor is above
	 * 0, the camera moves to it at zoom 10 or more, and the field is then cleared.
	 */
	public static WAYPOINT NavTo = null;
	
	/**
	 * Dialog listing the turn instructions of one directions track. Set must run before show,
	 * because onCreateDialog reads act and the filtered copy T that Set builds.
	 */
	public static class ShowingDirectionsFragment extends MyDialogFragment implements AdapterView.OnItemClickListener
	{
		Act_Map act = null;
		ListView lv = null;
		Dialog dialog = null;
		TRACK T = new TRACK();
		
	    /**
	     * Copies into T the first point, the last point and every point in between that carries
	     * plain or HTML directions, giving each copy a running total distance. The total is
	     * increased before the point is copied, so each entry's Dist includes its own
	     * DistToNextKM: with DistToNextKM of 0.4, 1.1 and 0.0 and text only on the middle point,
	     * the three entries get Dist 0.4, 1.5 and 1.5.
	     */
	    public void Set(Act_Map a,TRACK TT)
	    {
	    	// Runs before the loop, which reads DistToNextKM and DistToEndKM from the waypoints of
	    	// TT.
	    	Act_Tracks.CalcTrackLen(TT,false);
	    	
	    	T = new TRACK();
	    	T.Summary      = TT.Summary;
	    	T.GoogleDistance = TT.GoogleDistance;
	    	double distkm = 0; //in KM
	    	for (int i=0; i<TT.w.size();i++)
	    	{
	    		WAYPOINT wy = TT.w.get(i);
	    		distkm += wy.DistToNextKM;
	    		
	    		// The first and last points are kept even without text, so the list always shows
	    		// start and end; a one-point track yields a single entry and an empty track yields
	    		// none.
	    		if (i==0 || i==TT.w.size()-1)
	    		{
	    			WAYPOINT w2 = new WAYPOINT(wy);
	    			w2.Dist         = distkm;
	    			w2.DistToEndKM  = wy.DistToEndKM;
	    			T.w.add(w2);
	    		}
	    		else
	    		if (wy.directions!=null || wy.directionshtml != null)
	    		{
	    			WAYPOINT w2 = new WAYPOINT(wy);
	    			w2.Dist         = distkm;
	    			w2.DistToEndKM  = wy.DistToEndKM;
	    			T.w.add(w2);
    			}		    		
	    	}
	    	
	    	act = a;
	    }
	    
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	    	// Builds a full-width dialog whose height is two fifths of the display, pinned to the
	    	// top so the map under it stays in view; on a 1920 pixel tall display the height is
	    	// 768. The layout parameters are applied after show.
	    	dialog = new Dialog(act);		    
		    dialog.setContentView(R.layout.showingdirectionslayout);

		    // GoogleDistance is divided by 1000 before formatting, the same kilometre unit the
		    // Dist values use; 12500 becomes 12.5.
		    String ti = String.format("%s - %s" ,
		    		T.Summary,
					Func.GetDistanceInString(T.GoogleDistance / 1000.0)
					);
		    
		    dialog.setTitle(ti);
		    int color = Color.WHITE;
		    ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.layout);
		    if (vg!=null)
		    	vg.setBackgroundColor(color); 
		    
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dialog.getWindow().getAttributes());
		    lp.width  = WindowManager.LayoutParams.FILL_PARENT;
		    Point size=act.DispSize();
		    int he = size.y;
		    lp.height = he*2/5;
		    lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		    lp.x=0;
		    lp.y=0;
		    
		    dialog.show();
		    dialog.getWindow().setAttributes(lp);
		    
	    	lv = (ListView) dialog.findViewById(R.id.list);
	    	lv.setOnItemClickListener(this);
	    	lv.setFastScrollEnabled(true);
	    	// The adapter's own list stays empty; getCount and getItem read T.w directly, so ReGen
	    	// only needs to signal a redraw.
	    	notes = new Ad(act,0);
	    	lv.setAdapter(notes);
	    	ReGen();
		    
		    return dialog;	    			    	    			    			    		    
	    }
		
		Ad notes = null;
		
		void ReGen()
		{
			notes.notifyDataSetChanged();
		}
		
		/**
		 * Adapter over T.w; rows are inflated from generalrow by getView, so the resource id
		 * passed to the constructor is not used for layout.
		 */
		class Ad extends ArrayAdapter<WAYPOINT>
		{
			public Ad(Context context, int resource) {
				super(context, resource);						
			}

			@Override
		    public int getCount() 
		    {
				return T.w.size();
			}

		    @Override
		    public WAYPOINT getItem(int index) 
		    {
		        return T.w.get(index);
		    }
			
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            View row = convertView;
	            // A recycled row is reused as is; only a missing row is inflated.
	            if (row == null) { row = ((LayoutInflater) getContext().getSystemService(
	              	  Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generalrow, parent, false);            }      	           

	            WAYPOINT Item = getItem(position);

	            ImageView Icon = (ImageView)row.findViewById(R.id.image);
	            TextView t1 = (TextView)row.findViewById(R.id.text1);
	            TextView t2 = (TextView)row.findViewById(R.id.text2);
	            
	            if (Icon != null)
	            {
	            	Icon.setImageResource(R.drawable.tb2);
	            }
	            	            
	            if (t1!=null)
	            {        	
	            	// HTML instructions win over plain text; a point with neither, such as a kept
	            	// first or last point, shows an empty first line.
	            	if (Item.directionshtml!= null)
	            		t1.setText(Html.fromHtml(Item.directionshtml));
		            else
		            	if (Item.directions!= null)
		            		t1.setText(Item.directions);
		            	else
		            		t1.setText("");
	            	t1.setTextColor(Color.BLACK);
	            }
	            
	            if (t2!=null)
	            {	            		            
	            	// Second line shows the running distance from Set followed by the point's
	            	// coordinates.
	            	t2.setText(String.format("%s - %s",
	            			Func.GetDistanceInString(Item.Dist),
		        			Item.ToString(false,true,' ')
		        				));	            				           
	            	t2.setTextColor(Color.BLACK);
	            }
	            
	            return row;
	        }
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Tapping a step animates the camera to it while the dialog stays open.
			WAYPOINT wy = T.w.get(position);
			act.GoTo(wy.x, wy.y, false, false);
		}					
	}
	
	/**
	 * Live breadcrumb trail toggled by the wanderer menu item; while it is non-null each GPS fix
	 * appends the current position, redraws its polyline from scratch and recentres the map.
	 */
	static TRACK WanderingTrack = null;
	
	/**
	 * Dialog listing the alternative routes in DirectionsTracks; picking one draws it and makes it
	 * Dir_CurrentTrack. act must be set before show, as ShowD2F does.
	 */
	public static class CompletedDirectionsFragment extends MyDialogFragment implements AdapterView.OnItemClickListener
	{
		Act_Map act = null;
		ListView lv = null;
		Dialog dialog = null;
		
		class DIT
		{
			TRACK T = null;
			
			String t1 = "";
			String t2 = "";
		}
		
		List<DIT> wlist = new ArrayList<DIT>(0);
		
	    @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	    	dialog = new Dialog(act);		    
		    dialog.setContentView(R.layout.completeddirectionslayout);
		    
		    String ti = act.getString(R.string.google_directions);
		    
		    dialog.setTitle(ti);
		    int color = Color.WHITE;
		    ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.layout);
		    if (vg!=null)
		    	vg.setBackgroundColor(color);
		    
	    	lv = (ListView) dialog.findViewById(R.id.list);
	    	lv.setOnItemClickListener(this);
	    	lv.setFastScrollEnabled(true);
	    	notes = new Ad(act,0);
	    	lv.setAdapter(notes);
	    	ReGen();
		    
		    return dialog;	    			    	    			    			    		    
	    }
		
		Ad notes = null;
		
		/**
		 * Rebuilds one row per route in DirectionsTracks, which must be non-null here: the
		 * summary, then the distance in kilometres from GoogleDistance and a time string from
		 * GoogleTime via SecsToTime.
		 */
		void ReGen()
		{
			wlist.clear();

			for (TRACK T : DirectionsTracks)
			{
				DIT d2 = new DIT();
				d2.t1 = T.Summary;				
				d2.t2 = 
						 
						String.format("%s (%s)",
								Func.GetDistanceInString(T.GoogleDistance / 1000.0),
								Func.SecsToTime(T.GoogleTime)					
								);
				
				wlist.add(d2);
			}
			
			notes.notifyDataSetChanged();
		}
		
		class Ad extends ArrayAdapter<DIT>
		{
			public Ad(Context context, int resource) 
			{
				super(context, resource);						
			}

			@Override
		    public int getCount() 
		    {
				return wlist.size();
			}

		    @Override
		    public DIT getItem(int index) 
		    {
		        return wlist.get(index);
		    }
			
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            View row = convertView;
	            if (row == null) { row = ((LayoutInflater) getContext().getSystemService(
	              	  Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generalrow, parent, false);            }      	           

	            DIT Item = getItem(position);

	            ImageView Icon = (ImageView)row.findViewById(R.id.image);
	            TextView t1 = (TextView)row.findViewById(R.id.text1);
	            TextView t2 = (TextView)row.findViewById(R.id.text2);
	            
	            if (Icon != null)
	            {
	            	Icon.setImageResource(R.drawable.tb2);
	            }
	            	            
	            if (t1!=null)
	            {        	
	            	t1.setText(Item.t1);
	            	t1.setTextColor(Color.BLACK);
	            }
	            
	            if (t2!=null)
	            {	            		            
	            	t2.setText(Item.t2);	            				           
	            	t2.setTextColor(Color.BLACK);
	            }
	            
	            return row;
	        }
			
		}		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			
			// ReAddAll clears the map and redraws waypoints and TracksInMap first, so only the
			// chosen route is drawn on top; its polylines are kept in poly and the camera moves to
			// its first point.
			Dir_CurrentTrack = DirectionsTracks.get(position);
			act.ReAddAll();
			Dir_CurrentTrack.poly = act.AddTrack(Dir_CurrentTrack,false);
			if (Dir_CurrentTrack.w.size() > 0)
			{
				WAYPOINT wy = Dir_CurrentTrack.w.get(0);
				act.GoTo(wy.x, wy.y, false, false);
			}
			dialog.dismiss();
								
		}					
	}	
	
	/**
	 * Track to add on the next ResumeM: a copy goes into TracksInMap, the camera moves to its
	 * first point, and the field is cleared.
	 */
	public static TRACK TrackNavTo = null;
	
	/**
	 * Tracks that ReAddAll and ResumeM redraw after each clear; the clear menu item empties it.
	 */
	public static List<TRACK> TracksInMap = new ArrayList<TRACK>(0);
	
	/**
	 * Marker whose info window was clicked last.
	 */
	Marker mMarker = null; 
	
	/**
	 * Editor for the from point, the via points and the destination, plus travel method, three
	 * avoid flags and language. The Go button requests routes on a background thread and, on
	 * success, swaps this dialog for the route list. act must be set before show, as ShowDF does.
	 */
	public static class DirectionsFragment extends MyDialogFragment implements AdapterView.OnItemClickListener
	{
		Act_Map act = null;
		ListView lv = null;
		List<DIT> wlist = new ArrayList<DIT>(0);
		
		class DIT
		{
			/**
			 * 0 marks the start row, 1 a via row and 2 the destination row; getView picks the icon
			 * and onItemClick the choices from it.
			 */
			int type = 0;
			WAYPOINT wy = null;
			String t1 = "";
			String t2 = "";
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	    	Dialog dialog = new Dialog(act);
	    	// Kept so the pick callbacks can close this dialog before starting another activity.
	    	dlg = dialog;
	    	
		    dialog.setContentView(R.layout.directionslayout);
		    
		    String ti = act.getString(R.string.google_directions);

		    dialog.setTitle(ti);
		    int color = Color.WHITE;
		    ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.layout);
		    if (vg!=null)
		    	vg.setBackgroundColor(color);
		    
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    lp.copyFrom(dialog.getWindow().getAttributes());
		    lp.width  = WindowManager.LayoutParams.FILL_PARENT;
		    Point size=act.DispSize();
		    int he = size.y;
		    // Half the display height, but below 400 pixels the dialog fills the screen: a 720
		    // pixel tall display gives 360, so FILL_PARENT is used, while 1920 gives 960.
		    lp.height = he/2;
		    if (lp.height <400)
		    	lp.height = WindowManager.LayoutParams.FILL_PARENT;
		    
		    dialog.show();
		    dialog.getWindow().setAttributes(lp);
		    
	    	lv = (ListView) dialog.findViewById(R.id.list);
	    	lv.setOnItemClickListener(this);
	    	lv.setFastScrollEnabled(true);
	    	notes = new Ad(act,0);
	    	lv.setAdapter(notes);
	    	
	    	MethodButton = (ImageButton)dialog.findViewById(R.id.methodbutton);
	    	MethodButton.setBackgroundColor(Color.TRANSPARENT);	    
	    	MethodButton.setOnClickListener(new android.view.View.OnClickListener() 
	    	{		    		
    			@Override
    			public void onClick(View v) 
    			{
    			    // Offers four icons in the order car, pedestrian, bicycle, bus; the chosen
    			    // index goes straight into Dir_Method, so this order must match the icon
    			    // mapping at the end of ReGen. A result of -1 means nothing was chosen.
    			    ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
    			    int n = 4;
    			    for (int i=0; i<n;i++)
    			    {
    			    	Func.PickQuestionItem pq0 = new Func.PickQuestionItem();	        			    	
    			    	pq0.s = "";	        			    	
    			    	
    			    	if (i==0) pq0.res =  R.drawable.car32;
    			    	if (i==1) pq0.res =  R.drawable.pedestrian32;
    			    	if (i==2) pq0.res =  R.drawable.bicycle32;
    			    	if (i==3) pq0.res =  R.drawable.bus32;
    			    	
    			    	pq0.fgc = Color.BLACK;
    			    	
    			    	pqs.add(pq0);	        			    	
    			    }

    			    new Func.PickItemFragment().X(act,new Func.PickCompleted(){
						@Override
						public void Done(int pos) 
						{
							if (pos != -1)
							{
								Dir_Method = pos;
								ReGen();								 								
							}								
						} 				    				
    			    }
    			    , "", pqs ,null,null, true ).show(GetFM(), "");
    			}
	    	});	
	    	
    		GoButton = (Button)dialog.findViewById(R.id.gobutton);
    		GoButton.setBackgroundColor(Color.TRANSPARENT);
    		GoButton.setText(act.getString(R.string.go));
    		GoButton.setTextColor(Color.BLUE);
    		
    		GoButton.setOnClickListener(new android.view.View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				// Needs a valid destination; a null or invalid Dir_From is replaced by a copy
    				// of the current GPS position, and without a valid fix the press does nothing.
    				if (Dir_To!=null && Dir_To.IsValid())
    				{    				
	    				if (Dir_From == null || Dir_From.IsValid()==false) 
	    					Dir_From = new WAYPOINT(GpsInformation.Current.p);
    					
	    				if (Dir_From.IsValid())
	    				{
	    					Func.ShowProgress(act,0,act.getString(R.string.google_directions), false);
	    						    					
	    					// The network request runs off the UI thread; Done reaches views only
	    					// through runOnUiThread, and EndProgress is called once
	    					// CreateTrackFromGoogle returns on this thread.
	    					new Thread(new Runnable()
	    					{
	    						@Override
	    						public void run() 
								{
	    							
	    					    	Google.CreateTrackFromGoogle(act,Dir_AvH,Dir_AvT,Dir_AvF,Dir_Method,Dir_From, Dir_Middle, Dir_To,
	    					    			
	    					    			new Google.CreateTrackFromGoogleCompleted()
	    					    			{
	    					    				@Override
	    					    				public void Fail()
	    					    				{
	    					    					
	    					    				}
	    					    				
	    					    				@Override
	    					    				public void Done(final ArrayList<TRACK> TT) 
	    					    				{	    						 
	    					    					// A non-empty result replaces DirectionsTracks,
	    					    					// which switches the options menu to the directions
	    					    					// menu; the editor closes and the route list opens.
	    					    					// A null or empty result shows Func.Fail instead.
	    					    					if (TT!=null && TT.size() != 0)
	    					    					{	    					    					
	    					    						DirectionsTracks = TT;
	    					    						
		    					    				act.runOnUiThread(new Runnable()
	    					        				{
	    					        					@Override
	    					        					public void run() 
	    					        					{	    					    						
	    					        						act.invalidateOptionsMenu();
	    					        						dialog.dismiss();
	    					        						act.ShowD2F();
	    					        					}
		    					    				});
	    					    					}
	    					    					else
	    					    					{	
	    					    						act.runOnUiThread(new Runnable()
	    			        				    		{
	    			        				    			@Override
	    			        				    			public void run() 
	    			        				    			{
	    			        				    				Func.Fail(act);
	    			        				    			}
	    			        				    		});
	    					    					}
	    					    				}
	    					    			});
	    					    	 
											Func.EndProgress();								
	    								}
	    							}).start();	    	
	    				}
    				}	
    			}
    		});
    		
    		// Each of the three letter buttons flips its static flag, which is passed to
    		// CreateTrackFromGoogle, and shows red when the flag is on and gray when off.
    		Av1 = (Button)dialog.findViewById(R.id.avhbutton);
    		Av1.setText("H");
    		Av1.setBackgroundColor(Color.TRANSPARENT);
    		if (Dir_AvH)
    			Av1.setTextColor(Color.RED);
    		else
    			Av1.setTextColor(Color.GRAY);
    		
    		Av1.setOnClickListener(new android.view.View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{	    					    						
					Dir_AvH = !Dir_AvH;
					if (Dir_AvH)
		    			Av1.setTextColor(Color.RED);
		    		else
		    			Av1.setTextColor(Color.GRAY);
				}
    		});
    		
    		Av2 = (Button)dialog.findViewById(R.id.avtbutton);
    		Av2.setText("T");
    		Av2.setBackgroundColor(Color.TRANSPARENT);
    		if (Dir_AvT)
    			Av2.setTextColor(Color.RED);
    		else
    			Av2.setTextColor(Color.GRAY);
    		
    		Av2.setOnClickListener(new android.view.View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{	    					    						
					Dir_AvT = !Dir_AvT;
					if (Dir_AvT)
		    			Av2.setTextColor(Color.RED);
		    		else
		    			Av2.setTextColor(Color.GRAY);
				}
    		});
    		
    		Av3 = (Button)dialog.findViewById(R.id.avfbutton);
    		Av3.setText("F");
    		Av3.setBackgroundColor(Color.TRANSPARENT);
    		if (Dir_AvF)
    			Av3.setTextColor(Color.RED);
    		else
    			Av3.setTextColor(Color.GRAY);
    		
    		Av3.setOnClickListener(new android.view.View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{	    					    						
					Dir_AvF = !Dir_AvF;
					if (Dir_AvF)
		    			Av3.setTextColor(Color.RED);
		    		else
		    			Av3.setTextColor(Color.GRAY);
				}
    		});
    		
    		AvL = (Button)dialog.findViewById(R.id.avlbutton);
    		// Shows the stored googledirlanguage value, "en" when none is stored; the click opens
    		// a text prompt whose answer is stored under that key and shown again.
    		AvL.setText(Func.GetValue("googledirlanguage", "en"));
    		AvL.setBackgroundColor(Color.TRANSPARENT);
    		AvL.setTextColor(Color.GRAY);
    		
    		AvL.setOnClickListener(new android.view.View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
					Func.Alert(act,"Language","",true,true,Func.GetValue("googledirlanguage", "en"),
							new Func.AlertResponse(act)
							{
								@Override
								public void Done(String it)
								{
									Func.PutValue("googledirlanguage",it);
									AvL.setText(Func.GetValue("googledirlanguage", "en"));
								}							
							}
							,null,false,false
							);
				}
    		});
	    	
	    	ReGen();
		    
		    return dialog;	    			    	    			    			    		    
	    }
		
		Ad notes = null;
		ImageButton MethodButton;
		Button GoButton;
		Button Av1;		
		Button Av2;
		Button Av3;
		Button AvL;
		Dialog dlg;
		
		
		/**
		 * Rebuilds the rows: the start row is always first (the current position when Dir_From is
		 * null), then one row per Dir_Middle entry in order, then the destination row, a
		 * placeholder with an empty WAYPOINT when Dir_To is null. A via at list position p is
		 * therefore Dir_Middle index p-1; with two vias the rows are from, via 0, via 1, to at
		 * positions 0 to 3.
		 */
		void ReGen()
		{
			wlist.clear();
			
			DIT d = new DIT();
			d.type = 0;
			if (Dir_From == null)
			{
				d.wy = GpsInformation.Current.p;
				d.t1 = act.getString(R.string.current_position);
				wlist.add(d);
			}
			else
			{
				d.wy = Dir_From;
				d.t1 = Dir_From.n;
				wlist.add(d);
			}				
				
			for (WAYPOINT wy : Dir_Middle)
			{
				DIT d2 = new DIT();
				d2.type = 1;
				d2.wy = wy;
				d2.t1 = wy.n;
				wlist.add(d2);
			}
			
			if (Dir_To != null)
			{
				DIT d2 = new DIT();
				d2.type = 2;
				d2.wy = Dir_To;
				d2.t1 = Dir_To.n;
				wlist.add(d2);					
			}
			else
			{
				DIT d2 = new DIT();
				d2.type = 2;
				d2.wy = new WAYPOINT();
				d2.t1 = getString(R.string.add_destination);
				wlist.add(d2);
			}
			
			notes.notifyDataSetChanged();
			
			// Maps Dir_Method back to the icon in the same order the method picker offers: 0 car,
			// 1 pedestrian, 2 bicycle, 3 bus.
			if (Dir_Method == 3)
				MethodButton.setImageResource(R.drawable.bus32);
			if (Dir_Method == 2)
				MethodButton.setImageResource(R.drawable.bicycle32);
			if (Dir_Method == 1)
				MethodButton.setImageResource(R.drawable.pedestrian32);
			if (Dir_Method == 0)
				MethodButton.setImageResource(R.drawable.car32);
		}
		
		class Ad extends ArrayAdapter<DIT>
		{
			public Ad(Context context, int resource) 
			{
				super(context, resource);						
			}

			@Override
		    public int getCount() 
		    {
				return wlist.size();
			}

		    @Override
		    public DIT getItem(int index) 
		    {
		        return wlist.get(index);
		    }
			
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            View row = convertView;
	            if (row == null) { row = ((LayoutInflater) getContext().getSystemService(
	              	  Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generalrow, parent, false);            }      	           

	            DIT Item = getItem(position);

	            ImageView Icon = (ImageView)row.findViewById(R.id.image);
	            TextView t1 = (TextView)row.findViewById(R.id.text1);
	            TextView t2 = (TextView)row.findViewById(R.id.text2);
	            
	            if (Icon != null)
	            {
	            	if (Item.type==0)
	            		Icon.setImageResource(R.drawable.from);
	            	if (Item.type==1)
	            		Icon.setImageResource(R.drawable.dest);
	            	if (Item.type==2)
	            		Icon.setImageResource(R.drawable.to);
	            }
	            	            
	            if (t1!=null)
	            {        	
	            	t1.setText(Item.t1);
	            	t1.setTextColor(Color.BLACK);
	            }
	            
	            if (t2!=null)
	            {	            		            
	            	t2.setText(Item.t2);
				
	            	// ReGen never fills DIT.t2, so a row whose waypoint is invalid, such as the
	            	// placeholder destination, shows an empty second line.
	            	if (Item.wy!=null && Item.wy.IsValid())
	            		t2.setText(Item.wy.ToString(false,true,' '));	            				           
	            	t2.setTextColor(Color.BLACK);
	            }
	            
	            return row;
	        }
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
		{			
			final DIT d = wlist.get(position);
			
			// The start row offers current position, search, saved waypoint and street view; the
			// picked index selects the branch in Done.
			if (d.type==0)
			{
				int[] x = new int[]{R.string.current_position,R.string.search,R.string.waypoint,R.string.streetview};
				int xl = x.length;
		    	
		    	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
		    	for (int i=0; i<xl;i++)
		    	{
		    		String n = getString(x[i]);
		    		Func.PickQuestionItem pq0 = new Func.PickQuestionItem();	        			    	
			    	pq0.s = n;
			    	pq0.res = R.drawable.tb2;
			    	
			    	pq0.fgc = Color.BLACK;
			    	
			    	pqs.add(pq0);	        			    	    		    		
		    	}
		    	
		    	new Func.PickItemFragment().X(act, new Func.PickCompleted(){
					@Override
					public void Done(int pos) 
					{																
						if (pos != -1)
						{
							// InCaptureParam 0 tells ResumeM to put the waypoint handed back in
							// WypFromSV into Dir_From; the Pick flag is set before the activity
							// starts and this dialog closes first.
							if (pos == 3)
							{
								act.InCaptureParam = 0;
								Act_StreetView.Pick = true;																
								dlg.dismiss();
								Func.Start(Act_StreetView.class);		
							}
							
							if (pos==0)
							{
								// A null Dir_From makes ReGen and the Go button use the current
								// GPS position at that moment.
								Dir_From=null;
								ReGen();								
							}
							
							if (pos==1)
        					{	    						    						
								Func.PickPlaceWithFunction(Act_Map.map, null, new Func.PickPlaceCB()
        						{
									@Override
									public void Ready(Place p) 
									{
										// WAYPOINT takes longitude as x and latitude as y, so the
										// place's coordinates are passed in that order.
										Dir_From = new WAYPOINT(p.getLatLng().longitude,p.getLatLng().latitude);
				    					Dir_From.n = p.getAddress().toString();
				    					ReGen();
									}        							
        						});        							
        					}
							
							else
							if (pos==2)
							{									    						
								MyDialogFragment newFragment = new Act_Waypoints.PickWaypointFragment().X(act,new Act_Waypoints.PickWaypointCompleted()
								{
									@Override
									public void Done(WAYPOINT wy)
									{
										if (wy!=null)
										{
											Dir_From = new WAYPOINT(wy);
											ReGen();
										}
										
									}								
								});
								newFragment.show(GetFragmentManager(act), "wyps");																	    					
							}								
						}								
					} 				    				
			    }
			    , getString(R.string.from_this), pqs ,null,null, true ).show(GetFM(), "");
			}		
			
			if (d.type ==1 || d.type==2)
			{
				// Via and destination rows get the same choices as the start row plus delete at
				// index 4.
				int[] x = new int[]{R.string.current_position,R.string.search,R.string.waypoint,R.string.streetview,R.string.delete};
				int xl = x.length;
		    	
		    	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
		    	for (int i=0; i<xl;i++)
		    	{
		    		String n = getString(x[i]);
		    		Func.PickQuestionItem pq0 = new Func.PickQuestionItem();	        			    	
			    	pq0.s = n;
			    	pq0.res = R.drawable.tb2;
			    	
			    	pq0.fgc = Color.BLACK;
			    	
			    	pqs.add(pq0);	        			    	    		    		
		    	}
		    	
		    	new Func.PickItemFragment().X(act, new Func.PickCompleted(){
					@Override
					public void Done(int pos) 
					{																
						if (pos != -1)
						{						
							if (pos==0) //Current position
							{
								// Only acts with a valid fix; the name is written on the shared
								// current-position object itself before it is copied.
								if (GpsInformation.Current.p.IsValid())
								{    							                                            
		                            GpsInformation.Current.p.n = act.getString(R.string.current_position);
									if (d.type == 2)
										Dir_To = new WAYPOINT(GpsInformation.Current.p);
									
									// position-1 turns the list row into a Dir_Middle index; the
									// guards need position above 0 and the index inside the list,
									// so row 2 needs at least two vias.
									if (d.type == 1 && Dir_Middle.size() > position-1 && position > 0)
										Dir_Middle.set(position-1, new WAYPOINT(GpsInformation.Current.p));
									
									ReGen();
								}								
							}								
							else
							if (pos==1) //from search
        					{	    						    						
								Func.PickPlaceWithFunction(Act_Map.map, null, new Func.PickPlaceCB()
        						{
									@Override
									public void Ready(Place p) 
									{
										WAYPOINT wyp = new WAYPOINT(p.getLatLng().longitude,p.getLatLng().latitude);
				                        wyp.n = p.getAddress().toString();
				                        
										if (d.type == 2)
											Dir_To = new WAYPOINT(wyp);
										
										if (d.type == 1 && Dir_Middle.size() > position-1 && position > 0)
											Dir_Middle.set(position-1, new WAYPOINT(wyp));
										
										ReGen();
									}        							
        						});        							
        					}
							else
							{
								if (pos == 3)
								{
									// InCaptureParam 1 routes the waypoint handed back in
									// WypFromSV into Dir_To on the next ResumeM.
									act.InCaptureParam = 1;
									Act_StreetView.Pick = true;								
									dlg.dismiss();
									Func.Start(Act_StreetView.class);		
								}
										
								if (pos == 4)
								{
									// Deleting the destination brings back the placeholder row;
									// deleting a via removes its entry and moves every later via
									// up one row.
									if (d.type == 2)
										Dir_To = null;
									
									if (d.type == 1 && Dir_Middle.size() > position-1 && position>0)
										Dir_Middle.remove(position-1);
									ReGen();									
								}
								
								if (pos==2)
								{									    						
									MyDialogFragment newFragment = new Act_Waypoints.PickWaypointFragment().X(act,new Act_Waypoints.PickWaypointCompleted()
									{
										@Override
										public void Done(WAYPOINT wy)
										{
											if (wy!=null)
											{
												if (d.type == 2)
													Dir_To = new WAYPOINT(wy);
												
												if (d.type == 1 && Dir_Middle.size() > position-1 && position>0)
													Dir_Middle.set(position-1, new WAYPOINT(wy));
												ReGen();
											}
											
										}								
									});
									
									newFragment.show(GetFragmentManager(act), "wyps");																	    					
								}
							}
						}								
					} 				    				
			    }
			    , getString(R.string.to_this), pqs ,null,null, true ).show(GetFM(), "");
			}
		}					
	}
	
	/**
	 * Routes from the last request; while non-null the directions menu is shown and
	 * onOptionsItemSelected takes its directions branch.
	 */
	public static List<TRACK> DirectionsTracks = null;
	/**
	 * Route picked from DirectionsTracks; the show, street view, run and import items need it
	 * non-null.
	 */
	public static TRACK Dir_CurrentTrack = null;
		
	/**
	 * Travel method index 0 to 3 in the method picker's order, passed to every route request.
	 */
	public static int Dir_Method = 0;
	public static boolean Dir_AvH = false;
	public static boolean Dir_AvT = false;	
	public static boolean Dir_AvF = false;	
	
	/**
	 * Read by ResumeM: with Dir_ShowOnly the map is cleared, the endpoint names are geocoded on a
	 * background thread, their markers are added and the editor opens; otherwise the editor just
	 * opens. Both flags are reset there.
	 */
	public static boolean Dir_Show = false;
	public static boolean Dir_ShowOnly = false;
	
	/**
	 * Null means start from the current GPS position.
	 */
	public static WAYPOINT Dir_From = null;
	public static List<WAYPOINT> Dir_Middle = new ArrayList<WAYPOINT>(0);
	public static WAYPOINT Dir_To = null;
	
	GoogleMap mMap = null;
	MyMap myMap = null;

	/**
	 * 0 is the normal map. 1 captures waypoints, 2 a route through the tapped points, 3 a polygon
	 * and 4 a single point for a directions endpoint. The toggle item cycles 1, 2, 3 and back to 1
	 * and does nothing in mode 4; map taps are captured only while this is above 0.
	 */
	public int InCaptureMode = 0;
	public int InCaptureParam = 0; //used for from and to etc..., used with InCaptureMode = 4
	
	public List<WAYPOINT> CapturedWaypoints = new ArrayList<WAYPOINT>(0);
	public List<TRACK> CapturedTracks = null;
	
	public OnLocationChangedListener olcl = null;
	
	/**
	 * 0 lets GPS fixes move the camera; 1 is set by a touch report with time 0; 2 is a timed pause
	 * that the restore timer resets to 0 after 15 seconds; 3 is set by the lock item and cleared
	 * only by that item or the my-location button.
	 */
	public int MovingPaused = 0;
	
	void MapClear()
	{
		if (mMap!=null)
			mMap.clear();			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) 
	{
		MenuInflater mf = new MenuInflater(getApplication());
	    if (mf != null) 
	    {    	
	    	// Menu choice follows the same precedence as onOptionsItemSelected; in capture mode
	    	// the toggle icon shows what is being captured.
	    	if (InCaptureMode >0)	    			   
	    	{
	    		mf.inflate(R.menu.mapcapture, m);
	    		if (InCaptureMode == 1 || InCaptureMode == 4)
	    		{
	    			MenuItem item = m.findItem(R.id.mm_toggle);
	    			item.setIcon(R.drawable.waypoint);
	    		}
	    		if (InCaptureMode == 2)
	    		{
	    			MenuItem item = m.findItem(R.id.mm_toggle);
	    			item.setIcon(R.drawable.track);
	    		}
	    		if (InCaptureMode == 3)
	    		{
	    			MenuItem item = m.findItem(R.id.mm_toggle);
	    			item.setIcon(R.drawable.polygon);
	    		}
	    	}	    
	    	else
	    	if (DirectionsTracks!=null)
	    		mf.inflate(R.menu.mapdirections, m);
	    	else
	    	if (Running.RunningTrack != null && Running.RunningMethod == 3)
	    		mf.inflate(R.menu.maprun, m);
	    	else
	    		mf.inflate(R.menu.map, m);	    	
	    }	    
	    return true;
	}
	
	/**
	 * Mean Earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371000D; //m
	
    /**
     * Returns the polygon's area in square metres for points on a sphere of Earth's radius; fewer
     * than three points give 0.
     */
    public static double calculateAreaOfGPSPolygonOnEarthInSquareMeters(final List<WAYPOINT> locations)
    {
        return calculateAreaOfGPSPolygonOnSphereInSquareMeters(locations, EARTH_RADIUS);
    }

    private static double calculateAreaOfGPSPolygonOnSphereInSquareMeters(final List<WAYPOINT> locations, final double radius)
    {
    	double result = 0.0;
    	
    	if (locations.size() < 3) 
    		result = 0;
    	else
    	{
	        // Holds 2πR, the length of a full great circle, so a degree of latitude is this value
	        // divided by 360, about 111,195 metres for Earth.
	        final double diameter = radius * 2D * Math.PI;
	
	        final List<Double> listY = new ArrayList<Double>();
	        final List<Double> listX = new ArrayList<Double>();
	        final List<Double> listArea = new ArrayList<Double>();
	
	        // calculate segment x and y in meters for each point, relative to the first one
	        final double latitudeRef = locations.get(0).y;
	        final double longitudeRef = locations.get(0).x;
	        // The first vertex is the origin at (0,0) and is not stored; every later vertex is
	        // stored as metres north and east of it.
	        for (int i = 1; i < locations.size(); i++)
	        {
	            final double latitude = locations.get(i).y;
	            final double longitude = locations.get(i).x;
	
	            listY.add(calculateYSegment(latitudeRef, latitude, diameter));
	            listX.add(calculateXSegment(longitudeRef, longitude, latitude, diameter));
	        }
	
	        // calculate areas for each triangle segment
	        for (int i = 1; i < listX.size(); i++)
	        {
	            final double x1 = listX.get(i - 1);
	            final double y1 = listY.get(i - 1);
	            final double x2 = listX.get(i);
	            final double y2 = listY.get(i);
	
	            listArea.add(calculateAreaInSquareMeters(x1, x2, y1, y2));
	        }
	
	        // sum areas of all triangle segments
	        double areasSum = 0;
	        for (final Double area : listArea)
	        {
	            areasSum = areasSum + area;
	        }
	
	        // get absolute value of area, it can't be negative
	        result =  Math.abs(areasSum);
    	}
    	
        return result;
    }

    private static Double calculateAreaInSquareMeters(final double x1, final double x2, final double y1, final double y2)
    {
        // Signed half cross product; its sign follows the winding order, which is why the total is
        // taken as an absolute value.
        return (y1 * x2 - x1 * y2) / 2D; 
    }

    private static double calculateYSegment( final double latitudeRef, final double latitude, final double diameter)
    {
        return (latitude - latitudeRef) * diameter / 360.0;
    }

    private static double calculateXSegment( final double longitudeRef, final double longitude, final double latitude, final double diameter)
    {
        // East-west metres shrink with the cosine of each point's own latitude; at 60 degrees a
        // degree of longitude counts half as much as at the equator.
        return (longitude - longitudeRef) * diameter * Math.cos(Math.toRadians(latitude)) / 360.0;
    }
	
	/**
	 * Two request codes arrive here: Func.PLACE_PICKER_REQUEST_CB stores the place in
	 * Func.LastPlaceWy and calls the pending Func.cbx callback, and PLACE_PICKER_REQUEST, set by
	 * PickPlace, chooses by its stored value: 12 sets Dir_To, 1001 drops a marker and moves the
	 * camera, 1 sets Dir_From. A cancelled picker with code 1 clears Dir_From.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) 
	{
	    if (requestCode == Func.PLACE_PICKER_REQUEST_CB) 
	    {
    		Log.d("tgpsx",String.format("rq: %d, res = %d",requestCode,resultCode));	    					    		

        	if (resultCode == Activity.RESULT_OK)
    		{
	    		Place place = PlacePicker.getPlace(data, Act_Map.this);		    		
		    			    	            		    		
				Func.LastPlaceWy = new WAYPOINT(place);
				if (Func.cbx !=null)
				{				
					Func.cbx.Ready(place);
				}				
        	}        
	    }	    
	    else
	    if (requestCode == PLACE_PICKER_REQUEST) 
	    {
    		Log.d("tgpsx",String.format("rq: %d, res = %d",requestCode,resultCode));	    					    		

        	if (resultCode == Activity.RESULT_OK)
    		{
	    		Place place = PlacePicker.getPlace(data, Act_Map.this);		    		
		    		
	    		if (PLACE_PICKER_REQUEST == 11)
	    		{
	    			if (place!=null)
	    			{
	    				
	    			}
	    		}
	    		
	    		if (PLACE_PICKER_REQUEST == 12)
	    		{
	    			if (place!=null)
	    			{
	    				Dir_To = null;
	    				if (place != null)
	    				{
	    					LatLng ll = place.getLatLng();
	    					if (ll!=null )
	    					{
	    						// Starts from a copy of the current position so the waypoint's
	    						// other fields are filled, then its name and coordinates are
	    						// replaced by the place's.
	    						Dir_To = new WAYPOINT(GpsInformation.Current.p);
	    						Dir_To.n = String.format("%s %s",place.getName(),place.getAddress());
	    						Dir_To.x = ll.longitude;
	    						Dir_To.y = ll.latitude;	    						
	    					}
	    				}
	    				if (dirFrg!=null)
	    					dirFrg.ReGen();
	    			}	    			
	    		}
	    		
	    		if (PLACE_PICKER_REQUEST == 1001)
	    		{
	    			if (place!=null)
	    			{
	    				WAYPOINT wy = new WAYPOINT();
	    				LatLng ll = place.getLatLng();
	    				wy.x = ll.longitude;
	    				wy.y = ll.latitude;
	    				
	    				wy.n = String.format("%s\r\n%s",place.getName(),place.getAddress());
	    				
	    				// Orange draggable marker at 0.9 alpha, then an animated move to it.
	    				Act_Map.this.AddWaypoint(wy, 30.0f, 0.9f,true,0);	    				
	    				Act_Map.this.GoTo(wy.x, wy.y, false, false);	    	    						    				
	    			}	    			
	    		}
	    		
	    		if (PLACE_PICKER_REQUEST == 1)
	    		{
	    			Dir_From = null;
	    			if (place != null)
    				{
    					LatLng ll = place.getLatLng();
    					if (ll!=null )
    					{
    						Dir_From = new WAYPOINT(GpsInformation.Current.p);
    						Dir_From.n = String.format("%s %s",place.getName(),place.getAddress());
    						Dir_From.x = ll.longitude;
    						Dir_From.y = ll.latitude;
    					}
    				}	    			
    				if (dirFrg!=null)
    					dirFrg.ReGen();	    			
	    		}
        	}
	    	else
	    	{
	    		if (PLACE_PICKER_REQUEST == 1)
	    		{
	    			Dir_From = null;
	    			if (dirFrg!=null)
	    				dirFrg.ReGen();	    			
	    		}		    		
	    	}
	    }	        		    		    
	}
	
	/**
	 * Last code passed to PickPlace; onActivityResult reads it to decide what the picked place
	 * becomes. Starts at 1.
	 */
	int PLACE_PICKER_REQUEST = 1;
	
	public void PickPlace(int ppx) { PickPlace(ppx,null);}
	/**
	 * With a waypoint, the picker is limited to a box 0.05 degrees each way around it, about 11 km
	 * tall. Any exception while building or starting the picker leaves no request and no message.
	 */
	public void PickPlace(int ppx, WAYPOINT wy)
	{		
		PLACE_PICKER_REQUEST = ppx;
		
		try
		{
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
			
			if (wy!=null)
			{
				//0.05 degrees each direction
								
				LatLng tl = new LatLng(wy.y -0.05f,wy.x -0.05f);
				LatLng br = new LatLng(wy.y +0.05f,wy.x +0.05f);
				LatLngBounds lb = new LatLngBounds(tl,br);
				builder.setLatLngBounds(lb);
			}			
			
			startActivityForResult(builder.build(Act_Map.this), PLACE_PICKER_REQUEST);
		}
		catch (Exception e)
		{
		}
						
	}
	
	/**
	 * Splits on the same precedence as the menu: capture mode, then directions present, then the
	 * normal map. Returns false only for items the normal branch does not match, including search.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		int id = item.getItemId();		
		boolean RetVal = true;
				
		if (InCaptureMode>0)
		{
			if (id==R.id.mm_toggle)
			{
				// Cycles 1 to 2 to 3 and back to 1; the menu is rebuilt so the toggle icon
				// changes, and the captured points are recomputed for the new mode.
				if (InCaptureMode != 4)
				{
					if (InCaptureMode == 2)
						InCaptureMode = 3;
					else
					if (InCaptureMode == 1)
						InCaptureMode = 2;
					else
						InCaptureMode = 1;
					   
					invalidateOptionsMenu();
					RecalcCapture();
				}	
			}
			else
			{
				if (id == R.id.mm_cancel)
				{
					// Leaves capture mode and redraws the normal map; the captured lists stay
					// until the next capture starts.
					InCaptureMode = 0;
					invalidateOptionsMenu();
					ReAddAll();
				}
				
				if (id == R.id.mm_accept)
				{
					// Mode 4 keeps at most one point because each tap clears the list; that point
					// becomes Dir_From or Dir_To by InCaptureParam and the editor reopens.
					if (InCaptureMode == 4)
					{
						if (InCaptureParam == 0)
						{
							if (CapturedWaypoints.size()>0)
							{
								Dir_From = new WAYPOINT(CapturedWaypoints.get(0));
								ShowDF();
							}
						}							
						
						if (InCaptureParam == 1)
						{
							if (CapturedWaypoints.size()>0)
							{
								Dir_To = new WAYPOINT(CapturedWaypoints.get(0));
								ShowDF();
							}
						}							
					}
					
					if (InCaptureMode==1)
					{
						ViewTextInformation fr = (ViewTextInformation)findViewById(R.id.text);
							if (fr!=null)
							{
								Act_Waypoints.PickWaypointsCommand(this, CapturedWaypoints, fr,1);	
							}	
					}
					
					// Routes and polygons are both handed over as the captured tracks list.
					if (InCaptureMode==2 || InCaptureMode == 3)
					{
						ViewTextInformation fr = (ViewTextInformation)findViewById(R.id.text);
						if (fr!=null)
						{
							Act_Tracks.PickTracksCommand(this, CapturedTracks, fr,false);
						}
					}
					
					// Every accept ends capture mode and redraws the normal map.
					InCaptureMode = 0;
					invalidateOptionsMenu();
					ReAddAll();			
				}
			}			
		}
		else
		if (DirectionsTracks!=null)
		{
			if (id == R.id.mm_directions)
			{
				ShowD2F();
			}
			else
			if (Dir_CurrentTrack!=null && (id == R.id.mm_showdirections || id == R.id.mm_showdirections2))
			{
				ShowingDirectionsFragment newFragment = new ShowingDirectionsFragment();				
				newFragment.Set(this,Dir_CurrentTrack);				
				newFragment.show(GetFragmentManager(this), "sd");
			}
			else
			if (Dir_CurrentTrack!=null && id == R.id.mm_streetview)
			{
				Act_StreetView.PlayTo = Dir_CurrentTrack;
				Func.Start(Act_StreetView.class);
			}
			else
			if (Dir_CurrentTrack!=null && id==R.id.mm_run)
			{
				// Directions are cleared before the redraw so only the started track remains,
				// drawn with the playing colours; lengths are computed before it starts, and the
				// directions view is added if the running track needs it.
				TRACK T = Dir_CurrentTrack;
				
				Dir_CurrentTrack = null;
				DirectionsTracks = null;
				ReAddAll();
				
				AddTrack(T,false,true);					
			
				Act_Tracks.CalcTrackLen(T,false);					
				Func.StartTrack(T);
				AddViewIfRunning();
				invalidateOptionsMenu();

			}
			else
			if (Dir_CurrentTrack!=null && id==R.id.mm_import)
			{
				TRACK T = Dir_CurrentTrack;
				
				Dir_CurrentTrack = null;
				DirectionsTracks = null;
				invalidateOptionsMenu();
				ReAddAll();
				
				// Saves the route under a unique ttr_ file name in the tracks folder.
				String wf = Func.UniqueNameTime(Func.GetTracksRoot().toString(), "ttr_", ".xml");
				Act_Tracks.SaveTrack(wf, T, null);						
			}
			else
			if (id==R.id.mm_cancel)
			{
				Dir_CurrentTrack = null;
				DirectionsTracks = null;
				invalidateOptionsMenu();
				ReAddAll();
			}	    		
		}
		else		
		{
			if (id == R.id.mm_voice)	    		
			{
				Speaking = !Speaking;
				if (Speaking == false)
					Func.Msg(this,getString(R.string.off));
				else
					Func.Msg(this,getString(R.string.on));
	    	
			}					
			else
			if (id == R.id.mm_elevation)	
			{
				double d1 = Google.GetElevation(this, GpsInformation.Current.p);
	    		Func.Msg(this,String.format("%.2f m",d1));
			}
			else
			if (id == R.id.mm_capture)	
			{	    		
				// With a running track of method 3 this item re-routes: when moving faster than
				// 0.2 km/h toward a set destination, a new route starts from the current position
				// and its first result is drawn and started; otherwise the editor opens with
				// Dir_From cleared.
				if (Running.RunningTrack != null && Running.RunningMethod == 3)
				{
					if (GpsInformation.Current.p.speed.SpKmH<=0.2 || Dir_To==null)
					{
						Dir_From = null;
						ShowDF();					
					}
					else
					{					
						Dir_From = new WAYPOINT(GpsInformation.Current.p);
						Func.ShowProgress(this,0,getString(R.string.google_directions), false);
			    						    					
	    				final Activity map = this;
						new Thread(new Runnable()
						{
							@Override
	    					public void run() 
							{
	    					    	Google.CreateTrackFromGoogle(map,Dir_AvH,Dir_AvT,Dir_AvF,Dir_Method,Dir_From, Dir_Middle, Dir_To,
	    					    			
	    					    			new Google.CreateTrackFromGoogleCompleted()
	    					    			{
	    					    				@Override
	    					    				public void Fail()
	    					    				{
	    					    					
	    					    				}
	    					    				
	    					    				@Override
	    					    				public void Done(final ArrayList<TRACK> TT) 
	    					    				{	    						 
	    					    					if (TT!=null && TT.size() != 0)
	    					    					{	
	    					    						map.runOnUiThread(new Runnable()
		    					        				{
		    					        					@Override
		    					        					public void run() 
		    					        					{
		    					        						
		    					    				
		    					        						invalidateOptionsMenu();
		    					    						ReAddAll();
		    					    			                
		    					    			                TRACK T = TT.get(0);
		    					    						
		    					    			                Act_Tracks.CalcTrackLen(T,false);
		    					    					
		    					    			                AddTrack(T,false,true);
		    					    			                							                             	
		    					    			                Func.StartTrack(T);
		    					    			                AddViewIfRunning();	   
		    					    			                
		    					    			                invalidateOptionsMenu();
		    					        					}
			    					    				});
	    					    					}
	    					    				}
	    					    			});
											Func.EndProgress();
	    								}
	    							}).start();
					}
				}
				else
				{
					// Otherwise starts waypoint capture with empty lists and a cleared map.
					CapturedWaypoints.clear();
					CapturedTracks = null;
					InCaptureMode = 1;
					invalidateOptionsMenu();
					MapClear();
				}	    					    		     				
			}
			else
			if (id == R.id.mm_directions)	    		
			{
				ShowDF();
			}
			else
			if (id == R.id.mm_lock)
			{
				// Lock toggles between following (0, with an immediate move to the fix) and 3,
				// which only this item or the my-location button clears.
				if (MovingPaused>0)
				{
					MovingPaused=0;
					if (GpsInformation.Current.p.IsValid())
						GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y,false,false);
					Func.Msg(this,getString(R.string.off));
				}
				else
				{
					Func.Msg(this,getString(R.string.on));
					MovingPaused = 3;	    		
				}
			}
			else
			if (id == R.id.mm_streetview)
			{
	    		Func.Start(Act_StreetView.class);
			}
			else
			if (id == R.id.mm_wanderer)
			{
				// Turning the trail off removes its polylines; turning it on starts it from a copy
				// of the current position.
				if (WanderingTrack!=null) 
				{	
					if (WanderingTrack.poly!= null)
					{
					 	for (Polyline p : WanderingTrack.poly)
					 	{
						 	p.remove();	
					 	}
					}
					WanderingTrack = null;
					Func.Msg(this,getString(R.string.off));
		    	}
				else
				{
					WanderingTrack = new TRACK();
					WanderingTrack.w.add(new WAYPOINT(GpsInformation.Current.p));
					WanderingTrack.poly = AddTrack(WanderingTrack,true);
					Func.Msg(this,getString(R.string.on));		    			    		
				}	    		
			}
			else
			if (id == R.id.mm_maptype)
			{
				if (mMap==null) return RetVal;
				
				// Cycles normal, satellite, terrain, hybrid and back to normal.
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				else
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				else
				if (mMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				else
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);				
			}
			else
			if (id == R.id.mm_place)
			{
				PickPlace(1001);
				
			}			
			else
			if (id == R.id.mm_traffic)
			{
				if (mMap.isTrafficEnabled() == false)
				{
			        mMap.setTrafficEnabled(true);
	    			Func.Msg(this,getString(R.string.on));    		
				}
		        else
		        {
		        	mMap.setTrafficEnabled(false);
	    			Func.Msg(this,getString(R.string.off));    		
		        }	        	    		
			}
			else
			if (id == R.id.mm_3d)
			{
				if (mMap.isBuildingsEnabled() == false)
				{					    			
					mMap.setBuildingsEnabled(true);
	    			Func.Msg(this,getString(R.string.on));    		
				}
		        else
		        {
		        	mMap.setBuildingsEnabled(false);
	    			Func.Msg(this,getString(R.string.off));    		
		        }
			}
		    else
		    if (id == R.id.mm_addwaypoint)
		    {
		    	MyDialogFragment newFragment = new Act_Waypoints.PickWaypointFragment().X(this,new Act_Waypoints.PickWaypointCompleted()
		    	{
					@Override
					public void Done(WAYPOINT wy)
					{
						if (wy==null)
							return;
						Act_Map.this.AddWaypoint(wy,0,1);
						Act_Map.this.GoTo(wy.x, wy.y, false, true);
					}		    	
		    	});
		    	newFragment.show(GetFragmentManager(this), "wyps");
		    }
		    else
		    if (id == R.id.mm_addtrack)
		    {
		    	// The file is loaded on a background thread; a track needs more than one point,
		    	// gets its first point named from the file item, is added to TracksInMap so
		    	// redraws keep it, and is drawn on the UI thread.
		    	final Activity map = this;
		    	
		    	Act_Tracks.PickFileFragment pff = new Act_Tracks.PickFileFragment().X(this,new Act_Tracks.PickFileCompleted()
		    	{
	    			@Override
					public void Done(final File f)
					{
	    				if (f==null) return;
	    				
	    				new Thread(new Runnable()
						{
							@Override
							public void run()
							{
					    		
					    		Func.ShowProgress(map,1,map.getString(R.string.loading),true);
		    		    		
					    		final TRACK T = Act_Tracks.LoadTrack(f.toString());
		    		    		
		    		    		Func.EndProgress();
		    		    		
		    		    		if (T!=null && T.w.size()>1)
		    		    		{
		    		    			Act_Tracks.TRACKITEM tit = new Act_Tracks.TRACKITEM();
		    		    			tit.f = f.toString();
		    		                T.w.get(0).n = new String(tit.nnext());
		    		    			TracksInMap.add(T);
		    		    			map.runOnUiThread(new Runnable()
		    		    			{
										@Override
										public void run() 
										{
										    AddTrack(T,false);
											Act_Map.this.GoTo(T.w.get(0).x, T.w.get(0).y, false, true);
										}			    		    			
		    		    			});
		    		    		}	    		    		
							}
						}).start();			    				
	    			}
	    		}, Func.GetTracksRoot(),true,false);
		    	pff.show(GetFragmentManager(this), "tracks");
		    }	
		    else
		    if (id == R.id.mm_clear)
		    {
		    	// Empties the tracks list, clears the map and resets both directions endpoints.
		    	TracksInMap.clear();
		    	MapClear();		    	
		    	Dir_From = null;
		    	Dir_To = null;		    	
		    }
		    else
		    {
		    	if (id == R.id.mm_search)
		    	{
		    		Func.PickPlaceWithFunction(this, null, new Func.PickPlaceCB()
					{
						@Override
						public void Ready(Place p) 
						{	    
							// The found place becomes an orange draggable marker and NavTo, and
							// the camera jumps to it at zoom 10 or more.
							WAYPOINT wy = new WAYPOINT(p);
		                       
							AddWaypoint(wy, 30.0f, 0.9f, true,0);
		                    
		                    NavTo = new WAYPOINT(wy);
		                    
		                    GoTo(wy.x, wy.y, true, true);
						}
					});
		    	}
		    	// Unmatched items return false so the system may handle them.
		    	RetVal = false;
			}			
	    }
		
	    return RetVal;
	}

	
  @Override
  public void onDestroy() 
  {
	  // Clears the pause state, the pursuit marker data and the static activity handle set in
	  // onCreate.
	  super.onDestroy();
	  
	  MovingPaused = 0;
	  
	  PursuitPoint = null;
	  
	  map = null;
  }
	
  @Override
  public void onStop() 
  {
	  // Paired with connect in onStart; onCreate also connects once after building the client.
	  mGoogleApiClient.disconnect();
      super.onStop();
  }
  
  @Override
  public void onStart()
	{
		super.onStart();
		mGoogleApiClient.connect();		
	}
	  
	/**
	 * Runs once the map object exists: sets the info view's mode and empty directions, draws the
	 * saved waypoints and adds the directions view if a track is running.
	 */
	void FinishMapInit()
	{			
		ViewTextInformation t1 = (ViewTextInformation) findViewById(R.id.text);
		if (t1!=null)
		{
			t1.mode = 5;
			t1.Directions = "";
		}		
		AddExistingWaypoints();
		
		AddViewIfRunning();
	}
	
	GoogleApiClient mGoogleApiClient = null;
	
  @Override
  protected void onCreate(final Bundle savedInstanceState) 
  {
	  	super.onCreate(savedInstanceState);
	  	Func.Localize(this);
	  	// Wear devices get their own layout.
	  	if (Func.IsWear(this))	  
	  		setContentView(R.layout.mapwear);
	  	else
	  		setContentView(R.layout.map);
	  	
	  	map = this;		   
	  	
	  	// On first creation this only requests the map; the listeners and drawing follow in the
	  	// async callback.
	  	if (mMap==null)
		  setUpMapIfNeeded();	  	
	  	
	  	mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(Places.GEO_DATA_API)
        .addScope(Drive.SCOPE_FILE)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	  	
	  	mGoogleApiClient.connect();	  	
	  	
	}
  
  @Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
	}

	@Override
	public void onConnected(Bundle connectionHint) 
	{
			
	}
  
	/**
	 * Inserts a white TextView with id text3 at the top of the layout, only when none exists yet;
	 * UpdateTDirections and UpdateHDirections write into it.
	 */
	void AddViewIfRunning()
	{
		if (Running.RunningTrack != null 
				&& Running.RunningMethod == 3
				&& Running.RunningTrack.HasDirections()
				)
		{
			try
			{
				TextView tv = (TextView)findViewById(R.id.text3);
		    	if (tv==null)
		    	{
		    		
		    		TextView tv2 = new TextView(this);
		    		tv2.setBackgroundColor(Color.WHITE);
		    		tv2.setTextColor(Color.BLACK);
		    		tv2.setId(R.id.text3);
		    		
		    		
		    		ViewGroup vg = (ViewGroup)findViewById(R.id.layout);
		    		if (vg!=null)	    			 
		    			vg.addView(tv2,0);		    		
		    	}						
			}
			catch (Throwable t) {}
		}		
	}
	  
  /**
   * A zero longitude or latitude is treated as no position and ignored. Bearing and tilt are kept;
   * Z raises the zoom to at least 10, and Quick jumps instead of animating.
   */
  public void GoTo(final double x,final double y, boolean Quick, boolean Z)
  {  
	  if (x==0 || y==0) return;
	  if (mMap==null) return;
	  
	  CameraPosition ec = mMap.getCameraPosition();	  
	  float bearing = ec.bearing;
	  
	  float zoom = ec.zoom;
	  if (zoom<10 && Z)
		  zoom = 10;
	  
	  CameraPosition cameraPosition = new CameraPosition.Builder()
	  	.target(new LatLng(y, x))
	    .zoom(zoom)         // Sets the zoom
	    .tilt(ec.tilt)      // Keeps the current tilt
	    .bearing(bearing)                // Keeps the current bearing
	    .build();                   // Creates a CameraPosition from the builder

	  if (Quick)
		  mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	  else
		  mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
  }

  @Override
  protected void onPause() 
  {
	  super.onPause();
	  if (mMap!=null)
	  {
		  // Saved here and restored once by ResumeM.
		  PrevCameraPosition = mMap.getCameraPosition();
		  WasTraffic = mMap.isTrafficEnabled();
		  Was3D      = mMap.isBuildingsEnabled();
	      WasType = mMap.getMapType();
	  }	  			
  }
  
  DirectionsFragment dirFrg = null;
  
  /**
   * Kept in dirFrg so onActivityResult can refresh the open editor.
   */
  public void ShowDF() 
  {
	  dirFrg = new DirectionsFragment();				
	  	dirFrg.act = this;								  			    				
	    dirFrg.show(GetFragmentManager(this), "df");
  }

  public void ShowD2F() 
  {
	  CompletedDirectionsFragment newFragment = new CompletedDirectionsFragment();				
	  newFragment.act = this;								  			    				
	  newFragment.show(GetFragmentManager(this), "df");
  }


  XML xmlwyp = null;
  ArrayList<Marker> SavedMarkers = new ArrayList<Marker>(0);

  /**
   * Clears the map, then redraws the saved waypoints from the cached XML (loaded on first use) and
   * every track in TracksInMap. Markers and polylines held in other fields are removed from view
   * by the clear as well.
   */
  void ReAddAll()
  {  	    	
	  MapClear();
	  	  	
 	  if (xmlwyp==null)
 	 	  xmlwyp = new XML(Func.GetWaypointsXML(false));
	 	  
 	  XML.XMLElement e = xmlwyp.GetRootElement();		    	 
 	  AddAllWaypointsXML(e);			    	 
 	  
 	  for (TRACK t : TracksInMap)
	  {	    		      
   		  AddTrack(t,false,t.PlayingTrackInMap);
	  }	  
  }
  
  /**
   * Applies pending state in a fixed order: restore the camera or centre on the fix, then NavTo,
   * then TrackNavTo, then draw tracks, then WypFromSV, then the running track, then Dir_Show.
   * NavTo and TrackNavTo come after the restore so their camera moves win.
   */
  public void ResumeM()
  {
	  if (mMap==null) return;	    
	  
	  if (PrevCameraPosition == null)
	  {}	  
	  	  
	  if (PrevCameraPosition != null)
	  {
		  mMap.moveCamera(CameraUpdateFactory.newCameraPosition(PrevCameraPosition));
		  mMap.setTrafficEnabled(WasTraffic);
		  mMap.setBuildingsEnabled(Was3D);
		  mMap.setMapType(WasType);
	  }
	  else
	  if (GpsInformation.Current.p.IsValid())
		  GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y,false,false);
	  
	  PrevCameraPosition = null;
	  		  
	  if (NavTo!=null)
	  {	    		   
		  if (NavTo.MarkerColor >0)
		  {
			  AddWaypoint(NavTo, NavTo.MarkerColor, 1.0f);
		  }
		  GoTo(NavTo.x,NavTo.y, false, true);
		  NavTo = null;		    		   
	  }
	  
	  if (TrackNavTo!=null)
	  {
		  // A copy is added so later changes to the handed-over track do not touch what is drawn.
		  TRACK t2 = new TRACK(TrackNavTo);
		  TracksInMap.add(t2);
		  if (TrackNavTo.w.size() > 0)
			  GoTo(TrackNavTo.w.get(0).x,TrackNavTo.w.get(0).y, false, true);
		  TrackNavTo = null;	    		   
	  }
	  
	  for (TRACK t : TracksInMap)
	  {	    		      
   		  AddTrack(t,false,t.PlayingTrackInMap);
	  }
	  
	  if (WypFromSV!= null)
	  {
		  if (InCaptureParam == 0)
		  {
				Dir_From = new WAYPOINT(WypFromSV);
				ShowDF();
		  }
			
		  if (InCaptureParam == 1)
		  {
			  Dir_To = new WAYPOINT(WypFromSV);
			  ShowDF();			  
		  }	
		  WypFromSV = null;
	  }		

	  // Running methods 1, 2 and 3 all redraw the playing track with its progress colours.
	  if (Running.RunningTrack != null)
	  {
		  if (Running.RunningMethod  == 3)
			  RefreshPlaying();		
		
		  if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
			  RefreshPlaying();
		  
	  }
	  	  
	  if (Dir_Show)
	  {
		  if (Dir_ShowOnly)
		  {
			  Dir_Show = false;
			  Dir_ShowOnly = false;
			  MapClear();
			  Func.ShowProgress(this,0,getString(R.string.loading), false);
			  final Act_Map map = this;
			  // Geocoding runs off the UI thread; markers and the editor are posted back to it.
			  new Thread(new Runnable()
			  {
					@Override
					public void run() 
					{
			
				   		if (Dir_From != null)
				   		{		   			
				   			Dir_From.n = Google.GetGeocoding(map,Dir_From);
			   			}
				   		if (Dir_To != null)
				   		{
					   		Dir_To.n = Google.GetGeocoding(map,Dir_To);
				   		}
				   		Func.EndProgress();
				   		runOnUiThread(new Runnable()
				   		{
							@Override
							public void run() 
							{
								if (Dir_From != null) AddWaypoint(Dir_From,0,0.9f);
								if (Dir_To != null)   AddWaypoint(Dir_To,0,0.9f);
								ShowDF();	
							}				   			
				   		});			   		
					}			  								  						
	    		}).start();	
		  }
		  else
		  {
			  ShowDF();
			  Dir_Show = false;  
		  }			  
	  }		 
  }
  
  @Override
  public void onResume() 
  {
	  super.onResume();
	  // When mMap is still null, the async setup path runs the waypoint drawing and ResumeM
	  // instead.
	  if (mMap != null)
	  {
		  // The waypoint file may have changed while the map was behind, so its markers are drawn from it again.
		  for (Marker k : SavedMarkers) k.remove();
		  SavedMarkers.clear();
		  xmlwyp = null;
		  AddExistingWaypoints();
		  ResumeM();
	  }	  	  
  }
  
  /**
   * Runs twice: the first call asks the fragment for the map, and the callback stores it and calls
   * this again to register listeners, then run FinishMapInit and ResumeM.
   */
  private void setUpMapIfNeeded() 
  {
      // Do a null check to confirm that we have not already instantiated the map.

	  if (mMap == null)
      {
		  MapFragment fr = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		  if (fr!=null)
		  {
		  	  fr.getMapAsync(new OnMapReadyCallback()
			  {
				 @Override
				 public void onMapReady(GoogleMap googleMap) 
				 {
			 		mMap = googleMap;
			 		setUpMapIfNeeded();
				 }
			  });					  	    	  
		  }
      }
	  
	  if (mMap!= null)//Check if we were successful in obtaining the map
      {
    	  // The location layer is fed by this activity through activate and OnGPSUpdate rather
    	  // than by the map's own provider.
    	  mMap.setLocationSource(this);
    	  mMap.setOnCameraChangeListener(this);
    	  mMap.setOnMyLocationButtonClickListener(this);
    	  mMap.setOnMapClickListener(this);    	  
    	  mMap.setOnMarkerDragListener(this);

    	  mMap.setMyLocationEnabled(true);
    	  mMap.setTrafficEnabled(true);
    	  
    	  mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
    	  {
			 	@Override
				public void onInfoWindowClick(Marker marker) 
			 	{
		 			mMarker = marker;
		 			
		 			WAYPOINT wy = new WAYPOINT();				
    				wy.x = mMarker.getPosition().longitude;
    				wy.y = mMarker.getPosition().latitude;
    				wy.n = mMarker.getTitle();
		 			
    				// Saved waypoints are drawn at alpha 1.0 and other markers at 0.9 or below, so
    				// Checked is false above 0.95 and true otherwise.
    				wy.Checked = true;
    				
    				if (mMarker.getAlpha()>0.95)
    					wy.Checked = false;
    				
		 			Act_Waypoints.PickWaypointCommand(map,wy,getWindow().getDecorView().findViewById(android.R.id.content), 1);
			 	}
    	  });

    	  mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()    	  
    	  {    	  
    		  @Override
    		  public boolean onMarkerClick(Marker marker)
    		  {    			  
    			  WAYPOINT wyp = new WAYPOINT();	    				
    			  wyp.x = marker.getPosition().longitude;
    			  wyp.y = marker.getPosition().latitude;
    			  
	    		  // In capture mode every marker tap is consumed; a tap on a captured point's
	    		  // marker removes that point and recomputes the route.
	    		  if (InCaptureMode>0)
	    		  {
	    			  for (int i=0; i<CapturedWaypoints.size();i++)
	    			  {
	    				  WAYPOINT wy = CapturedWaypoints.get(i);				  
	    				  if (wy.gm.equals(marker))
	    				  {
	    					  CapturedWaypoints.remove(i); 
	    					  marker.remove();
	    					  RecalcCapture();
	    					  return true;
	    				  }
	    			  }
	    			  return true;
	    		  }
    			  
    			  String a;
				    			  
    			  // The distance is shown only with a valid fix and a distance above 0; returning
    			  // false lets the map open the info window with the new snippet.
    			  double Dist = Func.Len2D(GpsInformation.Current.p, wyp, 0, 0.0);
    			  if (Dist > 0 && GpsInformation.Current.p.IsValid())
    			  {
    				  a = String.format("%s - %s (Click for more options)" ,
    						  wyp.ToString(false,true,' '),
    						  Func.GetDistanceInString(Dist)
    						  );
    			  }
    			  else
    				  a = String.format("%s (Click for more options)" ,
    						  wyp.ToString(false,true,' ')    				    				    
    						  );
    			  
    			  marker.setSnippet(a);
    			  return false;
    		  }    	  
    	  });

    	  FinishMapInit();

    	  ResumeM();    	  
      }
  }
	  
  public ArrayList<Polyline> AddTrack(TRACK T, boolean NoEndMarker)
  {
	  return AddTrack(T,NoEndMarker,false);
  }
  
  public ArrayList<Polyline> AddTrack(TRACK T, boolean NoEndMarker,boolean PlayingTrack)
  {
	  return AddTrack(mMap,T,NoEndMarker,PlayingTrack);	  
  }
  
  /**
   * Without PlayingTrack, draws every point as one default-coloured polyline. With it, points
   * before T.cpos go blue and the rest red, the red line starting at the last blue point so they
   * join: with cpos 3 and six points, blue covers 0 to 2 and red 2 to 5. A cpos of 0 makes
   * everything red. Returns one or two polylines, or null when the track or map is null.
   */
  public static ArrayList<Polyline>  AddTrack(GoogleMap mMap,TRACK T, boolean NoEndMarker,boolean PlayingTrack)
  {	  
	  if (T == null || mMap == null) return null;
	  
      PolylineOptions r1 = new PolylineOptions();
      if (PlayingTrack)
      {
    	  r1.color(Color.BLUE);    	  
      }
            
      PolylineOptions r2 = new PolylineOptions();
      if (PlayingTrack)
      {
    	  r2.color(Color.RED);    	  
      }
                  
      boolean FirstAdd = true;
      
      WAYPOINT LastX = null;
      for (int i = 0; i < T.w.size(); i++)
      {
    	  WAYPOINT wy = T.w.get(i);    	           
    	  
    	  if (i >= T.cpos && PlayingTrack)
    	  {
    		  if (FirstAdd)
    		  {
    			  FirstAdd = false;
    			  
    			  if (LastX!=null)
    			  	r2.add(LastX.getll());
    			  
    			  LastX = null;
    		  }    		  
    		  r2.add(wy.getll());
    	  }
    	  else
    	  {
    		  r1.add(wy.getll());
    		  LastX = wy;
    	  }
    	      	  
    	  
      }
      
      // The finish marker sits on the last point but takes the first point's name, or "Track" when
      // that is empty.
      if (T.w.size() > 1 && NoEndMarker == false)
      {
      	  WAYPOINT l = new WAYPOINT(T.w.get(T.w.size()-1));
      	  l.n = T.w.get(0).n;
      	  if (l.n == null || l.n.length() == 0)
      		  l.n = "Track";
      	  AddWaypoint(mMap,l, 300.0f, 0.9f,false,R.drawable.markerfinish);
      }
      
      final Polyline polyline1 = mMap.addPolyline(r1);
      
      Polyline polyline2 = null;
      if (PlayingTrack)
      {
    	  polyline2 = mMap.addPolyline(r2);
      }
      
      ArrayList<Polyline> polies = new ArrayList<Polyline>(0);
      polies.add(polyline1);
      if (polyline2!= null)
    	  polies.add(polyline2);      
      
      return polies;
  }
  
  
  /**
   * Polygon counterpart of AddTrack; the map closes the shape itself, and the finish marker uses
   * the same naming rule.
   */
  public com.google.android.gms.maps.model.Polygon AddPolygon(TRACK T, boolean NoEndMarker)
  {	  
	  if (T == null) return null;
	  
      PolygonOptions r = new PolygonOptions();
      
      for (int i = 0; i < T.w.size(); i++)
      {
    	  WAYPOINT wy = T.w.get(i);    	           
    	  r.add(wy.getll());      	  
      }
      
      if (T.w.size() > 1 && NoEndMarker == false)
      {
      	  WAYPOINT l = new WAYPOINT(T.w.get(T.w.size()-1));
      	  l.n = T.w.get(0).n;
      	  if (l.n == null || l.n.length() == 0)
      		  l.n = "Track";
      	  AddWaypoint(l, 300.0f, 0.9f);
      }
      
      return mMap.addPolygon(r);
  }

  public Marker AddWaypoint(WAYPOINT wy,float hue, float Al)
  {
	  return AddWaypoint(wy,hue,Al,false,0);	  
  }
  
  public Marker AddWaypoint(WAYPOINT wy,float hue, float Al, boolean Draggable, int ResIDCustom)
  {
	  return AddWaypoint(mMap,wy,hue,Al,Draggable,ResIDCustom);	  
  }
	  
  /**
   * Returns null for a null or invalid waypoint or a null map. Alpha is applied only strictly
   * between 0 and 1, so 0 and 1.0 give opaque markers; a custom icon wins over hue, and hue 0
   * keeps the default marker.
   */
  public static Marker AddWaypoint(GoogleMap mMap,WAYPOINT wy,float hue, float Al, boolean Draggable, int ResIDCustom)
  {
	  if (wy == null || wy.IsValid() == false) return null;
	  
      MarkerOptions mo = new MarkerOptions();
      
      mo.position(wy.getll())
      .title(wy.n)
      ;
      
      mo.snippet("Click for options");
      mo.draggable(Draggable);
	  
      if (Al > 0 && Al < 1.0f)
          mo.alpha(Al);
      
      if (ResIDCustom>0)
      {
    	  mo.icon(BitmapDescriptorFactory.fromResource(ResIDCustom));
      }
      else
      {
	      if (hue>0)
	    	  mo.icon(BitmapDescriptorFactory.defaultMarker(hue));
      }  
      
      if (mMap!=null)
      {
    	  return mMap.addMarker(mo);
      }
	  return null;
  }
      
  /**
   * Walks the XML tree: categories recurse into their children, other elements become waypoints,
   * and those with SkipMap 0 are drawn draggable at full alpha. Each marker's id is written into
   * the element's mid variable so onMarkerDragEnd can find the element again.
   */
  public void AddAllWaypointsXML(XML.XMLElement e)
  {
	  if (e == null) return;
	  
	  if (Act_Waypoints.IsCategory(e))
	  {
		  int nc = e.GetChildren().size();
			
		  for (int i=0; i<nc;i++)
		  {
			  XML.XMLElement e2 = e.GetChildren().get(i);
			  AddAllWaypointsXML(e2);	
	      }
	  }
	  else
	  {
		  WAYPOINT ee=new WAYPOINT();							
		  ee.FromElement(e);	    		
		  
		  if (ee.SkipMap == 0)
		  {
		  
			  float hue = 0; // default marker
			  
			  if (ee.hue > 0)
				  hue = ee.hue; 

			  
			  Marker m = AddWaypoint(ee,hue,1.0f,true,0);
			  if (m!=null)
			  {
				  SavedMarkers.add(m);
				  XML.XMLVariable e2 = e.FindVariableZ("mid", true);
				  e2.SetValue(m.getId());
			  }  	    				  
		  }	    		  
	  }
  } 

  void  AddExistingWaypoints()
  {
	  	  		
	  // Parses the waypoint file only when no cached copy exists.
	  if (xmlwyp==null)
 	 	 xmlwyp = new XML(Func.GetWaypointsXML(false));
	 	  
	  XML.XMLElement e = xmlwyp.GetRootElement();	  
	  AddAllWaypointsXML(e);		  	  	    
  }
  

  @Override
  public void onCameraChange(CameraPosition arg0) 
  {

  }


	/**
	 * Turns the camera to bearing b instantly, keeping target, zoom and tilt.
	 */
	public void SetBearing(float b)
	{
		if (mMap!=null)
		{
			CameraPosition ec = mMap.getCameraPosition();
			  
	  		CameraPosition cameraPosition = new CameraPosition.Builder()
			  	.target(new LatLng(ec.target.latitude, ec.target.longitude))
			    .zoom(ec.zoom)         // Keeps the current zoom
			    .tilt(ec.tilt)      // Keeps the current tilt
			    .bearing(b)                // Sets the new bearing
			    .build();                   // Creates a CameraPosition from the builder

	        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
  public void SetZoom(int z)
  {
	  CameraPosition ec = mMap.getCameraPosition();

	  CameraPosition cameraPosition = new CameraPosition.Builder()
	  	.target(new LatLng(ec.target.latitude, ec.target.longitude))
	    .zoom(z)         // Sets the zoom
	    .tilt(ec.tilt)      // Keeps the current tilt
	    .bearing(ec.bearing)                // Keeps the current bearing
	    .build();                   // Creates a CameraPosition from the builder

      	mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
  }
  
  /**
   * Compass mode 0 takes the bearing from Func.GetOr only without a valid fix or while not moving;
   * mode 2 always does.
   */
  void ForceCompassUpdate()
  {
	  if (Settings.CompassMode == 0)
	  {
		  if (GpsInformation.Current.p.IsValid() == false || (GpsInformation.Current.p.speed.SpK > 0) == false)	  
			SetBearing(Func.GetOr(true));
	  }
	  
	  if (Settings.CompassMode == 2)
		  SetBearing(Func.GetOr(true));  
  }

  
  @Override
	public void onCompassUpdate() 
	{
	}

  /**
   * Compass mode 0 follows the fix's bearing only while moving; mode 1 uses any reported bearing.
   */
  void UpdateLocationBearing(Location l)
  {
	  if (Settings.CompassMode == 0 && l.hasBearing() && l.hasSpeed() && l.getSpeed()>0)
		  SetBearing(l.getBearing());
	  
	  if (Settings.CompassMode == 1 && l.hasBearing())
		  SetBearing(l.getBearing());
  }  
  
  /**
   * Feeds the fix to the map's location layer, ignoring errors there, and redraws the info view. A
   * wandering trail is rebuilt from scratch and recentred on every fix whatever MovingPaused
   * holds; otherwise the camera follows only when MovingPaused is 0 or less.
   */
  @Override
	public void OnGPSUpdate(Location l) 
	{
		 super.OnGPSUpdate(l);
		  
		  if (olcl!=null)
		  {
			  try
			  {
				  olcl.onLocationChanged(l);
			  }
			  catch (Throwable t)
			  {}
			  
		  }
		  
		  ViewTextInformation t1 = (ViewTextInformation) findViewById(R.id.text);
		  
		  if (t1!=null)
		  	t1.postInvalidate();
		  
		  if (WanderingTrack!=null)
		  {
			  if (WanderingTrack.poly!= null)
			  {
				  for (Polyline p : WanderingTrack.poly)
				  {
					  p.remove();	
				  }	
			  }			  			 
				 
			  WanderingTrack.w.add(new WAYPOINT(GpsInformation.Current.p));
			  WanderingTrack.poly = AddTrack(WanderingTrack,true);
									
			  UpdateLocationBearing(l);
			  GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y,true,false);
		  }
		  else
		  if (MovingPaused <=0)
		  {
			  if (l != null)
			  {
				  GoTo(GpsInformation.Current.p.x, GpsInformation.Current.p.y,true,false);
				  UpdateLocationBearing(l);
			  }
		  }
	}
  
  /**
   * Always resumes following and cancels the restore timer. In compass mode 2 the bearing is set
   * now and true consumes the click; otherwise the bearing is applied after 1.5 seconds and false
   * lets the map also centre on the location.
   */
  @Override
  public boolean onMyLocationButtonClick() 
  {
	  boolean RetVal = true;
	  
	  MovingPaused = 0;
	  
	  if (MovingRestoreTimer != null)
	  {
  		   MovingRestoreTimer.cancel();
  		   MovingRestoreTimer = null;
	  }
	  
	  if (Settings.CompassMode == 2)
	  {
		  ForceCompassUpdate();
	  }
	  else
	  {
		  Func.GetOr(true);
		  	  
		  Timer ti = new Timer();
		  ti.schedule(new TimerTask() 
		  {
			  @Override
			  public void run() 
			  {
				  runOnUiThread(new Runnable()
				  {
					  @Override
				      public void run() 
				      {
				    	  ForceCompassUpdate();
				    	  Func.GetOr(false);
				      }
				  });
			  }				  	  
		  }
		  , 1500); // ms
		  
		  RetVal = false;
	  }

	  return RetVal;
  }

  Timer MovingRestoreTimer = null;
  
  /**
   * Removes the shapes of captured routes and polygons and drops the list; captured waypoint
   * markers stay.
   */
  void  RemoveCaptures()
  {
	  if (CapturedTracks != null)
	  {
		  for (TRACK T : CapturedTracks)
		  {
			  if (T.poly!=null)
			  {
				  for (Polyline p : T.poly)
					  p.remove();
				  
				  T.poly = null;					  
			  }
			  
			  if (T.polyg!=null)
			  {
				  T.polyg.remove();
			  }
		  }
		  CapturedTracks = null;
	  }
  }
  
  /**
   * Modes 1 and 4 only drop route shapes. Modes 2 and 3 with two or more points request a route
   * from the first point to the last through the points in between; with three points the middle
   * list holds just index 1, and with two it is null. Mode 2 draws the route and shows its length;
   * mode 3 draws a polygon and shows its area, such as "12365 m²".
   */
  void RecalcCapture()	  
  {
	  if (InCaptureMode == 1 || InCaptureMode == 4)
	  {
		  RemoveCaptures();
		  return;
	  }

	  if (InCaptureMode == 2 || InCaptureMode == 3)
	  if (CapturedWaypoints.size() > 1)
	  {
		  final Act_Map map = this;		  		  
		  
		  Google.CreateTrackFromGoogleCompleted ccc = new Google.CreateTrackFromGoogleCompleted()
		  {
			  @Override
			  public void Fail()
			  {
				  RemoveCaptures();			  
		 	  }
			  
			  @Override
			  public void Done(ArrayList<TRACK> TT) 
			  {	    		         	          
				  RemoveCaptures();
		          
		          CapturedTracks = TT;		            

		          for (TRACK T : TT)
		          {
		        	  if (InCaptureMode==2)
		        	  {
		        		  T.poly = AddTrack(T,true);
		        		  if (T.w.size() > 1)
		        		  {
		        			  double km = Act_Tracks.CalcTrackLen(T,false);
		        			  Func.LongMsg(map,String.format("%s" , Func.GetDistanceInString(km)));		
		        		  }
		        	  }
		        	  
		        	  if (InCaptureMode==3)
		        	  {
				  			  		    	
		        		  T.polyg = AddPolygon(T,true);
		        		  if (T.w.size() > 1)
		        		  {
				  			double area = calculateAreaOfGPSPolygonOnEarthInSquareMeters(T.w);
		        			  Func.LongMsg(map,String.format("%.0f m\u00b2" , area));
		        		  }
		        	  }
		          }						
			  }
		 };
		 
		 if (CapturedWaypoints.size() == 2)
			 Google.CreateTrackFromGoogle(this,Dir_AvH,Dir_AvT,Dir_AvF,Dir_Method,CapturedWaypoints.get(0), null, CapturedWaypoints.get(1),ccc);
		 else
		 {
			 ArrayList<WAYPOINT> wy2 = new ArrayList<WAYPOINT>(0);
			 for (int i=0; i<CapturedWaypoints.size(); i++)
			 {
				 if (i != 0 && i != CapturedWaypoints.size()-1)
					 wy2.add(CapturedWaypoints.get(i));
			 }
			 Google.CreateTrackFromGoogle(this,Dir_AvH,Dir_AvT,Dir_AvF,Dir_Method,CapturedWaypoints.get(0), wy2, CapturedWaypoints.get(CapturedWaypoints.size()-1),ccc);			 
		 }
		 
		 
	  }
  }
  
  @Override
	public void onMapClick(LatLng latLng) 
	{	    		 		  
		  // Outside capture mode taps are ignored. The geocoded name is also kept in geo, the
		  // marker is stored in wy.gm so marker taps and drags can match the point, and mode 4
		  // keeps only the newest point.
		  if (InCaptureMode > 0)
		  {
			  WAYPOINT wy = new WAYPOINT();
			  wy.x = latLng.longitude;
			  wy.y = latLng.latitude;
			  
			  wy.n = Google.GetGeocoding(this, wy);
			  
			  if (wy.n != null)
				  wy.geo = new String(wy.n);
			  
			  wy.gm = AddWaypoint(wy,0,0.9f,true,0);
			  			  
			  Func.Msg(this, wy.n);
			  
			  if (InCaptureMode == 4)
				  CapturedWaypoints.clear();

			  CapturedWaypoints.add(wy);			  
			  RecalcCapture();			  
		  }
	}
	
	/**
	 * Plain text goes to both the info view and the text3 view; UpdateHDirections sends HTML only
	 * to text3.
	 */
	public void UpdateTDirections(String directions) 
	{			
		ViewTextInformation t1 = (ViewTextInformation) findViewById(R.id.text);
		if (t1!=null)
		{
			t1.Directions = directions;
			t1.invalidate();			
		}
		
		try
		{
			TextView tv = (TextView)findViewById(R.id.text3);
	    	if (tv!=null)
	    		tv.setText(directions);    		    	
		}
		catch (Throwable t) {}		
	}
	
	public void UpdateHDirections(String directions) 
	{		
		try
		{
			TextView tv = (TextView)findViewById(R.id.text3);
	    	if (tv!=null)
	    	{
	    		tv.setText(Html.fromHtml(directions));    		    			    		
	    	}
		}
		catch (Throwable t) {}
	}
	
	@Override
	public void onUpdateMapAfterUserInterection(int totalTouchTime) 
	{
		// Capture mode and the paused states 2 and 3 ignore touch reports.
		if (InCaptureMode>0) return;
		if (MovingPaused>=2) return;
		
		// totalTouchTime of 0 only moves 0 to 1. The check below then sees 1 and starts no
		// timer. A later totalTouchTime above 0 returns 1 to 0.
		if (totalTouchTime==0 && MovingPaused == 0) MovingPaused = 1;
		if (totalTouchTime> 0 && MovingPaused == 1) MovingPaused = 0;
				
		
		// totalTouchTime from 1 to 999 leaves following on. 1000 or more, or below 0, starts the
		// timed pause while in state 0.
		if (totalTouchTime > 0 && totalTouchTime < 1000)
		{}
		else
		{
			if (MovingPaused==0)
			{
				MovingPaused = 2;
				
				if (MovingRestoreTimer != null)
			    {
			    		MovingRestoreTimer.cancel();
			    		MovingRestoreTimer = null;
			    }
				
				// Any older timer is cancelled first so a single timer at a time can reset the
				// state.
				MovingRestoreTimer = new Timer();	
	    		
	    		TimerTask TT = new TimerTask() 
	    		{
	    			@Override
					public void run() 
	    			{
	    				// Runs on the timer's thread and only writes the int, ending the pause.
	    				MovingPaused = 0;
	    			}			
	    		};
	    			
	    		// resume following the location after 15 seconds
	    		MovingRestoreTimer.schedule(TT, 15000);
			}
		}
	}
	
	/**
	 * Polylines of the running track; both refresh methods remove them before drawing again.
	 */
	public static ArrayList<Polyline> PlayingTrackPolyline = null;
	

	/**
	 * A marker is created once at hue 240 and then only moved; the work is posted to the UI thread
	 * so callers on any thread can use it.
	 */
	public static WAYPOINT PursuitPoint = null;
	
	public void UpdatePursuitPoint()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{				
				if (PursuitPoint != null)
				{				
					if (PursuitPoint.gm == null)
					{
						PursuitPoint.gm = Act_Map.this.AddWaypoint(PursuitPoint, 240.0f, 0.9f);
					}
					else
					{
						PursuitPoint.gm.setPosition(new LatLng(PursuitPoint.y,PursuitPoint.x));
					}
				}	
			}
		});		
	}
	
	/**
	 * Draws the running track in one default colour without an end marker; RefreshPlaying draws it
	 * split by progress with the finish marker.
	 */
	public void RefreshRecording()
	{
		if (PlayingTrackPolyline!=null)
		{
			for (Polyline p : PlayingTrackPolyline)
			  	p.remove();
			
			PlayingTrackPolyline = null;
		}
		
		
	   	PlayingTrackPolyline = AddTrack(Running.RunningTrack,true);
	}
	
	public void RefreshPlaying()
	{
		if (PlayingTrackPolyline!=null)
		{
			for (Polyline p : PlayingTrackPolyline)
			  	p.remove();
			
			PlayingTrackPolyline = null;
		}
		
		
	   	PlayingTrackPolyline = AddTrack(Running.RunningTrack,false,true);
	}	
	
	@Override
	public void onMarkerDrag(Marker arg0) 
	{
		
	}



	@Override
	public void onMarkerDragEnd(Marker marker) 
	{
		// In capture mode the dragged point's coordinates and geocoded name are updated and the
		// route recomputed.
		if (InCaptureMode>0)
		{
			for (int i=0; i<CapturedWaypoints.size();i++)
			{
				WAYPOINT wy = CapturedWaypoints.get(i);
				if (wy.gm.equals(marker))
				{
					wy.x = marker.getPosition().longitude;
					wy.y = marker.getPosition().latitude;
					wy.n = Google.GetGeocoding(this, wy);
				}
			}
			
			RecalcCapture();
		}
		else
		{
			
		    // Otherwise finds the first XML element whose mid matches the marker id, ignoring
		    // case, stores the new coordinates, saves the whole file and redraws everything.
		    if (xmlwyp==null)
		 	  xmlwyp = new XML(Func.GetWaypointsXML(false));
			 	  
		    XML.XMLElement e = xmlwyp.GetRootElement();
		    ArrayList<XML.XMLElement> cc = new ArrayList<XML.XMLElement>(0);
		    e.GetAllChildren(cc);			    			   
		    for (int i=0; i<cc.size(); i++)
		    {
		    	XML.XMLElement el = cc.get(i);							    			    			    			
		    	XML.XMLVariable eid = el.FindVariableZ("mid", true);
		    	String d = eid.GetValue();
		    	if (d.equalsIgnoreCase(marker.getId()))
		    	{
		    		WAYPOINT a=new WAYPOINT();
		    	    a.FromElement(el);											    	    
			    	    	
			    	a.x = marker.getPosition().longitude;
			    	a.y = marker.getPosition().latitude;
			    	    	
			    	a.ToElement(el);
			    	    	
			    	xmlwyp.Save(Func.GetWaypointsXML(false));			    	    		
			    	
			    	Func.Msg(this,getString(R.string.ok));
			    	ReAddAll();			    	    	
			    	return;
		    	}
		    }			    			    			    	    
		}
	}



	@Override
	public void onMarkerDragStart(Marker arg0) 
	{
		
	}


	/**
	 * The map's location layer hands over its listener; the last known fix is pushed at once so
	 * the dot shows before the next update.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) 
	{
		olcl = listener;
		if (olcl != null && GpsInformation.Current.loc != null)
		{
			try
			{
				olcl.onLocationChanged(GpsInformation.Current.loc);
			}
			catch (Throwable t)
			{}
		}
	}


	@Override
	public void deactivate() 
	{
		olcl = null;
	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		
	}
}
