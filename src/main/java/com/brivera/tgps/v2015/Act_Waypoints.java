/*
 * Shows the waypoints stored in an XML document as a browsable list of folders and points, and
 * provides static per-waypoint command pickers that any GpsActivity can open. The activity loads
 * the document chosen by the static GSM flag and keeps CurrentWaypointRoot as the folder being
 * shown. CreateWList rebuilds wlist from that folder's children, and CreateList then binds a fresh
 * WaypointAdapter to it. A long press enters EditMode, where rows carry Checked flags that the
 * options menu acts on (copy, cut, delete, export, colour, elevation); changes are then written
 * back with SaveW and the list is rebuilt. Editing one waypoint is handed to Act_WypEdit through
 * static fields, and ReturnReload makes onResume rebuild the list when control comes back.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.gsm.GsmCellLocation;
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

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.brivera.ar.ArMain;
import com.brivera.xml.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Act_Waypoints extends GpsCatalogActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{	
	
/**
 * Selects which waypoint document is opened and saved through Func.GetWaypointsXML, and makes rows
 * show cell id and area code; onDestroy and an incoming WypToImport both reset it to false.
 */
public static boolean GSM;
/**
 * When true, Cont uses the layout with a map next to the list instead of the plain list layout.
 */
public static boolean ShowsMap = false;	
	
/**
 * Modal dialog that lets the user drill into categories of the waypoint document and pick one
 * waypoint; the result, or null, goes to the PickWaypointCompleted callback. X must be called
 * before the dialog is created, because onCreateDialog reads act and the handlers call pwc.
 */
public static class PickWaypointFragment extends GpsActivity.MyDialogFragment implements AdapterView.OnItemClickListener
{
	Activity act;
	ListView lv;
	Dialog dialog;
	XML.XMLElement root;
	/**
	 * Rows of the folder currently held in root, rebuilt by CreateW; the adapter reads this list
	 * directly.
	 */
	ArrayList<WAYPOINT> li;
	PickWaypointCompleted pwc;
	WaypointPickerAdapter notes;
	
	/**
	 * Reports a cancel as a null pick, so the caller can tell that nothing was chosen.
	 */
	public void onCancel(DialogInterface dialog) 
	{
	   pwc.Done(null);	
	}
	
	public PickWaypointFragment()
	{
		act					= null;
		lv					= null;
		dialog				= null;	
		root				= null;
		li					= new ArrayList<WAYPOINT>(0);
		pwc					= null;		
		notes				= null;
	}
	
	/**
	 * Stores the activity and callback and returns this, so creation, setup and show can be
	 * chained in one expression.
	 */
	public PickWaypointFragment X(Activity a, PickWaypointCompleted callback)
	{
		act 				= a;
		pwc					= callback;
		return this;		
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		dialog 				= new Dialog(act);		
    	dialog.setContentView(R.layout.waypointpicker);
    	ViewGroup vg = (ViewGroup) dialog.findViewById(R.id.layout);    	
    	if (vg != null) vg.setBackgroundColor(Color.WHITE); 
	
    	dialog.setTitle(act.getString(R.string.waypoints));	
    	
    	// Reads the document fresh from disk each time the dialog is built, starting at its top
    	// element.
    	root				= new XML(Func.GetWaypointsXML(GSM)).GetRootElement();	
	    lv 					= (ListView) dialog.findViewById(R.id.list);
	    lv.setOnItemClickListener(this);	
	    lv.setFastScrollEnabled(true);
	    notes 				= new WaypointPickerAdapter(act,0);
	    lv.setAdapter(notes);
	    	    
	    // Tapping outside does not dismiss the dialog; it is left only through the back key
	    // handler below or a waypoint tap, and both report a result.
	    setCancelable(false);
	    CreateW();
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
	    {
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode, android.view.KeyEvent event)
	        {
	            //Act on key down only, so the action is not performed twice.
	            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
	            {
	            // Back climbs one folder level; at the top it ends the pick with null.
	            XML.XMLElement p = root.GetParent();
	            if (p != null)
	            {
	            	root = p;
	            	CreateW();
                	notes.notifyDataSetChanged();
	            }
	            else
	            {	            	
	            	pwc.Done(null);
	            	dialog.dismiss();
	            }
	            	
	            }
	            // Every key is consumed, including back on key up, so the dialog's own back
	            // handling never runs.
	            return true;
	        }
	    });    
    	
		return dialog;		
	}
	
	/**
	 * Rebuilds li from root's children: any child with children of its own becomes a folder row
	 * through CategoryDummy. A null root leaves li empty.
	 */
	void CreateW()
	{
    	li.clear();
    	if (root != null)
    	{
    	for (int i=0; i<root.GetChildrenNum(); i++)
    	{
    		WAYPOINT wy = new WAYPOINT();
        	XML.XMLElement e = root.GetChildren().get(i);
	    	wy.FromElement(e);
	    	wy.el = e;
	    	
	    	if (e.GetChildrenNum()>0) wy.CategoryDummy = e;	    	
    		
    		li.add(wy);
    	}
    	
        // Folders come before plain waypoints, and names then compare with String.compareTo; for
        // example folders Trails and Lakes with waypoint Cabin sort as Lakes, Trails, Cabin.
        Collections.sort(li, new Comparator<WAYPOINT>() {
            public int compare(WAYPOINT lhs, WAYPOINT rhs)
            {	                	
            	if ((lhs.CategoryDummy != null) && (rhs.CategoryDummy == null)) return -1;
            	if ((lhs.CategoryDummy == null) && (rhs.CategoryDummy != null)) return 1;
	        	return lhs.n.compareTo(rhs.n);
	        }
	      });   
    	
    	}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{				
		// A folder row descends into that folder and refreshes in place; a waypoint row ends the
		// pick and closes the dialog.
		WAYPOINT wy			= notes.getItem(position);
		if (wy != null)
    	{
    		if (wy.CategoryDummy != null)
    		{
    			root 		= wy.CategoryDummy;
    			CreateW();
            	notes.notifyDataSetChanged();
    		}
    		else
    		{
    			pwc.Done(wy);
    			dialog.dismiss();
    		}
    	}
	}
	
	/**
	 * Adapter over li rather than its own storage, so getCount and getItem follow whatever CreateW
	 * last produced.
	 */
	class WaypointPickerAdapter extends ArrayAdapter<WAYPOINT> 
	{		
	      public WaypointPickerAdapter(Context context, int textViewResourceId) { super(context, textViewResourceId); }
	      
	      public int getCount() { return li.size(); }
	                
	      public WAYPOINT getItem(int index) { return li.get(index); }

	      public View getView(int position, View convertView, ViewGroup parent) 
	      {
	    	  View row = convertView;
	    	  // Recycled rows are reused; only a missing row is inflated from generalrow.
	    	  if (row == null)
	    	  {
	    		  LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		  row = inflater.inflate(R.layout.generalrow, parent, false);
	    	  }
	    	  
	    	  WAYPOINT Item = getItem(position);
	    	  ImageView Icon = (ImageView) row.findViewById(R.id.image);
	    	  TextView t1 	= (TextView) row.findViewById(R.id.text1);	    	 
	    	  TextView t2 	= (TextView) row.findViewById(R.id.text2);	    	 

	    	  if (Icon != null)
	    	  {
	    		  if (Item.CategoryDummy != null) Icon.setImageResource(R.drawable.folder);
	    		  else
	    			  Icon.setImageResource(R.drawable.wp);		    		  
	    	  }
	    	  
	    	  if (t1 != null)
	    	  {	    		  
	    		  t1.setText(Item.n);	    		  
	    		  t1.setTextColor(Color.BLACK);
	    	  }
	    	  
	    	  if (t2 != null)
	    	  {
	    		// Folder rows show their direct child count followed by the waypoints string;
	    		// waypoint rows show position text when valid, prefixed by cell id and area code
	    		// when GSM is set.
	    		if (Item.CategoryDummy != null)	    			
	    			t2.setText(String.format("%d %s",Item.CategoryDummy.GetChildrenNum(),act.getString(R.string.waypoints)));
	    		else
	    		{
		    		if (GSM)
		    		{
		    			   String j = String.format("cid: %d, lac: %d ",Item.CellID,Item.CellLac);
		    			   if (Item.IsValid())
			    			   j += Item.ToString(false,true,' ');		    			   
		    			   t2.setText(j);		    			   
		    		}
		    		else if (Item.IsValid())
		    			t2.setText(Item.ToString(false,true,' '));
	    		}
	    		t2.setTextColor(Color.BLACK);
	    	  }
	    	  return row;
	      }
	}
}


