/*
 * Converts geographic latitude and longitude into grid coordinates by two routes. The UTM route
 * needs InitEllipsoids to fill the static ellipsoid list first. It picks an ellipsoid by index,
 * works out the zone number and latitude letter, and applies a transverse Mercator series with a
 * false easting of 500000. The other route, taken by XYToGR(lon, lat), turns WGS84 angles into
 * geocentric XYZ and applies a fixed translation. It then iterates back to latitude and longitude
 * and projects onto a grid centred on the 24 degree meridian. XYToGR(lon, lat, Type) chooses
 * between the two routes, and Official formats a grid value as grouped digits.
 */
package com.brivera.tgps.v2015;

import java.util.ArrayList;

public class GR87
{
	/**
	 * X is the easting and Y the northing, in metres. On the UTM route z holds the zone text such
	 * as 34S; on the 24 degree route it holds the formatted third projection term.
	 */
	public static class UTMResults
	{
		public double X;
		public double Y;
		public String z;
	}

	public enum GELLIPSOID {GE_GRS80, GE_WGS84, E_HAYFORD, GE_BESSEL};
	public static class GSYSTEM
	{
		GELLIPSOID ellipsoid;
		double RX, RY, RZ;	// rotation
		double DX, DY, DZ;	// translation
		double DS;	// scale
	}
	public static class ELLIPSOID_GEOMETRY
	{
		double Big_Semiaxis;// a (Big Semiaxis)
		double InvF;		//  1/f
	}
	/**
	 * One entry of the ellipsoid table: equatorial radius in metres and eccentricity squared.
	 * Callers select an entry by its list position, not by its name.
	 */
	public static class Ellipsoid
	{
		public String ellipsoidName;
		public double EquatorialRadius;
		public double eccentricitySquared;

		Ellipsoid(){
			ellipsoidName = new String("");
			EquatorialRadius = 0;
			eccentricitySquared = 0;
		}
		Ellipsoid(String inName, double inRadius, double inEccentricity)
		{
			ellipsoidName = inName;
			EquatorialRadius = inRadius;
			eccentricitySquared = inEccentricity;
		}
	}
	public static double get_e2()	
	{
			return 0;
	}
	public static double PI = Math.PI;
	public static double FOURTHPI = PI / 4;
	public static double deg2rad = PI / 180;
	public static double rad2deg = 180 / PI;
	/**
	 * Null until InitEllipsoids runs. LLtoUTM reads it by index, so adding or reordering entries
	 * changes which ellipsoid each index means. Index 0 is WGS84, and XYToGR sends indices 1 and 2
	 * down the other route.
	 */
	public static ArrayList<Ellipsoid> ellipsoid = null;

