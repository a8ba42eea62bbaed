package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;

// Running a compass needed functions
public class Running {

	public static boolean 	Running3D = false;
	public static TRACK		RunningTrack = null;		// Empty for not running
	/**
	 * RunningEnd also treats 3 as a mode and clears the track without saving.
	 */
	public static int		RunningMethod = 0;			// 0 for not running or RecordDataToFile if 1
	public static int 		PendingCount = 0;
	public static float 	DirectionAngle = 0;
	public static long		TrackStartTime = 0;
	public static double 	TrackKMLength = 0;			// In km (always) of the track so far only
	public static TRACK		nt1000 = null;				// Current working track for split saving
	// Sound calculations
	public static boolean	InNTSaving = false;	
	public static int		MaxPlayTerm = 15;
	public static int		MaxMovement=10;				// Max waypoints to advance
	public static int		PlayTerm = -2;						
	public static PendingIntent pit = null;
	public static int       CposDirs = 0;
	static int 				iResetA=5;
	public static double 	LastDistanceToTargetInUnits = 0;
	public static boolean   HaveMovedWFDA=false;
	static int LimitedSearchesLeft=10;
	
	/**
	 * Makes directions text fit for speech and messages. If a step throws, the text processed so
	 * far is returned.
	 */
	public static String ConvertD2D(String s) {
		// Remove HTML tags and slashes and return
		String s2 = new String(s);
		try {
			// Example: "<b>Go</b> N/E" becomes "Go N E".
			s2 = s2.replaceAll("\\<.*?>",""); // non greedy
			s2 = s2.replace('\\', ' ');
			s2 = s2.replace('/', ' ');
		} catch (Throwable e) {}	
		return s2;
	}
	
	/**
	 * Saves a copy of the recorded points. With no storage root nothing is saved, and the split is
	 * retried after the next recorded point.
	 */
	public static void BeginSplit(Context c) {
		// If not NT is current being NT'd
		if (Running.InNTSaving == false) {
			// TRACK and waypoints duplicate for it
			Running.nt1000 = new TRACK();
			// Shallow copy of the list, so clearing the running points leaves the saved list
			// intact.
			Running.nt1000.w = new ArrayList<WAYPOINT>(Running.RunningTrack.w);
			// File?
			File dir = Func.GetStorageRoot();
			if (dir != null) {
				// Unique Name
				String t=Func.UniqueNameTime(Func.GetTracksRoot().toString(), "", ".xml");				
				// Save
				Act_Tracks.SaveTrack(t, Running.nt1000, null);
				// A null nt1000 while InNTSaving is set tells Record and SplitIf1000 the save
				// finished, and they then clear the running points.
				Running.nt1000=null;
		        // Note that we are doing that
		        Running.InNTSaving = true;
			}
		}
	}
	
	static void SplitIf1000(Activity c) {
		// Are we in a NT 'saving' state?
		if (Running.InNTSaving == true) {
			// null means finished saving ok
			if (Running.nt1000 == null) Running.RunningTrack.w.clear();
			// Not in progress
			Running.InNTSaving = false;
		} else {
			// Not in progress, and the split limit has been reached
			if (Settings.TrackSplitOn1000 && Running.RunningTrack.w.size() >= Settings.RecordSplitMax) BeginSplit(c);
		}
	}