/**
 * Callback for PickWaypointFragment; Done receives the chosen waypoint, or null when the pick was
 * cancelled or left with back.
 */
public abstract static class PickWaypointCompleted
{
	public abstract void Done(WAYPOINT wy);
}


	/**
	 * Elements chosen by copy or cut; paste duplicates them into the current folder and then
	 * clears the list.
	 */
	List<XML.XMLElement> Clipboard = new ArrayList<XML.XMLElement>(0);
	/**
	 * Set by cut so that the next paste first removes each clipboard element from its parent.
	 */
	boolean NextCut = false;
	
    /**
     * Folder of CurrentWaypointXML whose children are listed; category taps move it down and back
     * moves it up.
     */
    XML.XMLElement CurrentWaypointRoot = null;    
    XML CurrentWaypointXML = null;
    /**
     * Row models for CurrentWaypointRoot's children, each linked back to its element through el so
     * edits can be written into the document.
     */
    List<WAYPOINT> wlist = null;
    
    /**
     * 0 sorts by name, 1 by distance from the current fix; persisted under waypointsortmethod.
     */
    int SortMethod = 0;
    boolean EditMode = false;
    
    /**
     * Current search text, or null for no filter; PatternP caches its compiled form and is reset
     * to null whenever the text changes.
     */
    String SearchP = null;
    Pattern PatternP = null;
    
    /**
     * Set before starting a download sync so that onResume closes this screen instead of showing
     * the list built before the sync.
     */
    public boolean ReturnReloadSync  = false;
    /**
     * Set before handing off to the waypoint editor so that onResume rebuilds rows from the
     * possibly changed document.
     */
    public boolean ReturnReload  = false;
    
    /**
     * An element counts as a category when it has children or is named c, so an empty category
     * created from the menu still shows as a folder.
     */
    public static boolean IsCategory(XML.XMLElement e)
    {
    	return (e.GetChildren().size() > 0 || e.GetName().equals("c"));
    }
       
    WaypointAdapter notes = null;
    /**
     * Creates a new adapter on every call and wires the list's clicks, long clicks and context
     * menu to this activity; without a list view only the adapter is made.
     */
    private void CreateList()
    {
    notes = new WaypointAdapter(this,0);
	ListView lv = (ListView)findViewById(R.id.list);
	if (lv != null) 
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
 * Turns the current folder's children into rows, marking categories through IsCategory. Distances
 * from GpsInformation.Current.p are computed only for distance sorting.
 */
void CreateWList()
{
	wlist 				= new ArrayList<WAYPOINT>(0);
	
	for (XML.XMLElement e : CurrentWaypointRoot.GetChildren())
	{
		WAYPOINT wy 	= new WAYPOINT();
		wy.FromElement(e);
		wy.CategoryDummy 	= null;
		wy.el = e;
		
		if (IsCategory(e)) wy.CategoryDummy = e;
		
		if (SortMethod == 1) wy.Dist = Func.Len2D(GpsInformation.Current.p,wy,0,0);
		
		wlist.add(wy);		
	}
	
    // Folders always sort first and by name; waypoints sort by name or by ascending distance, and
    // equal distances compare as 0, which keeps their order because Collections.sort is stable.
    Collections.sort(wlist, new Comparator<WAYPOINT>() {
        public int compare(WAYPOINT lhs, WAYPOINT rhs)
        {	                	
        	if ((lhs.CategoryDummy != null) && (rhs.CategoryDummy == null)) return -1;
        	if ((lhs.CategoryDummy == null) && (rhs.CategoryDummy != null)) return 1;
        	
        	if (SortMethod == 0 || (lhs.CategoryDummy != null && rhs.CategoryDummy != null))
        		return lhs.n.compareTo(rhs.n);
        	if (SortMethod == 1)
        	{
        		if (lhs.Dist > rhs.Dist) return 1;
        		if (lhs.Dist < rhs.Dist) return -1;        		
        	}
    		
        	return 0;
        	
        }
      });   
    
    // An empty normal folder shows a message; the cell-waypoint list stays silent when empty.
    if (wlist.isEmpty() && !GSM) Func.Msg(this,getString(R.string.no_wyps));
}

    
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		// Edit mode shows the selection menu; otherwise the GSM flag chooses between the two
		// waypoint menus.
		MenuInflater mf = new MenuInflater(getApplication());
		if (mf != null)
		{			
			if (EditMode) mf.inflate(R.menu.selectwaypoints, m);			
			else
			{
				if (GSM) mf.inflate(R.menu.gsmwaypoints, m);
				else     mf.inflate(R.menu.waypoints, m);
				// Paste is offered only while the clipboard holds elements; OffSelection calls
				// invalidateOptionsMenu, which rebuilds this menu after copy or cut.
				if (Clipboard.size() == 0) m.removeItem(R.id.mm_paste);
			}
		}
		return true;
	}
	
	/**
	 * Leaves edit mode: clears every Checked flag, rebuilds the options menu and rebinds the list.
	 * Callers read the selection before calling it, because the flags are gone afterwards.
	 */
	public void OffSelection()
	{
		EditMode		= false;
		for (WAYPOINT wy : wlist) wy.Checked = false;
		invalidateOptionsMenu();		
		CreateList();		
	}
	
	public List<WAYPOINT> GetAllSelectedWyps() { return GetAllSelectedWyps(false); }
	
	/**
	 * Collects checked rows. Unless ReturnAlsoCat is true, a checked category is replaced by every
	 * non-category element beneath it at any depth, each wrapped in a new WAYPOINT whose el points
	 * at that element. Example: a checked folder with two waypoints and a subfolder holding one
	 * more, plus one checked waypoint, gives four entries.
	 */
	public List<WAYPOINT> GetAllSelectedWyps(boolean ReturnAlsoCat)
	{
		List<WAYPOINT> li = new ArrayList<WAYPOINT>(0);			
		for (WAYPOINT wy : wlist)			
		if (wy.Checked)
		{
			if (wy.CategoryDummy != null && !ReturnAlsoCat)  
			{
				ArrayList<XML.XMLElement> cc = new ArrayList<XML.XMLElement>(0);
				wy.CategoryDummy.GetAllChildren(cc);
				for (XML.XMLElement xx : cc) { if (!IsCategory(xx)) { WAYPOINT wy2 = new WAYPOINT(); wy2.FromElement(xx); wy2.el = xx; li.add(wy2); }}
			}
			else
				li.add(wy);
		}
		return li;
	}
	
	/**
	 * Adds a new w element to the current folder, filled from init when given, and saves before
	 * opening the editor on it, so the editor works on an entry already in the document.
	 */
	void AddNewWaypointDialog(final WAYPOINT init)
	{
    	XML.XMLElement wy = new XML.XMLElement(CurrentWaypointRoot, "w");
    	if (init != null) init.ToElement(wy);
    	
		CurrentWaypointRoot.AddElement(wy);
		SaveW();		    			        			
		Act_WypEdit.XFile = this.CurrentWaypointXML;
		Act_WypEdit.XEditor = wy;		
		ReturnReload = true;
		Func.Start(Act_WypEdit.class);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The alert items store 0, 1 or 2 in GpsInformation.GSMAlert and return at once.
		if (id == R.id.mm_alertoff)  {GpsInformation.GSMAlert = 0; return true;}
		if (id == R.id.mm_alertmessage) {GpsInformation.GSMAlert = 1; return true;}
		if (id == R.id.mm_alertcapture) {GpsInformation.GSMAlert = 2; return true;}
		        
		// Both sync items start Sync with What 0; only the download direction asks onResume to
		// close this screen afterwards.
		if (id == R.id.mm_googleput) { Sync.What = 0; Sync.Dir = 2; Func.Start(Sync.class); return true;}
		if (id == R.id.mm_googleget) { ReturnReloadSync = true; Sync.What = 0; Sync.Dir = 1; Func.Start(Sync.class); return true;}
		

		// Select-all toggles: when the first row is checked every row is cleared, otherwise every
		// row is checked. An empty list does nothing.
		if (id == R.id.mm_selectall)
		{
			if (wlist.size() == 0) return true;
			
			if (wlist.get(0).Checked) for (WAYPOINT wy : wlist) wy.Checked = false;
			else                      for (WAYPOINT wy : wlist) wy.Checked = true;
			if (notes != null) notes.notifyDataSetChanged();
			return true;
		}
		
		if (id == R.id.mm_cancel) { OffSelection(); return true;}
		
		
		// Outside edit mode, place picking creates a waypoint from the picked place and opens it
		// in the editor; in edit mode the same id falls through to the geocoding block further
		// down.
		if (id == R.id.mm_place && !EditMode)
		{			
			Func.PickPlaceCB cb = new Func.PickPlaceCB()
			{
				public void Ready(Place p)
				{			
					WAYPOINT wy = new WAYPOINT(p);			
					AddNewWaypointDialog(wy);
				}
			};		
			Func.PickPlaceWithFunction(this, null, cb);		
			return true;
		}

		
		// For a cut, the originals are removed from their parents first; then copies are appended
		// to the current folder. The clipboard is emptied, so a second paste has nothing to add.
		if (id == R.id.mm_paste)
		{
			if (NextCut)
			{
				NextCut = false;
				for (XML.XMLElement e : Clipboard)
				{
					XML.XMLElement p = e.GetParent();
					p.RemoveElement(e);					
				}				
			}
			
			for (XML.XMLElement e : Clipboard)
			{
				CurrentWaypointRoot.AddElement(e.Duplicate(CurrentWaypointRoot));
			}			
			Clipboard.clear();			 			
			
			SaveW();			
			CreateWList();
			CreateList();
			return true;
		}
		
		
		if (id == R.id.mm_streetview)
		{
			// Needs exactly one checked row, a category counting as one; otherwise the item is
			// reported as not handled.
			List<WAYPOINT> selx = GetAllSelectedWyps(true);
			if (selx.size() != 1) return false;
			OffSelection();
			WAYPOINT wy = selx.get(0);
			Act_StreetView.NavTo = wy;
			Act_StreetView.MovingPaused = 1;
    		Func.Start(Act_StreetView.class);
			return true;
		}
		
		
		if (id == R.id.mm_edit)
		{
			List<WAYPOINT> selx = GetAllSelectedWyps(true);
			if (selx.size() != 1) return false;
			OffSelection();
			final WAYPOINT wy = selx.get(0);
			
			// A category is renamed in place through a text prompt, updating both the row and the
			// element's n value before saving; a waypoint goes to the editor.
			if (wy.CategoryDummy != null)
			{
		    Func.AlertResponse ArYes = new Func.AlertResponse(this)
		    {
		    	public void Done(String it) 
		    	{
		    		wy.n = it;
		    		wy.el.FindVariableZ("n", true).SetValue(it);
		    		Act_Waypoints.this.SaveW();		    			        			
		    		Act_Waypoints.this.notes.notifyDataSetChanged();
		    	}
		    };
			
			Func.Alert(this, getString(R.string.category),getString(R.string.name), true, true, wy.n, ArYes,null,false);
			}
			else
			{
			Act_WypEdit.XFile = this.CurrentWaypointXML;
			Act_WypEdit.XEditor = wy.el;		
			ReturnReload = true;
			Func.Start(Act_WypEdit.class);
			}
			
			return true;
		}
		
		// Each export expands checked categories into their waypoints and writes a uniquely named
		// file under the export root; only on success does it show the path and offer to share the
		// file.
		if (id == R.id.mm_exportkml) 
		{
			List<WAYPOINT> as = GetAllSelectedWyps();
			OffSelection();
			String wf 			= Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".kml");
			if (ImportExport.WyExportKML(this, as, wf)) 
			{
				Func.LongMsg(this, String.format(wf)); 
				Func.ShareFile(this, wf, null); 
			} 
			return true;
		}
		
		if (id == R.id.mm_exportgpx) 
		{
			List<WAYPOINT> as 	= GetAllSelectedWyps();
			OffSelection();
			String wf 			= Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".gpx");
			if (ImportExport.WyExportGPX(this, as, wf)) 
			{
				Func.LongMsg(this, String.format(wf)); 
				Func.ShareFile(this, wf, null); 
			} 
			return true;
		}
		
		if (id == R.id.mm_exportloc) 
		{
			List<WAYPOINT> as 	= GetAllSelectedWyps();
			OffSelection();
			String wf 			= Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".loc");
			if (ImportExport.WyExportLOC(this, as, wf)) 
			{
				Func.LongMsg(this, String.format(wf)); 
				Func.ShareFile(this, wf, null); 
			} 
			return true;
		}
		
		if (id == R.id.mm_exporttxt) 
		{
			List<WAYPOINT> as = GetAllSelectedWyps();
			OffSelection();
			String wf 			= Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".txt");
			if (ImportExport.WyExportTXT(this, as, wf)) 
			{
				Func.LongMsg(this, String.format(wf)); 
				Func.ShareFile(this, wf, null); 
			} 
			return true;
		}
		
		if (id == R.id.mm_elevation) 
		{			
			// Looks up elevation for every selected waypoint on a worker thread and writes each
			// result into its element, then saves and rebuilds on the UI thread. The list is
			// captured before OffSelection clears the checks.
			final List<WAYPOINT> as = GetAllSelectedWyps();
			OffSelection();
			final Act_Waypoints waypoints = this; 
			// The progress total is the waypoint count, advanced to i+1 after each lookup, so
			// three waypoints report 1, 2, 3.
			Func.ShowProgress(this, as.size(), getString(R.string.sat_ele), true);	
			new Thread(new Runnable() 
			{			
	    	@Override
	    	public void run() 
	    	{
	    	Looper.prepare();
	    	for (int i=0; i<as.size(); i++)	
	    	{
	    		final WAYPOINT wy = as.get(i);
	    		wy.z = Google.GetElevation(waypoints, wy); 
	    		wy.ToElement(wy.el);
	    		Func.SetProgress(i+1);	    		
	    	}	    		
	    	// Saving and rebuilding the list touch views, so they run back on the UI thread after
	    	// all lookups finish.
	    	waypoints.runOnUiThread(new Runnable()
			{
				public void run() 
				{		
			    	Func.EndProgress();
			    	SaveW();
			    	CreateWList();
			    	CreateList();
			    	if (Act_Map.map == null) Func.StartMap();
					return;	 
				}
			});	    	    
	    	}
	    	}).start();

			return true;
		}
		
		// Colour items set a hue angle in degrees on every selected waypoint, such as 120 for
		// green or 240 for blue; the x item sets hue 0 and SkipMap 1, and every other colour
		// resets SkipMap to 0.
		if (id == R.id.mm_h_x || id == R.id.mm_h_azure || id == R.id.mm_h_blue || id == R.id.mm_h_cyan || 
			id == R.id.mm_h_green || id == R.id.mm_h_orange || id == R.id.mm_h_red ||id == R.id.mm_h_magenta ||
			id == R.id.mm_h_rose || id == R.id.mm_h_violet || id == R.id.mm_h_yellow)
		{
			List<WAYPOINT> as = GetAllSelectedWyps();
			for (int i=0; i<as.size(); i++)	
			{
				WAYPOINT wy = as.get(i);
				wy.SkipMap = 0;
				if (id == R.id.mm_h_x) {wy.hue = 0; wy.SkipMap = 1;}
				if (id == R.id.mm_h_azure) wy.hue = 210;
				if (id == R.id.mm_h_blue) wy.hue = 240;
				if (id == R.id.mm_h_cyan) wy.hue = 180;
				if (id == R.id.mm_h_green) wy.hue = 120;
				if (id == R.id.mm_h_orange) wy.hue = 30;
				if (id == R.id.mm_h_red) wy.hue = 0;
				if (id == R.id.mm_h_magenta) wy.hue = 300;
				if (id == R.id.mm_h_rose) wy.hue = 330;
				if (id == R.id.mm_h_violet) wy.hue = 270;
				if (id == R.id.mm_h_yellow) wy.hue = 60;
				wy.ToElement(wy.el);				
			}			
			OffSelection();
	    	SaveW();
	    	CreateWList();
	    	CreateList();
			return true;
		}
		
		// Reached only in edit mode: fills geo on each selected waypoint with a geocoding lookup,
		// using the same worker and UI thread steps as the elevation block.
		if (id == R.id.mm_place)
		{			
			List<WAYPOINT> as = GetAllSelectedWyps();
			OffSelection();			
			final Act_Waypoints waypoints = this;
			Func.ShowProgress(this, as.size(), getString(R.string.sat_ele), true);	
			new Thread(new Runnable() 
			{			
	    	@Override
	    	public void run() 
	    	{
	    	Looper.prepare();
	    	for (int i=0; i<as.size(); i++)	
	    	{
	    		final WAYPOINT wy = as.get(i);
	    		wy.geo = Google.GetGeocoding(waypoints, wy);	    		
	    		wy.ToElement(wy.el);
	    		Func.SetProgress(i+1);	    		
	    	}	    		
	    	waypoints.runOnUiThread(new Runnable()
			{
				public void run() 
				{		
			    	Func.EndProgress();
			    	SaveW();
			    	CreateWList();
			    	CreateList();
			    	if (Act_Map.map == null) Func.StartMap();
					return;	 
				}
			});	    	    
	    	}
	    	}).start();
			return true;
		}
		
		// Unlike the other exports, checked categories are copied whole, subtree included, under a
		// new root element.
		if (id == R.id.mm_exportxml)
		{
			XML.XMLElement r = new XML.XMLElement(null, "root");	
			

			for (WAYPOINT wy : wlist)
			{
				if (wy.Checked)
				{
				if (wy.CategoryDummy != null)
				{
					r.AddElement(wy.CategoryDummy.Duplicate(r));
				}
				else
				{
					r.AddElement(wy.el.Duplicate(r));
				}
				}
			}				
			
			OffSelection();
			String wf 			= Func.UniqueNameTime(Func.GetExportRoot().toString(), "wyps_", ".xml");
			XML x = new XML(wf);
			x.SetRootElement(r);
			x.Save(wf);
			
			Func.LongMsg(this, String.format(wf)); 
			Func.ShareFile(this, wf, null); 
			
			
			return true;
		}
		
		// Opens augmented reality on the selected waypoints without leaving edit mode.
		if (id == R.id.mm_aug) 
		{			
			List<WAYPOINT> as = GetAllSelectedWyps();			
			WAYPOINT ax[] = new WAYPOINT[as.size()];
			as.toArray(ax);
			Func.StartAr(this,ax);
			return true;
		}
		
				
		// Only element references are stored, and the selection is read before OffSelection clears
		// it. This branch has no return and ends at the final return true.
		if (id == R.id.mm_copy || id == R.id.mm_cut)
		{
			NextCut = false;
			if (id == R.id.mm_cut) NextCut = true;
			
			Clipboard.clear();
			for (WAYPOINT wy : wlist) if (wy.Checked) Clipboard.add(wy.el);
			OffSelection();					 
		}
		
		// After confirmation, removes each checked row's element from its parent, which deletes a
		// category with everything under it, then saves and rebuilds.
		if (id == R.id.mm_delete)
		{
		Func.AlertResponse ArYes = new Func.AlertResponse(this)
	    {
	    	public void Done(String it) 
	    	{	   		    		
	    		for (WAYPOINT wy : wlist) 
	    			if (wy.Checked)
	    		{
	    				XML.XMLElement p = wy.el.GetParent();
	    				p.RemoveElement(wy.el);
	    		}
	    		OffSelection();		    		
	    		SaveW();		    			        			
	    		CreateWList();
	        	CreateList();
	    	}
	    };
		Func.AreYouReallySure(this,getString(R.string.waypoints),ArYes,null);
		return true;
		}
		
		
		
		// The chosen sort is stored so that onCreate restores it next time.
		if (id == R.id.mm_sortname || id == R.id.mm_sortdistance)
		{
    		SortMethod = 0;
    		if (id == R.id.mm_sortdistance) SortMethod = 1;	    		
    		Func.PutValue("waypointsortmethod", SortMethod);
    		
			CreateWList();
	    	CreateList();
			return true;
		}
		
		// Imports into the current folder. The file is first parsed as KML; if that yields tracks,
		// every waypoint of every track is appended as a w element. Otherwise the file is read as
		// XML and each child of its root is copied in, categories included.
		if (id == R.id.mm_import)
		{
			Act_Tracks.PickFileFragment pff = new Act_Tracks.PickFileFragment();
        	pff.X(this, new Act_Tracks.PickFileCompleted()
        	{
        		public void Done(File f)
        		{
        			if (f != null)
        			{
        				
        				ArrayList<TRACK> trks = ImportExport.ImportKML_PullX(f.toString(),null, true);
        				if (trks != null && trks.size() > 0)        				
        				{
        					for (int jj=0; jj<trks.size(); jj++)
        					{
        						TRACK T = trks.get(jj);
        						for (int jjj=0; jjj<T.w.size(); jjj++)
        						{
        							WAYPOINT wy = T.w.get(jjj);
        							
        							XML.XMLElement ee = new XML.XMLElement(CurrentWaypointRoot, "w");
        							wy.ToElement(ee);
        							CurrentWaypointRoot.AddElement(ee);
        						}
        					}
        				}
        				else
        				{
        				XML.XMLElement e = (new XML(f.toString())).GetRootElement();										
						for (int j=0; j<e.GetChildrenNum(); j++)
						{
							XML.XMLElement ee = e.GetChildren().get(j);
							CurrentWaypointRoot.AddElement(ee.Duplicate(CurrentWaypointRoot));
						}
        				}        				
        				
						SaveW();
						CreateWList();
			        	CreateList();
        			}
        		}
        	},new File("/"),true,true);
        	pff.show(GetFragmentManager(this), "tracks");
        	return true;
		}
		   
		// In GSM mode the current cell is stored at once; otherwise the editor opens on a new
		// waypoint at the current fix.
		if (id == R.id.mm_addcurrent)
		{			
			if (GSM)
			{
				AddCurrentGSM(CurrentWaypointRoot);
	    		SaveW();		    							    			
				CreateWList();
		    	CreateList();
				return true;
			}
			else
			{				
				AddNewWaypointDialog(GpsInformation.Current.p);
				return true;
			}
		}
		
		if (id == R.id.mm_addnew)
		{			
			AddNewWaypointDialog(null);
			return true;
		}
		
		
		// Creates an empty c element named from the prompt; IsCategory shows it as a folder even
		// before it has children.
		if (id == R.id.mm_addcategory)
		{
		Func.AlertResponse ArYes = new Func.AlertResponse(this)
	    {
	    	public void Done(String it) 
	    	{
	    		final XML.XMLElement wy = new XML.XMLElement(CurrentWaypointRoot, "c");
	    		wy.SetValue("n", it);
	    		CurrentWaypointRoot.AddElement(wy);
	    		SaveW();		    							    			            	
				CreateWList();
		    	CreateList();	    		
	    	}
	    };
		
		Func.Alert(this, getString(R.string.category),getString(R.string.name), true, true, "", ArYes,null,false);
		return true;
		}
		
			    	
    	// Unhandled ids are still reported as consumed.
    	return true;
	}	
	
	
