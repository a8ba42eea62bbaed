/*
 * Shows live GPS readouts as text on an Android view: coordinates, altitude, fix time or
 * track-point counter, satellites or time and distance to a target, bearing and speed. GPS and
 * compass callbacks only trigger a redraw. onDraw passes to Draw, which picks a layout by mode.
 * Each layout helper asks the Get* methods for strings, fits every string to its cell with
 * Func.TextSizeToFit, and draws them all at the smallest fitted size. The strings come from shared
 * static state in GpsInformation.Current, Settings and Running. The static pair
 * FromCposToLastKM/SaveCPOS caches the remaining track length between draws.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;

import java.util.Date;
import java.util.GregorianCalendar;

public class ViewTextInformation extends GpsView
{
	/**
	 * Sum of DistToNextKM from the running track's cpos to its last point. It is static, so every
	 * instance shares it; CalculateCposToLastKM fills it and GetStringForTotal reads it.
	 */
	public static double FromCposToLastKM = 0;
	/**
	 * The cpos for which FromCposToLastKM was last summed. The starting value -1 differs from any
	 * list index, so the first GetStringForTotal call on a longer track recomputes the sum.
	 */
	public static int    SaveCPOS         = -1;
	
	@Override
	void OnGPSUpdate(Location l)
	{
		// Stored for callers only; the drawing code reads positions from GpsInformation.Current,
		// not from this field.
		loc = l;

		// Schedules onDraw, so every text field is rebuilt from current state on each fix.
		invalidate();
	}

	@Override
	public void OnCompassUpdate()
	{
		invalidate();
	}

	public Location loc   = null;
	/**
	 * Layout selector read by Draw: 0, 1, 2, 3, 5 and 6 each have a layout, and any other value
	 * draws nothing.
	 */
	public int      mode  = 0;
	public Paint    p     = new Paint();
	/**
	 * Pixel inset from the left edge for left-aligned text and from the right edge for
	 * right-aligned text.
	 */
	int             Marg = 10;

	/**
	 * Extra line drawn by DrawMode5 only when non-empty.
	 */
	public String Directions = "";
		
	public ViewTextInformation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Starting colour; Draw7x1 sets the colour again on every call, and DrawMode5 may leave it
		// black.
		p.setColor(Settings.FGColor);
	}
		

	public static String GetTimeString()
	{
		GregorianCalendar gc;
		gc = new GregorianCalendar();
		// Uses the timestamp of the current fix, not the device clock, in the default time zone;
		// e.g. 9 h 5 min 3 s gives "09:05:03".
		gc.setTimeInMillis(GpsInformation.Current.p.Stamp);
		Date du = gc.getTime();
		return String.format("%02d:%02d:%02d", du.getHours(), du.getMinutes(), du.getSeconds());
	}

	/**
	 * With a running track, returns the time-and-distance-to-end text, or empty for methods 1 and
	 * 2. Otherwise returns the heading in degrees, or in radians when BearingView is 1.
	 */
	String GetBear()
	{
		GpsInformation gps = GpsInformation.Current;
		float B;
		String s;
		if (Running.RunningTrack != null)
		{
			if (gps.p == null)
				return "";
			if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
				s = ""; 
			else
				s = GetStringForTotal(gps.p);
		}
		else
		{
			// A GPS bearing of exactly 0 is treated as missing, so the compass azimuth is used
			// instead; negative values are clamped to 0.
			B = gps.p.Bearing;
			if (B == 0)
				B = CompassSensor.azimuthInDegress;
			if (B < 0)
				B = 0;
			if (Settings.BearingView == 1)
			{
				// Degrees to radians
				s = String.format("%.2f (r)", B * Func.PIDIV);
			}
			else
			{
				s = String.format("%.1f", B);
			}
		}
		return s;
	}

	/**
	 * Resets the cache and adds DistToNextKM for indexes cpos through the last point; e.g. cpos 2
	 * on a five-point track with 0.4, 0.3 and 0.2 at indexes 2–4 gives 0.9. An exception inside
	 * the loop is swallowed, leaving the partial sum.
	 */
	public static void CalculateCposToLastKM()
	{
		TRACK T;
		T = Running.RunningTrack;
		if (T == null)
			return;

		FromCposToLastKM = 0;
		int i;
	
		try {
			for (i = T.cpos; i < T.w.size(); i++)
			{
				FromCposToLastKM += T.w.get(i).DistToNextKM;
			}
		} catch (Throwable e) {}
				
	}

	/**
	 * Builds "HH:MM:SS - distance", estimating time to the track end. The distance is the straight
	 * line from w to the target point (index 1 on a two-point track, else cpos) plus the cached
	 * remainder from that target onward.
	 */
	public static String GetStringForTotal(WAYPOINT w)
	{
		String x = new String();
		double d;
		if (w == null)
			return x;
		TRACK T;
		
		try {
			T = Running.RunningTrack;
			if (T == null)
				return x;
			
			// A cpos past the last point means no target, so an empty string is returned.
			if (T.cpos >= T.w.size())
				return x;
			
			// Two-point tracks skip the cache refresh and pin SaveCPOS to 1. Longer tracks resum
			// when cpos has moved or when the cached sum is 0, so a remainder that really is zero
			// is recomputed on every call.
			if (T.w.size() == 2) SaveCPOS = 1; else
					{
					// No need to calculate every time.
					if (SaveCPOS != T.cpos || FromCposToLastKM == 0)
					{
						CalculateCposToLastKM();
					}
					SaveCPOS = T.cpos;
					}
		
			WAYPOINT wy;
			
			if (T.w.size() == 2)
				wy = T.w.get(1);
			else
				wy = T.w.get(T.cpos);
			d = FromCposToLastKM;
		
			if (Running.Running3D)
				d += Func.Len3D(w, wy, 0, 0);
			else
				d += Func.Len2D(w, wy, 0, 0);
	
			// Dividing km/h by 3600 gives km per second, so d / CurrentKMS is seconds; e.g. 1.5 km
			// at 54 km/h is 0.015 km/s, 100 s, "00:01:40".
			float CurrentKMS = GpsInformation.Current.p.speed.SpKmH / 3600f;
			
			// A zero speed would divide by zero, so a placeholder time is shown and only the
			// distance follows.
			if (CurrentKMS == 0)
				x = "??:??:?? ";
			else
			{
				int Secs = (int) (d / CurrentKMS);
				int Mins = (int) (Secs / 60f); Secs = Secs % 60;
				int Hours = (int) (Mins/ 60f); Mins = Mins % 60;
				x = String.format("%02d:%02d:%02d ", Hours, Mins, Secs);
				// When arrival is two seconds or less away, Running.PlayTerm is set to -3.
				if (Hours == 0 && Mins == 0 && Secs <= 2)
					Running.PlayTerm = -3;
			}
		
			x += String.format("- %s", Func.GetDistanceInString(d));
			
			return x;
		}
		catch (Throwable e)
		{
			// On any exception, returns whatever x holds so far, which may be empty or only the
			// time part.
			return x;
		}
	}
	
	/**
	 * Same "HH:MM:SS - distance" text as GetStringForTotal, but for the single leg w to wn, with
	 * no cached remainder; 2D distance uses kmLen2D here.
	 */
	public static String GetStringForNext(WAYPOINT w, WAYPOINT wn)
	{
		String x = new String();
		double d;
		if (w == null || wn == null)
			return x;
		
		if (Running.Running3D)
			d = Func.Len3D(w, wn, 0, 0);
		else
			d = Func.kmLen2D(w, wn);
		
		float CurrentKMS = GpsInformation.Current.p.speed.SpKmH / 3600f;

		if (CurrentKMS == 0)
			x = "??:??:?? ";
		else
		{
			int Secs = (int) (d / CurrentKMS);
			int Mins = (int) (Secs / 60f); Secs = Secs % 60;
			int Hours = (int) (Mins / 60f); Mins = Mins % 60;
			x = String.format("%02d:%02d:%02d ", Hours, Mins, Secs);
			if (Hours == 0 && Mins == 0 && Secs <= 2)
				Running.PlayTerm = -3;
		}
		
		x += String.format("- %s", Func.GetDistanceInString(d));
		return x;
	}

	/**
	 * Order of precedence: a non-empty wandering track shows time/distance to its first point; no
	 * satellites in the fix shows counts and accuracy; a running track shows the track length or
	 * time/distance to the next target; anything else shows counts and accuracy.
	 */
	String GetSats()
	{
		GpsInformation gps = GpsInformation.Current;
		if (gps == null)
			return "";
		
		if (Act_Map.WanderingTrack != null)
		{
			try {
				if (Act_Map.WanderingTrack.w.size() > 0)
				{
						WAYPOINT w = gps.p;
						WAYPOINT o = Act_Map.WanderingTrack.w.get(0);
						return GetStringForNext(w, o);
				}
			}
			catch (Throwable e) {}
		}
		
		if (gps.SatsForFix() == 0)
		{
			String xx = "";
			// Inside this branch SatsForFix() is 0, so the counts appear only when some satellites
			// are visible; e.g. 0 used, 7 visible, 12.4 m accuracy gives "0/7 (12 m)".
			if (gps.Sats.size() != 0 ||  gps.SatsForFix() != 0)
				xx += String.format("%d/%d ", gps.SatsForFix(), gps.Sats.size());
			
			xx += String.format("(%.0f m)", GpsInformation.Current.Accuracy);
			return xx;
		}
		else
		if (Running.RunningTrack != null)
		{
			int i;
			WAYPOINT w = gps.p;
			WAYPOINT wn = null;
			try {
			if (Running.RunningTrack == null)
				return "";
			else
            if (Running.RunningTrack.w.size() == 2)
				wn = new WAYPOINT(Running.RunningTrack.w.get(1));
			else
			{
					i = Running.RunningTrack.cpos;
					wn = new WAYPOINT(Running.RunningTrack.w.get(i));
			}
			} catch (Throwable e) {return "";} 
			
			if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
			{
			
				// Methods 1 and 2 show the whole track length from Act_Tracks.CalcTrackLenCache
				// instead of the distance to the next point.
				return w != null && wn != null ? Func.GetDistanceInString(Act_Tracks.CalcTrackLenCache(Running.RunningTrack, true)) : "";
				
			}
			else
				if (w != null && wn != null)
				{
					return GetStringForNext(w, wn);
				}
				else
					return "";
		}
		else
		{
			String xx = String.format("%d/%d ", gps.SatsForFix(), gps.Sats.size());
			xx += String.format("(%.0f m)", GpsInformation.Current.Accuracy);
			return xx;
		}
	}

	/**
	 * A running track replaces the clock with a point counter; e.g. cpos 3 of 10 points gives
	 * "3/10 P", or "10 P" for methods 1 and 2.
	 */
	String GetTime()
	{
		String x;
		GpsInformation gps = GpsInformation.Current;

		if (gps == null)
			return "";

		if (Running.RunningTrack != null)
		{
			if (Running.RunningMethod == 1 || Running.RunningMethod == 2)
			{
				int i = Running.RunningTrack.w.size();
				x = String.format("%d P", i);
			}
			else
			{
				int i = Running.RunningTrack.w.size();
				x = String.format("%d/%d P", Running.RunningTrack.cpos, i);
			}
		}
		else
		{
			x = GetTimeString();
		}
		return x;
	}

	/**
	 * Altitude is shown in feet when DistanceModeViewShort is 2, in inches when it is 1, and in
	 * metres otherwise; e.g. 100 m gives "Z: 328.1ft". In XYZMode 2 it shows the converted z, or
	 * nothing when UTMMode is 2.
	 */
	String GetZ()
	{
		GpsInformation gps = GpsInformation.Current;
        if (gps == null)
        	return "";
        
		WAYPOINT w = gps.p;
		GR87.UTMResults u = null;
		if (Settings.XYZMode == 2)
			u = GR87.XYToGR(w.x, w.y, Settings.UTMMode);

		String xx = new String("");

		if (Settings.XYZMode != 2)
		{
			// Metres to feet / inches
			if (Settings.DistanceModeViewShort == 2)
				xx += String.format("Z: %.1fft", w.z * 3.2808399200439453);
			else
			if (Settings.DistanceModeViewShort == 1)
				xx += String.format("Z: %.1fi", w.z * 39.37009811401367);
			else
				xx += String.format("Z: %.1fm", w.z);
		}
		else
		if (u != null && Settings.UTMMode != 2)
			xx += u.z;
		
		// A zero x or y counts as no position, so altitude is replaced by the localized invalid
		// text; this needs Act_Main.ct to be set.
		if ((w.x == 0 || w.y == 0) && Act_Main.ct != null)
			xx = String.format("Z: %s", Act_Main.ct.getString(R.string.invalid));

		return xx;
	}

	String GetVS()
	{
		// Falls back to a bare "V: " until a five-second vertical speed exists.
		return GpsInformation.Current.p.vspeed5 != null ? String.format("V: %s", GpsInformation.Current.p.vspeed5.ToStringForView(6)) : "V: "; 
	}

	String GetBDiff()
	{
		// The sign is always explicit; e.g. 12.34 gives "+12.3", and exactly 0 gives "0.0".
		return (GpsInformation.Current.p.BearingDiff > 0 ? 
				"+" + String.format("%.1f", GpsInformation.Current.p.BearingDiff) : 
				(GpsInformation.Current.p.BearingDiff < 0 ? "-" + String.format("%.1f", -GpsInformation.Current.p.BearingDiff) : "0.0"));
	}
	
	/**
	 * XYZMode picks the format: 0 is a plain decimal, 4 is degrees-minutes, 1 is
	 * GpsInformation.d2s with index 0, 2 is the GR87 conversion, and 3 is Func.OtherFormat. The
	 * checks are separate ifs, but each matches one mode, and any other mode yields an empty
	 * string.
	 */
	String GetX()
	{
		GpsInformation gps = GpsInformation.Current;
        if (gps == null)
        	return "";
        
		WAYPOINT w = gps.p;
		GR87.UTMResults u = null;
		// The grid conversion runs only in mode 2, the only mode that reads u.
		if (Settings.XYZMode == 2)
			u = GR87.XYToGR(w.x, w.y, Settings.UTMMode);

		String xx = new String("");

		if (Settings.XYZMode == 0)
		{
			xx += String.format("X: %f", w.x);
		}

		if (Settings.XYZMode == 4)
		{
			xx += String.format("X: %s", Func.ConvertXToDM(w.x));
		}

		if (Settings.XYZMode == 1)
			xx += GpsInformation.d2s(w.x, 0);

		if (Settings.XYZMode == 2 && u != null)
		{
			// UTMMode 2 uses the GR87.Official form with "A"; other modes print the easting value
			// to three decimals.
			if (Settings.UTMMode == 2)
			xx += GR87.Official(u.X, "A", ' '); else
				xx += String.format("%.3f",u.X);
		}
			
		if (Settings.XYZMode == 3)
		{
			xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 0);
		}

		// A zero x overrides any format with the invalid text.
		if (w.x == 0  && Act_Main.ct != null)
		{
			xx = String.format("X: %s", Act_Main.ct.getString(R.string.invalid));
		}

		return xx;
	}

	/**
	 * Mirrors GetX for the second coordinate: d2s and OtherFormat get index 1, and the official
	 * form uses "B".
	 */
	String GetY()
	{
		GpsInformation gps = GpsInformation.Current;
        if (gps == null)
        	return "";
        
		WAYPOINT w = gps.p;
		GR87.UTMResults u = null;
		if (Settings.XYZMode == 2)
			u = GR87.XYToGR(w.x, w.y, Settings.UTMMode);

		String xx = new String("");

		if (Settings.XYZMode == 0)
			xx += String.format("Y: %f", w.y);
		
		if (Settings.XYZMode == 4)
		{
			xx += String.format("Y: %s", Func.ConvertXToDM(w.y));
		}
		
		if (Settings.XYZMode == 1)
			xx += GpsInformation.d2s(w.y, 1);

		if (Settings.XYZMode == 2 && u != null)
		{
			if (Settings.UTMMode == 2)
			xx += GR87.Official(u.Y, "B", ' ');
			else
				xx += String.format("%.3f", u.Y);
		}

		if (Settings.XYZMode == 3)
		{
			xx += Func.OtherFormat(Settings.OtherMode, w.x, w.y, 1);
		}

		if (w.y == 0 && Act_Main.ct != null)
		{
			xx = String.format("Y: %s", Act_Main.ct.getString(R.string.invalid));
		}

		return xx;
	}
	
	/**
	 * Keeps 30 px free at the bottom and lays out eight fields in two columns of four rows.
	 */
	void DrawMode0(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		he -= 30;
		Draw8x2n(c, wi, he);
	}
	
	void DrawMode3(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		Draw8x2(c, wi, he);
	}
	
	Rect bou1 = new Rect();
	Rect bou2 = new Rect();
	Rect bou3 = new Rect();
	
	/**
	 * Each string is fitted to half the width minus 30 and a quarter of the height minus 6. The
	 * smallest fitted size is then used for all eight, so the text stays the same size everywhere.
	 */
	void Draw8x2n(Canvas c, int wi, int he)
	{
		Func.TSTF[] v = new Func.TSTF[8];
		
		String _x = GetX();
		String _y = GetY();
		String _z = GetZ();
		String _t = GetTime();
		String _s = GetSats();
		String _b = GetBear();
		String _v = GetVS();
		String _bd = GetBDiff();

		int hmarg = 35;
		int NextY1, NextY2, NextY3;

		p.setTextAlign(Paint.Align.LEFT);
		v[0] = Func.TextSizeToFit(c, _x, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[1] = Func.TextSizeToFit(c, _y, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[2] = Func.TextSizeToFit(c, _z, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[3] = Func.TextSizeToFit(c, _v, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[4] = Func.TextSizeToFit(c, _t, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[5] = Func.TextSizeToFit(c, _s, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[6] = Func.TextSizeToFit(c, _b, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[7] = Func.TextSizeToFit(c, _bd, p, new RectF(0, 0, wi/2-30, he/4-6));

		float fts = Math.min(v[0].nsz,
				Math.min(v[1].nsz,
						Math.min(v[2].nsz,
								Math.min(v[3].nsz,
										Math.min(v[4].nsz,
												Math.min(v[5].nsz,
														Math.min(v[6].nsz, v[7].nsz)
										))))));
		
		p.setTextSize(fts);

		// Bounds are measured after setTextSize(fts), so row heights reflect the final font size.
		p.getTextBounds(_x, 0, _x.length(), bou1);
		p.setTextAlign(Paint.Align.LEFT);
		// The row step is the smaller of he/4 and the text height plus 35, so short text packs
		// rows upward; e.g. he 400 and bounds 40 give min(100, 75) = 75. Because ascent is
		// negative, the baseline term roughly centres text in a quarter-height cell.
		c.drawText(_x, Marg, 3 + (he / 4 - p.ascent()) / 2f, p); NextY1 = he/4; if (NextY1 > bou1.height() + hmarg) NextY1 = bou1.height() + hmarg;
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_y, Marg, NextY1 + 3 + (he / 4 - p.ascent()) / 2f, p); p.getTextBounds(_y, 0, _y.length(), bou2); NextY2 = he/4; if (NextY2 > bou2.height() + hmarg) NextY2 = bou2.height() + hmarg;
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_z, Marg, NextY1 + NextY2 + 3 + (he / 4 - p.ascent()) / 2f, p); p.getTextBounds(_z, 0, _z.length(), bou3); NextY3 = he/4; if (NextY3 > bou3.height() + hmarg) NextY3 = bou3.height() + hmarg;
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_v, Marg, NextY1 + NextY2 + NextY3 + 3 + (he / 4 - p.ascent()) / 2f, p);

		p.setTextAlign(Paint.Align.RIGHT);
		// The right column reuses the left column's row offsets, so each pair of fields shares a
		// baseline.
		c.drawText(_t, wi - Marg, 3 + (he / 4 - p.ascent()) / 2f, p);
		
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_s, wi - Marg, NextY1 + 3 + (he / 4 - p.ascent()) / 2f, p);
		
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_b, wi - Marg, NextY1 + NextY2 + 3 + (he / 4 - p.ascent()) / 2f, p);
		
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_bd, wi - Marg, NextY1 + NextY2 + NextY3 + 3 + (he / 4 - p.ascent()) / 2f, p);
	}
	
	/**
	 * Fixed quarter-height rows, with speed in the bottom-left cell. There are only seven strings,
	 * so v[7] copies v[6] to keep the eight-way minimum valid, and the bottom-right cell stays
	 * empty.
	 */
	void Draw8x2(Canvas c, int wi, int he)
	{
		Func.TSTF[] v = new Func.TSTF[8];
		
		String _x = GetX();
		String _y = GetY();
		String _z = GetZ();
		String _t = GetTime();
		String _s = GetSats();
		String _b = GetBear();
		String _sp = GpsInformation.Current.p.speed.ToStringForView(-1);

		p.setTextAlign(Paint.Align.LEFT);
		v[0] = Func.TextSizeToFit(c, _x, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[1] = Func.TextSizeToFit(c, _y, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[2] = Func.TextSizeToFit(c, _z, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[3] = Func.TextSizeToFit(c, _sp, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[4] = Func.TextSizeToFit(c, _t, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[5] = Func.TextSizeToFit(c, _s, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[6] = Func.TextSizeToFit(c, _b, p, new RectF(0, 0, wi/2-30, he/4-6));
		v[7] = v[6];

		float fts = Math.min(v[0].nsz,
				Math.min(v[1].nsz,
						Math.min(v[2].nsz,
								Math.min(v[3].nsz,
										Math.min(v[4].nsz,
												Math.min(v[5].nsz,
														Math.min(v[6].nsz, v[7].nsz)
										))))));
		
		
		p.setTextSize(fts);

		
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_x, Marg, 3 + (he / 4 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_y, Marg, he/4 + 3 + (he / 4 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_z, Marg, he/4*2 + 3 + (he / 4 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_sp, Marg, he/4*3 + 3 + (he / 4 - p.ascent()) / 2f, p);
				
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_t, wi - Marg, 3 + (he / 4 - p.ascent()) / 2f, p); // 0		
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_s, wi - Marg, he/4 + 3 + (he / 4 - p.ascent()) / 2f, p); // he/4		
		p.setTextAlign(Paint.Align.RIGHT);
		c.drawText(_b, wi - Marg, he/4*2 + 3 + (he / 4 - p.ascent()) / 2f, p); // he/2
	}
	
	/**
	 * Map overlay: on a view taller than it is wide, the text area is halved so the rows fit the
	 * upper part.
	 */
	void DrawMode5(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		he -= 30;
		if (he > wi)
			he = he / 2;

		Draw7x1(c, wi, he, true, 0, false);
		
		if (Directions.length() > 0)
		{
			he = c.getHeight();
			p.setTextSize(30);
			p.setColor(Color.BLACK);
			// Directions are drawn in black at size 30, at five sixths of the full height; e.g. a
			// 600 px view puts the baseline at 500.
			c.drawText(Directions, 3, he / 2 + he / 3, p);
		}
	}

	/**
	 * Draws the rows in the lower half by passing half the full height as heshift, and adds
	 * vertical speed.
	 */
	void DrawMode6(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		he = (he - 30)/2;

		Draw7x1(c, wi, he, false, c.getHeight()/2, true);
	}

	void DrawMode1(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		he -= 30;

		Draw7x1(c, wi, he, false, 0, false);
	}

	/**
	 * Seven rows, each he/7 tall and shifted down by heshift. The bearing is fitted to a
	 * half-width, third-height box; the others use the full width minus 30.
	 */
	void Draw7x1(Canvas c, int wi, int he, boolean ForMap, int heshift, boolean AlsoVerticalSpeed)
	{
		Func.TSTF[] v = new Func.TSTF[7];
		
		if (ForMap)
			p.setColor(Color.GRAY);
		else
			p.setColor(Settings.FGColor);

		String _x = GetX();
		String _y = GetY();
		String _z = GetZ();
		String _t = GetTime();
		String _s = GetSats();
		String _b = GetBear();
		String _sp = GpsInformation.Current.p.speed.ToStringForView(-1);

		if (AlsoVerticalSpeed)
		{
			// Vertical speed is appended only when both the one- and five-second values exist.
			if (GpsInformation.Current.p.vspeed1 != null && GpsInformation.Current.p.vspeed5 != null)
				_sp += String.format(" - V: %s (5'')", GpsInformation.Current.p.vspeed5.ToStringForView(6));
		}
		
		p.setTextAlign(Paint.Align.LEFT);
		v[0] = Func.TextSizeToFit(c, _x, p, new RectF(0, 0, wi-30, he/7-6));
		v[1] = Func.TextSizeToFit(c, _y, p, new RectF(0, 0, wi-30, he/7-6));
		v[2] = Func.TextSizeToFit(c, _z, p, new RectF(0, 0, wi-30, he/7-6));
		v[3] = Func.TextSizeToFit(c, _t, p, new RectF(0, 0, wi-30, he/7-6));
		v[4] = Func.TextSizeToFit(c, _s, p, new RectF(0, 0, wi-30, he/7-6));
		v[5] = Func.TextSizeToFit(c, _b, p, new RectF(0, 0, wi/2-30, he/3-6));
		v[6] = Func.TextSizeToFit(c, _sp, p, new RectF(0, 0, wi-30, he/7-6));

		float fts = Math.min(v[0].nsz,
				Math.min(v[1].nsz,
						Math.min(v[2].nsz,
								Math.min(v[3].nsz,
										Math.min(v[4].nsz,
												Math.min(v[5].nsz, v[6].nsz))))));
		
		p.setTextSize(fts);
		
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_x, Marg, heshift + 3 + (he / 7  - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_y, Marg , he / 7 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_z, Marg, he / 7*2 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_t, Marg, he / 7*3 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);

		// On the map with a running track, the satellites/target and bearing rows are drawn in
		// black, then speed goes back to gray.
		if (ForMap && Running.RunningTrack != null)
			p.setColor(Color.BLACK);
		
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_s, Marg, he / 7*4 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_b, Marg, he / 7*5 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);
		
		if (ForMap)
			p.setColor(Color.GRAY);
		
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(_sp, Marg, he / 7*6 + 3 + heshift + (he / 7 - p.ascent()) / 2f, p);	
	}

	/**
	 * Shows only the speed, centred, at the largest size that fits the whole view.
	 */
	void DrawMode2(Canvas c)
	{
		int wi = c.getWidth();
		int he = c.getHeight();

		String xx = GpsInformation.Current.p.speed.ToStringForView(-1);
		
		p.setTextAlign(Paint.Align.CENTER);
		float fts = Func.TextSizeToFit(c, xx, p, new RectF(0, 0, wi-30, he-6), 100).nsz;
		p.setTextSize(fts);
		c.drawText(xx, wi / 2, 3 + (he - p.ascent()) / 2f, p);
	}

	void Draw(Canvas c)
	{
		// The serif typeface is set before every draw. Mode 4 and unlisted modes fall through all
		// checks and draw nothing.
		p.setTypeface(Typeface.SERIF);
		if (mode==0) DrawMode0(c);
		if (mode==1) DrawMode1(c);
		if (mode==2) DrawMode2(c);
		if (mode==3) DrawMode3(c);
		if (mode==5) DrawMode5(c);
		if (mode==6) DrawMode6(c);
	}

	@Override
	public void onDraw(Canvas c)
	{
		Draw(c);
	}

}
