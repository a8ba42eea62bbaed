/*
 * Holds one waypoint: x as longitude and y as latitude, z, display and alert state, address and
 * sound fields, and Speed records that each keep one speed in seven units. Waypoints are built
 * from coordinates, a Place or another waypoint. FromElement and ToElement move them to and from
 * XML elements under the same variable keys. The two ToString overloads format coordinates for
 * Settings.XYZMode and hand degree, UTM and other formats to GpsInformation, Func and GR87.
 * GetAnArMarker reuses them to label unnamed markers.
 */
package com.brivera.tgps.v2015;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brivera.ar.ArMain;
import com.brivera.xml.XML;

import java.io.File;

public class WAYPOINT
{
	
	/**
	 * The seven unit fields stay consistent only when set through FromMS, FromKMH or FromKN; after
	 * writing SpMS directly, Recalc rebuilds the rest from it.
	 */
	public static class Speed{
		public float SpMS;  // m/s
		public float SpK;
		public float SpKmH;
		public float SpMpH;
		public float SpFpS;
		public float SpMa;
		public float SpFpM;
		
		
		public Speed(){
			zero();
		}
		
		public void zero(){
			SpMS=SpK=SpKmH=SpMpH=SpFpS=SpMa=SpFpM=0;
		}
		
		public void FromKMH(float SpKmH){
			FromMS(SpKmH/3.6f);
		}
		/**
		 * Everything else derives from knots: 10 m/s gives 19.44 knots, 36.0 km/h, 22.37 mph,
		 * 32.81 ft/s, 1968.5 ft/min and Mach 0.0291 against 343.2 m/s.
		 */
		public void FromMS(float SpMS){ // m/s
			this.SpMS=SpMS;
			this.SpK=SpMS/0.5144444f;
			this.SpKmH=SpK*1.852f;
			this.SpMpH=SpKmH/1.609344f;
			this.SpFpS=SpKmH/1.09728f;
			this.SpMa=SpMS/343.2f;    // m/s to mach
			this.SpFpM=SpFpS*60;
		}
		/**
		 * Same chain as FromMS but starting from knots, so 1 knot gives 0.5144 m/s and 1.852 km/h.
		 */
		public void FromKN(double knots){ // knots
			this.SpK=(float)knots;
			this.SpMS=SpK*0.5144444f;
			this.SpKmH=SpK*1.852f;
			this.SpMpH=SpKmH/1.609344f;
			this.SpFpS=SpKmH/1.09728f;
			this.SpMa=SpMS/343.2f;    // m/s to mach
			this.SpFpM=SpFpS*60;
		}
		
		public void Recalc(){
			FromMS(SpMS);
		}
		
		/**
		 * A viewmode of -1 takes Settings.SpeedModeView, and any value outside 0-6 yields an empty
		 * string. Mach gets four decimals, so 10 m/s shows as 0.0291 Mach.
		 */
		public String ToStringForView(int viewmode){
			if (viewmode==-1) viewmode=Settings.SpeedModeView;
			
			String result=new String("");
			if (viewmode==0) result=String.format("%.1f Km/h", SpKmH);
			if (viewmode==1) result=String.format("%.1f Knots", SpK);
			if (viewmode==2) result=String.format("%.1f m/s", SpMS);
			if (viewmode==3) result=String.format("%.1f mph", SpMpH);
			if (viewmode==4) result=String.format("%.1f fps", SpFpS);
			if (viewmode==5) result=String.format("%.4f Mach", SpMa);
			if (viewmode==6) result=String.format("%.1f f/m", SpFpM);
			return result;
		}
	} // class Speed
	
	public XML.XMLElement CategoryDummy;

	public boolean Checked;
	public XML.XMLElement el;
	
	public String n;
	/**
	 * x is longitude and y is latitude, as getll and the Place constructor show by swapping them
	 * into LatLng order.
	 */
	public double x,y,z;
	public float MarkerColor;      // for map marker color
	public double DistToEndKM;
	public int WarnCloseMode;
	public long Stamp;
	public long LocalStamp;
	public int SkipMap;
	
