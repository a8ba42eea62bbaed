/*
 * Holds the app's preferences as static fields read across the app, and persists a subset of them
 * to TurboGPS/t2s.xml under the storage root, together with the tracking and pursuit URLs and
 * intervals held on Act_Tracking and Act_Pursuit. Save writes each value as a string variable
 * under one of four elements (lang, gps, appear, trkprs), and Load reads the same names back, so a
 * key renamed in one method must be renamed in the other. Both return silently when there is no
 * storage root or anything throws. Fields Save does not write, such as the track and waypoint
 * thresholds and the colors, start from their initial values on every run.
 */
package com.brivera.tgps.v2015;

import android.content.Context;

import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.io.FileInputStream;

public class Settings {
	/**
	 * The four Languages_ arrays are parallel and indexed by LanguageIndex. Entry 0 is the
	 * automatic choice, with an empty country and locale. Each later index pairs a country, a
	 * locale code and a display name; for example, index 2 gives GR, el and Greek.
	 */
	public static String[] Languages_Countries={"","US","GR","FR","ES","DE","CN","EG","PL","IT","RU"};
	public static String[] Languages_Locales={"","en","el","fr","es","de","zh","ar","pl","it","ru"};
	public static String[] Languages_Names={"Automatic","English","Greek","French","Spanish","German","Chinese Simplified","Arabic","Polish","Italian","Russian"};
	public static String[] Languages_Translators={"","Nikos Sample","Nikos Sample","Jean Exemple","Maria Ejemplo","Hans Beispiel","Wei Sample","Layla Sample","user4711","Giulia Esempio","Olga Primer"};
	/**
	 * Computed once from the names array (11 entries), it is the exclusive upper bound Load
	 * applies to a stored LanguageIndex, so adding a language means extending every parallel array
	 * equally.
	 */
	public static int MAX_LANGUAGE=Languages_Names.length;
	
	public static int LanguageIndex=0;
	
	public static String Provider =new String("Both");
	public static int AutoStart=1;
	public static int Gps_MinUpdateTime=0;
	public static int Gps_MinUpdateMeters=0;
	/**
	 * Base address for web service requests; Load replaces it only with a non-empty stored value,
	 * so an empty entry keeps this default.
	 */
	public static String GoogleServicesRoot="https://maps.googleapis.com";
	
	public static int CompassMode=0;
	public static int SpeedModeView=0;
	public static int XYZMode=0;
	public static int UTMMode=0;
	public static int OtherMode=0;
	public static int BearingView=0;
	public static int MaxSpeedModeView=5;
	public static int DistanceModeViewLong=0;
	public static  int DistanceModeViewShort=0;
	
	/**
	 * Colors are packed ARGB ints with full alpha, so 0xFFFF0000 is opaque red.
	 */
	public static int BGColor	=	0xFFFFFFFF;
	public static int FGColor	=	0xFF000000;
	public static int OKColor	=	0xFF0000FF;
	public static int ErrColor	=	0xFFFF0000;
	
	public static int NormalizeTrackMeters=15;
	public static int TrackChangeAngle=10;
	public static int TrackChangeSpeed=5;
	public static int TrackChangeAltitude=30;
	public static boolean TrackSplitOn1000=true;
	public static int RecordSplitMax=3000;
	public static int RecordOnMessages=30;
	public static boolean RecordOnClicked=false;
	public static boolean RecordOnClick=false;
	public static int RecordOnMessagesReceived=0;
	
	public static int WpReachMeters=15;
	public static int WpReachSeconds=10;
	
	public static int PoiCaptureType=0;
	public static int PoiCaptureText=1;
	public static int PoiCaptureVoice=0;
	
	/**
	 * Builds the path from Func.GetStorageRoot, so a root of /sdcard gives
	 * /sdcard/TurboGPS/t2s.xml, and hands that path to XML. It then sets each variable from the
	 * current field, storing ints as decimal text, and writes the document back to the same path.
	 */
	public static void Save(Context ct){
		File dir=Func.GetStorageRoot();
		if(dir==null)return;
		
		String nf=String.format("%s/TurboGPS/t2s.xml", dir.getAbsoluteFile());
		
		try {
			XML xu = new XML(nf);
			
			XMLElement root = xu.GetRootElement();
			
			XMLElement lang = root.FindElementZ("lang", false,true);
			XMLElement gps = root.FindElementZ("gps", false,true);
			XMLElement gui = root.FindElementZ("appear", false,true);
			XMLElement trkprs = root.FindElementZ("trkprs", false,true);

			
			lang.FindVariableZ("idx", false,true).SetValue(String.format("%d", LanguageIndex));
			
			gps.FindVariableZ("as", false,true).SetValue(String.format("%d", AutoStart));
			gps.FindVariableZ("pr", false,true).SetValue(Provider);
			gps.FindVariableZ("mut", false,true).SetValue(String.format("%d", Gps_MinUpdateTime));
			gps.FindVariableZ("mum", false,true).SetValue(String.format("%d", Gps_MinUpdateMeters));
			gps.FindVariableZ("gws", false,true).SetValue(GoogleServicesRoot);
			
			gui.FindVariableZ("compassmode", false,true).SetValue(String.format("%d", CompassMode));
			gui.FindVariableZ("speed", false,true).SetValue(String.format("%d", SpeedModeView));
			gui.FindVariableZ("xyz", false,true).SetValue(String.format("%d", XYZMode));
			gui.FindVariableZ("utm", false,true).SetValue(String.format("%d", UTMMode));
			gui.FindVariableZ("otm", false,true).SetValue(String.format("%d", OtherMode));
			gui.FindVariableZ("bearing", false,true).SetValue(String.format("%d", BearingView));
			gui.FindVariableZ("ld", false,true).SetValue(String.format("%d", DistanceModeViewLong));
			gui.FindVariableZ("sd", false,true).SetValue(String.format("%d", DistanceModeViewShort));
			
			// The tracking and pursuit URLs and intervals live on those activities' static fields,
			// and they are carried across restarts only through these entries.
			trkprs.FindVariableZ("trk_url2", false,true).SetValue(new String(Act_Tracking.PostURL));
			trkprs.FindVariableZ("trk_sec", false,true).SetValue(String.valueOf(Act_Tracking.TrackingTimeSec));
			
			trkprs.FindVariableZ("prs_url", false,true).SetValue(new String(Act_Pursuit.PursuitURL));
			trkprs.FindVariableZ("prs_sec", false,true).SetValue(String.valueOf(Act_Pursuit.PursuitTimeSec));
			
			// Only this call writes to disk; an exception before it abandons the write, and the
			// catch below discards it with no message.
			xu.Save(nf);
			
		} catch (Throwable e) {
		}		
	}
	
