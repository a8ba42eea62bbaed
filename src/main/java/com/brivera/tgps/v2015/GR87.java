package com.brivera.tgps.v2015;

import java.util.ArrayList;

public class GR87
{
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
	public static ArrayList<Ellipsoid> ellipsoid = null;

	/**
	 * Fills the table once; LLtoUTM indexes it directly, so this must run first. List positions
	 * are the ReferenceEllipsoid indices.
	 */
	public static void InitEllipsoids()
	{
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
	 * Bands are 8 degrees tall, except X, which spans 72..84. Latitudes outside -80..84 give 'Z'.
	 * Example: 37.9 gives 'S'.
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
	 * ReferenceEllipsoid is a position in the ellipsoid list. Easting includes a 500000 m false
	 * easting.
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
	  
	  double LatRad = Lat*deg2rad;
	  double LongRad = LongTemp*deg2rad;
	  double LongOriginRad;
	  int ZoneNumber;
	  
	  // Example: LongTemp=23.7 gives (int)(203.7/6) + 1 = 34.
	  ZoneNumber = (int)((LongTemp + 180)/6) + 1;
	  
	  // This band uses zone 32 for 3..12 degrees east instead of the regular zones.
	  if( Lat >= 56.0 && Lat < 64.0 && LongTemp >= 3.0 && LongTemp < 12.0 )
	   ZoneNumber = 32;
	  
	  // Special zones for Svalbard
	  if( Lat >= 72.0 && Lat < 84.0 )
	  {
	   if(      LongTemp >= 0.0  && LongTemp <  9.0 ) ZoneNumber = 31;
	   else if( LongTemp >= 9.0  && LongTemp < 21.0 ) ZoneNumber = 33;
	   else if( LongTemp >= 21.0 && LongTemp < 33.0 ) ZoneNumber = 35;
	   else if( LongTemp >= 33.0 && LongTemp < 42.0 ) ZoneNumber = 37;
	  }
	  
	  // Central meridian of the zone, e.g. zone 34 gives (33*6) - 180 + 3 = 21 degrees.
	  LongOriginRad = (( ZoneNumber - 1 )*6 - 180 + 3)*deg2rad;
	  
	  utm.z = String.format("%d%c", ZoneNumber, UTMLetterDesignator(Lat));
	  
	  eccPrimeSquared = (eccSquared)/(1.0-eccSquared);
	  
	  N = a/Math.sqrt(1-(Math.sin(LatRad)*eccSquared*Math.sin(LatRad)));
	  T = Math.tan(LatRad)*Math.tan(LatRad);
	  C = Math.cos(LatRad)*eccPrimeSquared*Math.cos(LatRad);
	  A = Math.cos(LatRad)*(LongRad-LongOriginRad);
	  
	  M = a*((1                          - eccSquared/4.0 - 3.0*eccSquared*eccSquared/64.0        - 5.0*eccSquared*eccSquared*eccSquared/256.0        )*LatRad
	   -(3.0*eccSquared/8.0          + 3.0*eccSquared*eccSquared/32.0 + 45.0*eccSquared*eccSquared*eccSquared/1024.0        )*Math.sin(2.0*LatRad)
	   +(15.0*eccSquared*eccSquared  / 256.0 + 45.0*eccSquared*eccSquared*eccSquared/1024.0   )*Math.sin(4.0*LatRad)
	   -(35.0*eccSquared*eccSquared*eccSquared/3072.0)*Math.sin(6.0*LatRad));
	  
	  utm.X = k0*N*(A+(1.0-T+C)*A*A*A/6        
	   +(5.0-18.0*T+T*T+72.0*C-58.0*eccPrimeSquared)*A*A*A*A*A/120.0)+ 500000.0;
	  
	  utm.Y = k0*(M+Math.tan(LatRad)*N*(A*A/2+(5.0-T+9.0*C+4.0*C*C)*A*A*A*A/24.0
	   +(61.0-58.0*T+T*T+600.0*C-330.0*eccPrimeSquared)*A*A*A*A*A*A/720.0));
	  
	  // Southern latitudes get a false northing so that Y stays positive.
	  if( Lat < 0 )
	   utm.Y += 10000000.0; //10000000 meter offset for southern hemisphere
	  return utm;
	}
	/**
	 * Java passes doubles by value, so the assignments to phi and lambda do not reach the caller.
	 * The results are only available through p2 and l2.
	 */
	public static void sphere_xyz_to_philambda(double x,double y,double z, double phi,double lambda, double radius)
	{
	  double PI = Math.PI;
	  // Points on or beyond the radius are clamped to the poles instead of calling asin outside
	  // -1..1.
	  if ((Math.abs(z) < radius))
	    phi = Math.asin(z/radius);
	  else if(z>0)
	    phi = 0.5f*PI;
	  else
		  phi = -0.5f*PI;
	  // Near-zero x avoids dividing by a tiny number and takes plus or minus 90 degrees from the
	  // sign of y.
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
	public static double p2 = 0;
	public static double l2 = 0;
	
	public static UTMResults XYToGR(double Longtitude,double Lattitude,int Type)
	{
		GR87.UTMResults ur;
		// Types 1 and 2 match the two GR87 entries in the ellipsoid list and are routed to GR87_2
		// instead. Any other Type is used as an index into that list.
		if(Type == 1 || Type == 2)
		{
			ur = GR87_2.XYToGR(Longtitude,Lattitude);
		}else{
			InitEllipsoids();
			ur = LLtoUTM(Type,Lattitude,Longtitude);
		}

		return ur;
	}
}