	public String info;
	public String geo;
	public String wav;
	public int CellID,CellLac;
	public int Mark;
	public int hue;   // color hue
	
	public String directions;
	public String directionshtml;
	
	public Speed speed;
	public Speed vspeed1;
	public Speed vspeed5;
	
	public float Bearing;
	
	public double px, py;
	public double Dist;
	public double DistToNextKM;
	public String CatPath = ""; // category path
	public float BearingDiff;
	
	public Marker gm;   // link to google map marker
	
	public LatLng getll(){
		return new LatLng(y, x);
	}
	
	/**
	 * Invalid only when both coordinates lie within 0.0001 of zero, so (0.00005, 0) is invalid
	 * while (0.0002, 0) is valid; the Place constructor's null case yields such a point.
	 */
	public boolean IsValid(){
		if(!(Math.abs(x)<0.0001f && Math.abs(y)<0.0001f)) return true;
		return false;
	}
	
	public WAYPOINT(){
		Checked=false;
		el=null;
		MarkerColor=0;
		CategoryDummy=null;
		DistToEndKM=0;
		WarnCloseMode=0;
		Stamp=LocalStamp=0;
		SkipMap=0;
		x=y=z=0;
		hue=0;
		geo=null;
		wav=null;
		info=null;
		CellID=CellLac=0;
		Mark=0;
		directions=null;
		directionshtml=null;
		speed=new Speed();
		vspeed1=null;
		vspeed5=null;
		Bearing=0;
		px=py=0;
		Dist=0;
	}
	
	/**
	 * Resets the waypoint for new coordinates but leaves n, directionshtml, DistToEndKM,
	 * DistToNextKM, CatPath, BearingDiff and gm untouched, so a reused object keeps its name and
	 * map marker.
	 */
	public void Put(double x, double y, double z){
		Checked=false;
		el=null;
		MarkerColor=0;
		CategoryDummy=null;
		WarnCloseMode=0;
		Stamp=0;
		LocalStamp=0;
		this.x=x;
		this.y=y;
		this.z=z;
		SkipMap=0;
		geo=null;
		info=null;
		CellID=CellLac=0;
		Mark=0;
		hue=0;
		directions=null;
		speed=new Speed();
		vspeed1=null;
		vspeed5=null;
		Bearing=0;
		px=py=0;
		wav=null;
		Dist=0;
	}
	
	public WAYPOINT(double x, double y){
		Checked=false;
		el=null;
		MarkerColor=0;
		CategoryDummy=null;
		WarnCloseMode=0;
		Stamp=0;
		LocalStamp=0;
		this.x=x;
		this.y=y;
		SkipMap=0;
		geo=null;
		info=null;
		z=0;
		hue=0;
		CellID=CellLac=0;
		Mark=0;
		directions=null;
		speed=new Speed();
		vspeed1=null;
		vspeed5=null;
		Bearing=0;
		px=py=0;
		wav=null;
		Dist=0;
	}
	
	
	/**
	 * On a new object the fields Put skips keep their defaults: n is null and CatPath is empty.
	 */
	public WAYPOINT(double x, double y, double z){
		Put(x,y,z);
	}
	
	public WAYPOINT(Place pl){
		if (pl==null){
			Put(0,0,0);
		}else{
			// LatLng is latitude first, so longitude goes to x and latitude to y.
			Put(pl.getLatLng().longitude,pl.getLatLng().latitude,0);
			n=pl.getName().toString();
			geo=pl.getAddress().toString();
		}
	}
	