	/**
	 * Reads the file through a FileInputStream, which is closed once XML has consumed it, then
	 * assigns the fields in the order below. A missing file or any exception skips every remaining
	 * assignment, so later fields keep their previous values while earlier ones are already
	 * updated.
	 */
	public static void Load(Context ct){
		File dir=Func.GetStorageRoot();
		if(dir==null)return;
		
		String nf=String.format("%s/TurboGPS/t2s.xml", dir.getAbsoluteFile());
		
		try {
			FileInputStream wf = new FileInputStream(nf);
			XML xu = new XML(wf);
			wf.close();
			
			XMLElement root = xu.GetRootElement();
			
			XMLElement lang = root.FindElementZ("lang", false,true);
			XMLElement gps = root.FindElementZ("gps", false,true);
			XMLElement gui = root.FindElementZ("appear", false,true);
			XMLElement trkprs = root.FindElementZ("trkprs", false,true);

			
			LanguageIndex = Func.iv(lang.FindVariableZ("idx", false,true).GetValue());
			// An index past the arrays falls back to automatic: with 11 languages, a stored 11 or
			// 12 becomes 0.
			if(LanguageIndex>=MAX_LANGUAGE)LanguageIndex=0;
			
			AutoStart = Func.iv(gps.FindVariableZ("as", false,true).GetValue());
			Provider = gps.FindVariableZ("pr", false,true).GetValue();
			if(Provider.length()==0)Provider=new String("Both");
			Gps_MinUpdateTime = Func.iv(gps.FindVariableZ("mut", false,true).GetValue());
			Gps_MinUpdateMeters = Func.iv(gps.FindVariableZ("mum", false,true).GetValue());
			// Values above 100 are reset, so a stored 250 becomes 0, while 100 itself is kept.
			if(Gps_MinUpdateTime>100)Gps_MinUpdateTime=0;
			if(Gps_MinUpdateMeters>100)Gps_MinUpdateMeters=0;
			String gws = gps.FindVariableZ("gws", false,true).GetValue();
			if(gws.length()>0)GoogleServicesRoot=gws;
			 
			CompassMode = Func.iv(gui.FindVariableZ("compassmode", false,true).GetValue());
			SpeedModeView = Func.iv(gui.FindVariableZ("speed", false,true).GetValue());
			XYZMode = Func.iv(gui.FindVariableZ("xyz", false,true).GetValue());
			UTMMode = Func.iv(gui.FindVariableZ("utm", false,true).GetValue());
			OtherMode = Func.iv(gui.FindVariableZ("otm", false,true).GetValue());
			BearingView = Func.iv(gui.FindVariableZ("bearing", false,true).GetValue());
			DistanceModeViewLong = Func.iv(gui.FindVariableZ("ld", false,true).GetValue());
			DistanceModeViewShort = Func.iv(gui.FindVariableZ("sd", false,true).GetValue());
			
			Act_Tracking.PostURL=trkprs.FindVariableZ("trk_url2", false,true).GetValue();
			Act_Tracking.TrackingTimeSec = Func.iv(trkprs.FindVariableZ("trk_sec", false,true).GetValue());
			// A stored interval of zero or below falls back to 10 seconds; for example, -5 becomes
			// 10, and the pursuit interval below follows the same rule.
			if(Act_Tracking.TrackingTimeSec<=0)Act_Tracking.TrackingTimeSec=10;
			
			Act_Pursuit.PursuitURL=trkprs.FindVariableZ("prs_url", false,true).GetValue();
			Act_Pursuit.PursuitTimeSec = Func.iv(trkprs.FindVariableZ("prs_sec", false,true).GetValue());
			if(Act_Pursuit.PursuitTimeSec<=0)Act_Pursuit.PursuitTimeSec=10;
			
		} catch (Throwable e) {
		}		
	}
}