	public static void InitEllipsoids()
	{
	  // Builds the list only once, so repeated calls add no duplicates.
	  if(ellipsoid == null)
	  {
		ellipsoid = new ArrayList<Ellipsoid>(0);
		ellipsoid.add(new Ellipsoid("WGS84", 6378137, 0.00669437999014));
		ellipsoid.add(new Ellipsoid("GR87 EGSA", 6378137, 0.003352810681182319));
		ellipsoid.add(new Ellipsoid("GR87 Official EGSA", 6378137, 0.003352810681182319));
		ellipsoid.add(new Ellipsoid("Airy", 6377563, 0.00667054));
		ellipsoid.add(new Ellipsoid("Australian National", 6378160, 0.006694542));
		ellipsoid.add(new Ellipsoid("Bessel 1841", 6377397, 0.006674372));
		ellipsoid.add(new Ellipsoid("Bessel 1841 (Nambia) ", 6377484, 0.006674372));
		ellipsoid.add(new Ellipsoid("Clarke 1866", 6378206, 0.006768658));
		ellipsoid.add(new Ellipsoid("Clarke 1880", 6378249, 0.006803511));
		ellipsoid.add(new Ellipsoid("Everest", 6377276, 0.006637847));
		ellipsoid.add(new Ellipsoid("Fischer 1960 (Mercury) ", 6378166, 0.006693422));
		ellipsoid.add(new Ellipsoid("Fischer 1968", 6378150, 0.006693422));
		ellipsoid.add(new Ellipsoid("GRS 1967", 6378160, 0.006694605));
		ellipsoid.add(new Ellipsoid("GRS 1980", 6378137, 0.00669438));
		ellipsoid.add(new Ellipsoid("Helmert 1906", 6378200, 0.006693422));
		ellipsoid.add(new Ellipsoid("Hough", 6378270, 0.00672267));
		ellipsoid.add(new Ellipsoid("Krassovsky", 6378245, 0.006693422));
		ellipsoid.add(new Ellipsoid("Modified Airy", 6377340, 0.00667054));
		ellipsoid.add(new Ellipsoid("Modified Everest", 6377304, 0.006637847));
		ellipsoid.add(new Ellipsoid("Modified Fischer 1960", 6378155, 0.006693422));
		ellipsoid.add(new Ellipsoid("South American 1969", 6378160, 0.006694542));
		ellipsoid.add(new Ellipsoid("WGS 60", 6378165, 0.006693422));
		ellipsoid.add(new Ellipsoid("WGS 66", 6378145, 0.006694542));
		ellipsoid.add(new Ellipsoid("WGS-72", 6378135, 0.006694318));
	  }
	}
	/**
	 * Latitude bands are 8 degrees wide from -80 upward, and each includes its lower bound: 37.9
	 * gives S and -8 gives M. The X band runs from 72 to 84 inclusive.
	 */
	public static char UTMLetterDesignator(double Lat)
	{
	  char LetterDesignator;
	  
	  if ((84 >= Lat) && (Lat >= 72)) LetterDesignator = 'X';
	  else if ((72 > Lat) && (Lat >= 64)) LetterDesignator = 'W';
	  else if ((64 > Lat) && (Lat >= 56)) LetterDesignator = 'V';
	  else if ((56 > Lat) && (Lat >= 48)) LetterDesignator = 'U';
	  else if ((48 > Lat) && (Lat >= 40)) LetterDesignator = 'T';
	  else if ((40 > Lat) && (Lat >= 32)) LetterDesignator = 'S';
	  else if ((32 > Lat) && (Lat >= 24)) LetterDesignator = 'R';
	  else if ((24 > Lat) && (Lat >= 16)) LetterDesignator = 'Q';
	  else if ((16 > Lat) && (Lat >= 8)) LetterDesignator = 'P';
	  else if (( 8 > Lat) && (Lat >= 0)) LetterDesignator = 'N';
	  else if (( 0 > Lat) && (Lat >= -8)) LetterDesignator = 'M';
	  else if ((-8 > Lat) && (Lat >= -16)) LetterDesignator = 'L';
	  else if ((-16 > Lat) && (Lat >= -24)) LetterDesignator = 'K';
	  else if ((-24 > Lat) && (Lat >= -32)) LetterDesignator = 'J';
	  else if ((-32 > Lat) && (Lat >= -40)) LetterDesignator = 'H';
	  else if ((-40 > Lat) && (Lat >= -48)) LetterDesignator = 'G';
	  else if ((-48 > Lat) && (Lat >= -56)) LetterDesignator = 'F';
	  else if ((-56 > Lat) && (Lat >= -64)) LetterDesignator = 'E';
	  else if ((-64 > Lat) && (Lat >= -72)) LetterDesignator = 'D';
	  else if ((-72 > Lat) && (Lat >= -80)) LetterDesignator = 'C';
	  else LetterDesignator = 'Z'; //This is here as an error flag to show that the Latitude is outside the UTM limits
	  
	  return LetterDesignator;
	}
	/**
	 * ReferenceEllipsoid indexes the ellipsoid list. InitEllipsoids must already have run, because
	 * otherwise the list is null.
	 */
	public static UTMResults LLtoUTM(int ReferenceEllipsoid, double Lat,double Long)
	{
	  UTMResults utm = new UTMResults();
	  //converts lat/long to UTM coords.
	  //East Longitudes are positive, West longitudes are negative.
	  //North latitudes are positive, South latitudes are negative
	  //Lat and Long are in decimal degrees
	  
	  double k0 = 0.9996;
	  double a = ellipsoid.get(ReferenceEllipsoid).EquatorialRadius;
	  double eccSquared = ellipsoid.get(ReferenceEllipsoid).eccentricitySquared;
	  double eccPrimeSquared;
	  double N, T, C, A, M;
	  
	  //Make sure the longitude is between -180.00 .. 179.9
	  double LongTemp = (Long+180)-(int)((Long+180)/360)*360-180; // -180.00 .. 179.9;
	  
	  // LongTemp above folds a longitude east of 180 back into range, so 190 becomes -170. Both
	  // angles are then converted to radians.
	  double LatRad = Lat*deg2rad;
	  double LongRad = LongTemp*deg2rad;
	  double LongOriginRad;
	  int ZoneNumber;
	  
	  // Standard 6 degree zones counted from -180. Longitude 23.7 gives 203.7/6 = 33.95, truncated
	  // to 33, plus 1, which is zone 34.
	  ZoneNumber = (int)((LongTemp + 180)/6) + 1;
	  
	  // Zone 32 is widened to cover latitudes 56 to 64 north between 3 and 12 degrees east.
	  if( Lat >= 56.0 && Lat < 64.0 && LongTemp >= 3.0 && LongTemp < 12.0 )
	   ZoneNumber = 32;
	  
	  // Special zones for Svalbard
	  if( Lat >= 72.0 && Lat < 84.0 )
	  {
	   // Between 72 and 84 north only zones 31, 33, 35 and 37 are used, each over the longitude
	   // range tested.
	   if(      LongTemp >= 0.0  && LongTemp <  9.0 ) ZoneNumber = 31;
	   else if( LongTemp >= 9.0  && LongTemp < 21.0 ) ZoneNumber = 33;
	   else if( LongTemp >= 21.0 && LongTemp < 33.0 ) ZoneNumber = 35;
	   else if( LongTemp >= 33.0 && LongTemp < 42.0 ) ZoneNumber = 37;
	  }
	  
	  // Central meridian of the zone. Zone 34 gives (33*6 - 180 + 3) = 21 degrees, converted to
	  // radians.
	  LongOriginRad = (( ZoneNumber - 1 )*6 - 180 + 3)*deg2rad;
	  
	  // Zone text is the number followed by the band letter, for example 34S.
	  utm.z = String.format("%d%c", ZoneNumber, UTMLetterDesignator(Lat));
	  
	  // Second eccentricity squared, e'^2 = e^2 / (1 - e^2).
	  eccPrimeSquared = (eccSquared)/(1.0-eccSquared);
	  
	  // N is the normal radius at this latitude, T is tan^2 of the latitude, and C is e'^2 cos^2
	  // of the latitude. A is the longitude offset from the central meridian times the cosine of
	  // the latitude.
	  N = a/Math.sqrt(1-(Math.sin(LatRad)*eccSquared*Math.sin(LatRad)));
	  T = Math.tan(LatRad)*Math.tan(LatRad);
	  C = Math.cos(LatRad)*eccPrimeSquared*Math.cos(LatRad);
	  A = Math.cos(LatRad)*(LongRad-LongOriginRad);
	  
	  // M is the meridian arc length from the equator, written as a series in the eccentricity. It
	  // is 0 at the equator.
	  M = a*((1                          - eccSquared/4.0 - 3.0*eccSquared*eccSquared/64.0        - 5.0*eccSquared*eccSquared*eccSquared/256.0        )*LatRad
	   -(3.0*eccSquared/8.0          + 3.0*eccSquared*eccSquared/32.0 + 45.0*eccSquared*eccSquared*eccSquared/1024.0        )*Math.sin(2.0*LatRad)
	   +(15.0*eccSquared*eccSquared  / 256.0 + 45.0*eccSquared*eccSquared*eccSquared/1024.0   )*Math.sin(4.0*LatRad)
	   -(35.0*eccSquared*eccSquared*eccSquared/3072.0)*Math.sin(6.0*LatRad));
	  
	  // Easting is k0 times the series in A, plus 500000, so the central meridian sits at X =
	  // 500000.
	  utm.X = k0*N*(A+(1.0-T+C)*A*A*A/6        
	   +(5.0-18.0*T+T*T+72.0*C-58.0*eccPrimeSquared)*A*A*A*A*A/120.0)+ 500000.0;
	  
	  // Northing is the arc length plus the series in A, all scaled by k0. For a point on the
	  // central meridian, A is 0 and Y is just k0*M.
	  utm.Y = k0*(M+Math.tan(LatRad)*N*(A*A/2+(5.0-T+9.0*C+4.0*C*C)*A*A*A*A/24.0
	   +(61.0-58.0*T+T*T+600.0*C-330.0*eccPrimeSquared)*A*A*A*A*A*A/720.0));
	  
	  if( Lat < 0 )
	   utm.Y += 10000000.0; //10000000 meter offset for southern hemisphere
	  return utm;
	}
	/**
	 * Spherical latitude and longitude of point x, y, z on a sphere of the given radius. Java
	 * passes phi and lambda by value, so the caller sees the result only in the static p2 and l2.
	 */
	public static void sphere_xyz_to_philambda(double x,double y,double z, double phi,double lambda, double radius)
	{
	  double PI = Math.PI;
	  if ((Math.abs(z) < radius))
	    phi = Math.asin(z/radius);
	  else if(z>0)
	    phi = 0.5f*PI;
	  else
		  phi = -0.5f*PI;
	  if(Math.abs(x)>0.001)
	    lambda = Math.atan(y/x);
	  else if(y>0)
		  lambda = 0.5f*PI;
	  else
		  lambda = -0.5f*PI;
	  // atan only gives -90..90, so negative x is turned by 180 degrees into the other half.
	  if(x < 0)
	    lambda = PI+ lambda;
	  // results are kept in p2 (latitude) and l2 (longitude)
	  p2 = phi;
	  l2 = lambda;
	}
	/**
	 * Written only by the double-argument sphere_xyz_to_philambda: latitude and longitude in
	 * radians. They are shared by all callers and overwritten on each call.
	 */
	public static double p2 = 0;
	public static double l2 = 0;
	