/**
 * Saves the whole document, not only the shown folder, to the path for the current GSM setting.
 */
public void SaveW()
{
CurrentWaypointXML.Save(Func.GetWaypointsXML(GSM));
}
	
	
/**
 * Order matters: an incoming WypToImport switches to the normal document first; a finished
 * download sync closes the screen; a return from the editor rebuilds rows; then the import opens
 * the editor on a new entry and the handoff is cleared.
 */
public void onResume()
{
super.onResume();

if (WypToImport != null) GSM = false;

if (ReturnReloadSync) { CurrentWaypointRoot = null; ReturnReloadSync = false; finish(); return;}

if (ReturnReload)
{
	ReturnReload = false;
	CreateWList();
	CreateList();
}

if (WypToImport != null) AddNewWaypointDialog(WypToImport);
WypToImport = null;

}


/**
 * Sets the content view for ShowsMap and paints its root with the background colour from Settings;
 * onCreate calls it before looking up the list.
 */
public void Cont()
{
    if (ShowsMap)
    	setContentView(R.layout.generallistmaplayout);    	
    else
    	setContentView(R.layout.generallistlayout);
    
    ViewGroup p = (ViewGroup) findViewById(R.id.layout);
    p.setBackgroundColor(Settings.BGColor); 
}

/**
 * Resets GSM so that a later opening shows the normal waypoints unless a caller sets it again.
 */
