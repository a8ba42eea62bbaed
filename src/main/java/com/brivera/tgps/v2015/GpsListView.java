/*
 * ListView that can sit in a GpsActivity layout and receive its GPS and compass updates; both
 * hooks do nothing here.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ListView;

public class GpsListView extends ListView
{
    public GpsListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
	
	void OnGPSUpdate(final Location location)
	{
	}
	
	public void OnCompassUpdate()
	{
	}

}
