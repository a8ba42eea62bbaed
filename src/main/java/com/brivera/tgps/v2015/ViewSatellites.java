/*
 * Draws a satellite sky plot in the largest square that fits the canvas, with two reference rings.
 * Each satellite in GpsInformation.Current.Sats becomes a dot placed by azimuth and elevation and
 * colored by whether it is in the fix. Each dot is labelled with its two-digit PRN.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ViewSatellites extends GpsView{

	Paint paint;
	public ViewSatellites(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint=new Paint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		DrawSatellites(canvas);
	}

	public void DrawSatellites(Canvas canvas){
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		{
			// Squaring keeps the plot circular: on a 1080x1920 canvas w=h=1080, so the origin
			// moves to (540,540) and OuterRadius is 520.
			int min=h;
			if (w<h) min=w;
			w=min;
			h=min;
		}

		canvas.translate(w/2,h/2);
		int OuterRadius=w/2-20;
		paint.setAntiAlias(true);
		paint.setColor(Settings.FGColor);
		paint.setStrokeWidth(2);
		Paint.Style StrokeStyle=Paint.Style.STROKE;
		Paint.Style FillStyle=Paint.Style.FILL;
		paint.setStyle(StrokeStyle);
		
		canvas.drawCircle(0, 0, OuterRadius, paint);
		canvas.drawCircle(0, 0, OuterRadius-50, paint);

		paint.setStyle(FillStyle);
		
		for(int i=0;i<GpsInformation.Current.Sats.size();i++) 
		{
			SAT_INFORMATION sat=GpsInformation.Current.Sats.get(i);
			
			// elevation 90 is the center, 0 is the edge
			WAYPOINT point=new WAYPOINT(0,0);
			// -h/2 is integer division before the double multiply, so with h=1080 an elevation of
			// 30 gives y=-540*(90-30)/90.0=-360.
			point.y=-h/2*(90-sat.Ele)/90.0;
			// Rotating by azimuth lets every dot be drawn on the vertical axis; the opposite
			// rotation at the end of the loop keeps the turns from adding up across satellites.
			canvas.rotate((float)sat.Az);
			{
				int color=Settings.ErrColor;
				if (sat.InFix) color=Settings.OKColor;
				paint.setColor(color);
			}
			canvas.drawCircle((float)point.x,(float)point.y, 20, paint);
			paint.setColor(Settings.BGColor);
			paint.setTextSize(25);
			paint.setTextAlign(Paint.Align.CENTER);
			String text=String.format("%02d",sat.Prn);
			
			canvas.drawText(text, (float)point.x, (float)point.y+10, paint);
			canvas.rotate((float)-sat.Az);
		}		
	}
}