	/**
	 * Copies by value except el and CategoryDummy, which stay shared references. Speeds are
	 * rebuilt from SpMS and px and py restart at zero. gm, DistToEndKM, CatPath and BearingDiff
	 * are not copied, so the copy has no map marker and an empty category path.
	 */
	public WAYPOINT(WAYPOINT wp){
		Checked=wp.Checked;
		this.el=wp.el;
		this.MarkerColor=wp.MarkerColor;
		this.CategoryDummy=wp.CategoryDummy;
		this.WarnCloseMode=wp.WarnCloseMode;
		this.Stamp=wp.Stamp;
		this.LocalStamp=wp.LocalStamp;
		this.SkipMap=wp.SkipMap;
		
		this.x=wp.x;
		this.y=wp.y;
		this.z=wp.z;
		this.hue=wp.hue;
		
		info=null; if (wp.info!=null) info=new String(wp.info);
		geo=null; if (wp.geo!=null) geo=new String(wp.geo);
		n=null; if (wp.n!=null) n=new String(wp.n);
		wav=null; if (wp.wav!=null) wav=new String(wp.wav);
		this.CellID=wp.CellID;
		this.CellLac=wp.CellLac;
		this.Mark=wp.Mark;
		
		speed=new Speed();
		speed.FromMS(wp.speed.SpMS);
		vspeed1=null;
		vspeed5=null;
		if (wp.vspeed1!=null) {vspeed1=new Speed(); vspeed1.FromMS(wp.vspeed1.SpMS);}
		if (wp.vspeed5!=null) {vspeed5=new Speed(); vspeed5.FromMS(wp.vspeed5.SpMS);}
 		this.Bearing=wp.Bearing;
		
		directions=null; if (wp.directions!=null) directions=new String(wp.directions);
		directionshtml=null; if (wp.directionshtml!=null) directionshtml=new String(wp.directionshtml);
		
		this.px=0;
		this.py=0;
		this.Dist=wp.Dist;
		DistToNextKM=wp.DistToNextKM;
	}
	
	/**
	 * Reads the keys ToElement writes, plus s for speed in km/h and b for bearing; a null element
	 * changes nothing. A null name value becomes an empty string, while geo and info become null.
	 */
	public void FromElement(XML.XMLElement el){
		if (el!=null){
			String VarValue=el.FindVariableZ("geo",false,true).GetValue();
			if (VarValue!=null) geo=new String(VarValue); else geo=null;
			
			VarValue=el.FindVariableZ("info",false,true).GetValue();
			if (VarValue!=null) info=new String(VarValue); else info=null;
			
			VarValue=el.FindVariableZ("n",false,true).GetValue();
			if (VarValue!=null) n=new String(VarValue); else n=new String("");
			
			x=Func.dv(el.FindVariableZ("x",false,true).GetValue());
			y=Func.dv(el.FindVariableZ("y",false,true).GetValue());
			z=Func.dv(el.FindVariableZ("z",false,true).GetValue());
			hue=Func.iv(el.FindVariableZ("hue",false,true).GetValue());
			
			CellID=Func.iv(el.FindVariableZ("c",false,true).GetValue());
			CellLac=Func.iv(el.FindVariableZ("ca",false,true).GetValue());
			Mark=Func.iv(el.FindVariableZ("m",false,true).GetValue());
			Stamp=Func.lv(el.FindVariableZ("time",false,true).GetValue());
			SkipMap=Func.iv(el.FindVariableZ("skipmap",false,true).GetValue());
			
			LocalStamp=Func.lv(el.FindVariableZ("localtime",false,true).GetValue());
			
			// Directions are cleared first and restored only from a non-empty dr value, so they
			// never carry over from earlier data.
			directions=null;
			speed.FromKMH(Func.fv(el.FindVariableZ("s",false,true).GetValue()));
			Bearing=Func.fv(el.FindVariableZ("b",false,true).GetValue());
			
			if (el.FindVariableZ("dr",false,false)!=null){
				String dr=el.FindVariableZ("dr",false,true).GetValue();
				if (dr.length()>0) directions=new String(dr);
			}
			
			// only keep the sound file if it still exists
			if (el.FindVariableZ("wav",false,false)!=null){
				String wavvar=el.FindVariableZ("wav",false,true).GetValue();
				// When the value is empty or the file is gone, wav is not cleared and keeps what
				// it held before the call.
				if (wavvar.length()>0){
					File f=new File(wavvar);
					if (f.exists()) wav=new String(wavvar);
				}
			}
		}
	}
	
	
	/**
	 * Coordinates are written with String.valueOf so full double precision survives a reload. n,
	 * dr, geo, info and wav are written only when set, and wav only if its file exists, so a value
	 * already on the element stays. Speed and bearing are not written.
	 */
	public void ToElement(XML.XMLElement el){
		if (el!=null){
			if (this.n!=null) el.FindVariableZ("n",false,true).SetValue(new String(n));
			el.FindVariableZ("x",false,true).SetValue(String.valueOf(x));
			el.FindVariableZ("y",false,true).SetValue(String.valueOf(y));
			el.FindVariableZ("z",false,true).SetValue(String.valueOf(z));
			el.FindVariableZ("hue",false,true).SetValue(String.format("%d",hue));
			
			el.FindVariableZ("c",false,true).SetValue(String.format("%d",CellID));
			el.FindVariableZ("ca",false,true).SetValue(String.format("%d",CellLac));
			el.FindVariableZ("m",false,true).SetValue(String.format("%d",Mark));
			el.FindVariableZ("time",false,true).SetValue(String.format("%d",Stamp));
			el.FindVariableZ("skipmap",false,true).SetValue(String.format("%d",SkipMap));
			el.FindVariableZ("localtime",false,true).SetValue(String.format("%d",LocalStamp));
			
			if (directions!=null) el.FindVariableZ("dr",false,true).SetValue(new String(directions));
			if (geo!=null) {el.FindVariableZ("geo",false,true).SetValue(new String(geo)); }
			
			if (info!=null) el.FindVariableZ("info",false,true).SetValue(new String(info));
			
			if (wav!=null){
				File f=new File(wav);
				if (f.exists()) el.FindVariableZ("wav",false,true).SetValue(new String(wav));
			}
			
		}
	}
	