	public static UTMResults XYToGR(double Longtitude,double Lattitude,int Type)
	{
		GR87.UTMResults ur;
		// Types 1 and 2 match the two GR87 entries in the ellipsoid list and are converted by the
		// 24 degree meridian grid below instead. Any other Type is used as an index into that list.
		if(Type == 1 || Type == 2)
		{
			ur = XYToGR(Longtitude,Lattitude);
		}else{
			// Fills the ellipsoid list on first use, as LLtoUTM requires. The arguments are
			// swapped on the next line because this method takes longitude first and LLtoUTM takes
			// latitude first.
			InitEllipsoids();
			ur = LLtoUTM(Type,Lattitude,Longtitude);
		}

		return ur;
	}

	// Conversion of WGS84 longitude and latitude into a transverse Mercator grid on the 24 degree
	// meridian. The datum shift and projection constants are fixed in code.

	static class XYG
	{
		/**
		 * Third component: the geocentric Z in XYZ form, and the extra series term after
		 * projection. In angle form, x holds the latitude and y the longitude, in radians.
		 */
		double g;
		double x;
		double y;
	}

	/**
	 * Latitude is clamped to plus or minus PI/2 once |Z| reaches the radius, and |X| up to 0.001
	 * counts as on the axis. When X is below zero, longitude becomes PI plus the atan, so results
	 * fall between -PI/2 and 3PI/2 rather than -PI to PI.
	 */
	public static void sphere_xyz_to_philambda(XYG hs, XYG xyg,double BigSemiaxis)
	{ 
		final double PI=Math.PI;
	    if(Math.abs(hs.g)<BigSemiaxis)
	     xyg.x=Math.asin(hs.g/BigSemiaxis); 
	    else
	     if(hs.g>0)
	      xyg.x=0.5*PI; 
	     else
	      xyg.x=-0.5*PI; 

	    if(Math.abs(hs.x)>0.001)
	     xyg.y=Math.atan(hs.y/hs.x); 
	    else
	     if(hs.y>0)
	      xyg.y= 0.5*PI; 
	     else
	      xyg.y=-0.5*PI; 

	    if(hs.x<0)
	     xyg.y=PI+xyg.y; 
	}
	
	
	/**
	 * Converts geocentric XYZ in hs into a latitude in xyg.x and a longitude in xyg.y. The
	 * longitude comes from the sphere step and is kept. The latitude starts at atan(Z(1 +
	 * e'^2)/p), with p = sqrt(X^2 + Y^2), and is refined by the loop.
	 */
	public static void ellipsoid_xyz_to_philambda(XYG hs, XYG xyg,int ellps_type)
	{ 
	  double BigSemiaxis = 6.378137E06;
	  // The radius starts at the semi-major axis, so the first pass compares N against it.
	  double aradius=BigSemiaxis;
	  double aradius_old;
	  int acount;
	  sphere_xyz_to_philambda(hs,xyg,aradius);
	  xyg.x=Math.atan(hs.g *( 1.00 + get_et2(ellps_type) )/ Math.sqrt(hs.x*hs.x+hs.y*hs.y) ) ;
	  acount=0;
	  // Each pass recomputes the normal radius N at the current latitude and sets latitude =
	  // atan((Z + e^2 N sin latitude)/p). The loop stops once N changes by no more than 0.00005
	  // metres, or after 100 passes.
	  do{ 
	    acount++;
	    aradius_old=aradius;
	    aradius=ellipsoid_main_normal_section_radius(xyg.x,ellps_type); 
	    xyg.x=Math.atan((hs.g + get_e2(ellps_type)*aradius*Math.sin(xyg.x))/Math.sqrt(hs.x*hs.x+hs.y*hs.y));
	  }while ((Math.abs(aradius-aradius_old)>0.00005)&&(acount<100));
	}
	
	
	/*----------------------------------------------------*/
	public static void helmert_transform(double x, double y, double z,
			XYG hs,int ellps_type,double Factor)
	{ 
	  // Rotations stay 0 and scale m stays 1, so only a translation is applied, and only when
	  // ellps_type is 0. Any other type returns the point unchanged.
	  double dx=0;
	  double dy=0;
	  double dz=0;
	  double rx=0;
	  double ry=0;
	  double rz=0;
	  double m=1;

	  if (ellps_type==0)
	  { 
	    // Factor sets the direction of the shift. With -1.0 it becomes +199.72, -74.03 and -246.02
	    // metres.
	    dx=-199.72*Factor;
	    dy=74.03 *Factor;
	    dz=246.02*Factor;
	  } 
	  hs.x=   +x-rz*y+ry  *z;
	  hs.y=rz  *x +y -rx  *z;
	  hs.g=-ry  *x+rx  *y+z;

	  hs.x=hs.x*m+dx;
	  hs.y=hs.y*m+dy;
	  hs.g=hs.g*m+dz; 
	}
	/*----------------------------------------------------*/
	public static void displace_geocentric_system(XYG hs,XYG xyg,int ellps_src,
			int ellps_dst)
	{ 
	 // Shifts in two steps: the source type applies its translation forward (Factor 1), then the
	 // destination type applies its translation backward (Factor -1). With source 1 and
	 // destination 0, as wgs84_philambda_to_gr87_xy uses, only the second step moves the point.
	 XYG h1=new XYG();
	 //Получаем декартовы значения центра из системы источника.
	 helmert_transform(hs.x,hs.y,hs.g,h1,ellps_src,1.00); 
	 //Получаем нужные нам значения координат, используя систему назначения и центр найденный из предыдущего шага.
	 helmert_transform(h1.x,h1.y,h1.g,xyg,ellps_dst,-1.0); 
	}
	/*----------------------------------------------------*/
	public static double get_e2(int ellps_type)
	{ 
	  // Returns the same value for every ellps_type, so the whole 24 degree route uses one
	  // eccentricity squared.
	  return 6.69437999014133e-3;
	}
	/*----------------------------------------------------*/
	public static double get_et2(int ellps_type)
	{ 
	  double f=0.003352810681182319;
	  // Second eccentricity squared e^2/(1 - f)^2, about 0.0067395 with these constants.
	  return get_e2(ellps_type)/((1-f)*(1-f));
	}
	/**
	 * N = a / sqrt(1 - e^2 sin^2 phi), which is 6378137 m at the equator and about 6399594 m at a
	 * pole.
	 */
	public static double ellipsoid_main_normal_section_radius(double phi,
			int ellps_type)
	{ 
	  double e2; 
	  double BigSemiaxis=6.378137E06;
	  e2=get_e2(ellps_type);
	  return BigSemiaxis/Math.sqrt(1.0-Math.sin(phi)*e2*Math.sin(phi));
	}
	
