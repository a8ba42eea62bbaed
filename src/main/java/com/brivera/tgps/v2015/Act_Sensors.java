/*
 * Lists every sensor that Act_Main.sm reports. Tapping one opens a SensorFragment dialog, which
 * registers a listener for that sensor and shows each value of the latest event as its own row.
 * The listener is removed when the dialog is dismissed. The activity's wlist is shared with the
 * dialog: Set records the sensor's index in it, and a dialog rebuilt by the system uses that index
 * to find its sensor again. Both adapters read their lists directly, so each change is followed by
 * notifyDataSetChanged.
 */
package com.brivera.tgps.v2015;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Act_Sensors extends GpsActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Starts empty, so the adapter reports no rows until CreateList fills it.
	 */
	public List<Sensor> wlist = new ArrayList<Sensor>(0);
	SensorAdapter notes = null;
	
	private void CreateList()
	{
		// The adapter can be made before wlist is filled, because it reads the field on every
		// call.
		notes = new SensorAdapter(this,0);
        
		wlist = Act_Main.sm.getSensorList(Sensor.TYPE_ALL);
		
		// With no sensor list the screen closes at once.
		if (wlist==null)
		{
			finish();
			return;
		}
		
        ListView lv = (ListView)findViewById(R.id.list);
        
        if (lv!=null)        
        {
        	lv.setAdapter(notes);        	                
            registerForContextMenu(lv);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setFastScrollEnabled(true);
            lv.setOnItemClickListener(this);
        }
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	Func.Localize(this);
    	setContentView(R.layout.generallistlayoutnosearch);
    	ViewGroup layout = (ViewGroup)findViewById(R.id.layout);
		layout.setBackgroundColor(Settings.BGColor);

		CreateList();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards against a tap on a row index the adapter no longer has.
		if (position<notes.getCount())
		{
            SensorFragment newFragment = new SensorFragment();
            newFragment.Set(this, notes.getItem(position));
            newFragment.show(GetFragmentManager(this), "sensfrg");
		}
	}
	
	/**
	 * Shows live values for one sensor. Set must be called before show; a dialog restored by the
	 * system takes act and sensor back from its activity and arguments.
	 */
	public static class SensorFragment extends MyDialogFragment implements AdapterView.OnItemClickListener, SensorEventListener
	{
		Act_Sensors act = null;
		ListView lv = null;		
		Sensor sensor = null;
        List<String> wlist = new ArrayList<String>(0);
        SensorValueAdapter notes =  null;
		
		/**
		 * Must be called before the dialog is shown. For example, the third sensor in the list is
		 * stored under "sensor" as 2.
		 */
		public void Set(Act_Sensors activity, Sensor newSensor)
		{
			act = activity;
			sensor = newSensor;
			// Kept in the arguments, so a dialog that the system restores finds its sensor again.
			Bundle b = new Bundle();
			b.putInt("sensor", activity.wlist.indexOf(newSensor));
			setArguments(b);
		}
				
		@Override
		public void onDismiss(DialogInterface df)
		{			
			super.onDismiss(df);

			Act_Main.sm.unregisterListener(this);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// act is null only when the system has recreated the dialog without Set, so both
			// fields come from the activity and the arguments.
			if (act == null)
			{
				act = (Act_Sensors) getActivity();
				sensor = act.wlist.get(getArguments().getInt("sensor"));
			}
			Dialog dialog = new Dialog(act);

			dialog.setContentView(R.layout.generallistlayoutnosearch);
			dialog.setTitle(sensor.getName());
			
			ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.layout);
				
			if (vg!=null)
				vg.setBackgroundColor(Color.WHITE);
			
			// Events arrive at the UI rate until onDismiss unregisters this listener.
			Act_Main.sm.registerListener(this, sensor, android.hardware.SensorManager.SENSOR_DELAY_UI);
						 		    
		    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		    
		    // lp starts as a copy of the window's attributes, so only width and height change.
		    lp.copyFrom(dialog.getWindow().getAttributes());
	
		    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    
		    Point p = act.DispSize();
		    // Half the display height. On a display 1280 tall that is 640. On one 700 tall it is
		    // 350, which is below 400, so the dialog fills the height instead.
		    lp.height = p.y/2;
		    
		    if (lp.height<400)
		    	lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		    
		    dialog.show();
		    dialog.getWindow().setAttributes(lp);
		    
			lv = (ListView) dialog.findViewById(R.id.list);									
			lv.setOnItemClickListener(this);
			lv.setFastScrollEnabled(true);
				
			// The adapter must exist before ReGen, which calls notifyDataSetChanged on it.
			notes = new SensorValueAdapter(act,0);
			lv.setAdapter(notes);			
				            		    	        		                        		    	        		    		    	
			ReGen();
			
			return (dialog);
		}
		
		/**
		 * Empties the value rows. The next onSensorChanged fills them again.
		 */
		void ReGen()
		{
			wlist.clear();
			notes.notifyDataSetChanged();
		}
		
		class SensorValueAdapter extends ArrayAdapter<String>
		{		
			public SensorValueAdapter(Context context, int resource)
			{
				super(context, resource);
			}
			
	        @Override
	        public int getCount()
	        {          	
	            return (wlist.size());
	        }
	 
	        @Override
	        public String getItem(int position)
	        {        	
	            return (wlist.get(position));
	        }
	 
	        public View getView(int position, View convertView, ViewGroup parent)
	        {            
	        	View row = convertView;
	            if (row == null)
	            {
	                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                row = inflater.inflate(R.layout.generalrowsingleline, parent, false);
	            }             
	            String Item = getItem(position);
	                  
	            ImageView Icon = (ImageView)row.findViewById(R.id.image);
	            TextView t1 = (TextView) row.findViewById(R.id.text1);	            
	         	                                     
	           	if (Icon!=null)
	           		Icon.setImageResource(R.drawable.tb2);
	           	
	            if (t1!=null)
	            {	
	            	t1.setText(Item);
	            	t1.setTextColor(Color.BLACK);	            	
	            }
	            	              	            
	            return (row);
	        }
		}    
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		}

		/**
		 * Replaces the whole list on each event, one row per value. Three values give three rows,
		 * and "%f" turns 9.81 into "9.810000" in the default locale.
		 */
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			wlist.clear();

			for (int i=0; i<event.values.length; i++)
			{
				String text = String.format("%f", event.values[i]);
				wlist.add(text);	
			}
			
			notes.notifyDataSetChanged();						
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}		
	}
	
	/**
	 * Reads the activity's wlist directly, so rows follow whatever CreateList stored there.
	 */
	class SensorAdapter extends ArrayAdapter<Sensor>
	{		
		public SensorAdapter(Context context, int resource)
		{
			super(context, resource);
		}
		
        @Override
        public int getCount()
        {          	
            return (wlist.size());
        }
 
        @Override
        public Sensor getItem(int position)
        {        	
            return (wlist.get(position));
        }
 
        public View getView(int position, View convertView, ViewGroup parent)
        {            
        	View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.generalrow, parent, false);
            }             
            Sensor Item = getItem(position);
                  
            ImageView Icon = (ImageView)row.findViewById(R.id.image);
            TextView t1 = (TextView) row.findViewById(R.id.text1);
            TextView t2 = (TextView) row.findViewById(R.id.text2);
                         
            if (Icon!=null)
            {                  		
            	if (Func.IsNight())
            		Icon.setImageResource(R.drawable.tb);
            	else
            		Icon.setImageResource(R.drawable.tb2);
            }   
          
            if (t1!=null)
            {                		            	                			            	            
            	t1.setTextColor(Settings.FGColor);            	
            	t1.setText(Item.getName());
            }            
            
            if (t2!=null)
            {            	
            	// Builds four lines: vendor and version, power draw in mA after the prov_2 label,
            	// maximum range, and resolution.
            	String text = new String("");
            	
            	text += String.format("%s v. %d\r\n", Item.getVendor(), Item.getVersion());
            	text += String.format("%s %.2f mA\r\n", getString(R.string.prov_2), Item.getPower());
            	text += String.format("R: %.2f\r\n", Item.getMaximumRange());
            	text += String.format("RSL: %.2f\r\n", Item.getResolution());            	
            	
            	t2.setTextColor(Settings.FGColor);
            	t2.setText(text);
            }            
                        
            return (row);
        }
	}
}