@Override  public void onDestroy() { super.onDestroy(); GSM = false;}

/**
 * Filtered view of wlist: with no search text it maps one to one; with text, only rows whose name
 * matches PatternP are counted and returned, in wlist order.
 */
class WaypointAdapter extends ArrayAdapter<WAYPOINT> 
{
      public WaypointAdapter(Context context, int textViewResourceId) { super(context, textViewResourceId); }
      
      public int getCount()
      {
    	if (SearchP == null) return wlist.size();    	  
    	else
    	{
    		// The query text is used as a case-insensitive regular expression, so characters like
    		// . or * in the search box act as patterns. The compiled pattern is cached until the
    		// query changes.
    		// An unfinished pattern, such as an open bracket while typing, matches as plain text.
    		if (PatternP == null)
    			try { PatternP = Pattern.compile(SearchP,Pattern.CASE_INSENSITIVE); }
    			catch (java.util.regex.PatternSyntaxException e) { PatternP = Pattern.compile(Pattern.quote(SearchP),Pattern.CASE_INSENSITIVE); }
    		// Counts matches by scanning every row on each call.
    		int n = 0;
    		for (int i=0; i<wlist.size(); i++)
			{						
    			WAYPOINT wy = wlist.get(i);
    			Matcher m = PatternP.matcher(wy.n);
    			if (m.find()) n++;
			}				    		
    		return n;
    	}
      }
                
