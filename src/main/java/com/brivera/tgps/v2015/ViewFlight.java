/*
 * Draws a flight-instrument style display: a circle, a speed tape on the left, an altitude tape on
 * the right, a heading tape along the top and a horizon line through the centre. Heading and bank
 * come from the GPS fix, or from the roll, pitch and yaw passed in when FromOrSensor is true. The
 * speed and altitude tapes are drawn only in GPS mode. Static fields keep the previous bearing and
 * altitude between calls, so every view and caller shares them.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ViewFlight extends GpsView {

	public ViewFlight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw( Canvas c ) {
		super.onDraw(c);		
		DrawFlight( c, false, 0,0,0 );
	}
	
	static float CurDeg = 0;
	static float PrevCurDeg = 0;
	static double CurAlt = 0; 
	static double PrevCurAlt = 0;
	
	public static void DrawFlight( Canvas c,boolean FromOrSensor,double RollAngle ,double PitchAngle ,double YawAngle  ){
		GpsInformation gps = GpsInformation.Current;
		float dd;
		if ( !FromOrSensor ){
			// In GPS mode the horizon is tilted by the change in bearing since the last drawing,
			// because CurDeg is only updated at the end of each call.
			dd =  (gps.p.Bearing-CurDeg);
			PrevCurDeg = CurDeg;
		}
		else{
			dd = (float)-RollAngle;
		}
		int wi = c.getWidth();
		int he = c.getHeight();
		
		Paint p = new Paint();
		p.setAntiAlias(true);		
		p.setColor( Settings.OKColor );
		p.setStrokeWidth(2);
		p.setStyle( Paint.Style.STROKE );
	
		float TS = p.getTextSize();
        double lz = gps.p.z;
        if ( lz - CurAlt == 0 ){

        }
        else {
            PrevCurAlt = lz;
        }

        CurAlt = lz;

		// Altitude is scaled for display; for example, with mode 2 a value of 100 becomes 328.
		if ( Settings.DistanceModeViewShort == 1 )
			lz *= 39.37f;
		else if ( Settings.DistanceModeViewShort == 2 )
			lz *= 3.28f;
				
		// Circle
		c.drawCircle( wi/2, he/2, wi/2-70, p );

		double ES;
                
		// Left ruler.		
		if ( !FromOrSensor ){
			float ESpeed;
			float CS = 0;                    
			if ( Settings.SpeedModeView == 0 )
					CS = gps.p.speed.SpKmH;
			if ( Settings.SpeedModeView == 1 )
					CS = gps.p.speed.SpK;
			if ( Settings.SpeedModeView == 2 )
					CS = gps.p.speed.SpMS;
			if ( Settings.SpeedModeView == 3 )
					CS = gps.p.speed.SpMpH;

			// Each unit of speed takes 4 pixels, with a 10-pixel tick at multiples of ten; at a
			// speed of 23, the tick for 20 is drawn 12 pixels below the centre. The lower loop
			// also stops at zero, while the upper loop stops only at the top sixth of the view.
			int YStartS = he/2;			
			ESpeed = CS ;
			while( ESpeed >= 0 ){			
				int IS = (int)ESpeed;
				if ( IS%10 != 0 ) c.drawLine( 0, YStartS, 5, YStartS, p );
				else c.drawLine( 0, YStartS, 10, YStartS, p );
				YStartS += 4;
                if ( YStartS > he * 5 / 6 ) {
                    break;
                }
				ESpeed -= 1;
			}
			YStartS = he/2;
			ESpeed = CS;
			while( true ){			
				int IS = (int)ESpeed;
				if ( IS%10 != 0 ) c.drawLine( 0, YStartS, 5, YStartS, p );
				else c.drawLine( 0, YStartS, 10, YStartS, p );
                YStartS -= 4;
				if ( YStartS < he/6 )  break;
				ESpeed += 1;
			}

			p.setTextSize( TS+10 );
			String spt = String.format( "%.0f", CS );
			c.drawText( spt, 12, he/2-8, p );
            p.setTextSize( TS );
		
			// Right ruler
			YStartS = he/2;			
			ES = lz;			
			while( true ){			
				int IS =(int) ES;
				if ( IS%10 != 0 ) c.drawLine( wi, YStartS, wi-5, YStartS, p );
				else c.drawLine( wi, YStartS, wi-10, YStartS, p );
				YStartS += 4;
                if ( YStartS > he * 5 / 6 ) {
                    break;
                }
				ES -= 1;
			}
			YStartS = he/2;
            ES = lz;
			while( true ){			
				int IS = (int)ES;
				if ( IS%10 != 0 ) c.drawLine( wi, YStartS, wi-5, YStartS, p );
				else c.drawLine( wi, YStartS, wi-10, YStartS, p );
                YStartS -= 4;
				if ( YStartS < he/6 )  break;
				ES += 1;
			}

			p.setTextSize( TS+10 );
			String lpt = String.format( "%d", (int)lz );
			c.drawText( lpt, wi-30, he/2-8, p );
            p.setTextSize( TS );
		}
		
		
		// Bearing (heading) 
		int  XStartB = wi/2;
		ES = gps.p.Bearing;
		if ( FromOrSensor ) ES = YawAngle;
		while( true ){
			int IS = (int)ES;  
			// Negative headings are wrapped into 0 to 359 so the 45-degree marks still match; for
			// example, -10 is treated as 350.
			if ( ES < 0 )IS = (int)(360 + ES);  
			if ( IS ==0 || IS==45 || IS==90 || IS==135 || IS==180 || IS==225 || IS==270 || IS==315)				
				c.drawLine( XStartB, 0, XStartB, 20, p );					
			else {
				if ( IS%10 != 0 ) c.drawLine( XStartB, 0, XStartB, 5, p );
				else c.drawLine( XStartB, 0, XStartB, 10, p );
			}				
			XStartB -= 4;
			if ( XStartB < 0) 
				break;
			ES -= 1;
		}
		
		XStartB = wi/2;
		ES = gps.p.Bearing;
		if ( FromOrSensor ) ES = YawAngle;
		while( true ){
			while( ES >= 360 ) ES -= 360;
			int IS = (int)ES;  
			if ( IS ==0 || IS==45 || IS==90 || IS==135 || IS==180 || IS==225 || IS==270 || IS==315)				
				c.drawLine( XStartB, 0, XStartB, 20, p );					
			else {
				if ( IS%10 != 0 ) c.drawLine( XStartB, 0, XStartB, 5, p );
				else c.drawLine( XStartB, 0, XStartB, 10, p );
			}				
			XStartB += 4;
			if ( XStartB>wi ) 
				break;
			ES += 1;
		}
		p.setTextSize( TS+10 );
		if ( !FromOrSensor ){
			String bpt = String.format( "%d", (int)gps.p.Bearing );		
			c.drawText( bpt, wi/2-15, 55, p );				
		}
		else{
			String bpt = String.format( "%d", (int)YawAngle );		
			c.drawText( bpt, wi/2-15, 55, p );				
		}
		p.setTextSize( TS );

		// Pitch angle
						
		// Rotate every thing before drawing the horizon line
		c.translate( wi/2, he/2 );
        c.rotate( dd );
        double pit;
        pit = PitchAngle;

		pit += 90; // Shift so that zero pitch stays at the center
		// Moves the horizon by he*pitch/180 pixels; a height of 600 and a pitch of 30 give 100, so
		// the line is drawn 100 pixels up.
		double ppit = (he*pit/180);
		ppit -= (double)(he/2); 
		if ( FromOrSensor ) c.translate( 0, (int)-ppit );
		c.drawLine( -wi/2, 0, wi/2, 0, p );
		if ( FromOrSensor ) c.translate( 0, (int)ppit );
	
		// The rotation and translation are undone in reverse order, so later drawing on this
		// canvas is not affected by them.
		c.rotate( -dd );
		c.translate( -wi/2,-he/2 );
		
		
		
		CurDeg = gps.p.Bearing;
	}
}
