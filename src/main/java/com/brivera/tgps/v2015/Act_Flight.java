/*
 * Shows the flight screen with its text view in mode 6 and the shared background. ct holds the
 * running instance from onCreate until onDestroy, so other code can reach the screen only while it
 * exists.
 */
package com.brivera.tgps.v2015;

import android.os.Bundle;
import android.view.ViewGroup;

public class Act_Flight extends GpsActivity  
{	
	
	public static Act_Flight ct = null;
	
	 @Override 
	  protected void onDestroy()
	  {
		 super.onDestroy();  
		 ct = null;
	  }
	
	@Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        
        ct = this;
        Func.Localize(this);
        setContentView(R.layout.flight);
        
        ViewTextInformation vt = (ViewTextInformation)findViewById(R.id.text);
        if (vt != null)
        {
        	vt.mode = 6;        	
        }        
        
        ViewGroup p = (ViewGroup)findViewById(R.id.layout);
        if (p != null)
        {
              p.setBackgroundColor(Settings.BGColor);	                
              // Replaces the colour background set on the previous line with the shared drawable.
              p.setBackgroundDrawable(Act_Main.bgd);
        }
    }
	
	  
	
}