	/**
	 * Gives a point on the ellipsoid surface at height 0. Latitude 0 and longitude 0 give X
	 * 6378137, Y 0, Z 0. Z uses N(1 - e^2) in place of N.
	 */
	public static void philambda_to_xyz(double phi, double lambda, XYG hs, int ellps_type)
	{ 
	  hs.x=ellipsoid_main_normal_section_radius(phi,ellps_type)*Math.cos(phi)*Math.cos(lambda);
	  hs.y=ellipsoid_main_normal_section_radius(phi,ellps_type)*Math.cos(phi)*Math.sin(lambda);
	  hs.g=ellipsoid_main_normal_section_radius(phi,ellps_type)*(1-get_e2(ellps_type))*Math.sin(phi);
	}
	
	
	/*----------------------------------------------------*/
	public static void displace_geodetic_system(double phi, double lambda,
			XYG xyg,int ellps_src,int ellps_dst)
	{ 
	  // Converts angles to XYZ on the source ellipsoid, applies the datum shift, then converts
	  // back to angles on the destination. The result in xyg is latitude (x) and longitude (y), in
	  // radians.
	  XYG h1=new XYG();
	  XYG h2=new XYG();

	  /*--------------------------------------------------------------*/
	  //Перевод из картез. радиус-вектора в геоцентрические
	  //Геогр.широта , геогр.долгота WGS84
	  //Получаем декартовы значения центра из геоцентрических значений источника.
	  philambda_to_xyz(phi,lambda,h1,ellps_src); 
	   
	  //Копируем значения центра,используя системы источника и системы назначения.
	  displace_geocentric_system(h1,h2,ellps_src,ellps_dst);

	  // Перевод из картез. радиус-векторов в геоцентрические
	  // Геогр.широта , геогр.долгота
	  // Получаем геоцентрические значения центра, используя декартовы и систему назначения.
	  ellipsoid_xyz_to_philambda(h2,xyg,ellps_dst); 
	}
	/*----------------------------------------------------*/
	public static void gr87_philambda_to_xy(XYG hs,XYG xyg )
	{
	  project_philambda_to_xy(hs,xyg,0); 
	}
	