	static void Record(Activity c){
		// null c can happen for many good reasons
		if (c != null) {
			// Saving in progress, do nothing until its finished
			if (Running.InNTSaving == true) {
				// null means finishsaying ok
				if (Running.nt1000 == null) { 
					Running.RunningTrack.w.clear();
					Running.InNTSaving = false;
				}
			} else {
				// Order matters: a zero fix is dropped, a click or every RecordOnMessages-th fix
				// forces a record, slow fixes are dropped unless forced, then a cell, bearing or
				// altitude change records.
				if (Running.RunningTrack != null) {
					// Flags
					boolean ActualRecord=false;			
					// Set up
					GpsInformation C = GpsInformation.Current;
					GpsInformation PR = GpsInformation.PreviousPosition;
					// Ignore if C on zero
					if (C.p.x <= 0.001f && C.p.x >= -0.001f && C.p.y <= 0.001f && C.p.y >= -0.001f) return;
					// TrackOnClick
					if (Settings.RecordOnClick && Settings.RecordOnClicked == true) { ActualRecord=true; Settings.RecordOnClicked = false; }
					if (Settings.RecordOnMessages > 0) {
		    			Settings.RecordOnMessagesReceived++;
		    			// The counter advances for every non-zero fix, even ones dropped later.
		    			if (Settings.RecordOnMessagesReceived >= Settings.RecordOnMessages) { Settings.RecordOnMessagesReceived = 0; ActualRecord = true; }
		    		}
					// TrackChangeSpeed in [Km/H]
					if (ActualRecord == false && C.p.speed.SpKmH < Settings.TrackChangeSpeed && Settings.TrackChangeSpeed > 0) return;					
					// TrackChangeAngle
					float CurB = C.p.Bearing;
					float OldB = PR.p.Bearing;
					if (C.p.CellID != PR.p.CellID) ActualRecord = true;
					else if (Math.abs(CurB - OldB) >= Settings.TrackChangeAngle) ActualRecord = true;					
					else if (Math.abs(C.p.z - PR.p.z) >= Settings.TrackChangeAltitude) ActualRecord = true;										
					// Record
					if (ActualRecord == true) {
						// > 0, get last one (and apply distance to next km)
						if (Running.RunningTrack.w.size() != 0) {
							try {
								WAYPOINT wy = Running.RunningTrack.w.get(Running.RunningTrack.w.size()-1);
								// Measured from the previous last point before the new one is
								// added. A failure only leaves this segment out of the length.
								Running.TrackKMLength+=Func.Len3D(wy, C.p, 0, 0);
							} catch (Throwable e) {}
						}
						// Add the point as is
						Running.RunningTrack.w.add(new WAYPOINT(C.p));
						// Refresh
						if (Act_Map.map != null) {
							Act_Map.map.RefreshRecording();
						}
						// SplitIf1000
						SplitIf1000(c);
					}
				}				
			}
		}
	}
	
	/**
	 * A null wy only removes the current alert. The alert never expires (-1) and takes latitude
	 * first, so y then x.
	 */
	static void PushNotificationWaypoint(Context ct, WAYPOINT wy, float VMeters) {
		try {
			// If we have a proximity point, set it again
			if (Act_Main.g != null) {
				// Remove old first
				if (pit != null) {
					// Cancelling first makes the next getBroadcast build a new PendingIntent,
					// since a differing extra alone would match the old one.
					pit.cancel();					
					Act_Main.g.removeProximityAlert(pit);
					pit = null;
				}
				// Create new
				if (wy != null) {
			        // Tell me when near our destination WPName
			        Intent notificationIntent = new Intent(ct, WpProximity.class);
			        // The wp to notify
			        Bundle bu = new Bundle();      
			        bu.putString("n", wy.n);
			        bu.putInt("track_noti", 1);
		            // Set up
			        notificationIntent.putExtras(bu);
			        // Pending it
			        pit = PendingIntent.getBroadcast(ct, 0, notificationIntent,0);
			        // And register
			        Act_Main.g.addProximityAlert(wy.y, wy.x, VMeters, -1, pit);
			    }
			}
		} catch (Throwable e) { }		
	}
	
