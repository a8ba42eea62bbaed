package com.brivera.tgps.v2015;

/**
 * Converts WGS84 longitude and latitude into a transverse Mercator grid on the 24 degree meridian.
 * The datum shift and projection constants are fixed in code.
 */
public class GR87_2 
{

	/**
	 * In angle form x is latitude and y is longitude, both in radians. In Cartesian form x, y, g
	 * are X, Y, Z in metres. After projection x is easting and y is northing.
	 */
	static class XYG
	{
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
	
	
	public static void ellipsoid_xyz_to_philambda(XYG hs, XYG xyg,int ellps_type)
	{ 
	  double BigSemiaxis = 6.378137E06;
	  double aradius=BigSemiaxis;
	  double aradius_old;
	  int acount;
	  sphere_xyz_to_philambda(hs,xyg,aradius);
	  // Only the longitude from the sphere call survives; this ellipsoid start value replaces its
	  // latitude. When X and Y are both zero the division gives infinity, or NaN if Z is also
	  // zero.
	  xyg.x=Math.atan(hs.g *( 1.00 + get_et2(ellps_type) )/ Math.sqrt(hs.x*hs.x+hs.y*hs.y) ) ;
	  acount=0;
	  // Latitude and N depend on each other, so this repeats until N moves by no more than 0.00005
	  // m, or for at most 100 passes.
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
	  double dx=0;
	  double dy=0;
	  double dz=0;
	  double rx=0;
	  double ry=0;
	  double rz=0;
	  double m=1;

	  // Only type 0 has a shift. With zero rotations and m=1 this is a pure translation, and other
	  // types pass through unchanged. Factor -1 applies the shift in reverse.
	  if (ellps_type==0)
	  { 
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
	 // With src=1 and dst=0 the first step changes nothing, and the second adds 199.72, -74.03 and
	 // -246.02 to X, Y and Z.
	 XYG h1=new XYG();
	 //Получаем декартовы значения центра из системы источника.
	 helmert_transform(hs.x,hs.y,hs.g,h1,ellps_src,1.00); 
	 //Получаем нужные нам значения координат, используя систему назначения и центр найденный из предыдущего шага.
	 helmert_transform(h1.x,h1.y,h1.g,xyg,ellps_dst,-1.0); 
	}
	/*----------------------------------------------------*/
	public static double get_e2(int ellps_type)
	{ 
	  // Every ellps_type gets this same eccentricity squared.
	  return 6.69437999014133e-3;
	}
	/*----------------------------------------------------*/
	public static double get_et2(int ellps_type)
	{ 
	  double f=0.003352810681182319;
	  // (1-f)^2 equals 1-e2, so this comes to about 0.0067395.
	  return get_e2(ellps_type)/((1-f)*(1-f));
	}
	public static double ellipsoid_main_normal_section_radius(double phi,
			int ellps_type)
	{ 
	  double e2; 
	  double BigSemiaxis=6.378137E06;
	  e2=get_e2(ellps_type);
	  // Ranges from 6378137 m at the equator to about 6399594 m at the poles.
	  return BigSemiaxis/Math.sqrt(1.0-Math.sin(phi)*e2*Math.sin(phi));
	}
	
	/**
	 * Height is taken as zero.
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
	 * Meridian arc length from the equator to phi, as a series up to e2^4. It is 0 at phi 0 and
	 * changes sign with phi.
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
	  EW=500000;
	  double kappa0=0.9996;
	  // central meridian, 24 degrees in radians
	  double lambda0=0.41887902047863906;
	  double DeltaNorth=0;

	  // Example: on the central meridian L is 0, so x is exactly 500000 and y is 0.9996 times the
	  // arc length.
	  double dl=hs.y-lambda0;
	  t=Math.tan(hs.x);
	  n2=Math.cos(hs.x)*e2*Math.cos(hs.x)/(1.0-e2);
	  L=dl*Math.cos(hs.x);
	  Ni=ellipsoid_main_normal_section_radius(hs.x,ellps_type);
	  Mi=ellipsoid_arc(hs.x,ellps_type);
	  xyg.x=(1.00+((1.00-t*t+n2)/6.00+(5.00-18.00*t*t+t*t*t*t+14.00*n2-58.00*t*t*n2)*L*L/120.00)*L*L)*L*kappa0*Ni+EW;
	  /*----------------------------------------------------*/
	  xyg.y=(Mi+Ni*t/2*L*L+Ni*t/24*(5-t*t+9*n2+4*n2*n2)*L*L*L*L+Ni*t/720*(61-58*t*t)*L*L*L*L*L*L)*kappa0+DeltaNorth;
	  
	  // t*L equals dl*sin(latitude), so g is an angle in radians, not a height.
	  xyg.g=(t*L+t*L*L*L*(1+3*n2+4*n2*n2)/3+(2-t*t)*t*L*L*L*L*L/15);
	    
	}

	public static void project_philambda_to_xy(XYG hs, XYG xyg,int PCType)
	{
	    utm_project_philambda_to_xy(hs,xyg,PCType);
	}
	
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
		// %5f prints six decimals in the default locale, which may use a comma.
		res.z=String.format("%5f",xyg1.g);
		
		return res;
	}

	/**
	 * Splits the integer part of y into groups of 3, 2 and the remaining digits, padded with
	 * spaces. Example: 4205045 gives " 42", " 5", " 45", with Delim between groups and Zone
	 * appended directly.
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