	/**
	 * Meridian arc length from the equator to latitude phi, as a series up to e^8. It is 0 at phi
	 * = 0 and grows with phi.
	 */
	public static double ellipsoid_arc(double phi, int ellps_type)
	{ 
	  double e2,e4,e6,e8;
	  double M0,M2,M4,M6,M8;
	  double BigSemiaxis=6.378137E06;
	  e2=get_e2(ellps_type);
	  e4=e2*e2;
	  e6=e4*e2;
	  e8=e6*e2;

	  M0=1.0+0.75*e2+0.703125*e4+0.68359375*e6+0.67291259765625*e8;

	  M2=0.375*e2 + 0.46875*e4 + 0.5126953125*e6+0.538330078125*e8;
	  M4=                                           0.05859375*e4+0.1025390625*e6+ 0.25*e8;
	  M6=                                                           0.01139322916666667*e6+0.025634765625*e8;
	  M8=                                                                                    0.002408551504771226*e8;
	  
	  return (1.0-e2)*BigSemiaxis*(M0*phi-Math.sin(2*phi)*M2+Math.sin(4*phi)*M4-Math.sin(6*phi)*M6+Math.sin(8*phi)*M8);

	}
	/**
	 * Takes the latitude in hs.x and the longitude in hs.y, in radians. It outputs the easting in
	 * xyg.x and the northing in xyg.y, in metres, plus a further series in t and L in xyg.g.
	 */
	public static void utm_project_philambda_to_xy(XYG hs, XYG xyg,int PCType)
	{
	  int EW;
	  double n2;
	  double L;
	  double Ni,Mi;
	  double e2;
	  double t;
	  int ellps_type=0;

	  e2=get_e2(ellps_type);
	  xyg.x=0;
	  xyg.y=0;
	  // False easting is 500000 and the scale on the central meridian is 0.9996. A DeltaNorth of 0
	  // means the northing counts from the equator with no offset.
	  EW=500000;
	  double kappa0=0.9996;
	  // central meridian, 24 degrees in radians
	  double lambda0=0.41887902047863906;
	  double DeltaNorth=0;

	  // t is tan of the latitude, n2 is e'^2 cos^2 of the latitude, and L is the longitude offset
	  // times cos of the latitude. Ni and Mi are the normal radius and the meridian arc.
	  double dl=hs.y-lambda0;
	  t=Math.tan(hs.x);
	  n2=Math.cos(hs.x)*e2*Math.cos(hs.x)/(1.0-e2);
	  L=dl*Math.cos(hs.x);
	  Ni=ellipsoid_main_normal_section_radius(hs.x,ellps_type);
	  Mi=ellipsoid_arc(hs.x,ellps_type);
	  // On the central meridian L is 0, so x is exactly 500000, y is kappa0 * Mi, and g is 0.
	  xyg.x=(1.00+((1.00-t*t+n2)/6.00+(5.00-18.00*t*t+t*t*t*t+14.00*n2-58.00*t*t*n2)*L*L/120.00)*L*L)*L*kappa0*Ni+EW;
	  /*----------------------------------------------------*/
	  xyg.y=(Mi+Ni*t/2*L*L+Ni*t/24*(5-t*t+9*n2+4*n2*n2)*L*L*L*L+Ni*t/720*(61-58*t*t)*L*L*L*L*L*L)*kappa0+DeltaNorth;
	  
	  xyg.g=(t*L+t*L*L*L*(1+3*n2+4*n2*n2)/3+(2-t*t)*t*L*L*L*L*L/15);
	    
	}

