/*
 * Holds one route as an ordered list of WAYPOINT objects plus a position index, route totals and
 * the map overlays drawn for it. TRACKINFO carries per-file summary data with an optional
 * preloaded TRACK.
 */
package com.brivera.tgps.v2015;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

public class TRACK {

	public ArrayList<WAYPOINT> 	w =  new ArrayList<WAYPOINT>(0);		
	public int					cpos;

    public int GoogleDistance=0;
	public int GoogleTime=0;
	public int ZoneMode=0;
    public String Summary=null;
	public String Warnings=null;

	public boolean	PlayingTrackInMap = false; 
	
	public String    AbsPath = "";
	
	public TRACK(){
		w = new ArrayList<WAYPOINT>(0);
		cpos = 0;
		PlayingTrackInMap = false;
        GoogleDistance = 0;
		GoogleTime = 0;
		ZoneMode = 0;
	}

	/**
	 * Copies the waypoint list into a new ArrayList, so both tracks share the same WAYPOINT
	 * objects. Summary, Warnings, AbsPath and the overlays are not copied, and playback starts
	 * off.
	 */
	public TRACK( TRACK x ){
		if ( x.w != null )
			w = new ArrayList<WAYPOINT>( x.w );
			else w = new ArrayList<WAYPOINT>(0);
		cpos = x.cpos;
		PlayingTrackInMap = false;
		GoogleDistance = x.GoogleDistance;
		GoogleTime = x.GoogleTime;
		ZoneMode = x.ZoneMode;
	}		
		
	
	public ArrayList<Polyline>	poly = null;
	public Polygon              polyg= null;
	
	/**
	 * Returns true as soon as any waypoint carries directions in either form; an empty track
	 * returns false.
	 */
	public boolean HasDirections(){
		for ( WAYPOINT ww : w ){
			if ( ww.directionshtml != null || ww.directions != null )
				return true;
		}			
		return false;
	}
	
public static class TRACKINFO {	
	public String fn;
	public String wav_file = null;
	public TRACK Preload = null; // Preloaded TRACK object
	public double Length2D = 0; // Length of track, 2D
	public double Length3D = 0; // Length of track, 3D
	public int npts=0; // number of points in the track	
}
	     
};