      /**
       * Returns the index-th matching row by counting down through the matches, using the PatternP
       * compiled in getCount. Example: rows Alpha, Alps, Beta with query al give a count of 2, and
       * getItem(1) skips Alpha and returns Alps. An index past the matches gives null.
       */
      public WAYPOINT getItem(int index) 
      {
    	if (SearchP == null) return wlist.get(index);    	  
      	else
      	{
      		for (int i=0; i<wlist.size(); i++)
      		{
      			WAYPOINT wy = wlist.get(i);
      			Matcher m = PatternP.matcher(wy.n);
      			if (m.find()) { if (index == 0) return wy; else index--;}
      		}
      		return null;
      	}
      }

	public View getView(int position, View convertView, ViewGroup parent) 
      {
    	  View row = convertView;
    	  if (row == null)
    	  {
    		  LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		  row = inflater.inflate(R.layout.generalrow, parent, false);
    	  }
    	  
    	  WAYPOINT Item = getItem(position);
    	  ImageView Icon = (ImageView) row.findViewById(R.id.image);
    	  TextView t1 	= (TextView) row.findViewById(R.id.text1);	    	 
    	  TextView t2 	= (TextView) row.findViewById(R.id.text2);	    	 
    	  
    	  
    	  if (Icon != null)
    	  {
    		  // In edit mode the icon shows only the check state; otherwise it shows a folder, or
    		  // the day or night waypoint icon.
    		  if (EditMode)
    		  {
    			  if (Item.Checked) Icon.setImageResource(R.drawable.tick2);
    			  else                                    Icon.setImageResource(0);
    		  }
    		  else
    		  {
	    		  if (Item.CategoryDummy != null) Icon.setImageResource(R.drawable.folder);
	    		  else    		  
	    		  {
	    			if (!Func.IsNight())  Icon.setImageResource(R.drawable.wp);
	    			else 				  Icon.setImageResource(R.drawable.wpw);
	    		  }	
	    	  }
    	  }
    	  
    	  if (t1 != null)
    	  {	    		  
    		  t1.setText(String.format("%s",Item.n));
    		  
    		  if (EditMode)
    		  {
    			  // In edit mode category names take the OK colour so they stand out from
    			  // waypoints.
    			  if (Item.CategoryDummy != null)	t1.setTextColor(Settings.OKColor);
    			  else               		        t1.setTextColor(Settings.FGColor);
    		  }
    		  else                  		    	t1.setTextColor(Settings.FGColor);
    	  }
    	  
    	  if (t2 != null)
    	  {
    		if (Item.CategoryDummy != null)
    			t2.setText(String.format("%d %s",Item.CategoryDummy.GetChildren().size(),getString(R.string.waypoints)));
    		else
    		{
	    		// Cell waypoints show cell id and area code, then the position when valid, then
	    		// the distance when sorting by distance.
	    		if (GSM)
	    		{
	    			   String j = String.format("cid: %d, lac: %d ",Item.CellID,Item.CellLac);
	    			   if (Item.IsValid())
		    			   j += Item.ToString(false,true,' ');
	    			   
	    			   if (SortMethod == 0) t2.setText(String.format("%s",j));
	    			   if (SortMethod == 1) j = String.format("%s - %s",j, Func.GetDistanceInString(Item.Dist));
	    			   t2.setText(j);
	    		}
	    		else
	    		{
	    			// The second line is the position, with the distance in distance sort, then
	    			// the geocoded place and the info when present, each after a space.
	    			String t = Item.ToString(false,true,' ');
	    			String s1 = "";
	    			if (SortMethod == 0) s1 = String.format("%s",t);
	    			if (SortMethod == 1) s1 = String.format("%s - %s",t, Func.GetDistanceInString(Item.Dist));
	    			if (Item.geo != null) s1 += String.format(" %s",Item.geo);
	    			if (Item.info != null) s1 += String.format(" %s",Item.info);
	    			t2.setText(s1);
	    		}
    		}
    		t2.setTextColor(Settings.FGColor);
    	  }
    	  
    	  return row;
      }
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
    // Back first leaves edit mode, then climbs one folder; only at the top with no selection does
    // the default handling run.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
    	if (EditMode) {OffSelection(); return true;}    	
    	else if (CurrentWaypointRoot.GetParent() != null)
        {
        	CurrentWaypointRoot = CurrentWaypointRoot.GetParent();
        	CreateWList();
        	CreateList();
        	return true;
        }
    }
    return super.onKeyDown(keyCode, event);
}


