/*
 * Wraps Google Maps web services: it decodes encoded polylines, looks up elevation for one point
 * or a sampled track, geocodes in both directions, and turns directions routes into tracks. Each
 * network method builds a URL under Settings.GoogleServicesRoot, downloads it with
 * Func.DownloadFileToString, shows the no_internet message when that returns null, and otherwise
 * parses the XML reply. Coordinates are always sent as "lat,lng" taken from a WAYPOINT's y then x.
 * The methods are static, share no state, and block the calling thread until the download
 * finishes; CreateTrackFromGoogle invokes its callback before returning.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;

import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Google 
{
	/**
	 * Decodes Google's encoded polyline format into waypoints with x as longitude and y as
	 * latitude, in degrees. The input must be well formed, since an unfinished chunk runs past the
	 * end and throws from charAt.
	 */
	public static ArrayList<WAYPOINT> decodePoly(String encoded) 
	{
		ArrayList<WAYPOINT> poly = new ArrayList<WAYPOINT>();
	    int index = 0, len = encoded.length();
	    // Running totals, because each encoded pair is a delta from the previous point, scaled by
	    // 1e5.
	    int lat = 0, lng = 0;
	    
	    while (index < len) {
	        int b, shift = 0, result = 0;
	        // Each character minus 63 holds five payload bits, low bits first; the 0x20 bit says
	        // another chunk follows.
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        // Zigzag sign decoding: an odd result is negative, so 3 gives ~1 = -2 and 4 gives 2.
	        int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lat += dlat;

	        shift = 0;
	        result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lng += dlng;

	        WAYPOINT p = new WAYPOINT();
	        // Undoes the 1e5 scaling, so an accumulated 3850000 becomes 38.5 degrees.
	        p.x =  lng / 1E5;
	        p.y =  lat / 1E5;
	        poly.add(p);
	    }
	    
	    return poly;
	}
	
	/**
	 * Returns the elevation at one point from the first result element of the elevation reply. It
	 * returns 0 when src is null, the download fails, the element is missing, or anything throws,
	 * so a real elevation of 0 can't be told apart from failure.
	 */
	public static double GetElevation(Activity ct,WAYPOINT src)
	{
		double dres=0f;
		
		try
		{
			if (src!=null)
			{
			String origin=String.format("%s,%s",String.valueOf(src.y),String.valueOf(src.x));
			String u =String.format("%s/maps/api/elevation/xml?locations=%s&sensor=true",Settings.GoogleServicesRoot,origin);
			String s=Func.DownloadFileToString(ct,u);
			if (s==null)
			{
				Func.Msg(ct,ct.getString(R.string.no_internet));
			}
			else
			{
			XML x=XML.FromString(s);
			
			XMLElement result=x.GetRootElement().FindElementZ("result",false,true);
			if (result!=null)
			{
				XMLElement elevation=result.FindElementZ("elevation",false,true);
				if (elevation!=null)
				{
					if (elevation.GetContents().size()>0)
					{
						dres=Func.fv(elevation.GetContents().get(0).GetValue());
					}
				}
				
			}	
			}
			}
		}catch (Throwable t){}
		
		return dres;
	}
	
	/**
	 * Asks for an elevation profile along a track and returns the parsed reply, or null on null
	 * input, download failure, or any exception. Reading the samples is left to the caller.
	 */
	public static XML GetElevation(Activity ct,TRACK src)
	{
		XML xres=null;
		
		try
		{
			if (src!=null)
			{
			String origin="";
			// Thins the path so the URL stays short. With 100 points diveach is 2, so every second
			// point (50) is sent; with 85 points diveach is also 2, so 43 are sent; tracks of 40
			// points or fewer send every point.
			int diveach=1;
			if (src.w.size()>40)
			{
				diveach=src.w.size()/40;
				if (diveach<=1)
				{diveach=1;}
			}
			int nsamples=src.w.size();
			// Asks the service for at most 40 samples, or one per track point on shorter tracks.
			if (nsamples>40)
			{nsamples=40;}
			
			for (int i=0;i<src.w.size();i++)
			{
				WAYPOINT wy = src.w.get(i);
				
				if (i%diveach==0)
				{
				if (origin.length()>0)
				{
					origin+="|";
				}
				
				origin+=String.format("%s,%s",String.valueOf(wy.y),String.valueOf(wy.x));
				}
			}
			
			
			
			String u =String.format("%s/maps/api/elevation/xml?path=%s&sensor=true&samples=%d",Settings.GoogleServicesRoot,origin,nsamples);
			String s=Func.DownloadFileToString(ct,u);
			if (s==null)
			{
				Func.Msg(ct,ct.getString(R.string.no_internet));
			}
			else
			{
			xres=XML.FromString(s);						
			}
			}
		}catch (Throwable t){}
		
		return xres;
	}
	
	/**
	 * Forward geocodes an address into candidate waypoints, each named by its formatted_address.
	 * Null input or a failed download gives null, a reply with no result children gives an empty
	 * list, and any Throwable while reading entries discards the partial list and returns null.
	 */
	public static List<WAYPOINT> GetGeocoding(Activity ct,String src)
	{
		List<WAYPOINT> res =null;
		
		
		try
		{

			if (src!=null)
			{

				// The single-argument URLEncoder.encode uses the platform default charset.
				String u =String.format("%s/maps/api/geocode/xml?address=%s&sensor=true",Settings.GoogleServicesRoot,URLEncoder.encode(src));
				String s=Func.DownloadFileToString(ct,u);
				if (s==null)
				{
					Func.Msg(ct,ct.getString(R.string.no_internet));
				}
				else
				{
					XML x=XML.FromString(s);

					XMLElement root=x.GetRootElement();

					res = new ArrayList<WAYPOINT>(0);
					for (int ei=0;ei<root.GetChildren().size();ei++)
					{

						XMLElement r=root.GetChildren().get(ei);
						// Only direct children of the root named "result" count, compared
						// case-insensitively.
						if (r.GetName().equalsIgnoreCase("result"))
						{
							XMLElement lon=r.FindElementZ("geometry", false, true).FindElementZ("location", false, true).FindElementZ("lng", false, true);
							XMLElement lat=r.FindElementZ("geometry", false, true).FindElementZ("location", false, true).FindElementZ("lat", false, true);
							// An entry is kept only when both coordinates have text content.
							if (lon.GetContents().size()>0 && lat.GetContents().size()>0)
							{
								WAYPOINT w = new WAYPOINT();

								w.n=r.FindElementZ("formatted_address", false, true).GetContent();

								w.x=Func.dv(lon.GetContents().get(0).GetValue());
								w.y=Func.dv(lat.GetContents().get(0).GetValue());
								res.add(w);
							}
						}

					}
				}
			}
		}catch (Throwable t){res=null;}

		return res;
	}
	
	/**
	 * Reverse geocodes a point to the formatted address of the first result, or null if there is
	 * none, the download fails, or anything throws.
	 */
	public static String GetGeocoding(Activity ct,WAYPOINT src)
	{
		String sres=null;
		
		
		try
		{

			if (src!=null)
			{
				String origin=String.format("%s,%s",String.valueOf(src.y),String.valueOf(src.x));
				String u =String.format("%s/maps/api/geocode/xml?latlng=%s&sensor=true",Settings.GoogleServicesRoot,origin);
				String s=Func.DownloadFileToString(ct,u);
				if (s==null)
				{
					Func.Msg(ct,ct.getString(R.string.no_internet));
				}
				else
				{
					XML x=XML.FromString(s);

					XMLElement result=x.GetRootElement().FindElementZ("result", false, true);
					if (result!=null)
					{
						XMLElement formatted_address=result.FindElementZ("formatted_address",false,true);
						if (formatted_address!=null)
						{
							if (formatted_address.GetContents().size()>0)
							{
								sres=formatted_address.GetContents().get(0).GetValue();
							}
						}
					}
				}

			}
		}catch (Throwable t){}

		return sres;
	}
	
	/**
	 * Callback for CreateTrackFromGoogle: Done receives the routes as tracks, and Fail is called
	 * only when the download returns null.
	 */
	public static abstract class CreateTrackFromGoogleCompleted
	{
		public abstract void Done(ArrayList<TRACK> TS);
		public abstract void Fail();
	}
	
	/**
	 * Requests driving directions from src to trg, optionally through AddedDests in order, with
	 * alternatives, and builds one TRACK per route element. CurrentGDMode 1 is walking, 2 is
	 * bicycling and 3 is transit; any other value leaves the mode parameter out.
	 */
	public static void CreateTrackFromGoogle(Activity ct,boolean AvoidHighways,boolean AvoidTolls,boolean AvoidFerries,int CurrentGDMode,WAYPOINT src,List<WAYPOINT> AddedDests,WAYPOINT trg,CreateTrackFromGoogleCompleted ccc)
	{
		String origin=String.format("%s,%s",String.valueOf(src.y),String.valueOf(src.x));
		String destination=String.format("%s,%s",String.valueOf(trg.y),String.valueOf(trg.x));
		
		TRACK T=null;
		
		
		ArrayList<TRACK> TS = new ArrayList<TRACK>(0);
		
		String u;
		
		if (AddedDests!=null && AddedDests.size()!=0)
		{
		String wyps=new String("");
		for (int i=0;i<AddedDests.size();i++)
		{
			WAYPOINT wy=AddedDests.get(i);
			// Intermediate stops are joined with "|", with no separator after the last one.
			String a =String.format("%s,%s",String.valueOf(wy.y),String.valueOf(wy.x));
			wyps=wyps+a;
			if (i!=AddedDests.size()-1)
			{
				wyps=wyps+"|";
			}

		}	
		
		u =String.format("%s/maps/api/directions/xml?sensor=true&origin=%s&destination=%s&waypoints=%s",Settings.GoogleServicesRoot,origin,destination,wyps);
		}
		else
		{
		u =String.format("%s/maps/api/directions/xml?sensor=true&origin=%s&destination=%s",Settings.GoogleServicesRoot,origin,destination);	
		}
		
		// Each enabled avoid option appends its own parameter, so several can appear at once.
		if (AvoidHighways)
			u+="&avoid=highways";
		
		if (AvoidTolls)
			u+="&avoid=tolls";
		
		if (AvoidFerries)
			u+="&avoid=ferries";
		
		if (CurrentGDMode==1)
		{
			u+="&mode=walking";
		}
		
		if (CurrentGDMode==2)
		{
			u+="&mode=bicycling";
		}
		
		if (CurrentGDMode==3)
		{
			u+="&mode=transit";
		}
		
		if (CurrentGDMode==3)
		{
			// Transit needs a departure time; this uses the current time in milliseconds plus
			// 60000.
			long lt=System.currentTimeMillis()+60000;
			u+=String.format("&departure_time=%d",lt);
		}
		
		// The language comes from the stored setting "googledirlanguage" with "en" as default, and
		// is added only when non-empty.
		String lang=Func.GetValue("googledirlanguage", "en");
		if (lang!=null)
		{
			if (lang.length()>0)
			{
				u+=String.format("&language=%s",lang);
			}
		}
		
		u+="&alternatives=true";
		
		String s=Func.DownloadFileToString(ct,u);
		if (s==null)
		{
			Func.Msg(ct,ct.getString(R.string.no_internet));
			if (ccc!=null)
			{
			ccc.Fail();	
			}
		}
		else
		{
			XML x=XML.FromString(s);
			
			XMLElement DirectionsResponse=x.GetRootElement();
			{
				// Only direct children named "route" become tracks, so a reply with none gives
				// Done an empty list.
				for (int i=0;i<DirectionsResponse.GetChildren().size();i++)
				{
					XMLElement route=DirectionsResponse.GetChildren().get(i);
					if (route.GetName().equalsIgnoreCase("route"))
					{
						
						//каикй тркэ новый-добавим старый
						T=new TRACK();
						//////////////////////////////////////////////////
						//старый трек используем или создаем
						if (T!=null && T.w.size()>0)
						{
							TS.add(new TRACK(T));
							{
							T=new TRACK();	
							}
						}
						
						XMLElement summary=route.FindElementZ("summary",false,true);
						if (summary!=null)
							T.Summary=summary.GetContent();
							
						
						XMLElement warnings=route.FindElementZ("warnings",false,true);
						if (warnings!=null)
							T.Warnings=warnings.GetContent();
						
							XMLElement over=route.FindElementZ("overview_polyline",false,false);
							if (over!=null)
							{
							  if (over.GetChildren().size()>0 && over.GetChildren().get(0).GetContents().size()>0)
							  {
							  }
							}
						
						// Walks route, then leg, then step; each step adds points only if its
						// start_location has numeric lat and lng.
						for (int ri=0;ri<route.GetChildren().size();ri++)
						{

							XMLElement leg=route.GetChildren().get(ri);
							if (leg.GetName().equalsIgnoreCase("leg"))
							{
								for (int li=0;li<leg.GetChildren().size();li++)
								{
									XMLElement step=leg.GetChildren().get(li);
									if (step.GetName().equalsIgnoreCase("step"))
									{
										XMLElement start_location=step.FindElementZ("start_location", false, false);
										if (start_location!=null)
										{
											XMLElement lat=start_location.FindElementZ("lat",false,false);
											XMLElement lon=start_location.FindElementZ("lng",false,false);
											if (lat!=null && lon!=null)
											{
											  if (lat.GetContents().size()!=0 && lon.GetContents().size()!=0)
											  {
												  WAYPOINT w=new WAYPOINT();
												  
												  w.x=Double.valueOf(lon.GetContents().get(0).GetValue());
												  w.y=Double.valueOf(lat.GetContents().get(0).GetValue());
												  
												 // A step whose start longitude or latitude is
												 // exactly zero adds no points and no time or
												 // distance.
												 if (w.x!=0.0f && w.y!=0.0f)
												 { 
												  XMLElement html_instructions=step.FindElementZ("html_instructions", false, false);
												  
												  if (html_instructions!=null)
												  {
													  w.directions=Running.ConvertD2D(html_instructions.GetContent());
													  w.directionshtml=html_instructions.GetContent();
												  }
													
												  // The step's own polyline gives the detailed shape.
												  // Its first point takes the step's instructions, so
												  // each instruction sits where its step begins.
												  ArrayList<WAYPOINT> w2=decodePoly(step.FindElementZ("polyline",false,true).FindElementZ("points", false, true).GetContent());
												  
												  if (w2.size()>0)
												  {
													  w2.get(0).directions=w.directions;
													  w2.get(0).directionshtml=w.directionshtml;
												  }
												  else
												  {
													  w2=null;
												  }
	
												  XMLElement duration=step.FindElementZ("duration",false,false);
												  if (duration!=null)
												  {
													  XMLElement value=duration.FindElementZ("value",false,false);
													  if (value!=null && value.GetContents().size()>0)
													  {
														  try
														  {
														  // Per-step durations and distances are summed into
														  // the track; a value that fails to parse is skipped
														  // without stopping the step.
														  T.GoogleTime+=Integer.valueOf(value.GetContents().get(0).GetValue()); 
														  }catch (Throwable t){}
													  }
												  }
												  
												  XMLElement distance=step.FindElementZ("distance",false,false);
												  if (distance!=null)
												  {
													  XMLElement value=distance.FindElementZ("value",false,false);
													  if (value!=null && value.GetContents().size()>0)
													  {
														  try
														  {
														  T.GoogleDistance+=Integer.valueOf(value.GetContents().get(0).GetValue());
														  }catch (Throwable t){}
													  }
												  }
												  
												   
												  
											         //Добавляем все выбранные точки.
												    if (w2!=null && w2.size()>0)
												    {
												    	// Decoded polyline points take the place of the bare
												    	// start point; the start point is used only when the
												    	// polyline is empty.
												    	for (int jw=0;jw<w2.size();jw++)
												    	{
												    	 T.w.add(w2.get(jw));	
												    	}
												    }
												    else
												    {
												     T.w.add(w);	
												    }
												 }
												  
											  }
												
											}
										}
										
									}
								}
								
							}
						}

						// A copy of the target is added last, so every track ends exactly at trg
						// even if the last step polyline stops short of it.
						T.w.add(new WAYPOINT(trg));
						
						//////////////////////////////////////////////////
						Act_Tracks.CalcTrackLen(T,false);
						TS.add(T);
					}
				}
				
			
			}
			
			// The callback must be non-null here, since Done is called without the null check that
			// guards Fail.
			ccc.Done(TS);
		}
		
		
	}

}
