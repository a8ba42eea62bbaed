package com.brivera.tgps.v2015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WpProximity extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			Bundle info = intent.getExtras();
			if (info!=null){
				boolean entering=info.getBoolean("entering");
				String WaypointName=info.getString("n");	
				if (WaypointName!=null){
					Act_Main.WAYPOINTPROXIMITYALARM wp=Func.FindProximityAlarmByName(WaypointName);
					if (wp!=null){
						// Type 0: both directions, 1: entering only, 2: leaving only
						if (wp.Type==0) Func.not(context, WaypointName);
						if ((wp.Type==1)&&(entering)) Func.not(context, WaypointName);
						if ((wp.Type==2)&&(!entering)) Func.not(context, WaypointName);
						
						// A leaving alert stays past the arrival; otherwise every alert with that
						// name is removed, so it fires at most once.
						if ((wp.Type!=2)||(!entering)) GpsInformation.DisableAllProximityAlerts(WaypointName);
					}
				}
				
				// getInt returns 0 when the extra is absent, so only an explicit 1 counts.
				int IsTrackNotification=info.getInt("track_noti");
				if (IsTrackNotification==1){
					if(entering){
						Running.PlayTerm=0;
					}
				}
			}
		}
	}
}