	/**
	 * Modes 1-3 append a trailing space. Mode 3 ignores AllowForView. Any mode other than 0-4
	 * returns "" unless ForceDecimal is set.
	 */
	public String ToString(boolean ForceDecimal, boolean AllowForView, int CoordIdx, int ForceXYZMode){ // ForceXYZMode -1 uses the current setting; CoordIdx: 0 for x, 1 for y, 2 for z
		String coord=new String();
		
		// A ForceXYZMode other than -1 overrides Settings.XYZMode for this call only.
		int formode=Settings.XYZMode;
		if (ForceXYZMode!=-1) formode=ForceXYZMode;
		
		// ForceDecimal wins over the mode. With AllowForView, x and y get six decimals and z one,
		// so x=23.5 gives "23.500000"; otherwise String.valueOf gives "23.5".
		if ((formode==0) || (ForceDecimal)){
			if (AllowForView){
				if (CoordIdx==0) coord=String.format("%f",x);
				if (CoordIdx==1) coord=String.format("%f",y);
				if (CoordIdx==2) coord=String.format("%.1f",z);
			}else{
				if (CoordIdx==0) coord=String.format("%s",String.valueOf(x));
				if (CoordIdx==1) coord=String.format("%s",String.valueOf(y));
				if (CoordIdx==2) coord=String.format("%s",String.valueOf(z));
			}
			
		}else if (formode==1){
			if (CoordIdx==0) coord+=String.format("%s ",GpsInformation.d2s(x,0));
			if (CoordIdx==1) coord+=String.format("%s ",GpsInformation.d2s(y,1));
			if (CoordIdx==2) {
				if (AllowForView) coord+=String.format("%.1f ",z);
				else coord+=String.format("%s ",String.valueOf(z));   
			}
		}else if (formode==2){
			if (CoordIdx==0) coord+=String.format("%s ",Func.GetUTMX(x, y, Settings.UTMMode));
			if (CoordIdx==1) coord+=String.format("%s ",Func.GetUTMY(x, y, Settings.UTMMode));
			if (CoordIdx==2) {
				if (AllowForView) coord+=String.format("%.1f ",z);
				else coord+=String.format("%s ",String.valueOf(z));
			}
		}else if (formode==3){
			coord+=String.format("%s ",Func.OtherFormat(Settings.OtherMode, x, y, CoordIdx));
		}else if (formode==4){
			// Mode 4 assigns coord without a trailing space, and z uses String.valueOf whatever
			// AllowForView is.
			if (CoordIdx==0) coord=Func.ConvertXToDM(x);
			if (CoordIdx==1) coord=Func.ConvertXToDM(y);
			if (CoordIdx==2) coord=String.valueOf(z);
		}
		
		return coord;
	}
	

	
	
