/*
 * Shows the satellites in GpsInformation.Current.Sats both in a ViewSatellites sky view and in a
 * list. The layout is chosen by orientation and rebuilt on each configuration change, which drops
 * the list adapter. OnSatsUpdate can be called from any thread: it moves itself to the UI thread,
 * redraws the sky view, and either refreshes the adapter or creates it if the layout was just
 * rebuilt. The adapter reads the shared satellite list directly instead of keeping its own copy.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Act_Satellites extends GpsActivity
{	
	SatelliteAdapter notes = null;
	
	/**
	 * A new content view brings a new ListView, so notes is cleared. The next OnSatsUpdate then
	 * builds an adapter for the new list.
	 */
	void applyOrientationLayout()
	{			
	    final int orientation = getResources().getConfiguration().orientation;	    	    	    
	    
	    if (orientation==Configuration.ORIENTATION_LANDSCAPE)
	    	setContentView(R.layout.satsh);
	    else
	    	setContentView(R.layout.satsv);

	    notes = null;
	    
		ViewGroup layout = (ViewGroup)findViewById(R.id.layout);
		if (layout!=null)
		{
			layout.setBackgroundColor(Settings.BGColor);	
			layout.setBackgroundDrawable(Act_Main.bgd);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
        Func.Localize(this);
		applyOrientationLayout();        
    }
	
	/**
	 * Position fixes are ignored. This screen redraws only from OnSatsUpdate.
	 */
	@Override
	void OnGPSUpdate(Location loc)
	{}
	
	@Override
	public void onConfigurationChanged(Configuration newconfig)
	{
		super.onConfigurationChanged(newconfig);
		applyOrientationLayout();		
	}		
	
	/**
	 * Resource 0 is passed because getView inflates its own row layout.
	 */
	private void CreateList()
	{   		
        notes = new SatelliteAdapter(this,0);
        
        ListView lv = (ListView)findViewById(R.id.list);
        
        if (lv!=null)        
        {
        	lv.setAdapter(notes);        	                
            registerForContextMenu(lv);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
        }
	}
	
	public void OnSatsUpdate()
	{       
        // Views may only be touched on the main thread, so a call from another thread is posted
        // there and run again.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
             runOnUiThread(new Runnable()
             {
           	 	public void run()
           	 	{
           	 		OnSatsUpdate();
           	 	}
             });
        }
        else
        {
        	ViewSatellites vs = (ViewSatellites)findViewById(R.id.sats);
        	
        	// The list is refreshed or created only when the sky view is found in the current
        	// layout.
        	if (vs!=null)
        	{        		
        		vs.invalidate();
        		        		
        		if (notes!=null)
        			notes.notifyDataSetChanged();
        		else
        			CreateList();
			}
        }
	}    
	
	/**
	 * getCount and getItem read GpsInformation.Current.Sats directly and leave ArrayAdapter's own
	 * storage empty. A change to that list shows only after notifyDataSetChanged.
	 */
	class SatelliteAdapter extends ArrayAdapter<SAT_INFORMATION>
	{		
		public SatelliteAdapter(Context context, int resource)
		{
			super(context, resource);
		}
		
        @Override
        public int getCount()
        {          	
            return (GpsInformation.Current.Sats.size());
        }
 
        @Override
        public SAT_INFORMATION getItem(int position)
        {        	
            return (GpsInformation.Current.Sats.get(position));
        }
 
        public View getView(int position, View convertView, ViewGroup parent)
        {            
        	View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.generalrow, parent, false);
            }             
            SAT_INFORMATION Item = getItem(position);
                  
            ImageView Icon = (ImageView)row.findViewById(R.id.image);
            TextView t1 = (TextView) row.findViewById(R.id.text1);
            TextView t2 = (TextView) row.findViewById(R.id.text2);
                        
            if (Icon!=null)
            {
            	// Satellites used in the fix get a tick. The rest get a night or day icon from
            	// Func.IsNight.
            	if (Item.InFix)
            		Icon.setImageResource(R.drawable.tick2);
            	else if (Func.IsNight())
            		Icon.setImageResource(R.drawable.tb);
            	else
            		Icon.setImageResource(R.drawable.tb2);
            }   
          
            if (t1!=null)
            {            	
            	// For example, Prn 7 with Snr 32.46 reads "7 (32.5 S/N)". String.format uses the
            	// default locale, so the decimal mark can be a comma.
            	t1.setText(String.format("%d (%.1f S/N)", Item.Prn, Item.Snr));
            	if (Item.InFix)
            		t1.setTextColor(Settings.OKColor);
            	else
            		t1.setTextColor(Settings.ErrColor);
            }

            if (t2!=null)
            {
            	t2.setTextColor(Settings.FGColor);
            	// Values are rounded to whole numbers: Az 123.4 and Ele 45.0 give "Az: 123 Ele:
            	// 45".
            	t2.setText(String.format("Az: %.0f Ele: %.0f", Item.Az, Item.Ele));
            }
                        
            return (row);
        }
	}    

	@Override
	public void onCompassUpdate()
	{}    	
}