@Override
public void onCreate(Bundle b)
{
	super.onCreate(b);	
	
	Func.Localize(this);
	
	ReturnReload		= false;
	Clipboard.clear();
	
	// Restores the saved sort, defaulting to name.
	SortMethod 	= Func.GetValue("waypointsortmethod", 0);
	
	Cont();	
	if (GSM) setTitle(getString(R.string.gsmwaypoints));		
	
	// Loads the document for the current GSM setting and starts at its root element.
	if (CurrentWaypointXML == null) CurrentWaypointXML = new XML(Func.GetWaypointsXML(GSM));	
	if (CurrentWaypointRoot == null) CurrentWaypointRoot = CurrentWaypointXML.GetRootElement(); 
	
	CreateWList();
	CreateList();
	
    SearchView sv 	= (SearchView) findViewById(R.id.search);
    if (sv != null)
    {
    sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
    {
    	public boolean onQueryTextSubmit(String query) { return false; }
    	
    	
    	// Any change drops the cached pattern so that getCount recompiles it; empty text removes
    	// the filter.
    	public boolean onQueryTextChange(String newText)
        {            
            if (newText == null || newText.length() == 0)
            {
            	SearchP		= null;
    			PatternP	= null;	
            }
            else
            {
    			SearchP		= newText;            	
    			PatternP	= null;	
            }
            
            notes.notifyDataSetChanged();
            return false;
        }
    });
    }
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
{			
	// Positions are filtered positions, so the row comes from the adapter and not from wlist.
	WAYPOINT wy 		= notes.getItem(position);
	if (wy != null)
	{
		if (EditMode)
		{
			wy.Checked = !wy.Checked;
			if (notes != null) notes.notifyDataSetChanged();
		}
		else
		if (wy.CategoryDummy != null)
		{
			//fast solution. Always create everything...
			CurrentWaypointRoot = wy.CategoryDummy;
			
			// Entering a folder clears the search, since the old filter would hide the new
			// folder's rows.
			SearchP = null;
		    SearchView sv 	= (SearchView) findViewById(R.id.search);
		    if (sv != null) sv.setQuery("", false);
			
			CreateWList();
			CreateList();
			return;
			
			
		}
		else
		{
			// FromWhere 0 marks the call as coming from this list, which changes how the picked
			// commands behave.
			PickWaypointCommand(this, wy, view, 0);					            
	}    		
	}		
}

@Override
void OnGPSUpdate(Location loc)
{
	super.OnGPSUpdate(loc);
	
	// While sorting by distance outside edit mode, distances are refreshed for every row; rows are
	// relabelled but not re-sorted until CreateWList runs.
	if (SortMethod == 1 && !EditMode)
	for (WAYPOINT wy : wlist)
	{
		wy.Dist = Func.Len2D(GpsInformation.Current.p,wy,0,0);
		if (notes != null) notes.notifyDataSetChanged();
	}
	
}

@Override
public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
{
	// Already in edit mode, the long press is left to the system.
	if (EditMode) return false;
	
	if (position < wlist.size())
	{
		for (WAYPOINT wy : wlist) wy.Checked = false;
		// Starts edit mode with only the pressed row checked.
		WAYPOINT wy		= notes.getItem(position);
		if (wy != null) wy.Checked = true;
		EditMode		= true;
		invalidateOptionsMenu();
		notes.notifyDataSetChanged();
		return true;
	}
	return false;
}

/**
 * Adds a w element for the phone's serving GSM cell, tagged with cid and lac and placed at the
 * current fix, named like CID: 123, LAC: 45. Nothing is added when both values are -1, and any
 * failure, such as the cast of a non-GSM cell location, is ignored.
 */
static void AddCurrentGSM(XML.XMLElement r)
{
	try 
	{
	GsmCellLocation gLoc = (GsmCellLocation) Act_Main.tm.getCellLocation();		
	if (gLoc != null)
	{
		int cid			= gLoc.getCid();
		int lac			= gLoc.getLac();
		if (cid != -1 || lac != -1)
		{
			WAYPOINT wy = new WAYPOINT();
			wy.CellID	 = cid;
			wy.CellLac = lac;
    		wy.x 	 	 = GpsInformation.Current.p.x;
    		wy.y 	 	 = GpsInformation.Current.p.y;
    		wy.z 	 	 = GpsInformation.Current.p.z;
    		wy.n         = String.format("CID: %d, LAC: %d",cid,lac);

    		XML.XMLElement e = new XML.XMLElement(r, "w");
    		wy.ToElement(e);    			
    		r.AddElement(e);

    		return;
		}
	}
	} catch (Throwable ignored) {}
	

}




/**
 * Offers three ways to head to w. Item 0 builds a two-point track from the current fix, calls
 * Running.RunningEnd when RunningMethod is nonzero, starts the track with the map, and closes the
 * calling activity when FromWypList is 0. Item 1 sets w as the directions target; item 2 passes w
 * to Func.GoExternal.
 */