	public String ToString(boolean ForceDecimal, boolean AllowForView, char CoordDelim){ // if CoordDelim==0 => CoordDelim=' '
		String coord=new String();
		char delim=CoordDelim;
		if (CoordDelim==0) delim=' ';
		
		if ((Settings.XYZMode==0) || (ForceDecimal)){
			// With AllowForView the three values are separated by spaces and delim is ignored;
			// otherwise delim separates full-precision values.
			if (AllowForView)
				coord=String.format("%f %f %.1f",x,y,z);
			else coord=String.format("%s%c%s%c%s",String.valueOf(x),delim,String.valueOf(y),delim,String.valueOf(z));
			
		}else if (Settings.XYZMode==4){
			coord=String.format("%s%c%s%c%s",Func.ConvertXToDM(x),delim,Func.ConvertXToDM(y),delim,String.valueOf(z));
		}else if (Settings.XYZMode==1){
			coord+=String.format("%s%c",GpsInformation.d2s(x,0), delim);
			coord+=String.format("%s%c",GpsInformation.d2s(y,1), delim);
			if (AllowForView) coord+=String.format("%.1f",z);
			else coord+=String.format("%s",String.valueOf(z));
		}else if (Settings.XYZMode==2){
			// UTMMode 1 and 2 go through GR87: a null from XYToGR leaves the result empty. Mode 2
			// joins the two Official strings with a space and leaves out z.
			if ((Settings.UTMMode==1)||(Settings.UTMMode==2)){
				GR87.UTMResults UTMREsults;
				UTMREsults=GR87.XYToGR(x,y,Settings.UTMMode);
				if (UTMREsults!=null){
					if (Settings.UTMMode==2){
						coord=GR87.Official(UTMREsults.X,"A",delim)+" "+GR87.Official(UTMREsults.Y,"B",delim);
					}else{
						coord=String.format("%s%c%s%c%s",String.valueOf(UTMREsults.X),delim,String.valueOf(UTMREsults.Y),delim,String.valueOf(z));
					}
				}
			}else{
				coord+=String.format("%s%c",Func.GetUTMX(x, y, Settings.UTMMode), delim);
				coord+=String.format("%s%c",Func.GetUTMY(x, y, Settings.UTMMode), delim);
				if (AllowForView) coord+=String.format("%.1f",z);
				else coord+=String.format("%s",String.valueOf(z));
			}
		}else if (Settings.XYZMode==3){
			// Mode 3 passes index 0 and omits z; an XYZMode outside 0-4 returns an empty string.
			coord+=Func.OtherFormat(Settings.OtherMode, x, y, 0);
		}
		return coord;
	}
	
	public ArMain.MARKER GetAnArMarker(){
		ArMain.MARKER marker=new ArMain.MARKER();
		String StoreName;
		// An unnamed waypoint is labelled with its coordinates, formatted for the current mode
		// with space delimiters.
		if (n!=null) StoreName=new String(n); else StoreName=ToString(false, true, ' ');
		if (StoreName!=null) marker.n=new String(StoreName);
		marker.x=x; marker.y=y;
		return marker;
	}
}