	/**
	 * CposDirs holds the index whose directions were last given, so the same step is not announced
	 * twice.
	 */
	static void CPOSChanged_GiveDirections(Activity ct) {
		
		try {
			
			// Probable null (no running method)
			TRACK T=Running.RunningTrack; if (T == null) return;

			// Can only give directions if there is a next
			if (CposDirs < T.w.size() && (T.cpos+1) < T.w.size()) {

				// If the next wypoint does not have directions
				// then we have to check for previous wypoint
				WAYPOINT wy=T.w.get(T.cpos+1);

				// If the current next does not have directions, find an older one
				if (wy.directions == null && wy.directionshtml == null) {

					// Searches back from cpos for the nearest waypoint carrying directions.
					for (int j=T.cpos; j>=0; j--) {
						if (T.w.get(j).directionshtml != null || T.w.get(j).directions != null) {
							// Has directions
							if (j != CposDirs) {
								// Set j as last position giving directions
								CposDirs=j; // an old cpos is not allowed to give directionss
								break;
							} else {
								// It was the last one give directionss, nothing to do
								return;
							}
						}
					}

				}
				else {
					// The next waypoint's own directions, given once
					if (CposDirs == T.cpos+1) return;
					CposDirs=T.cpos+1;
				}

				// Directions
				WAYPOINT wy1 = T.w.get(CposDirs);

				// Display the directions if it has some
				if (wy1.directionshtml != null || wy1.directions != null) {
					if (Act_Map.map != null) {
						// Display TTS directions
						if (wy1.directions != null) Act_Map.map.UpdateTDirections(wy1.directions);
						// Display HTML directions
						if (wy1.directionshtml != null) Act_Map.map.UpdateHDirections(wy1.directionshtml);
					}
					if (Act_Main.ct != null) {
						// The screen prefers the HTML form. Beep, message and speech use the plain
						// form.
						if (wy1.directionshtml != null) Act_Main.ct.UpdateDirections(Html.fromHtml(wy1.directionshtml));
						else if (wy1.directions != null) Act_Main.ct.UpdateDirections(wy1.directions);
					}
					// The beep and the sound
					if (wy1.directions != null) {
						Func.PlayIt(ct, R.raw.directionsbeep);
						String d=ConvertD2D(wy1.directions);
						if (Act_Map.map == null) Func.LongMsg(ct, d);
						// Setting SpeakString hands the text to the speaking thread.
						if (Act_Map.Speaking) TTS.SpeakString=d;
					}
				}

			}

		} catch (Throwable e) {}
	}

	/**
	 * Moves cpos to the nearest waypoint not yet within WpReachMeters, or forward past waypoints
	 * already reached. Returns whether cpos was set.
	 */
	static boolean RecalculateCpos(Activity ct, int j, int max) {
		// For Running
		TRACK T=Running.RunningTrack;
		if (T == null) return false;
		// Current Fix
		GpsInformation C=GpsInformation.Current;
		// Loop all points to find the minimum (*)
		double MinLenKm=0; 
		// -1 means none yet, so the first far waypoint is always taken.
		int MinLenIdx = -1;
		int NewCposMinLen=-1;
		// Stop calculations in max units (if max != 0)
		int maxy = T.w.size();		
        // Example: j 10, max 5 and 100 waypoints scans indexes 10 to 14.
        if (max != 0 && maxy - j > max) maxy = j + max;	        
		// Start speaking if needed
		if (Act_Map.Speaking) {
			try { if (TTS.SpeakString == null) TTS.BeginSpeakingThreadX(ct); } catch (Throwable e) {}
		}
		// Calculate distance
		for (int i=j; i<maxy; i++) {
			// Calculate
			WAYPOINT wy = T.w.get(i);
			double LenKm=Func.LenPP(wy, C.p, 0, Running3D, 0);
			double LenM=LenKm*1000;
			// *
			if (LenKm < MinLenKm || MinLenIdx == -1) { if (LenM > Settings.WpReachMeters) { MinLenKm=LenKm; MinLenIdx=i; } else NewCposMinLen=i; }
		}
		// Set
		boolean Ok=false;
		// cpos does not move onto the last waypoint until it is within reach.
		if (MinLenIdx != -1) {
			// If we are on the last waypoint, and farther than WpReachMeters
			if (MinLenIdx == (T.w.size()-1) && (MinLenKm*1000) > Settings.WpReachMeters) {
				// The last waypoint is not reached yet.
				Func.nop();
			} else {
				Ok=true;
				T.cpos = MinLenIdx;
			}
		}
		// New CposMinLen is for points already reached (so don't calculate again)
		if (NewCposMinLen != -1) {
			// Reached waypoints only move cpos forward.
			if (NewCposMinLen > T.cpos) {
				// Reset
				T.cpos=NewCposMinLen;
				Ok=true;
			}
		}
		// Done
		return Ok;
	}
	