	public static void project_philambda_to_xy(XYG hs, XYG xyg,int PCType)
	{
	    utm_project_philambda_to_xy(hs,xyg,PCType);
	}
	
	/**
	 * Datum shift from type 1 to type 0, followed by the 24 degree meridian projection. xyg2
	 * carries the shifted latitude and longitude between the two steps.
	 */
	public static void wgs84_philambda_to_gr87_xy(double phi, double lambda, XYG xyg1)
	{
		XYG xyg2 = new XYG();
	    displace_geodetic_system(phi,lambda,xyg2,1,0);
	    gr87_philambda_to_xy(xyg2,xyg1);
	}
	
	public static GR87.UTMResults XYToGR(double lon,double lat)
	{
		GR87.UTMResults res = new GR87.UTMResults();
		//перевод градусов в радианы.
		double phi=lat*Math.PI/180;
		double lamda=lon*Math.PI/180;
		
		XYG  xyg1= new XYG();
		/*--------------------------------------------------------*/
		wgs84_philambda_to_gr87_xy(phi,lamda,xyg1);
		res.X=xyg1.x;
		res.Y=xyg1.y;
		// %5f sets a minimum width of 5 with six decimals, so 0 becomes 0.000000.
		res.z=String.format("%5f",xyg1.g);
		
		return res;
	}

	/**
	 * Splits the whole metres of y into groups of three digits, two digits and the rest. Each
	 * group is padded with spaces rather than zeros, and Zone is appended. With y 4206789.5 and
	 * Delim '-', iv is 4206789, the groups are 789, 6 and 42, and the result is " 42- 6-789"
	 * followed by Zone.
	 */
	public static String Official(double y,String Zone,char Delim)
	{ 
	    String vYY,vXX,vY;
	    
	    // last three digits
	    int iv=(int)y;
	    vYY=String.format("%3d",iv%1000);
	    
	    // next two digits
	    iv=iv/1000;
	    vXX=String.format("%2d",iv%100);
	        
	    // remaining leading digits
	    iv=iv/100;
	    vY=String.format("%3d",iv);
	    
	    return String.format("%s%c%s%c%s%s",vY,Delim,vXX,Delim,vYY,Zone);
	}
}