public static void PickWaypointCommandGo(final GpsActivity ct, final WAYPOINT w, final View v, final int FromWypList)
{				
	int[] x = {R.string.go,R.string.go_google, R.string.go_external};
	
	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);			
	for (int i=0; i<x.length; i++)
	{
		String n = ct.getString(x[i]);
	    // Every entry gets the same tb icon and black text; only the label differs.
	    Func.PickQuestionItem pq0 = new Func.PickQuestionItem(); pq0.s = n; {pq0.res = R.drawable.tb; pq0.fgc = Color.BLACK;}
	    pqs.add(pq0);
	}			
	
		Func.PickCompleted cb = new Func.PickCompleted()
		{			
			public void Done(int pos) 
			{			
				
				// A position of -1 means the picker was closed without a choice.
				if (pos != -1)
				{
				
				if (pos == 0)
				{
					TRACK tu = GetTrackFromWaypoint(ct,w,0,0,0,null);							
					// A null track means there is no position fix; GetTrackFromWaypoint has
					// already shown a message.
					if (tu == null) return;																		
		    		if (Running.RunningMethod != 0) Running.RunningEnd(ct,0, 0);    		
		    		Func.StartTrackAndMap(tu);
		    		if (FromWypList == 0) ct.finish();
				}
				
				if (pos == 1)
				{			
					Act_Map.Dir_To = new WAYPOINT(w);				
					// From the map with a live map instance, the directions view is refreshed
					// there; otherwise the map is started with Dir_Show set.
					if (FromWypList == 1 && Act_Map.map != null) Act_Map.map.ShowDF();
					else {Act_Map.Dir_Show = true; Func.StartMap();}
				}				
				
				if (pos == 2)
				{					
					Func.GoExternal(Act_Main.ct, w);				
				}				
				
			}}
		};
		String ss = w.n;
		if (ss == null) ss = ct.getString(R.string.waypoint);
		boolean SetBlack = true;
		
		
		new Func.PickItemFragment().X(ct, cb, ss, pqs, null, null, SetBlack).show(GetFragmentManager(ct),"");
}

/**
 * Menu for several waypoints at once: item 0 opens augmented reality on them. Item 1 appends them
 * as w elements at the top level of the stored document, saves it, and rebuilds the map's
 * waypoints when called from the map (FromWhere 1).
 */
public static void PickWaypointsCommand(final GpsActivity ct, final List<WAYPOINT> ws, final View v, final int FromWhere)
{
	int[] x = {R.string.augmented_reality,R.string._import};
	int xl = x.length;
	
	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);			
	for (int i=0; i<xl; i++)
	{
		String n = ct.getString(x[i]);
	    Func.PickQuestionItem pq0 = new Func.PickQuestionItem(); pq0.s = n; {pq0.res = R.drawable.tb; pq0.fgc = Color.BLACK;}
	    pqs.add(pq0);
	}			
	
		Func.PickCompleted cb = new Func.PickCompleted()
		{			
			public void Done(int pos) 
			{				
				if (pos != -1)
				{
				
				if (pos == 0)
				{
					WAYPOINT[] ax = new WAYPOINT[ws.size()];
					ws.toArray(ax);
					Func.StartAr(ct, ax);					
				}				
				
				if (pos == 1)				
				{					
					XML x = new XML(Func.GetWaypointsXML(GSM));
					XML.XMLElement e = x.GetRootElement();	
					for (WAYPOINT wy : ws)
					{
					XML.XMLElement ee = new XML.XMLElement(e, "w");
					wy.ToElement(ee);
					e.AddElement(ee);
					}
					
					x.Save(Func.GetWaypointsXML(GSM));					
					if (FromWhere == 1) { Act_Map.map.xmlwyp = null; Act_Map.map.ReAddAll(); }
					
					
				}
				
				
			}}
		};
		String ss = ct.getString(R.string.waypoints);
		boolean SetBlack = true;
		
		
		new Func.PickItemFragment().X(ct, cb, ss, pqs, null, null, SetBlack).show(GetFragmentManager(ct),"");
		
	}


/**
 * Sets up or clears proximity alerts for w. Items 0 to 2 ask for a radius, defaulting to 100, and
 * register an alert whose Type is 1 for approaching, 2 for retreating and 0 for both; item 3
 * disables all alerts named w.n.
 */
public static void PickWaypointCommandAlert(final GpsActivity ct, final WAYPOINT w, final View v, final int FromWypList)
{
	int[] x = {R.string.approaching,R.string.retreating,R.string.both,R.string.cancel};
	int xl = x.length;
	
	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);			
	for (int i=0; i<xl; i++)
	{
		String n = ct.getString(x[i]);
	    Func.PickQuestionItem pq0 = new Func.PickQuestionItem(); pq0.s = n; {pq0.res = R.drawable.tb; pq0.fgc = Color.BLACK;}
	    pqs.add(pq0);
	}			

		
		Func.PickCompleted cb = new Func.PickCompleted()
		{			
			public void Done(int pos) 
			{							
				if (pos != -1)
				{
				
				if (pos == 3)
				{
					 if (GpsInformation.DisableAllProximityAlerts(w.n)) Func.OK(ct); else Func.NoIt(ct);					
				}
				if (pos == 0 || pos == 1 || pos == 2)
				{					
		    		Func.AlertResponse ArYes = new Func.AlertResponse(ct)
		    		{
		    			public void Done(final String radiusText)
		    			{				    	    						
		    			if (radiusText!=null)
		    			try 
		    	    	{
		    			// Non-numeric text throws and is reported through Func.Fail; a negative
		    			// radius falls back to 100.
		    			float radius = Float.valueOf(radiusText); if (radius < 0) radius = 100;				    			
		    			
		    			Intent notificationIntent = new Intent(this.ct, WpProximity.class);				    			
        				Bundle bu = new Bundle();
        				bu.putString("n", w.n);
        				notificationIntent.putExtras(bu);				    			
		    			// Pre-incrementing WyAlarmCodes gives each PendingIntent its own request
		    			// code, so a new alert does not match and reuse an earlier one for another
		    			// waypoint.
		    			PendingIntent contentIntent = PendingIntent.getBroadcast(this.ct, ++Act_Main.WyAlarmCodes, notificationIntent,0);
        				Act_Main.WAYPOINTPROXIMITYALARM a = new Act_Main.WAYPOINTPROXIMITYALARM();
        				a.pi = contentIntent;
        				a.wy = new WAYPOINT(w);
        				a.rad = radius;
        				a.Type = 0;
        				if (pos == 0) a.Type = 1;
        				if (pos == 1) a.Type = 2;
        				// w.y goes first and w.x second, with -1 as the expiration argument; the
        				// alarm record is kept in Act_Main.WyAlarms.
        				Act_Main.g.addProximityAlert(w.y, w.x, radius, -1, contentIntent);
        				Act_Main.WyAlarms.add(a);		
        				Func.OK(this.ct);
		    			} catch (Throwable ee) { Func.Fail(this.ct);}
		    			}
		    		};
		    		
		    		Func.Alert(ct, ct.getString(R.string.alert), ct.getString(R.string.radius),true,true, "100",ArYes,null,false,false);
					
					
				}
				
				
				
			}}
		};
		String ss = w.n;
		if (ss == null) ss = ct.getString(R.string.waypoint);
		boolean SetBlack = true;
		
		
		new Func.PickItemFragment().X(ct, cb, ss, pqs, null, null, SetBlack).show(GetFragmentManager(ct),"");
	
}


/**
 * Builds a TRACK from a waypoint. Mode 0 gives two points from the start (the current fix when
 * from is null) to p, and returns null with a message when the start is at 0,0. Mode 1 gives a
 * ring of points around p, mode 2 gives p alone, and any other mode gives an empty track. A null p
 * returns null.
 */