	/**
	 * Looks ahead WpReachSeconds of travel. At 10 m/s and 5 seconds that is 0.05 km, and waypoints
	 * are skipped until the summed distance exceeds it. HaveMovedWFDA marks a target past cpos.
	 */
	static WAYPOINT GetWaypointForDirectionAngle() {
		HaveMovedWFDA = false;
		// Calculate distance to the next
		TRACK T=Running.RunningTrack;
		GpsInformation C=GpsInformation.Current;
		if (T == null) return null;
		// The first point for sure
		if (T.cpos >= T.w.size()) return null;
		// A null return makes CalculateDirectionAngle return 0.
		WAYPOINT wu = T.w.get(T.cpos);
		// There is a WpReachSeconds, check for it
		if (Settings.WpReachSeconds > 1) {
			// If the distance to the current WPP is > the secondly distance to catch, then use that as lookat
			double KMDist=Func.LenPP(C.p, wu, 0, Running3D, 0);
			// Current speed in KM/S
			double KMPerSecond = (C.p.speed.SpMS / 1000);
			// Distance to go in getting WpReachSeconds
			double KMPerWPS=KMPerSecond*Settings.WpReachSeconds;
			// Skip WPP until we reach the distance		
			double TotDist=KMDist;
			for (int j=T.cpos+1; j < T.w.size(); j++) {
				WAYPOINT wa = T.w.get(j);
				TotDist+=wa.DistToNextKM;
				// Have TotDistKM gone far enough?
				if (TotDist > KMPerWPS) return wu;
				wu=wa;
				HaveMovedWFDA=true;
			}
		}
		// Return distance
		return wu;
	}

	/**
	 * Returns meters to the target. It sets PlayTerm to -1 when an announcement is due: at once
	 * when heading away (170 to 190 degrees), otherwise after five off-course calls. With Rep, a
	 * moved target sets 0 so the next Play3 call announces.
	 */
	static double CalculateDirectionAngle(boolean Rep){
		// Calculate distance to the next
		GpsInformation C=GpsInformation.Current;
		// Ok
		WAYPOINT wu = GetWaypointForDirectionAngle();
		if (wu == null) return 0;
		WAYPOINT wx = C.p;
		// Distance
		double DistKM=Func.LenPP(wx, wu, 0, Running3D, 0);
		double DistM=DistKM*1000;
		LastDistanceToTargetInUnits=Func.LenPP(wx, wu, -1, Running3D, DistKM);
		// Just moved here, so dont alarm
		if (HaveMovedWFDA == true && Rep == true) {PlayTerm = 0; return DistM; }
		// Angle
		double Angle = Func.AngleFrom2A(wx, wu) / 0.017453293f; // * 180 / Pi
		// Android formula (cont.)
		if (Angle > 0) DirectionAngle = (float) Angle; 
		else DirectionAngle = 360 + (float) Angle;
		// Adjust DirectionAngle
		while (DirectionAngle > 360) DirectionAngle-=360;
		while (DirectionAngle < 0) DirectionAngle+=360;
		// Within 20 degrees of straight ahead, the off-course count keeps its value.
		if (DirectionAngle > 340 || DirectionAngle < 20) {
			// Good to call
			Func.nop();
			return DistM;
		} else if (DirectionAngle > (180-10) && DirectionAngle < (180+10)) { 
			// IResetA is for when we are around 0, and we pass by 0. 
			iResetA=5;
			PlayTerm=-1;
			return DistM; 
		} else {
			// Decrease
			iResetA--; if (iResetA > 0) return DistM;
		}
		// Ok, call
		PlayTerm = -1;
		iResetA = 5;
		// Done
		return DistM;
	}
	
