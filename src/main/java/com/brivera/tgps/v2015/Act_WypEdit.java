/*
 * Edits one waypoint on a preference screen and writes the result back into the waypoints XML
 * document. The caller sets the static fields before the screen opens. If XEditor is set, onCreate
 * builds a fresh WAYPOINT from that element. If only Editor is set, that object is edited in
 * place. If neither is set, the screen closes at once. Each field's listener updates its own
 * summary and the matching Editor field. The coordinate fields also refresh their twin: a decimal
 * y or x entry redraws the degree text field, and degree text parsed by FormatFromDRG rewrites the
 * decimal field. onPause copies Editor back into XEditor and saves XFile, so leaving the screen is
 * what stores the edits.
 */
package com.brivera.tgps.v2015;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.ListView;

import com.brivera.xml.XML;

public class Act_WypEdit extends PreferenceActivity
{
    /**
     * Document that contains XEditor. onPause saves the whole document every time, so it must be
     * set before this activity runs.
     */
    public static XML XFile = null; //xml file
    /**
     * When non-null, onCreate rebuilds Editor from this element and onPause writes Editor back
     * into it. When null, the edits stay only in Editor.
     */
    public static XML.XMLElement XEditor = null; //отредактируем XML-элемент
    /**
     * Static, so the edited values stay reachable after the activity finishes. Every listener
     * below writes straight into this object.
     */
    public static WAYPOINT Editor = null;//и размещаем локально, как только начинаем редактирование

    @Override
    public void onPause()
    {
        super.onPause();

        // Editor is copied into the element before the save. Saving first would write the file
        // without the latest edits.
        if(XEditor!=null)
            Editor.ToElement(XEditor);//перегружаем назад

        // Saves the whole document, not only this waypoint, to the location Func.GetWaypointsXML
        // gives for Act_Waypoints.GSM. It runs on every pause, even when nothing changed.
        XFile.Save(Func.GetWaypointsXML(Act_Waypoints.GSM));
    }