public static TRACK GetTrackFromWaypoint(Activity ct, WAYPOINT p, int mode, float Param1, float Param2, WAYPOINT from)
{
	TRACK t;
	
	
	if (p == null) return null;
	
	t = new TRACK();
	t.cpos = 0;
		
	if (mode == 0)
	{
		if (from == null) from = GpsInformation.Current.p;			

	    if (from.x == 0 && from.y == 0) {Func.Msg(ct, ct.getString(R.string.no_signal)); return null;}
	    
	    t.w.add(new WAYPOINT(from));		            
	    t.w.add(new WAYPOINT(p));
	}			
		
	if (mode == 1)
	{
		// Param1 is the ring radius and Param2 the number of points; a count outside 1 to 359
		// becomes 360.
		float Di = Param1;
		
		int nP = (int) Param2;	
		if (nP <= 0 || nP >= 360) nP = 360;
		
		// Depending on the long distance display mode, the radius is scaled by 1.609344, the
		// kilometres in a statute mile, or by 1.852, the kilometres in a nautical mile.
		if (Settings.DistanceModeViewLong == 1) Di *= 1.609344F;
		if (Settings.DistanceModeViewLong == 2) Di *= 1.852F;
		
		for (int i=0; i<nP; i++)
		{
			// Points are spaced evenly by bearing; with 360 points the bearings are 0, 1, 2 up to
			// 358, and the last is set to 360, so the ring ends back on its first bearing.
			float C = i * (360.0F/nP);
			if (i == nP-1) C = 360.0F;
			
			WAYPOINT Dest = Func.FullDist(p, C, Di);
			// Points that land with an x or y of exactly 0 are dropped.
			if (Dest.x != 0 && Dest.y != 0)
			t.w.add(Dest);   			
		}
	}
	
	if (mode == 2)
	{	
		t.w.add(new WAYPOINT(p));
	}
	
	return t;
}


/**
 * Google-related actions for w: items 0 to 2 set it as the directions start, an extra stop, or the
 * destination. Item 3 shows its elevation in metres with two decimals; item 4 opens place picking
 * on the live map and does nothing when no map exists.
 */
public static void PickWaypointCommandGoogle(final GpsActivity ct, final WAYPOINT w, final View v, final int FromWypList)
{
	int[] x = {R.string.from_this,R.string.add_destination,R.string.to_this,R.string.sat_ele,R.string.place};
	int xl = x.length;
	
	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);			
	for (int i=0; i<xl; i++)
	{
		String n = ct.getString(x[i]);
	    Func.PickQuestionItem pq0 = new Func.PickQuestionItem(); pq0.s = n; {pq0.res = R.drawable.tb; pq0.fgc = Color.BLACK;}
	    pqs.add(pq0);
	}			
	
		Func.PickCompleted cb = new Func.PickCompleted()
		{			
			public void Done(int pos) 
			{			
				
				if (pos != -1)
				{
				
				if (pos == 0) 
				{
					Act_Map.Dir_From	= new WAYPOINT(w);
					if (FromWypList == 1 && Act_Map.map != null) Act_Map.map.ShowDF();
					else {Act_Map.Dir_Show = true; Func.StartMap();}										
				}
				
				if (pos == 1) 
				{
					Act_Map.Dir_Middle.add(new WAYPOINT(w));
					if (FromWypList == 1 && Act_Map.map != null) Act_Map.map.ShowDF();
					else {Act_Map.Dir_Show = true; Func.StartMap();}	
				}
				
				if (pos == 2) 
				{
					Act_Map.Dir_To	= new WAYPOINT(w);					
					if (FromWypList == 1 && Act_Map.map != null) Act_Map.map.ShowDF();
					else {Act_Map.Dir_Show = true; Func.StartMap();}					
				}
				
				if (pos == 3)
				{
					// Runs the elevation lookup on the calling thread, unlike the batch lookup in
					// the options menu.
					double d = Google.GetElevation(ct, w);
					Func.Msg(ct,String.format("%.2f m",d));
					if (Act_Map.map == null) Func.StartMap();
				}
				
				
				if (pos == 4 && Act_Map.map != null) Act_Map.map.PickPlace(1001,w);				
			}}
		};
		String ss = w.n;
		if (ss == null) ss = ct.getString(R.string.waypoint);
		boolean SetBlack = true;
		
		
		new Func.PickItemFragment().X(ct, cb, ss, pqs, null, null, SetBlack).show(GetFragmentManager(ct),"");
}

/**
 * Handoff from PickWaypointCommand: holds a copy of the waypoint to import until this activity's
 * onResume opens the editor on it and clears it.
 */
public static WAYPOINT WypToImport = null;




/**
 * Main per-waypoint menu: go, map, augmented reality, street view, alert, Google actions and
 * import. Items 0, 4 and 5 open further menus. Map centres on a copy of w with marker colour 0
 * from this list and 240 from elsewhere; import stores a copy in WypToImport and starts this
 * activity.
 */
public static void PickWaypointCommand(final GpsActivity ct, final WAYPOINT w, final View v, final int FromWhere)
{
	int[] x = {R.string.go,R.string.map,R.string.augmented_reality,R.string.streetview, R.string.alert,R.string.google,R.string._import};
	// The import entry is only offered for checked waypoints coming from the map
	int xl = x.length; if (!w.Checked || FromWhere != 1) xl--;
	
	ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);			
	for (int i=0; i<xl; i++)
	{
		String n = ct.getString(x[i]);
	    Func.PickQuestionItem pq0 = new Func.PickQuestionItem(); pq0.s = n; {pq0.res = R.drawable.tb; pq0.fgc = Color.BLACK;}
	    pqs.add(pq0);
	}			
	
		Func.PickCompleted cb = new Func.PickCompleted()
		{			
			public void Done(int pos) 
			{			
				if (pos != -1)
				{
				
				if (pos == 0) PickWaypointCommandGo(ct,w, v, FromWhere);
				if (pos == 1)
				{
					Act_Map.NavTo = new WAYPOINT(w);
					if (FromWhere == 0)	Act_Map.NavTo.MarkerColor = 0;
					else                Act_Map.NavTo.MarkerColor = 240;
					Func.StartMap();
				}
				
				if (pos == 2)
				{					
					// Augmented reality appends w's marker to the shared ArMain.m list, creating
					// the list on first use; items 3 to 6 are handled in the else branch.
					if (ArMain.m == null)	ArMain.m = new ArrayList<ArMain.MARKER>(0);			
					ArMain.MARKER ma = w.GetAnArMarker();
					ArMain.m.add(ma);
					Func.StartAr();		
				}
				else
				{
					
				if (pos == 3) {Act_StreetView.NavTo = w; Act_StreetView.MovingPaused = 1; Func.Start(Act_StreetView.class);}
				if (pos == 4) PickWaypointCommandAlert(ct,w, v, FromWhere);
				
				if (pos == 5) PickWaypointCommandGoogle(ct,w, v, FromWhere);
				
				if (pos == 6)				
				{					
					// A copy is stored so that later changes to w do not reach the entry being
					// imported.
					WypToImport = new WAYPOINT(w);					
					Func.Start(Act_Waypoints.class);					
				}
				
				}}
			}
		};
		
		String ss = w.n;
		if (ss == null) ss = ct.getString(R.string.waypoint);
		boolean SetBlack = true;
		
		
		new Func.PickItemFragment().X(ct, cb, ss, pqs, null, null, SetBlack).show(GetFragmentManager(ct),"");
}

/**
 * Handles the place picker result: stores the picked place as Func.LastPlaceWy and passes it to
 * the callback in Func.cbx, if one is set. Other requests and failed results are ignored.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
if (requestCode == Func.PLACE_PICKER_REQUEST_CB && resultCode == RESULT_OK) 
{
Place place = PlacePicker.getPlace(data, this);

Func.LastPlaceWy = new WAYPOINT(place);

if (Func.cbx != null) Func.cbx.Ready(place);

}
}
		
}