	/**
	 * -2 starts with a full recalculation, values from 0 count down, and -1 or -3 announce, with
	 * -3 also stepping cpos first. The first LimitedSearchesLeft announcements search only MaxMovement waypoints
	 * ahead.
	 */
	static void Play3(Activity c){
		// Probable null (no running method)
		TRACK T=Running.RunningTrack; if (T == null) return;
		// If we're in NoPlay, keep on
		boolean NextCPos = false; if (Running.PlayTerm == -3) NextCPos=true;
		// -2 after elapsed from StartPlay
		if (Running.PlayTerm==-2) {
			// If waypoint directions, set it back to zero (*)
			PushNotificationWaypoint(c, null, 0);
			RecalculateCpos(c, 0, 0); // * for better detection
			PlayTerm=Running.MaxPlayTerm;
		} else if (Running.PlayTerm >= 0) {
			// Wait		
			CalculateDirectionAngle(true);
			// Hold it at zero for all time
			if (PlayTerm != -1) Running.PlayTerm--;
			// A -1 set by CalculateDirectionAngle is kept so the next call announces.
			return;
		} else {
			// First time, that is what it is (*)
			PushNotificationWaypoint(c, null, 0);
			// Play, and be glad, before changing it
			PlayTerm=Running.MaxPlayTerm;
			// Recalculate CPOS
			if (NextCPos == true) {
				// Next one only if possible
				if (T.cpos < (T.w.size()-2)) {
					// Advanced to the one before the last
					T.cpos++;
				}
			}
			// Move as needed
			if (LimitedSearchesLeft > 0) { RecalculateCpos(c, T.cpos, MaxMovement); LimitedSearchesLeft--; }
			else { LimitedSearchesLeft=0; RecalculateCpos(c, T.cpos, 0); }
		    // Issue events
			CPOSChanged_GiveDirections(c);
			// The Map 
			if (Act_Map.map != null) Act_Map.map.RefreshPlaying();
			// End of playing?
			if (T.cpos >= (T.w.size()-1)) {
				// Since we had two (off only at last point) (*)
				PushNotificationWaypoint(c, null, 0);
				// Reaching the last waypoint clears the alert and ends the run.
				Func.not(c, c.getString(R.string.arrived));
				// End if
				RunningEnd(c, 0, 0);
			}
		}		
	}
	
	/**
	 * Only mode 1 saves, on a background thread. Track and mode are cleared only after a
	 * successful save.
	 */
	public static void RunningEnd(Activity c, int ID, int EndingMode){
		// End any speaking actions as well.
		try { TTS.EndSpeakingX(c); } catch (Throwable e) {}
		// If we were recording track save it
		if (RunningMethod == 1) {
			// Add the last point
			WAYPOINT wylast = new WAYPOINT(GpsInformation.Current.p);
			if (RunningTrack != null && RunningTrack.w != null) {
				// A zero x or y counts as no fix, and an empty track gets no final point.
				if (wylast.x != 0 && wylast.y != 0) {
					if (RunningTrack.w.size() > 0) {
						RunningTrack.w.add(wylast);
					}
				}
			}
			// File name
			final String t=Func.UniqueNameTime(Func.GetTracksRoot().toString(), "rec_", ".xml");				
			// Progress bar
			Func.ShowProgress(c, 0, c.getString(R.string.saving), false);
			// The saving
			new Thread(new Runnable() { public void run() {
				try {
					// Save
					Act_Tracks.SaveTrack(t, RunningTrack, null);
					// End
					Running.RunningTrack=null;
					Running.RunningMethod=0;
				} catch (Throwable e) {
					// Finish
					Func.EndProgress();
					Func.Fail(c);
					// Exit
					return;
				}
				// Finish
				Func.EndProgress();
				// OK
				c.runOnUiThread(new Runnable() { public void run() {					
					// OK is posted to the UI thread.
					Func.OK(c); 
				}});
			}}).start();
		}	
		// NoTtack null
		if (RunningMethod == 3) { RunningMethod=0; RunningTrack=null; }
		// Refresh
		if (Act_Main.ct != null) Act_Main.ct.invalidateOptionsMenu();
		if (Act_Map.map != null) Act_Map.map.invalidateOptionsMenu();
	}
	
	/**
	 * Starts recording mode 1 with a fresh track and length, targeting the current position.
	 */
	static public void BeginRun(Activity a) {
		RunningTrack=new TRACK();				
		Running.TrackStartTime=System.currentTimeMillis();
		Running.TrackKMLength=0;
		Running.RunningMethod=1;
		Act_Map.NavTo=new WAYPOINT(GpsInformation.Current.p);
		Func.StartMap();
		// Refresh
		if (Act_Main.ct != null) Act_Main.ct.invalidateOptionsMenu();		
	}
		
}