    //parses "degrees minutes seconds side" into decimal degrees; S and W give a negative value
    public double FormatFromDRG(final String in,double result)
    {
        // result is the fallback value. It comes back unchanged when in is null or when splitting
        // leaves no tokens (for example, input made only of spaces), so callers pass the current
        // coordinate.
        String[] arr=null;
        // Splits on a single space. Each extra space yields an empty token and shifts the later
        // fields one place to the right.
        final String delims = " ";

        if(in!=null)
        {
            arr = in.split(delims);
            if(arr!=null && (arr.length != 0))
            {
                double d = 0,m = 0, s = 0;
                String side = new String("");

                // Apostrophes are removed before each number reaches Func.dv. Minutes and seconds
                // also accept a comma as the decimal mark, so 30,5 becomes 30.5. Fields that are
                // missing at the end stay 0.
                if (arr.length > 0) { d = Func.dv(arr[0].replaceAll("[']","").trim()); }
                if (arr.length > 1) { m = Func.dv(arr[1].replaceAll("[,]", ".").replaceAll("[']","").trim()); }
                if (arr.length > 2) { s = Func.dv(arr[2].replaceAll("[,]", ".").replaceAll("[']","").trim()); }
// Only an exact S or W negates the value. A lowercase s, N, or no fourth field leaves it positive.
if (arr.length > 3) { side = arr[3]; }

                // Example: "45 30 36 S" gives 45 + 30/60 + 36/3600 = 45.51, which the sign check
                // below turns into -45.51.
                result = d+(m/60)+(s/3600);
                if("S".equals(side) || "W".equals(side)) result = -result;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Func.Localize(this);

        ListView lv = getListView();
        if (lv != null) {
            lv.setCacheColorHint(Color.TRANSPARENT);
        }

        // There is nothing to edit, so the screen closes. The return keeps the code below from
        // reading a null Editor.
        if(Editor==null && XEditor==null) { finish(); return; }

        if(XEditor!=null)
        {
            // Whenever an element is given, Editor is replaced rather than reused, so it reflects
            // XEditor as it was loaded.
            Editor = new WAYPOINT();//reallocate again
            Editor.FromElement(XEditor);
        }

        // Gives the wyp_c1_name field a non-null Editor.n to show as its text and summary.
        if(Editor.n==null) Editor.n = new String("");//чтобы что-то там было
        // Preferences must be inflated before any findPreference call below. Each lookup is
        // null-checked, so a key missing from the layout just skips that field.
        addPreferencesFromResource(R.xml.waypoint);

        //Info
        EditTextPreference wyp_c1_info = (EditTextPreference) findPreference("wyp_c1_info");
        // A waypoint without info shows an empty field, and what is typed still reaches Editor.
        if(wyp_c1_info!=null)
        {
            wyp_c1_info.setText(Editor.info);
            wyp_c1_info.setSummary(Editor.info);

            // Each field block declares its own local ValueChangeListener. The names don't clash
            // because each class is scoped to its block.
            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    // Returning true lets the preference accept and store the typed text. A null
                    // value changes nothing but is still accepted.
                    String b=(String)newValue;

                    if(b!=null)
                    if(preference!=null)
                    {
                        preference.setSummary(b);
                        Editor.info = new String(b);
                    }

                    return true;
                }
            }
            wyp_c1_info.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c1_info));
        }

        //Address
        EditTextPreference wyp_c1_addr = (EditTextPreference) findPreference("wyp_c1_addr");
        if(wyp_c1_addr!=null)
            {
                // The address field is backed by Editor.geo, both for its initial text and for
                // every change.
                wyp_c1_addr.setText(Editor.geo);
                wyp_c1_addr.setSummary(Editor.geo);

                class ValueChangeListener implements Preference.OnPreferenceChangeListener
                {
                    private EditTextPreference preference = null;

                    public ValueChangeListener(final EditTextPreference pref)
                    {
                        this.preference = pref;
                    }
                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object newValue)
                    {
                        String b=(String)newValue;

                        if(b!=null)
                            if(preference!=null)
                            {
                                preference.setSummary(b);

                                Editor.geo = new String(b);
                            }

                        return true;
                    }
                }
                wyp_c1_addr.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c1_addr));
            }

        //NAME
        final EditTextPreference wyp_c1_name = (EditTextPreference) findPreference("wyp_c1_name");
        if(wyp_c1_name!=null)
        {
            wyp_c1_name.setText(Editor.n);
            wyp_c1_name.setSummary(Editor.n);

            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    String b=(String)newValue;

                    if(b!=null)
                    if(preference!=null)
                    {
                        preference.setSummary(b);
                        Editor.n = new String(b);
                    }

                    return true;
                }
            }

            wyp_c1_name.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c1_name));
        }

        //z
        final EditTextPreference wyp_c2_z = (EditTextPreference) findPreference("wyp_c2_z");
        if(wyp_c2_z!=null)
        {
            // Numeric keyboard that allows a sign and a decimal point. The y and x fields use the
            // same input type.
            wyp_c2_z.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            // Shows the raw double as String.valueOf prints it, such as 12.5 or 0.0.
            wyp_c2_z.setText(String.valueOf(Editor.z));
            wyp_c2_z.setSummary(String.valueOf(Editor.z));

            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    String b=(String)newValue;

                    if(b!=null)
                    if(preference!=null)
                    {
                        // The same converted text feeds both the summary and Func.dv, whose result
                        // becomes Editor.z.
                        b = Func.ConvertReConvert(b);
                        preference.setSummary(b);
                        Editor.z = Func.dv(b);
                    }
                    return true;
                }

            }
            wyp_c2_z.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c2_z));
        }

        //y
        final EditTextPreference wyp_c2_y = (EditTextPreference) findPreference("wyp_c2_y");
        if(wyp_c2_y!=null)
        {
            wyp_c2_y.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            wyp_c2_y.setText(String.valueOf(Editor.y));
            wyp_c2_y.setSummary(String.valueOf(Editor.y));

            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    String b=(String)newValue;

                    if(b!=null)
                        if(preference!=null)
                        {
                            b = Func.ConvertReConvert(b);
                            preference.setSummary(b);
                            Editor.y = Func.dv(b);

                            // wyp_d2_y is declared later in onCreate, so it can't be captured here
                            // and is looked up by key when the change happens. The degree text
                            // field is then redrawn from the new Editor.y.
                            final EditTextPreference wyp_d2_y = (EditTextPreference) findPreference("wyp_d2_y");
                            if(wyp_d2_y!=null)
                            {
                                // Every d2s call on this screen passes 1 for y and 0 for x. Each
                                // degree field therefore keeps the same format, whichever field
                                // set the value.
                                String xt = String.format("%s",GpsInformation.d2s(Editor.y,1));
                                wyp_d2_y.setText(xt);
                                wyp_d2_y.setSummary(xt);
                            }

                        }
                    return true;
                }

            }
            wyp_c2_y.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c2_y));
        }

        //x
        final EditTextPreference wyp_c2_x = (EditTextPreference) findPreference("wyp_c2_x");
        if(wyp_c2_x!=null)
        {
            wyp_c2_x.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            wyp_c2_x.setText(String.valueOf(Editor.x));
            wyp_c2_x.setSummary(String.valueOf(Editor.x));

            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    String b=(String)newValue;

                    if(b!=null)
                    if(preference!=null)
                    {
                        b = Func.ConvertReConvert(b);
                        preference.setSummary(b);
                        Editor.x = Func.dv(b);

                        // Same step as for y: the degree text field is found by key and redrawn
                        // from the new Editor.x.
                        final EditTextPreference wyp_d2_x = (EditTextPreference) findPreference("wyp_d2_x");
                        if(wyp_d2_x!=null)
                        {
                            String xt = String.format("%s",GpsInformation.d2s(Editor.x,0));
                            wyp_d2_x.setText(xt);
                            wyp_d2_x.setSummary(xt);
                        }
                    }
                    return true;
                }

            }
            wyp_c2_x.setOnPreferenceChangeListener(new ValueChangeListener(wyp_c2_x));
        }

        //y(latitude)
    	final EditTextPreference wyp_d2_y = (EditTextPreference) findPreference("wyp_d2_y");
        if(wyp_d2_y!=null)
        {
            // Plain text input, because the degree form contains spaces, a side letter and
            // possibly apostrophes.
            wyp_d2_y.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

            // The initial text uses the same d2s format as the refresh code, so the field looks
            // the same before and after an edit.
            String xt = String.format("%s",GpsInformation.d2s(Editor.y,1));
            wyp_d2_y.setText(xt);
            wyp_d2_y.setSummary(xt);
            class ValueChangeListener implements Preference.OnPreferenceChangeListener
            {
                private EditTextPreference preference = null;

                public ValueChangeListener(final EditTextPreference pref)
                {
                    this.preference = pref;
                }
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newValue)
                {
                    String b=(String)newValue;

                    if(b!=null)
                    if(preference!=null)
                    {
                        // Parses the degree text, keeping the current Editor.y when FormatFromDRG
                        // finds nothing to parse. Both the decimal field and this field are then
                        // rewritten from the result.
                        Editor.y = FormatFromDRG(b,Editor.y);

                        // setText on another preference does not fire that preference's change
                        // listener. This update therefore does not loop back through the decimal
                        // field's listener.
                        wyp_c2_y.setText(String.valueOf(Editor.y));
                        wyp_c2_y.setSummary(String.valueOf(Editor.y));

                        String xt = String.format("%s",GpsInformation.d2s(Editor.y,1));
                        wyp_d2_y.setText(xt);
                        wyp_d2_y.setSummary(xt);
                    }
                    return true;
                }

            }
            wyp_d2_y.setOnPreferenceChangeListener(new ValueChangeListener(wyp_d2_y));
        }
        //x (longtitude)
        final EditTextPreference wyp_d2_x = (EditTextPreference) findPreference("wyp_d2_x");
        if(wyp_d2_x!=null)
        {
            wyp_d2_x.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

           	String xt = String.format("%s",GpsInformation.d2s(Editor.x,0));
           	wyp_d2_x.setText(xt);
           	wyp_d2_x.setSummary(xt);

			class ValueChangeListener implements Preference.OnPreferenceChangeListener
        	{
            	private EditTextPreference preference = null;

            	public ValueChangeListener(EditTextPreference pref)
            	{
                	preference = pref;
            	}
            	@Override
            	public boolean onPreferenceChange(Preference arg0, Object newValue)
            	{
                	String b=(String)newValue;

					if(b!=null)
					if(preference!=null)
					{
                    	// Same flow as the y degree field. A side of W comes out negative, so "23
                    	// 45 0 W" gives -(23 + 45/60) = -23.75.
                    	Editor.x = FormatFromDRG(b,Editor.x);
					
						wyp_c2_x.setText(String.valueOf(Editor.x));
                    	wyp_c2_x.setSummary(String.valueOf(Editor.x));

                        String xt = String.format("%s",GpsInformation.d2s(Editor.x,0));
 	                   	wyp_d2_x.setText(xt);
        	           	wyp_d2_x.setSummary(xt);
					}
                    return true;
                }

            }
            wyp_d2_x.setOnPreferenceChangeListener(new ValueChangeListener(wyp_d2_x));
        }
    }
}
