/*
 * Draws a round compass dial with a direction arrow, fed by either the GPS bearing or the device
 * compass. Mode 0 uses the compass only while the fix has no bearing or speed, or the speed is
 * zero; mode 1 always uses GPS; mode 2 always uses the compass. With the compass, the letters
 * rotate so N faces north and a two-part needle is drawn. With GPS, the dial stays fixed, the
 * bottom label shows the bearing and a filled arrow points along it. A long press picks the mode,
 * which is saved in Settings.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ViewGPSCompass extends GpsView implements View.OnLongClickListener{

	Paint paint = null;
	Paint.Style sty1 = Paint.Style.STROKE;
	Paint.Style sty2 = Paint.Style.FILL;
	RectF rect = new RectF();
	int Mode = 0; // 0 - Compass if not moving, 1 - GPS direction , 2-compass direction;

	Context context;
	
	public ViewGPSCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
		Mode = Settings.CompassMode;		
		this.context = context;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
    	
    	// Without a compass sensor the view is fixed to GPS mode, and the long-press chooser is
    	// never registered.
    	if ( !CompassSensor.HasCompass( context ) )
    		this.Mode = 1;
    	else
    		setOnLongClickListener( this );    	
	}

    public void PauseCompass(){  
		Func.GetOr( false );
    }

	
	@Override
	public void onDraw( Canvas c ) {
		
		DrawCompass(c);
	}		
	
	public void DrawCompass( Canvas c ) {		
		float wi = c.getWidth();
		float he = c.getHeight();

		rect.right = wi;
		rect.bottom = he;
		rect.top = 0;
		rect.left = 0;

		// Find the radius
		float rad = wi;
		// The dial fits the smaller side; for example, a 300 by 400 view gives a radius of 150,
		// which becomes 145 after the 5-pixel inset below.
		if ( rad > he ) rad = he;
		rad /= 2.f;		
		
		paint.setColor(  Settings.FGColor );
		paint.setStyle( sty1 ); 
		
		float XCenter = wi/2.f;
		float YCenter = he/2.f;
		
		// Rotation center
		c.translate( XCenter, YCenter );
		
	    // Draw the outer ring of the compass
		rad -= 5;
		float psx = paint.getStrokeWidth();
		paint.setStrokeWidth(3);
	    c.drawCircle(0, 0, rad, paint);
	    paint.setStrokeWidth( psx );
	    
	    
	    boolean TakeCompass = false;
	    if ( Mode == 2 ) TakeCompass = true;
	    
	    // Read GPS compass
		float deg = GpsInformation.Current.p.Bearing;
		if ( Mode == 0 )
		if ( lu == null || !lu.hasBearing() || !lu.hasSpeed() || GpsInformation.Current.p.speed.SpK == 0 ) TakeCompass = true;		
		// Func.GetOr(true) supplies the compass heading in degrees, which replaces the GPS
		// bearing.
		if( TakeCompass ) deg = Func.GetOr( true );
		
				
		// Pause internal compass in GPS mode
		if ( Mode == 1 ) Func.GetOr( false );
		
		// Rotate a wheel
		if( TakeCompass ){
	        // Rotate the canvas by the compass reading
	        c.rotate( -deg );  		
		}
        
		// Draw letters N\S\W\E. Remember current transform!
        int TS = 35;
        if ( wi < 500 || he < 500 ) TS = 15;
        paint.setTextSize( TS );
        paint.setStyle( sty2 );
        paint.setTextAlign( Paint.Align.CENTER );
    	c.drawText( "N", -4, -rad+TS+2, paint );
    	c.drawText( "E", rad-TS-2, 0, paint );
    	c.drawText( "W", -rad+TS+2, 0, paint );

		// In GPS mode the S position shows the bearing value instead, since the unrotated dial
		// already has north at the top.
		if( TakeCompass ){	    	
	    	c.drawText( "S", -4, rad-TS-2, paint );
		}
		else{
			// Func.PIDIV is pi/180. For example, 90 degrees shows as 1.57.
			if ( Settings.BearingView == 1 ){  // Radians
				c.drawText( String.format( "%.2f (r)", deg*Func.PIDIV ),-7, rad-15,  paint );				
			}
			else {
				c.drawText( String.format( "%.0f", deg ),-7, rad-15,  paint );
			}
		}
    	
    	paint.setStyle( sty1 );
    	
    	// rotate the canvas back
        if( TakeCompass ){	    	
        	// ONLY and only if was rotated !
            c.rotate( deg );
        }
    			
        // Transform back
        c.translate( -XCenter, -YCenter );

        // Draw Arrow      
        boolean filled = true;
        if( TakeCompass ) filled = false;
		// The arrow length leaves room for the letters. A radius of 145 gives 85; a radius of 95
		// would give 35, which is below 50, so 75 is used instead.
		int rad2 = (int)(rad - 60);
		if ( rad2 < 50 ) rad2 = (int) (rad-20);
		// The compass needle is turned by -deg like the letters, while the GPS arrow is turned by
		// +deg from the fixed dial's north.
		if ( TakeCompass )
			Arrow.Paint( c, (int)wi, (int)he, rect, -deg, rad2, filled, false, true );         
        else
        	Arrow.Paint(    c, (int)wi, (int)he, rect, deg, rad2, filled, false, false );    
	}	
    	
   	@Override
	public void OnCompassUpdate(){
   		invalidate();
    }
    
    // Long press - select the bearing source
	public boolean onLongClick(View v) {
		
		// Item order matters: the picked index is stored directly as Mode, so auto, GPS and
		// compass must stay at positions 0, 1 and 2.
		int []x = { R.string.auto, R.string.gps, R.string.compass  };
		final int xl = x.length;

		// Build question items for selection
		ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
		for ( int i = 0; i < xl; i++){
			Func.PickQuestionItem pq0 = new Func.PickQuestionItem();
			pq0.s = Act_Main.ct.getString( x[i] );
			pq0.res = R.drawable.tb;
			pq0.fgc = Color.BLACK;
			pqs.add( pq0 );
		}
			
		new Func.PickItemFragment().X(
			context,			
			new Func.PickCompleted(){
				public void Done( int pos ){
					if ( pos == -1 ) return; // nothing picked
		
					Mode = pos;
					Settings.CompassMode = pos;
					Settings.Save( Act_Main.ct );
					
					invalidate();
				}
			}, context.getString( R.string.compass ), pqs, null, null, true )
				.show(Act_Main.GetFragmentManager(Act_Main.ct), "");
		
		
		// Returning false reports the long click as not consumed.
		return false;
	}    

	/**
	 * Draws the direction pointer on an already set-up canvas. Both overloads share one static
	 * Paint whose colour and style are set again on each call, and both undo their rotation before
	 * returning.
	 */
	public static class Arrow
	{			
		public static Paint p = new Paint();			
		public static void Paint( Canvas c, int wi, int he, RectF re, float rot, int rad, boolean Filled, boolean FromPath, boolean CompassStyle )
		{
		    // This centre matches the view centre because DrawCompass passes a rectangle running
		    // from 0,0 to the view size.
		    float XCenter = (re.right - re.left) / 2.0f;
		    float YCenter = (re.bottom - re.top) / 2.0f;

			p.setAntiAlias(true);
			p.setColor( Settings.FGColor );
			Paint.Style sty1 = Paint.Style.STROKE;
			Paint.Style sty2 = Paint.Style.FILL;
			p.setStyle( sty2 );
			if ( !CompassStyle ) c.drawCircle( XCenter, YCenter, 3, p );		

			// Shift to the rotation center
			if ( FromPath )
				c.translate( rad, rad );
			else
				c.translate( XCenter, YCenter );
			
	        // Rotate of angle
	        c.rotate( rot );
	        // A radius below 60 gets a plain line from the centre toward the tip instead of a
	        // shape.
	        if ( rad < 60 ){ // line
	        	c.drawLine( 0, 0, 0, 0 - rad, p );
	        } else if ( CompassStyle ){
	        	
	        	// The needle half-width is 65 or a quarter of the radius, whichever is smaller;
	        	// for example, a radius of 85 gives 21.
	        	int rd = 65;
	        	if ( rd > rad / 4 ) rd = rad/4;
	        	 
	        	// Upper
                p.setStyle( sty2 );
		        Path pa = new Path();
		        pa.moveTo( 0,-rad+rd);
		        pa.lineTo( rd, 0);
		        pa.lineTo( -rd,0 );
		        pa.lineTo( 0,-rad+rd);		       
		        c.drawPath( pa, p );
		        
		        p.setStyle( sty1 );
                // Lower
		        pa.moveTo( 0,rad-rd);
		        pa.lineTo( rd, 0);
		        pa.lineTo( -rd,0 );
		        pa.lineTo( 0,rad-rd);
		        c.drawPath( pa, p );
	        }	        
	        else if ( !Filled ){
	        	// The outlined and filled variants trace the same four points: a tail notch 15
	        	// pixels below the centre, two back corners, and a tip 15 pixels short of the
	        	// radius.
	        	c.drawLine( 0,   +15, rad-45,   rad-15, p );
		        c.drawLine( 0,   +15, -rad+45,  rad-15, p );
		        c.drawLine( rad-45, rad-15, 0,  -rad+15, p );
		        c.drawLine( -rad+45, rad-15, 0, -rad+15, p );
	        }
	        else{
	        	p.setStyle( sty2 );
		        Path pa = new Path();
		        pa.moveTo( 0,+15);
		        pa.lineTo( rad-45,rad-15);
		        pa.lineTo( 0, -rad+15);
		        pa.lineTo( -rad+45,rad-15);
		        c.drawPath( pa, p );
	        }
	        
	        // Rotate back
	        c.rotate( -rot );
	        // Shift back
	        c.translate( -XCenter, -YCenter );
		}
		
		public static void Paint( Canvas c, int wi, int he, float rot, int rad, boolean Filled, boolean FromPath, boolean CompassStyle )
		{
			// Find center
			int XCenter = wi/2;
			int YCenter = he/2;
			if ( YCenter < XCenter ) XCenter = YCenter;
			if ( he < wi ) wi = he;
			if ( rad > 30 && !FromPath ) rad -= 30;
			
			p.setAntiAlias(true);
			p.setColor( Settings.FGColor );
			Paint.Style sty1 = Paint.Style.STROKE;
			Paint.Style sty2 = Paint.Style.FILL;
			p.setStyle( sty2 );
			c.drawCircle( wi/2, wi/2, 3, p );		

			// Shift to the rotation center
			if ( FromPath )
				c.translate( rad, rad );
			else
				c.translate( XCenter,XCenter );
			
	        // Rotate of angle
	        c.rotate( rot );
	        if ( rad < 60 ){ // line
	        	c.drawLine( 0, 0, 0, 0 - rad, p );
	        } else if ( CompassStyle ){
	        	 
	        	 
                p.setStyle( sty2 );
		        Path pa = new Path();
		        pa.moveTo( 0,-rad+15);
		        pa.lineTo( 15, 0);
		        pa.lineTo( -15,0 );
		        pa.lineTo( 0,-rad+15);		       
		        c.drawPath( pa, p );
		        
		        p.setStyle( sty1 );
		        pa.moveTo( 0,rad-15);
		        pa.lineTo( 15, 0);
		        pa.lineTo( -15,0 );
		        pa.lineTo( 0,rad-15);
		        c.drawPath( pa, p );
	        }	        
	        else if ( !Filled ){
	        	c.drawLine( 0,   +15, rad-45,   rad-15, p );
		        c.drawLine( 0,   +15, -rad+45,  rad-15, p );
		        c.drawLine( rad-45, rad-15, 0,  -rad+15, p );
		        c.drawLine( -rad+45, rad-15, 0, -rad+15, p );
	        }
	        else{
	        	p.setStyle( sty2 );
		        Path pa = new Path();
		        pa.moveTo( 0,+15);
		        pa.lineTo( rad-45,rad-15);
		        pa.lineTo( 0, -rad+15);
		        pa.lineTo( -rad+45,rad-15);
		        c.drawPath( pa, p );
	        }
	        
	        c.rotate( -rot );
	        // Shift back
	        c.translate( -XCenter, -XCenter );
		}
	}
}
