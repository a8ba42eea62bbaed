/*
 * Lists the device's raw contacts that have at least one phone number, sorted by name, and lets
 * the user attach a position to a contact or remove it, storing that position as a contact note of
 * the form "GPS x y z". GetContacts reads each raw contact, checks for a phone row and parses any
 * GPS note into the contact's waypoint, CreateWList sorts the result into wlist, and CreateList
 * binds an adapter that reads wlist directly. A tap on a contact with a valid position hands that
 * position to the waypoint command dialog. A tap on any other contact, or a long press on any
 * contact, opens PickHit, which writes through ContactSet and then reloads the list from the
 * provider. wlist must be built before the adapter is first drawn, which is why onCreate calls
 * CreateWList before CreateList.
 */
package com.brivera.tgps.v2015;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivera.xml.XML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class Act_Contacts extends GpsCatalogActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * One list entry: GetContacts puts the display name in n and the raw contact id in cid, and
	 * fills p from a GPS note, or with 0, 0, 0 when no note is found.
	 */
	public static class CONTACT 
	{
	  public String n = null;
	  public long cid = 0;	  
      public WAYPOINT p  = new WAYPOINT();
      CONTACT() { }
	}
	
	XML CurrentWaypointXML = null;	

	/**
	 * Backing data for ContactAdapter, whose getCount and getItem read this list instead of the
	 * ArrayAdapter's own storage, so replacing it and calling notifyDataSetChanged is enough to
	 * refresh the view.
	 */
	List<CONTACT> wlist = null;
	ContactAdapter notes = null;
	
	/**
	 * The resource id 0 passed to the adapter is never used for rows, because getView inflates its
	 * own layout; clicks and long clicks are routed back to this activity.
	 */
	private void CreateList()
    {
    	notes = new ContactAdapter(this, 0);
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
	 * First deletes every note of the raw contact that splits into exactly four space-separated
	 * tokens beginning with "GPS". When ID is nonzero it then inserts one new note built from
	 * contact.p; when ID is 0 it only deletes and moves p to 500, 500, 500. Because the old notes
	 * are always deleted first, a contact never gains a second GPS note through this method.
	 */
	public void ContactSet(CONTACT contact, int ID)  
	{	  			
		  if (contact != null)
		   {
		      long uID = contact.cid;

		       ContentResolver cr = this.getContentResolver();
		    
		    String noteWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		    // Both selection arguments are passed as strings: the raw contact id, formatted with
		    // %d, and the note MIME type, so only this contact's note rows are matched.
		    String[] noteWhereParams = new String[]{String.format("%d", uID),ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};		       
		       Cursor noteCur = cr.query( ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);		       
		       
		       if (noteCur != null)
		       {
				   ArrayList<String> AllNotes = new ArrayList<String>(0);
				   // Parallel to AllNotes by index; it is sized one past the row count so that jj,
				   // which runs from 0 to count - 1, always fits.
				   int[] AllNotesIDs = new int[noteCur.getCount()+1];
				   
		           if (noteCur.moveToFirst()) 
		           {
		        	   int jj = 0;
		        	   // Each row is read before the cursor advances, and jj is incremented only
		        	   // when another row exists, so AllNotesIDs[i] always pairs with
		        	   // AllNotes.get(i).
		        	   while (true)		             
		        	   {
			               String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			               
			               AllNotesIDs[jj] = Func.iv(noteCur.getString(noteCur.getColumnIndex(ContactsContract.Data._ID)));
			               
			               AllNotes.add(new String(note));
			               if (noteCur.moveToNext() == false)
			            	   break;
			               jj++;
		        	    }
		           }
		           noteCur.close();
		          
		           // Delete all existing "GPS" notes of this contact
		           if (!AllNotes.isEmpty())
		           {
		        	   for (int i=0;i<AllNotes.size();i++)
		        	   {
		        		   StringTokenizer stx = new StringTokenizer(AllNotes.get(i)," ");		        		   
		        		   int cx = stx.countTokens();
		        		   // Only notes with exactly four tokens qualify: "GPS 12.5 45.1 300" is
		        		   // deleted, while "GPS 12.5 45.1" or a free-text note is left alone.
		        		   if (cx == 4)
		        		   {
		        			   String x1 = stx.nextToken();
		        			   if (x1.equals("GPS")) 
		        			    {
		        				   int NoteID = AllNotesIDs[i];
		        				   
		        				   // Adding the row's _ID to the selection limits each delete to
		        				   // that single note row, so the contact's other notes survive.
		        				   String noteWhere2 = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data._ID + " = ?";
		        				    String[] noteWhereParams2 = new String[]{String.format("%d", uID),ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, String.format("%d", NoteID)};
		        			        cr.delete(ContactsContract.Data.CONTENT_URI, noteWhere2, noteWhereParams2);		        						        			        
		        					  
		        			    } 
		        		   }
		        	   }
		        	   
		           }
			           
			       if (ID == 0)
			       {
			    	 contact.p.x = 500;  // beyond any valid coordinate
			    	 contact.p.y = 500; 
			    	 contact.p.z = 500;
			       }
			       else 
			       {			    	   
			         ContentValues values = new ContentValues();
			         values.put(ContactsContract.Data.RAW_CONTACT_ID, uID);
			         values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			         // Written in the same four-token form that GetContacts parses back, for
			         // example "GPS 12.5 45.1 300.0".
			         values.put(ContactsContract.CommonDataKinds.Note.NOTE, String .format("GPS %s %s %s", String.valueOf(contact.p.x), String.valueOf(contact.p.y), String.valueOf(contact.p.z)));			         
			         cr.insert(ContactsContract.Data.CONTENT_URI, values);
			       }   
		           
		       }
		   }  
	  }
	
	/**
	 * Returns one CONTACT for each raw contact that has a phone row. If any step for a contact
	 * throws, that contact is skipped silently. A failure while reading its notes only prints the
	 * stack trace, and the contact is still added with position 0, 0, 0.
	 */
	public ArrayList<CONTACT> GetContacts(Context context)
    {
        ArrayList<CONTACT> contacts = new ArrayList<CONTACT>(0);

        ContentResolver cr = this.getContentResolver();
        Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);        
        if (cur != null)
        {
            if (cur.getCount() > 0) 
            {
                while (cur.moveToNext()) 
                {
                	try
                		{
		                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));		            
		                    String idstring = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		                    int id = Func.iv(idstring);
		                    // id is a raw contact's, so the phones are looked up by raw contact too
		                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
		                    // The phone cursor is used only to test whether at least one row
		                    // exists; it is closed right away.
		                    boolean HasPhone = phones.moveToFirst();
		                    phones.close();
		                    if (HasPhone) 
		                    {
		                    	CONTACT contact = new CONTACT();
		                    	contact.n = new String(name);
		                    	contact.cid = id;		                    	
		                    	// Default position, which remains in place unless a GPS note is
		                    	// found below.
		                    	contact.p.x = 0.0;
		                    	contact.p.y = 0.0;
		                    	contact.p.z = 0.0;
		                    	
		                    	try
		                    	{
						       String noteWhere = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
						       String[] noteWhereParams = new String[]{String.format("%d", id),ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};		       
						       Cursor noteCur = cr.query( ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
						       
						       ArrayList<String> AllNotes = new ArrayList<String>(0);
						       if (noteCur.moveToFirst()) 
						       {
						             do 
						             {
						               String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
						               AllNotes.add(new String(note));
                                    } while (noteCur.moveToNext());
						         }                 
						       noteCur.close();         		    		    
					    
						           // A note "GPS x y z" holds the position associated with the contact
						           if (!AllNotes.isEmpty())
								    {
						        	   for (int i=0;i<AllNotes.size();i++)
						        	   {
						        		   StringTokenizer stx = new StringTokenizer(AllNotes.get(i)," ");		        		   
						        		   int cx = stx.countTokens();
						        		   if (cx > 0) Func.nop();
						        		   // Every four-token "GPS" note is parsed in order, so
						        		   // when a contact has several such notes, the last one
						        		   // wins.
						        		   if (cx == 4)
						        		   {
						        			   String x1 = stx.nextToken();
						        			   if (x1.equals("GPS")) 
						        			    {
                                                   contact.p.x = Func.fv(stx.nextToken());
						        	               contact.p.y = Func.fv(stx.nextToken());
						        	               contact.p.z = Func.fv(stx.nextToken());											    
						        			    } 
						        		   }
						        	   }
								    }
		                    	}
		                    	catch (Throwable e)
		                    	{
		                    		e.printStackTrace();
		                    	}

		                    	// Reached even when reading the notes failed, because that failure
		                    	// is caught in the inner try.
		                    	contacts.add(contact);
		                    }                               
                	}
                	catch (Throwable e)
                	{
                		// Skip contacts that cannot be read
                	}
                } 
            }
            cur.close();
        }
        
        return contacts;
    }
	
	/**
	 * Rebuilds wlist from the provider and sorts it by name with String.compareTo, which is
	 * case-sensitive: "Zoe" sorts before "adam".
	 */
	void CreateWList()
    {
		wlist = GetContacts(this);
	    Collections.sort(wlist, new Comparator<CONTACT>() 
	    {	    	
	        public int compare(CONTACT lhs, CONTACT rhs) 
	        {
	        	return lhs.n.compareTo(rhs.n);
	        }
	    });
    }
	
	
	@Override
    public void onCreate(Bundle b)
    {
        // The layout must be set before findViewById, and CreateWList must run before CreateList,
        // because the adapter's getCount reads wlist.
        super.onCreate(b);
        Func.Localize(this);

               
        setContentView(R.layout.generallistlayoutnosearch);
        ViewGroup p = (ViewGroup)findViewById(R.id.layout);
        p.setBackgroundColor(Settings.BGColor);
        
        CreateWList();
        CreateList();          
    }
	
	/**
	 * Builds a menu of up to two choices. The second choice (remove) is dropped, so xl becomes 1,
	 * when p is null or not valid. Choice 0 copies the current GPS fix into p and writes a note;
	 * choice 1 resets p and deletes the notes. Either choice reloads wlist from the provider and
	 * refreshes the adapter.
	 */
	public void PickHit(final CONTACT w, View v)
	{  
	   int[] x = {R.string.associate_on, R.string.associate_off,};	
	   
	   
	   int xl = x.length;
	   if (w.p == null) xl--; else
	   if (!w.p.IsValid()) xl--;
	   
	   ArrayList<Func.PickQuestionItem> pqs = new ArrayList<Func.PickQuestionItem>(0);
	   
	   for (int i=0; i<xl; i++)
	   {
		   Func.PickQuestionItem pq0 = new Func.PickQuestionItem();
		   pq0.s = getString(x[i]);
		   pq0.res = R.drawable.tb;
		   pq0.fgc = Color.BLACK;
		   pqs.add(pq0);
	   }	   
	   
	   Func.PickItemFragment df = new Func.PickItemFragment ().X (this, 
				new Func.PickCompleted() { public void Done(int pos) 
		   {	
				// -1 means nothing was chosen, so the list is left unchanged.
				if (pos != -1)
				{
				    if (pos == 0) { w.p = new WAYPOINT(GpsInformation.Current.p); ContactSet(w,1); }
				    if (pos == 1) { w.p = new WAYPOINT(); ContactSet(w,0);  }				    
					CreateWList();
					notes.notifyDataSetChanged();		
				}				
		   } }, 
		    w.n, pqs, null, null, true);    
	   
	   df.show(GetFragmentManager(this), "");  					
	    
	  }
	
	
	/**
	 * The position is checked against wlist before use. When the contact has a valid position, its
	 * name is copied into the waypoint and the waypoint is passed to the waypoint command with
	 * mode 2; otherwise the associate menu opens.
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id)
    {
		if (position < wlist.size()) 
		{
			 CONTACT wy = wlist.get(position); 
			  
			 if (wy.p == null)
				 PickHit(wy,view);
			 else
            if (!wy.p.IsValid()) PickHit(wy,view); else
			 {
				wy.p.n = new String(wy.n);
			    Act_Waypoints.PickWaypointCommand(this, wy.p,view,2);
			 }
		}
	}
	
	/**
	 * Returning true consumes the long press, so only PickHit runs for an entry inside wlist.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id)
    {
		boolean consumed = false;		
		if (position < wlist.size())
		{		
		  consumed = true;
		  CONTACT wy = wlist.get(position);  
		  PickHit(wy,view);
		}
		  
		return consumed;			  
	}

	class ContactAdapter extends ArrayAdapter<CONTACT>
    {	
		@Override
        public int getCount() 
        {
			return wlist.size();
        }

        @Override
        public CONTACT getItem(int index) 
        {
        	return wlist.get(index);
        }
    
        public ContactAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            
        }
        
        /**
         * Reuses convertView when one is given. The icon shows tick2 for a valid position, and
         * otherwise the night or day waypoint icon; the second line shows the position text, or
         * nothing.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null) 
            {                
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.generalrow, parent, false);
            }

            CONTACT Item = getItem(position);
            ImageView Icon = (ImageView)row.findViewById(R.id.image);
            TextView t1 = (TextView)row.findViewById(R.id.text1);
            TextView t2 = (TextView)row.findViewById(R.id.text2);

            if (Icon != null)
            {                
            	if ((Item.p != null) && (Item.p.IsValid()))
            		Icon.setImageResource(R.drawable.tick2);
            	  else  
            	       if (Func.IsNight())
                       Icon.setImageResource(R.drawable.wpw);            	   
            	  else 
            		Icon.setImageResource(R.drawable.wp);
            }

            if (t1 != null)
            {
            	t1.setTextColor(Settings.FGColor);
            	t1.setText(String.format("%s", Item.n));
            }
            if (t2 != null)
            {
            	// Cleared first because a recycled row may still hold the previous contact's
            	// position text.
            	t2.setText("");
            	 t2.setTextColor(Settings.FGColor);
            if (Item.p != null)
                if (Item.p.IsValid())
                {                	
            	    t2.setText(String.format("%s", Item.p.ToString(false, true, ' ')));
            	}
                else         	
            	    t2.setText("");            		
            }
          
            return row;
        }                     



       }
}
