/*
 * Shows the saved track files as a searchable folder list and runs commands on the tracks the user
 * picks: rename, copy or move, delete, reverse, thin out, reroute through Google, export, show on
 * a map or in street view, simulate, and start a recorded or followed run. Tracks are XML files
 * read by LoadTrack and written by SaveTrack, and commands that change a track load it, change it
 * and save it back to the same file. CreateWList fills wlist for the folder in CurrentTrackRoot,
 * and the Ad adapter shows it through an optional regex filter. A long press enters EditMode,
 * where rows get checked and the menu commands act on GetAllSelectedTracks. Slow work runs on
 * background threads behind a progress dialog and returns to the UI thread to show results. Other
 * activities also use the static helpers and the PickFileFragment dialog.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivera.xml.XML;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Act_Tracks extends GpsCatalogActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Chooses between the plain list layout and the list-with-map layout in Cont.
	 */
	public static boolean ShowsMap=false;
	
	/**
	 * Set by SimTrack once the test provider is running, and cleared by SimulatorRun when the last
	 * waypoint has been fed.
	 */
	public static boolean InSimulation=false;
	
	/**
	 * Items picked by copy or cut, kept until the next paste. Folders stay whole here because they
	 * are collected with KeepDir true.
	 */
	List<TRACKITEM> Clipboard=new ArrayList<TRACKITEM>(0);
	/**
	 * Tells paste whether to move the clipboard items (cut) or copy them.
	 */
	boolean NextCut=false;
	
	/**
	 * Absolute folder whose entries are listed. It grows by one path segment per folder entered
	 * and shrinks again on back.
	 */
	String CurrentTrackRoot=null;
	/**
	 * Entries of CurrentTrackRoot, with folders first. Ad reads from it and the Checked flags on
	 * its items hold the selection.
	 */
	List<TRACKITEM> wlist=null;
	/**
	 * True while rows are being checked. It picks the selection menu and tick icons, and makes a
	 * tap toggle a row instead of opening it.
	 */
	boolean EditMode=false;
	/**
	 * Number of folders entered below the tracks root, so back only climbs as far as the root.
	 */
	int Deep=0;
	/**
	 * Current search text, or null for no filter. PatternP is its compiled form and is reset to
	 * null whenever the text changes.
	 */
	String SearchP=null;
	Pattern PatternP=null;
	
	public Ad notes=null;
	
	
	/**
	 * Sums the segment lengths from Func.LenPP over consecutive waypoints and stores each one in
	 * that waypoint's DistToNextKM, with 0 on the last one. A null waypoint is skipped, and a
	 * waypoint followed by a null keeps its old DistToNextKM and adds nothing. A null track gives
	 * 0.
	 */
	public static double CalcTrackLen(TRACK TT,boolean _3D)
	{
		double All=0;
		if (TT!=null)
		{
			for (int i=0;i<TT.w.size();i++)
			{
				WAYPOINT wy=TT.w.get(i);
				if (wy==null) continue;
				if (i==TT.w.size()-1)
				{
					wy.DistToNextKM=0;
					break;
				}
				WAYPOINT wy1=TT.w.get(i+1);
				if (wy1==null) continue;
				double LE=Func.LenPP(wy,wy1,0,_3D,0);
				wy.DistToNextKM=LE;
				
				All=All+LE;
			}
		}
		return All;
	}
	
	/**
	 * Same sum as CalcTrackLen, but it reuses each stored DistToNextKM and calls Func.LenPP only
	 * when the stored value is 0. A segment whose real length is 0 is therefore measured again on
	 * every call. Unlike CalcTrackLen, TT must not be null.
	 */
	public static double CalcTrackLenCache(TRACK TT,boolean _3D)
	{
		// cached
		double All=0;
		
			for (int i=0;i<TT.w.size();i++)
			{
				WAYPOINT wy=TT.w.get(i);
				if (wy==null) continue;
				if (i==TT.w.size()-1)
				{
					wy.DistToNextKM=0;
					break;
				}
				WAYPOINT wy1=TT.w.get(i+1);
				if (wy1==null) continue;
				double LE;
				
				LE=wy.DistToNextKM;
				if (LE==0)
					LE=Func.LenPP(wy,wy1,0,_3D,0);
				
				wy.DistToNextKM=LE;
				All=All+LE;
			}
		
		return All;
	}
	
	// STATIC
	public static TRACK LoadTrack(String nf)
	{
		// The track object exists before parsing, so a track is always returned. A missing or
		// unreadable file gives one with no waypoints.
		TRACK T=new TRACK();
		try
		{
		XML xu=new XML(nf);
		XML.XMLElement root=xu.GetRootElement();
		int len=root.GetChildren().size();
		
		// gd and gt share one guard, so if gd is missing or not an integer, gt is not read either
		// and both keep the values TRACK gives them.
		try
		{
		T.GoogleDistance=Integer.valueOf(root.FindVariableZ("gd",false,true).GetValue()); 
		T.GoogleTime=Integer.valueOf(root.FindVariableZ("gt",false,true).GetValue());
		}
		catch (Throwable e) {}
		
		T.w.ensureCapacity(len);
		for (int i=0; i<len; i++)
		{
			XML.XMLElement e=root.GetChildren().get(i);
			if (e==null) continue;
			WAYPOINT wy=new WAYPOINT();
			// A child that fails to parse still adds a waypoint, holding whatever FromElement had
			// set before it failed.
			try
			{
			wy.FromElement(e);
			}
			catch (Exception e1) {}
			T.w.add(wy);
		}
		}
		catch (Exception e) {}
		return T;
	}

	/**
	 * Wrap up the root list for this activity.
	 */
	public void CreateList()
	{
		// A new adapter each time, so a rebuild also drops any recycled row views that show the
		// old EditMode look.
		notes=new Ad(this,0);
		
		ListView lv=(ListView)findViewById(R.id.list);
		if (lv!=null)
		{
			lv.setAdapter(notes);
			registerForContextMenu(lv);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setFastScrollEnabled(true);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
		}
	}
	
	/**
	 * Reads the folder again from disk, so callers that change files call this and then CreateList
	 * or notifyDataSetChanged.
	 */
	void CreateWList()
	{
		wlist=new ArrayList<TRACKITEM>(0);
		
		String[] fls=new File(CurrentTrackRoot).list();
		for (String e:fls)
		{
			TRACKITEM te=new TRACKITEM();
			te.f=CurrentTrackRoot.concat("/").concat(e);
			te.Checked=false;
			te.Dir=new File(te.f).isDirectory();
			wlist.add(te);
		}
		
		// sort byname
		Collections.sort(wlist,new Comparator<TRACKITEM>()
				{
					@Override
					public int compare(TRACKITEM lhs, TRACKITEM rhs)
					{
						if (lhs.Dir&&!rhs.Dir) return -1;
						if (rhs.Dir&&!lhs.Dir) return 1;
						return lhs.f.compareTo(rhs.f);
					}
				});
		
		if (wlist.isEmpty())
		Func.Msg(this,getString(R.string.no_tracks));
	}
	
	// MENU
 	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		// Picks one of three menus: selection commands in EditMode, a menu with the run-cancel
		// entry while a track is running, and the normal menu otherwise.
		MenuInflater mf=new MenuInflater(getApplication());
		if (mf!=null)
		{
			if (EditMode)
				mf.inflate(R.menu.selecttracks,m);
			else
			if (Running.RunningTrack!=null)
				mf.inflate(R.menu.tracksrun,m);
			else
				mf.inflate(R.menu.tracks,m);
		}
		return true;
	}
 	
 	/**
 	 * Leaves EditMode, unchecks every item and rebuilds both the menu and the adapter.
 	 */
 	public void OffSelection()
	{
		EditMode=false;
		for (TRACKITEM wy:wlist)
			wy.Checked=false;
		invalidateOptionsMenu();
		CreateList();
	}
	
	/**
	 * With KeepDir false, a checked folder is replaced by new unchecked items for the files
	 * Func.getListFiles returns for it, so per-track commands get only files. With KeepDir true,
	 * folders are returned as they are, for rename, copy and cut.
	 */
	public List<TRACKITEM> GetAllSelectedTracks(boolean KeepDir)
	{
		List<TRACKITEM> li=new ArrayList<TRACKITEM> (0);
		for (TRACKITEM wy:wlist)
		{
			if (!wy.Checked) continue;
			if (wy.Dir&&!KeepDir)
			{
				List<File> s=Func.getListFiles(new File(wy.f));
				for (File ff:s)
				{
					TRACKITEM tit=new TRACKITEM();
					tit.f=ff.getAbsolutePath();
					tit.Dir=false;
					tit.Checked=false;
					li.add(tit);
				}
			}
			else
			li.add(wy);
		}
		return li;
	}
	
	public void QueryEnd()
	{
		// The confirmation text depends on Running.RunningMethod: one text for method 1 and
		// another for every other method.
		String fu=getString(R.string.mb0_5b);
		if (Running.RunningMethod==1)
			fu=getString(R.string.mb0_5a);
			final Act_Tracks tracks=this;
		// On confirmation it ends the run, redraws this screen and the main activity's menu, and
		// closes the list.
		Func.Alert(this,getString(R.string.app_name),String.format("%s ?",fu),true,true,null,new Func.AlertResponse(this) {
				@Override public void Done(String z) {
					Running.RunningEnd(tracks,0,0);
					ViewGroup p=(ViewGroup)tracks.findViewById(R.id.layout);
					if (p!=null)
					{
						for (int i=0;i<p.getChildCount();i++)
							p.getChildAt(i).invalidate();
					}
					tracks.invalidateOptionsMenu();
					if (Act_Main.ct!=null)
					Act_Main.ct.invalidateOptionsMenu();
					finish();
				}
				},null,false,false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=true;
		int id=item.getItemId();
		if (id==R.id.mm_googleput)
		{
			Sync.What=1;
			Sync.Dir=2;
			Func.Start(Sync.class);
			handled=true;
		}
		else
		if (id==R.id.mm_googleget)
		{
			// Set when Sync is started to fetch; onResume clears it and reloads the list.
			ReturnReloadSync=true;
			Sync.What=1;
			Sync.Dir=1;
			Func.Start(Sync.class);
			handled=true;
		}
		else
		if (id==R.id.mm_selectall)
		{
			// Select-all works as a toggle keyed on the first row. If that row is checked, every
			// row is unchecked; otherwise every row is checked.
			if (wlist.size()==0) { handled=true; }
			else
			{
				if (wlist.get(0).Checked)
				{ for (TRACKITEM wy:wlist) wy.Checked=false; }
				else
				{ for (TRACKITEM wy:wlist) wy.Checked=true; }
				if (notes!=null) notes.notifyDataSetChanged();
				handled=true;
			}
		}
		else
		if (id==R.id.mm_cancel)
		{
			OffSelection();
			handled=true;
		}
		else
		if (id==R.id.mm_streetview)
		{
			// Street view needs exactly one selected track file, and the thread below also needs
			// at least two waypoints in it.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			if (as.size()!=1) { handled=true; }
			else
			{
				OffSelection();
				final Activity tracks=this;
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						Func.ShowProgress(tracks,0,tracks.getString(R.string.loading),false);
						TRACK T=LoadTrack(as.get(0).f);
						Func.EndProgress();
						if (T!=null&&T.w.size()>1)
						{
							// The first waypoint takes the file name without its extension, so the
							// viewer can show the track's name.
							T.w.get(0).n=as.get(0).nnext();
							tracks.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									Act_StreetView.PlayTo=T;
									Func.Start(Act_StreetView.class);
								} });
						}
					} }).start();
				handled=true;
			}
		}
		else
		if (id==R.id.mm_delete)
		{
			// Folders are removed through Func.Delete and single files through File.delete, then
			// the selection is cleared and the list is read again from disk.
			Func.AreYouReallySure(this,getString(R.string.mb2_2),
					new Func.AlertResponse(this) {
						@Override public void Done(String it)
						{
								for (TRACKITEM wy:wlist)
								if (wy.Checked)
								{
									if (wy.Dir)
										Func.Delete(new File(wy.f));
									else
									new File(wy.f).delete();
								}
								OffSelection();
						CreateWList();
						CreateList();
						} },null);
			
			handled=true;
		}
		else
		if (id==R.id.mm_reverse)
		{
			// Each selected file is reversed in place. The loop checks Func.pdlc before each file
			// so a cancelled progress dialog stops the rest.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			OffSelection();
			final Activity tracks=this;
			
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.loading),true);
					for (int i=0;i<as.size();i++)
					{
						if (Func.pdlc) break;
						Func.SetProgress(i+1);
						TRACK T=LoadTrack(as.get(i).f);
						if (T==null) continue;
						Collections.reverse(T.w);
						SaveTrack(as.get(i).f,T,null);
					}
					tracks.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Func.EndProgress();
						} });
				} }).start();
			
			handled=true;
		}
		else
		if (id==R.id.mm_interpolate)
		{
			// Each selected track is rerouted through InterpolateGoogleTrack, which writes the
			// result back over the same file.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			OffSelection();
			final Activity tracks=this;
			
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.loading),true);
					for (int i=0;i<as.size();i++)
					{
						if (Func.pdlc) break;
						Func.SetProgress(i+1);
						TRACK T=LoadTrack(as.get(i).f);
						if (T==null) continue;
						InterpolateGoogleTrack(tracks,T,as.get(i).f);
					}
					tracks.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Func.EndProgress();
						} });
				} }).start();
			
			handled=true;
		}
		else
		if (id==R.id.mm_normalize)
		{
			// The selection is taken before OffSelection clears the Checked flags. That order
			// matters in every command that calls both.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			OffSelection();

			ArrayList<Func.PickQuestionItem> pqs;
	String x[]={"2D","3D"};
	int xl=x.length;
	pqs=new ArrayList<Func.PickQuestionItem>(0);
	for (int i=0;i<xl;i++)
	{
		String n=x[i];		
		Func.PickQuestionItem pq0=new Func.PickQuestionItem();
		pq0.s=n;
		pq0.res=R.drawable.tb2;
		pq0.fgc=Color.BLACK;
		pqs.add(pq0);
	}
			final Activity tracks=this;
			Func.PickItemFragment pr=new Func.PickItemFragment().X(this,new Func.PickCompleted() {
				@Override
				public void Done(final int pos)
				{
					if (pos==-1) return;
					
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.loading),true);
							for (int i=0;i<as.size();i++)
							{
								if (Func.pdlc) break;
								Func.SetProgress(i+1);
								TRACK T=LoadTrack(as.get(i).f);
								if (T==null) continue;
								boolean IsRound=false;
								boolean Is3D=false;
								// Positions 1 and 3 measure in 3D, and positions 2 and 3 also run
								// the rounding pass of NormalizeTrack.
								if (pos==1||pos==3) Is3D=true;
								if (pos==2||pos==3) IsRound=true;
								NormalizeTrack(T,IsRound,Is3D);
								SaveTrack(as.get(i).f,T,null);
							}
							tracks.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									Func.EndProgress();
								} });
						} }).start();
				} },getString(R.string.track),pqs,null,null,true);
			pr.show(GetFragmentManager(this),"");
			
			handled=true;
		}
		else
		if (id==R.id.mm_addtomap)
		{
			// Every loaded track is appended to Act_Map.TracksInMap. The first one becomes the
			// track the map moves to, and this screen closes once the map starts.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			OffSelection();
			final Activity tracks=this;
			
			new Thread(new Runnable() {
				TRACK First=null;
				@Override
				public void run()
				{
					Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.loading),true);
					for (int i=0;i<as.size();i++)
					{
						if (Func.pdlc) break;
						Func.SetProgress(i+1);
						TRACK T=LoadTrack(as.get(i).f);
						if (T==null) continue;
						
						if (T.w.size()>0)
						T.w.get(0).n=new String(as.get(i).nnext());
						
						if (First==null) First=T;
						Act_Map.TracksInMap.add(T);
					}
					tracks.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Func.EndProgress();
							Act_Map.TrackNavTo=First;
							Func.StartMap();
							finish();
						} });
				} }).start();
			
			handled=true;
		}
		else
		if (id==R.id.mm_edit)
		{
			// Renaming needs exactly one selected entry. KeepDir true lets that entry be a folder.
			final List<TRACKITEM> selx=GetAllSelectedTracks(true);
			if (selx.size()!=1) { handled=false; }
			else
			{
				OffSelection();
				final TRACKITEM wy=selx.get(0);
				if (wy.Dir)
				{
					Func.Alert(this, getString(R.string.folder),getString(R.string.name), true, true, wy.n2(),
							new Func.AlertResponse(this) { 
								@Override public void Done(String it)
								{
									// A folder gets the typed name as it is, inside the same
									// parent folder.
									String path=wy.path().concat("/").concat(it);
									File fi=new File(wy.f);
									fi.renameTo(new File(path));
									
									CreateWList();
									notes.notifyDataSetChanged();
								} }, null,false);
				}
				else
				{
				Func.Alert(this, getString(R.string.track),getString(R.string.name), true, true, wy.nnext(),
				new Func.AlertResponse(this) { 
					@Override public void Done(String it)
					{
						// A track gets ".xml" added to the typed name. For example, "/r/a/old.xml"
						// renamed to "new" becomes "/r/a/new.xml".
						String path=wy.path().concat("/").concat(it).concat(".xml");
						File fi=new File(wy.f);
						fi.renameTo(new File(path));

						CreateWList();
						notes.notifyDataSetChanged();
					} }, null,false);
				}
				handled=true;
			}
		}
		else
		if (id==R.id.mm_copy||id==R.id.mm_cut)
		{
			NextCut=false;
			if (id==R.id.mm_cut) NextCut=true;
			Clipboard=GetAllSelectedTracks(true);
			OffSelection();
			handled=true;
		}
		else
		if (id==R.id.mm_paste)
		{
			// Each item keeps its own name in the current folder. Cut moves it with renameTo and
			// copy duplicates it with Func.copyDirectory. Afterwards the clipboard is emptied, so
			// a cut can only be pasted once.
			for (TRACKITEM ti:Clipboard)
			{
				File fi=new File(ti.f);
				String newPath=CurrentTrackRoot.concat("/").concat( ti.n2() );
				if (NextCut)
				{
					fi.renameTo(new File(newPath));
				}
				else
				Func.copyDirectory(fi, new File(newPath));
			}
			NextCut=false;
			Clipboard.clear();
			CreateWList();
			CreateList();
			
			handled=true;
		}
		else
		if (id==R.id.mm_import)
		{
			final Act_Tracks tracks=this;
			// The picker starts at the file system root with IsTrack false, so it lists kml, loc,
			// gpx and xml files, and the chosen file is imported into the current folder.
			PickFileFragment pff=new PickFileFragment().X(this,new PickFileCompleted() {
				@Override
				public void Done(File f)
				{
					if (f!=null)
					{
						Act_Main.LoadAndImportTrackFile(tracks,f.getAbsolutePath(),tracks,CurrentTrackRoot);
					}
				}
			},new File("/"),false,false);

			pff.show(GpsActivity.GetFragmentManager(this),"tracks");
			
			handled=true;
		}
		else
		if (id==R.id.mm_runcancel)
		{
			if (Running.RunningTrack!=null)
			{
				QueryEnd();
				handled=true;
			}
			else
			{
				handled=true;
			}
		}
		else if (id==R.id.mm_recordwalking)
		{
			// Each recording preset only sets the thresholds that Settings holds. The second chain
			// below starts the run for these four presets.
			Settings.TrackChangeSpeed=2;
			Settings.TrackChangeAngle=5;
			Settings.TrackChangeAltitude=3;
			Settings.WpReachMeters=10;
		}
		else if (id==R.id.mm_recordentire)
		{
			Settings.TrackChangeSpeed=1;
			Settings.TrackChangeAngle=1;
			Settings.TrackChangeAltitude=1;
			Settings.WpReachMeters=20;
		}
		else
		if (id==R.id.mm_recorddriving)
		{
			Settings.TrackChangeSpeed=5;
			Settings.TrackChangeAngle=10;
			Settings.TrackChangeAltitude=20;
			Settings.WpReachMeters=15;
		}
		else
		if (id==R.id.mm_recordflying)
		{
			Settings.TrackChangeSpeed=0;
			Settings.TrackChangeAngle=5;
			Settings.TrackChangeAltitude=10;
			Settings.WpReachMeters=20;
		}
		// This test is not part of the preset chain above. After a preset has set its thresholds,
		// the next branch starts recording. Custom instead opens its own settings screen.
		if (id==R.id.mm_recordcustom)
		{
			invalidateOptionsMenu();
			Func.Start(Act_CustomRecord.class);
			handled=true;
		}
		else
		if (id==R.id.mm_recordflying||id==R.id.mm_recorddriving||id==R.id.mm_recordwalking||id==R.id.mm_recordentire)
		{
			invalidateOptionsMenu();
			Running.BeginRun(this);
			handled=true;
		}
		else
		if (id==R.id.mm_addfolder)
		{
			Func.Alert(this, getString(R.string.folder),getString(R.string.name), true, true, "",
			new Func.AlertResponse(this) { 
				@Override public void Done(String it) {
					String a=CurrentTrackRoot.concat("/").concat(it);
					new File(a).mkdir();
					CreateWList();
					CreateList();
				} }, null,false);
			handled=true;
		}
		else
		if (id==R.id.mg_xml)
		{
			// All selected track documents are merged into one new XML file in the export folder.
			// Each copy gets an absfilename value with the path relative to the current folder.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			final String wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".xml");
			OffSelection();
			final XML ax=new XML(wf);
			final Act_Tracks tracks=this;

					new Thread(new Runnable() {
						@Override
						public void run()
						{
							Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.exporting),true);
							for (int i=0;i<as.size();i++)
							{
								if (Func.pdlc) break;
								Func.SetProgress(i+1);
								
								XML X=new XML(as.get(i).f);
								// path relative to the current track root
								String ab=new String(as.get(i).f);
								if (ab.startsWith(CurrentTrackRoot))
									ab=ab.substring(CurrentTrackRoot.length());
								
								XML.XMLElement y=X.GetRootElement().Duplicate(ax.GetRootElement());
										y.FindVariableZ("absfilename",true).SetValue(ab);
								ax.GetRootElement().AddElement(y);
							}
							ax.Save(wf);
							tracks.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									Func.LongMsg(tracks,String.format(wf));
									Func.ShareFile(tracks,wf,null);
								} });
							Func.EndProgress();
						} }).start();
			handled=true;
		}
		else
		if (id==R.id.mg_kmlwyps)
		{
			// The waypoints of all selected tracks are pooled into one list and exported as a
			// single KML file of waypoints.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			final ArrayList<WAYPOINT> wyps=new ArrayList<WAYPOINT>(0);
			final String wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".kml");
			OffSelection();
				final Activity tracks=this;
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							Func.ShowProgress(tracks,as.size(),tracks.getString(R.string.exporting),true);
							for (int i=0;i<as.size();i++)
							{
								if (Func.pdlc) break;
								Func.SetProgress(i+1);
								
								TRACK T=LoadTrack(as.get(i).f);
								if (T!=null) wyps.addAll(T.w);
							}
							if (ImportExport.WyExportKML(tracks,wyps,wf))
							{
								tracks.runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										Func.LongMsg(tracks,String.format(wf));
										Func.ShareFile(tracks,wf,null);
									} });
							}
							Func.EndProgress();
						} }).start();
			
			handled=true;
		}
		else
		if (id==R.id.mg_kml||id==R.id.mg_kmz)
		{
			// KML and KMZ share one exporter. The flag and the file extension are the only
			// differences.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			final boolean IsKMZ;
			if (id==R.id.mg_kmz) IsKMZ=true; else IsKMZ=false;
			
			OffSelection();
			
			final String wf;
			if (id==R.id.mg_kmz)
				wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".kmz");
			else
				wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".kml");
			
			final Activity tracks=this;
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					if (ImportExport.TrkExportKML(tracks,as,wf,IsKMZ))
					{
						tracks.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								Func.LongMsg(tracks,String.format(wf));
								Func.ShareFile(tracks,wf,null);
								
							} });
					}
				} }).start();
			
			handled=true;
		}
		else
		if (id==R.id.mg_gpxt||id==R.id.mg_gpxr)
		{
			// Two GPX variants share this branch. mg_gpxr uses ExportTrack_AGPXR and mg_gpxt uses
			// ExportTrack_AGPXT, and a result of 1 counts as success.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			boolean reverseWp=false;
			if (id==R.id.mg_gpxr) reverseWp=true;
			OffSelection();
			final String wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".gpx");

			final Activity tracks=this;
			final boolean IsR=reverseWp;
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					int r;
					if (IsR)
						r=ImportExport.ExportTrack_AGPXR(tracks,as,wf);
					else
					r=ImportExport.ExportTrack_AGPXT(tracks,as,wf);

					if (r==1)
							{
								tracks.runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										Func.LongMsg(tracks,String.format(wf));
										Func.ShareFile(tracks,wf,null);
										
										} });
	}
					}}).start();
			
			handled=true;
		}
		else
		if (id==R.id.mg_loc)
		{
			// LOC export takes exactly one track. With any other count, the item is reported as
			// unhandled.
			final List<TRACKITEM> as=GetAllSelectedTracks(false);
			
			if (as.size()!=1) { handled=false; }
			else
			{
			OffSelection();
			
			final String wf=Func.UniqueNameTime(Func.GetExportRoot().toString(),"trks_",".loc");
			final String source=as.get(0).f;

			final Activity tracks=this;
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					TRACK T=LoadTrack(source);
					if (ImportExport.ExportTrack_LOC(T,wf)==1)
					{
						tracks.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								Func.LongMsg(tracks,String.format(wf));
								Func.ShareFile(tracks,wf,null);
							} });
					}
				} }).start();
			
			handled=true;
			}
		}
		
		return handled;
	}
	
	// ACTIVITY
	public void Cont()
	{
		// Reloads the content view to switch between the layouts with and without a map, and sets
		// the background colour again.
		if (ShowsMap)
			setContentView(R.layout.generallistmaplayout);
			else
			setContentView(R.layout.generallistlayout);
		
		ViewGroup p=(ViewGroup)findViewById(R.id.layout);
		p.setBackgroundColor(Settings.BGColor);
	}

	/**
	 * Set before starting a download through Sync, so the next onResume reads the folder again.
	 */
	boolean ReturnReloadSync=false;
	@Override
	public void onResume()
	{
		super.onResume();
		if (ReturnReloadSync)
		{
			ReturnReloadSync=false;
			CreateWList();
			CreateList();
		}
	}
	
	@Override
    public void onCreate(Bundle b)
    {
    	super.onCreate(b);
		Func.Localize(this);
		
		Clipboard.clear();
		
		setContentView(R.layout.generallistlayout);
		
		ViewGroup p=(ViewGroup)findViewById(R.id.layout);
		p.setBackgroundColor(Settings.BGColor);

		// Starts at the tracks root only when no folder has been chosen yet, with Deep at 0.
		if (CurrentTrackRoot==null)
		{
			CurrentTrackRoot=Func.GetTracksRoot().toString();
			Deep=0;
		}
		
		SearchView sv=(SearchView)findViewById(R.id.search);
		if (sv!=null)
		{
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() { 
					@Override public boolean onQueryTextSubmit(String query) { return false; }
					// Every change resets PatternP, so the adapter's getCount compiles the new
					// text before getItem runs again.
					@Override public boolean onQueryTextChange(String newText) { 
						if (newText==null||newText.length()==0) 
						{ SearchP=null; PatternP=null; }
						else
						{ SearchP=newText; PatternP=null; }
						notes.notifyDataSetChanged(); return false; } });
		}
		
		
		CreateWList();
		CreateList();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean handled=true;
		// Back first leaves EditMode. Then, while Deep is above 0, it cuts CurrentTrackRoot at the
		// last '/', so "/sd/tracks/a" becomes "/sd/tracks". At the root it falls through to the
		// default back action.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			if (EditMode)
			{
				OffSelection();
				return handled;
			}
			
			if (Deep>0)
			{
				Deep--;
				int f=CurrentTrackRoot.lastIndexOf('/');
				if (f!=-1)
				{
					CurrentTrackRoot=CurrentTrackRoot.substring(0,f);
					CreateWList();
					CreateList();
					return handled;
				}
			}
		}
		
        return super.onKeyDown(keyCode,event);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row is looked up through the adapter, so position refers to the filtered list while
		// a search is active.
		TRACKITEM wy=notes.getItem(position);
		if (wy==null) return;
		if (EditMode)
		{
			wy.Checked=!wy.Checked;
			
			if (notes!=null) notes.notifyDataSetChanged();
		}
		else
		if (wy.Dir)
		{
			// Entering a folder clears the search, so the new folder is shown unfiltered.
			CurrentTrackRoot=wy.f;
			Deep++;
			SearchP=null;
			SearchView sv=(SearchView)findViewById(R.id.search);
			if (sv!=null)
				sv.setQuery("",false);
			
			CreateWList();
			CreateList();
		}
		else
		{
			// A tapped track file opens the command picker, with FromTrkList true so that commands
			// leading to the map close this list.
			PickTrackCommand(this,wy.f,null,view,true);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!EditMode)
		{
			// The position is checked against the filtered count. All rows are unchecked so that
			// only the pressed one starts the selection.
			if (position<notes.getCount())
			{
				for (TRACKITEM wy:wlist)
					wy.Checked=false;
				
				// The row's item, which differs from wlist's while a search filters the list
				TRACKITEM wy=notes.getItem(position);
				wy.Checked=true;
				
				EditMode=true;
				invalidateOptionsMenu();
				CreateList();	
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows wlist through the search filter: positions count only the entries whose file name
	 * without extension matches PatternP.
	 */
	class Ad extends ArrayAdapter<TRACKITEM>
	{
		public Ad(Context context,int resource)
		{
			super(context,resource);
		}

		@Override
		public int getCount()
		{
			int n=0;
			
			if (SearchP==null)
			{
				n=wlist.size();
			}
			else
			{
				// PatternP is compiled lazily here. getItem relies on getCount having run since
				// the last query change. An unfinished pattern, such as an open bracket while
				// typing, matches as plain text.
				if (PatternP==null)
					try { PatternP=Pattern.compile(SearchP,Pattern.CASE_INSENSITIVE); }
					catch (java.util.regex.PatternSyntaxException e) { PatternP=Pattern.compile(Pattern.quote(SearchP),Pattern.CASE_INSENSITIVE); }
				for (int i=0;i<wlist.size();i++)
				{
					TRACKITEM wy=wlist.get(i);
					Matcher m=PatternP.matcher(wy.nnext());
					if (m.find())
					n++;
				}
			}
			return n;
		}

		@Override
		public TRACKITEM getItem(int index)
		{
			TRACKITEM wy;
			if (SearchP==null)
				wy=wlist.get(index);
			else
			{
			// Finds the entry at the given filtered position by counting matches from the start.
			// Each call scans the list, so it costs one pass over wlist for every row drawn.
			for (int i=0;i<wlist.size();i++)
			{
				wy=wlist.get(i);
				Matcher m=PatternP.matcher(wy.nnext());
				if (m.find())
				{
					if (index==0)
					{
						return wy;
					}
					index--;
				}
			}
			// empty
			wy=null;
			}
			return wy;
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
		    View row=convertView;
		    if (row==null)
		    {
		    	LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        row=inflater.inflate(R.layout.generalrow,parent,false);
		    }
		    
		    TRACKITEM Item=getItem(position);
		    
		    ImageView Icon=(ImageView) row.findViewById(R.id.image);
		    TextView t1=(TextView) row.findViewById(R.id.text1);
		    TextView t2 =(TextView) row.findViewById(R.id.text2);
		    
		    if (Icon!=null)
		    {
		    	// In EditMode the icon shows only the check mark. Otherwise it shows a folder
		    	// icon, or a track icon in the day or night version.
		    	if (EditMode)
		    	{
		    		if (Item.Checked)
		    			Icon.setImageResource(R.drawable.tick2);
		    		else Icon.setImageResource(0);
		    	}
		    	else
		    	if (Item.Dir)
		    		Icon.setImageResource(R.drawable.folder);
		    	else
		    	if (!Func.IsNight())
		    	Icon.setImageResource(R.drawable.trk);
		    	else
		    	Icon.setImageResource(R.drawable.trkw);
		    }
		    
		    if (t1!=null)
		    {
		    	t1.setText(String.format("%s",Item.nnext()));
		    	if (EditMode)
		    	{
		    		// In EditMode, folder names take the OK colour so they stand out from track
		    		// files.
		    		if (Item.Dir) t1.setTextColor(Settings.OKColor);
		    		else
		    		t1.setTextColor(Settings.FGColor);
		    	}
		    	else
		    	t1.setTextColor(Settings.FGColor);
		    }
		    if (t2!=null)
		    {
		    	File fu=new File(Item.f);
		    	if (Item.Dir)
		    	{
		    		String[] li=fu.list();
		    		int d=0;
		    		if (li!=null) d=li.length;
		    		// Sizes are shown in whole KB, rounded down. For example, 1536 bytes gives
		    		// 1.5, which shows as 1 KB.
		    		int fl=(int) (Func.getFolderSize(fu)/1024.0f);
		    		t2.setText(String.format("%s, %d %s, %d KB",getString(R.string.folder),d,getString(R.string.mb2_2),fl));
		    		
		    	}
		    	else
		    	{
		    		int d=(int) (fu.length()/1024.0f);
		    		 t2.setText(String.format("%s, %d KB",getString(R.string.track),d));
		    	}
		    	t2.setTextColor(Settings.FGColor);
		    }
		    
		    return row;
		}
	}
	
	// MISC
	public static class TRACKITEM
	{
		/**
		 * One row of the list: the path in f, whether it is a folder, and its check state.
		 */
		TRACK T=null;
		boolean Checked=false;
		String f="";
		boolean Dir=false;
		
		/**
		 * Name after the last '/'. For "/a/b/run.v2.xml" this gives "run.v2.xml", and a path
		 * without '/' is returned whole.
		 */
		String n2()
		{
			int j=f.lastIndexOf('/');
			if (j==-1) return new String(f);
			return f.substring(j+1);
		}
		
		/**
		 * Folder part before the last '/'. For "/a/b/run.v2.xml" this gives "/a/b".
		 */
		String path()
		{
			int j=f.lastIndexOf('/');
			if (j==-1) return new String(f);
			return f.substring(0,j);
		}
		
		/**
		 * Name without what follows the last dot. For "/a/b/run.v2.xml" this gives "run.v2". This
		 * is the text shown in a row, and the text the search matches against.
		 */
		String nnext()
		{
			// remove ext
			String ff=n2();
			int j=ff.lastIndexOf('.');
			if (j==-1) return new String(ff);
			return ff.substring(0,j);
		}
	}
	
	// sims
	/** Feeds each waypoint of the track to the test location provider, one per second. */
	public static void SimulatorRun(TRACK SimTrack)
	{
		// Blocks the calling thread for one second per waypoint plus five seconds at the end, so
		// SimTrack runs it on its own thread.
		if (SimTrack==null) return;
		
		try
		{
			int i=0;
			for (;i<SimTrack.w.size();i++)
			{
				WAYPOINT wy=SimTrack.w.get(i);
				
				// Every fix has a fixed speed of 25, bearing 0 and accuracy 1, whatever the track
				// holds.
				Location lu=new Location("Simulation");
				
				lu.setLongitude(wy.x);
				lu.setLatitude(wy.y);
				lu.setAltitude(wy.z);
				
				lu.setBearing(0.0f);
				
				lu.setSpeed(25.0f);
				
			    // how many meters need to be as error
			    lu.setAccuracy(1.0f);
			    lu.setTime(System.currentTimeMillis());
			    lu.setElapsedRealtimeNanos(1000);
				
				Act_Main.g.setTestProviderLocation("Simulation",lu);
				Thread.sleep(1000);
			}
			Thread.sleep(5000);
		}
		
		catch (Throwable ex)
		{
           ex.printStackTrace();
		}
		
		// Cleared even after an exception, so the flag never stays set once this method returns.
		InSimulation=false;
	}
	
	public static void SimTrack(final TRACK T)
	{
		String SS="Simulation";
		try
		{
			// Stops the normal location feed and removes any earlier test provider, ignoring a
			// failure there, so that adding the test provider below starts from a clean state.
			GpsInformation.Current.Stop(Act_Main.ct);
			
			try { Act_Main.g.removeTestProvider(SS); } catch (Throwable E) {}
			
			boolean requiresNetwork= false;
			boolean requiresSatellite= false;
			boolean requiresCell= false;
			boolean hasMonetaryCost= false;        
			boolean supportsAltitude= true;
			boolean supportsSpeed= true;
			boolean supportsBearing= true;
			int powerRequirement=android.location.Criteria.POWER_LOW;
			int accuracy=android.location.Criteria.ACCURACY_FINE;
			
			Act_Main.g.addTestProvider(SS, requiresNetwork, requiresSatellite,
				requiresCell, hasMonetaryCost, supportsAltitude,
				 supportsSpeed, supportsBearing, powerRequirement, accuracy);
	        Act_Main.g.setTestProviderEnabled(SS, true);
	        int st=android.location.LocationProvider.AVAILABLE;
	        Act_Main.g.setTestProviderStatus(SS,st,null,System.currentTimeMillis());
	        
	        // GpsInformation is restarted on the test provider only after the provider is added,
	        // enabled and marked available.
	        InSimulation=true;
			GpsInformation.Current.Start(Act_Main.ct,SS);
		}
		catch (Throwable e) { GpsInformation.Current.Start(Act_Main.ct,null); Func.Fail(Act_Main.ct); return; }
		
			Thread th=new Thread(new Runnable() { 
				@Override
				public void run() { SimulatorRun(T);
					
					// When the feed ends, the UI thread stops the simulated feed, restarts the
					// normal one and removes the test provider. Failures there are ignored.
					Act_Main.ct.runOnUiThread(new Runnable() { @Override public void run() {
					try
					{
					GpsInformation.Current.Stop(Act_Main.ct);
					GpsInformation.Current.Start(Act_Main.ct,null);
					Act_Main.g.removeTestProvider("Simulation");
					}
					catch (Throwable e) {}
					} });
					
				} });
			th.start();
	}
	
	// TRACK
	// Normal Commands
	
	public static void RemoveDirections(TRACK TT)
	{
		// Clears the directions text on every waypoint. The change only reaches disk when the
		// caller saves the track.
		for (int j=0;j<TT.w.size();j++)
		{
			TT.w.get(j).directions=null;
		}
	}
	
	/**
	 * Offers two extra commands: simulate the track, or strip its directions. It uses T when given
	 * and loads tf otherwise. The stripped track is saved only when tf is not null.
	 */
	public static void PickTrackCommandMisc(final GpsActivity ct,final String tf,final TRACK T,View v,boolean FromTrkList)
	{
		ArrayList<Func.PickQuestionItem> pqs;
		int[] x={R.string.select_simulation,R.string.remove_directions};
		
		int xl=x.length;

		pqs=new ArrayList<Func.PickQuestionItem>(0);
		for (int i=0;i<xl;i++)
		{
			String n=ct.getString(x[i]);
			Func.PickQuestionItem pq0=new Func.PickQuestionItem();
			pq0.s=n;
			pq0.res=R.drawable.tb;
			pq0.fgc=Color.BLACK;
			pqs.add(pq0);
		}
		
		Func.PickItemFragment pr=new Func.PickItemFragment().X(ct, new Func.PickCompleted() {
			@Override
			public void Done(int pos)
			{
				if (pos!=-1)
				{
					if (pos==0)
					{
						SimTrack(T==null?LoadTrack(tf):T);
						// Simulation closes the list when it was opened from there, so the user
						// returns to the live screen.
						if (FromTrkList) ct.finish();
					}
					if (pos==1)
					{
						TRACK track=(T==null?LoadTrack(tf):T);
						RemoveDirections(track);
						if (tf!=null)
							SaveTrack(tf,track,null);
					}
				}
			} },ct.getString(R.string.track),pqs,null,null,true);
		pr.show(Act_Tracks.GetFragmentManager(ct),"");
	}
	
	/**
	 * Starts following a track. Positions 0 to 3 are normal, reversed, normal 3D and reversed 3D:
	 * pos 2 and 3 set Running.Running3D, and pos 1 and 3 reverse the waypoints.
	 */
	public static void PickTrackCommandGo(final GpsActivity ct,final String tf,final TRACK T,View v,boolean FromTrkList)
	{
		ArrayList<Func.PickQuestionItem> pqs;
		int[] x={R.string.normal,R.string.reversed,R.string.normal3d,R.string.reversed3d};
		
		int xl=x.length;

		pqs=new ArrayList<Func.PickQuestionItem>(0);
		for (int i=0;i<xl;i++)
		{
			String n=ct.getString(x[i]);
			Func.PickQuestionItem pq0=new Func.PickQuestionItem();
			pq0.s=n;
			pq0.res=R.drawable.tb;
			pq0.fgc=Color.BLACK;
			pqs.add(pq0);
		}
		
		Func.PickItemFragment pr=new Func.PickItemFragment().X(ct, new Func.PickCompleted() {
			@Override
			public void Done(final int pos)
			{
				if (pos!=-1)
				{
					if (pos==2||pos==3)
						Running.Running3D=true;
					else
					Running.Running3D=false;
					
					Func.ShowProgress(ct,0,ct.getString(R.string.loading),false);
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							// Loading runs off the UI thread. Reversing, measuring and starting
							// happen back on the UI thread, after the progress dialog has closed.
							TRACK T2=(T==null?LoadTrack(tf):T);
							ct.runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									Func.EndProgress();
									if (T2!=null)
									{
										if (pos==1||pos==3)
											Collections.reverse(T2.w);
										// Fills DistToNextKM for the chosen 2D or 3D mode before
										// the run starts, in the new waypoint order.
										CalcTrackLen(T2,Running.Running3D);
										
										Func.StartTrackAndMap(T2);
										if (FromTrkList) ct.finish();
									}
								} });
						} }).start();
				}
			} },ct.getString(R.string.track),pqs,null,null,true);
		pr.show(Act_Tracks.GetFragmentManager(ct),"");
	}
	
	/**
	 * Computes both lengths and shows the 3D line only when it differs from 2D. The 3D call runs
	 * last, so it leaves the waypoints' DistToNextKM holding 3D values.
	 */
	public static void TrackInfo(Activity ct,TRACK T)
	{
		String msg="";

			double all=CalcTrackLen(T,false);
			double all3=CalcTrackLen(T,true);
			msg=msg+String.format("# %s:\t %d\r\n",ct.getString(R.string.waypoints),T.w.size());
			msg=msg+String.format("# %s:\t %s\r\n",ct.getString(R.string.length2D),Func .GetDistanceInString(all));
			if (all3!=all) 
				msg=msg+String.format("# %s:\t %s\r\n",ct.getString(R.string.length3D),Func .GetDistanceInString(all3));
		
		Func.Message(ct,ct.getString(R.string.information),msg);
	}
	
	/**
	 * Builds the elevation page from T and the elevation XML on the UI thread, then opens it with
	 * the track and the map enabled.
	 */
	public static void Elev(final Activity act,final TRACK T,final XML x)
	{
		act.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				String s=Func.CreateElevationHTML(T,x);
				Act_Html.AlsoMap=true;
				Act_Html.s=s;
				Act_Html.AlsoTrack=T;
				Func.Start(Act_Html.class);
			} });
	}
	/**
	 * Top-level track menu. Positions 0 to 5 are go, map, information, street view, elevation and
	 * misc. It works on T when given, and on the file tf otherwise.
	 */
	public static void PickTrackCommand(final GpsActivity ct,final String tf,final TRACK T,View v,final boolean FromTrkList)
	{
		ArrayList<Func.PickQuestionItem> pqs;
		int[] x={R.string.go,R.string.map,R.string.information,R.string.streetview,R.string.sat_ele,R.string.misc};

		pqs=new ArrayList<Func.PickQuestionItem>(0);
		for (int i=0;i<x.length;i++)
		{
			String n=ct.getString(x[i]);
			Func.PickQuestionItem pq0=new Func.PickQuestionItem();
			pq0.s=n;
			pq0.res=R.drawable.tb;
			pq0.fgc=Color.BLACK;
			pqs.add(pq0);
		}
		
		Func.PickItemFragment pr=new Func.PickItemFragment().X(ct, new Func.PickCompleted() {
			@Override
			public void Done(int pos)
			{
				if (pos==0)
				PickTrackCommandGo(ct,tf,T,v,FromTrkList);
				
				if (pos==2)
				{
					if (T==null)
					{
						Func.ShowProgress(ct,0,ct.getString(R.string.loading),false);
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								TRACK T2=LoadTrack(tf);
								Func.EndProgress();
								if (T2!=null)
							ct.runOnUiThread(new Runnable() { @Override public void run() { TrackInfo(ct,T2); } });
							} }).start();
						}
						else
						TrackInfo(ct,T);
				}
				else
				if (pos==3)
				{
					// Street view always loads tf again, even when T is given, and needs at least
					// two waypoints.
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							Func.ShowProgress(ct,0,ct.getString(R.string.loading),false);
							TRACK T=LoadTrack(tf);
							Func.EndProgress();
							if (T!=null&&T.w.size()>1)
							{
								TRACKITEM tit=new TRACKITEM();
								tit.f=tf;
								T.w.get(0).n=tit.nnext();
								// run on ui thread
								ct.runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										Act_StreetView.PlayTo=T;
										Func.Start(Act_StreetView.class);
									} });
							}
						} }).start();
					
				}
				else
				if (pos==4)
				{
					// When T is already given, Google.GetElevation runs on the thread that handles
					// the pick. When T is null, it runs on the loader thread.
					if (T==null)
					{
						Func.ShowProgress(ct,0,ct.getString(R.string.loading),false);
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								TRACK T2=LoadTrack(tf);
								Func.EndProgress();
								if (T2!=null)
									Elev(ct,T2,Google.GetElevation(ct,T2));
							} }).start();
					}
					else
					Elev(ct,T,Google.GetElevation(ct,T));
				}
				else
				if (pos==5)
				{
					PickTrackCommandMisc(ct,tf,T,v,FromTrkList);
				}
				else

				if (pos==1)
				{
					if (T==null)
					{
						Func.ShowProgress(ct,0,ct.getString(R.string.loading),false);
						new Thread(new Runnable() {
							@Override
							public void run()
							{
								TRACK T2=LoadTrack(tf);
								Func.EndProgress();
								if (T2!=null)
								{
									if (T2.w.size()>0)
									{
										TRACKITEM tk=new TRACKITEM();
										tk.f=tf;
									
										// The first waypoint is named after the file, without its
										// extension, before the map shows the track.
										T2.w.get(0).n=new String(tk.nnext());
									}
									ct.runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
									// The map gets new TRACK(T2) rather than T2 itself.
									Act_Map.TrackNavTo=new TRACK(T2);
									Func.StartMap();
									if (FromTrkList) ct.finish();
									} });
								}
							} }).start();
					}
					else
					{
						Act_Map.TrackNavTo=new TRACK(T);
						Func.StartMap();
						if (FromTrkList) ct.finish();
					}
				}
					
			} },ct.getString(R.string.track),pqs,null,null,true);
		pr.show(Act_Tracks.GetFragmentManager(ct),"");
	}
	
	/**
	 * Menu for tracks that have not been saved yet. Import saves each track as a new file in the
	 * tracks root. Run only appears for a single track, because xl drops the last entry when there
	 * is more than one.
	 */
	public static void PickTracksCommand(final GpsActivity ct,final List<TRACK> Ts,View v,final boolean FromTrkList)
	{
		if (Ts==null) return;
		ArrayList<Func.PickQuestionItem> pqs;
		// import
		int[] x={R.string._import,R.string.run};
		
		int xl=x.length;

		if (Ts.size()>1) xl--;

		
		pqs=new ArrayList<Func.PickQuestionItem>(0);
		for (int i=0;i<xl;i++)
		{
			String n=ct.getString(x[i]);
			Func.PickQuestionItem pq0=new Func.PickQuestionItem();
			pq0.s=n;
			pq0.res=R.drawable.tb;
			pq0.fgc=Color.BLACK;
			pqs.add(pq0);
		}
		
		Func.PickItemFragment pr=new Func.PickItemFragment().X(ct, new Func.PickCompleted() {
			@Override
			public void Done(int pos)
			{
				if (pos!=-1)
				{
					if (pos==0)
					{
						int i=0;
						for (TRACK T:Ts)
						SaveTrack(Func.UniqueNameTime(Func.GetTracksRoot().toString(),String.format("t%d_",i++),".xml"),T,null);
					}
					if (pos==1&&Ts.size()==1)
					{
						TRACK T=Ts.get(0);
						CalcTrackLen(T,false);
						Func.StartTrackAndMap(T);
						if (FromTrkList) ct.finish();
					}
				}
			} },ct.getString(R.string.track),pqs,null,null,true);
		pr.show(Act_Tracks.GetFragmentManager(ct),"");
	}
	
	/**
	 * Uses only the first and last waypoints as start and destination. The first track that Google
	 * returns replaces the file at savef. A failure, or an empty result, leaves the file as it
	 * was.
	 */
	public void InterpolateGoogleTrack(Activity act,TRACK T,final String savef)
	{
		if (T.w.size()<2) return;
		
		WAYPOINT src=T.w.get(0);
		WAYPOINT trg=T.w.get(T.w.size()-1);
		ArrayList<WAYPOINT> AddedDests=null;
		Google.CreateTrackFromGoogleCompleted ccc=new Google.CreateTrackFromGoogleCompleted() {
			@Override
			public void Fail() { }
			
			@Override
			public void Done(ArrayList<TRACK> TT)
			{
				if (TT!=null&&TT.size()!=0)
					SaveTrack(savef,TT.get(0),null);
			} };
		Google.CreateTrackFromGoogle(act,false,false,false,0,src,AddedDests,trg,ccc);
	}
	
	public static boolean NormalizeTrackR(TRACK T,boolean Is3D)
	{
		return false;
	}
	
	public static int NormalizeTrack(TRACK T,boolean IsRound,boolean Is3D)
	{
		// The setting in meters becomes kilometres to match Func.LenPP. For example, 50 gives
		// 0.05.
		float KmDF=Settings.NormalizeTrackMeters/1000.0f;
		if (T==null) return 0;
		int S=T.w.size();
		// Tracks with fewer than six waypoints, or a null track, are left unchanged and give 0.
		if (S<6) return 0;
		
		// drop points in the same cell that lie within the normalize distance
		for (int i=0;i<S-6;i++)
		{
			if (i<1||i>S-2) continue;
			WAYPOINT p=T.w.get(i-1);
			WAYPOINT c=T.w.get(i);
			WAYPOINT n=T.w.get(i+1);
			// The distances are measured on copies made with new WAYPOINT(...), so the segment
			// lengths stored in the waypoints are not touched.
			double L1=Func.LenPP(new WAYPOINT(p),new WAYPOINT(c),0,Is3D,0);
			double L2=Func.LenPP(new WAYPOINT(c),new WAYPOINT(n),0,Is3D,0);
			double L3=Func.LenPP(new WAYPOINT(p),new WAYPOINT(n),0,Is3D,0);
			// A middle point goes when all three points share one CellID and the three sides p-c,
			// c-n and p-n add up to no more than KmDF. For example, sides of 0.01 km each give
			// 0.03, which is within 0.05. After a removal, i-- tests the same index again against
			// its new neighbour.
			if (p.CellID==c.CellID&&p.CellID==n.CellID&&c.CellID==n.CellID&&L1+L2+L3<=KmDF)
			{
				T.w.remove(i);
				S--;
				i--;
			}
		}
		
		// drop points that do not change the direction more than the track angle
		S=T.w.size();
		// degrees to radians
		double A=Func.PIDIV*Settings.TrackChangeAngle;
		for (int i=0;i<S;i++)
		{
			if (i<1||i>S-2) continue;
			WAYPOINT p=T.w.get(i-1);
			WAYPOINT c=T.w.get(i);
			WAYPOINT n=T.w.get(i+1);
			double A1=Func.CalcAngleNext(p,c);
			double A2=Func.CalcAngleNext(c,n);
			double A3=Func.CalcAngleNext(p,n);
			// The middle point goes when no two of the three directions p-c, c-n and p-n differ by
			// more than A. The endpoints are skipped, so the first and last points always stay.
			if (!(Math.abs(A2-A1)>A)&&!(Math.abs(A3-A2)>A)&&!(Math.abs(A3-A1)>A))
			{
				T.w.remove(i);
				S--;
				i--;
			}
		}
		
		if (IsRound)
		{
			while (NormalizeTrackR(T,Is3D)) { }
		}
		return T.w.size();
	}
	
	/**
	 * Writes the track as XML to nf, or appends it to UseThis when one is given. A given stream is
	 * left open for its owner, and only a stream opened here is closed. Returns 1 on success and 0
	 * on a null argument or an exception.
	 */
	public static int SaveTrack(String nf,TRACK T,PrintStream UseThis)
	{
		if (nf==null||T==null) return 0;
		int X=0;
		try
		{
			PrintStream wf;
			if (UseThis!=null)
				wf=UseThis;
			else
				wf=new PrintStream(nf);
			
			wf.printf("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n");
			wf.printf("<t n=\"\" gd=\"%d\" gt=\"%d\">\r\n",T.GoogleDistance,T.GoogleTime);
			String su="";
			for (int i=0;i<T.w.size();i++)
			{
				WAYPOINT wy=T.w.get(i);
				if (wy==null) continue;
				String xs=String.valueOf(wy.x);
				String ys=String.valueOf(wy.y);
				String zs=String.valueOf(wy.z);
				// Recalc runs before SpKmH is read, so the saved speed reflects the waypoint's
				// current data.
				wy.speed.Recalc();
				float KMHSpeed=wy.speed.SpKmH;
				String wavx="";
				if (wy.wav!=null)
					wavx=wy.wav;
				String ds="";
				if (wy.directions!=null)
					ds=XML.XMLEncode(wy.directions);
				su=su+String.format("\t<p x=\"%s\" y=\"%s\" z=\"%s\" c=\"%d\" ca=\"%d\" m=\"%d\" b=\"%s\" s=\"%s\" wav=\"%s\" dr=\"%s\" time=\"%d\" />\r\n",
						xs,ys,zs,wy.CellID,wy.CellLac,wy.Mark,String.valueOf(wy.Bearing),String.valueOf(KMHSpeed),wavx,ds,wy.Stamp);
				// write out in chunks
				if (su.length()>10000||i==T.w.size()-1)
				{
					wf.print(su);
					su="";
				}
			}
			if (su.length()>0)
				wf.print(su);
			wf.printf("</t>\r\n");
			if (wf!=UseThis)
				wf.close();
			X=1;
		}
		catch (Exception e) {}
		return X;
	}
	
	// EXTERNALS
	public static class PickFileFragment extends GpsActivity.MyDialogFragment implements AdapterView.OnItemClickListener
	{

		Activity act=null;
		ListView lv=null;
		Dialog dialog=null;
		File froot=null;
		File oroot=null;
		boolean Trk=false;
		boolean FromWypImport=false;
		ArrayList<File> li=new ArrayList<File>(0);
		PickFileCompleted pfc=null;
		
		public PickFileFragment X(Activity a,PickFileCompleted callback,File root,boolean IsTrack,boolean FromW)
		{
			act=a;
			pfc=callback;
			froot=root;
			// A separate copy of the starting folder. In track mode, the back key uses it as the
			// highest folder the picker may reach.
			oroot=new File(root.toString());
			Trk=IsTrack;
			FromWypImport=FromW;
			return this;
		}
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// A cancel reports null to the callback, the same as backing out of the top folder.
			pfc.Done(null);
		}
		
		// INIT
		@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			dialog=new Dialog(act);
			dialog.setContentView(R.layout.waypointpicker);
			
			ViewGroup vg=(ViewGroup)dialog.findViewById(R.id.layout);
			if (vg!=null) vg.setBackgroundColor(Color.WHITE);
			
			if (Trk)
			dialog.setTitle(getString(R.string.mb2_2));
			else
			dialog.setTitle(froot.getAbsolutePath());
			
			lv=(ListView) dialog.findViewById(R.id.list);
			lv.setOnItemClickListener(this);
			lv.setFastScrollEnabled(true);
			notes=new Ad(act,0);
			lv.setAdapter(notes);
			// Not cancellable by touch, so backing out of the dialog goes through the key listener
			// below.
			setCancelable(false);
			
			CreateW();
			
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
				{
				    if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN)
				    {
				    	// up
				    	File p=froot.getParentFile();
				    	// In track mode, a parent path shorter than the starting folder counts as
				    	// no parent. Back then closes the picker with null instead of climbing
				    	// higher.
				    	if (p!=null&&oroot!=null)
				    		if (Trk&&p.toString().length()<oroot.toString().length()) { p=null; }
				    	if (p!=null)
				    	{
				    		froot=p;
				    		dialog.setTitle(froot.getAbsolutePath());
				    		CreateW();
				    		notes.notifyDataSetChanged();
				    	}
				    	else
				    	{
				    		pfc.Done(null);
				    		dialog.dismiss();
				    	}
				    }
					return true;
				}
			});
			
		return dialog;
		}
		
		/**
		 * Lists every subfolder, plus files with an accepted extension. In track mode only xml is
		 * accepted, and also kml when FromWypImport is set. Otherwise kml, loc, gpx and xml are
		 * accepted, in any letter case. Files without a dot are skipped.
		 */
		void CreateW()
		{
			li.clear();
			if (froot==null) return;
			
			String[] a=froot.list();
			if (a==null) return;
			{
				for (String aa:a)
				{
					String f=froot.getAbsolutePath();
					f=f+"/";
					f=f+aa;
					File fu=new File(f);
					if (fu.isDirectory()) { }
					else
					try
					{
					   int fc=aa.lastIndexOf('.');
					  if (fc==-1) continue; // no dots
					  String ext=aa.substring(fc+1);
					  if (ext==null) continue;
					  if (Trk)
					  {
						  if (ext.equalsIgnoreCase("xml")) { }
						  else
						  if (ext.equalsIgnoreCase("kml")&&FromWypImport) { }
						  else
						  continue;
					  }
					  else
					  if (ext.equalsIgnoreCase("kml")) { }
					  else
					  if (ext.equalsIgnoreCase("loc")) { }
					  else
					  if (ext.equalsIgnoreCase("gpx")) { }
					  else
					  if (ext.equalsIgnoreCase("xml")) { }
					  else
					  continue;
					}
					catch (Throwable e) {}
					li.add(new File(f));
				}
				// sort byname
				Collections.sort(li,new Comparator<File>()
				{
					@Override
					public int compare(File lhs, File rhs)
					{
						if (lhs.isDirectory()&&!rhs.isDirectory()) return -1;
						if (rhs.isDirectory()&&!lhs.isDirectory()) return 1;
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			}
		}

		Ad notes=null;
		
		// TRIGGERED
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id)
		{
			// A folder is opened in the same dialog. A file is returned to the callback and the
			// dialog closes.
			File wy=notes.getItem(position);
			if (wy==null) return;
			if (wy.isDirectory())
			{
				froot=wy;
				dialog.setTitle(froot.getAbsolutePath());
				CreateW();
				notes.notifyDataSetChanged();
			}
			else
			{
				pfc.Done(wy);
				dialog.dismiss();
			}
		}
		
		
		class Ad extends ArrayAdapter<File>
		{
			public Ad(Context context,int resource)
			{
				super(context,resource);
			}
		
			@Override
			public int getCount()
			{
				return li.size();
			}
		
			@Override
			public File getItem(int index)
			{
				return li.get(index);
			}
		
			@Override
			public View getView(int position,View convertView,ViewGroup parent)
			{
				View row=convertView;
				if (row==null)
				{
					row=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generalrowsingleline,parent,false);
				}
			    
				File Item=getItem(position);
				ImageView Icon=(ImageView) row.findViewById(R.id.image);
				TextView t1=(TextView) row.findViewById(R.id.text1);
				if (Icon!=null)
				{
					if (Item.isDirectory())
						Icon.setImageResource(R.drawable.folder);
						else
						Icon.setImageResource(R.drawable.trk);
				}
				if (t1!=null)
				{
					t1.setText(Item.getName());
					t1.setTextColor(Color.BLACK);
				}
				return row;
			}
		}
	}
	
	/**
	 * Callback of PickFileFragment: Done receives the chosen file, or null when the picker is
	 * cancelled or closed by backing out.
	 */
	public abstract static class PickFileCompleted
	{
	public abstract void Done(File f);
	}
}
