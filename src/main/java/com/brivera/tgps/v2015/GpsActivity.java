/*
 * Base activity that remembers the most recently resumed instance in a static field, so location
 * and compass listeners elsewhere can reach whichever screen is showing. On a GPS fix or compass
 * tick, it finds the view with id layout and walks that view tree depth first. It forwards the
 * event to each GpsView, GpsListView and ViewGPSCompass it finds. ActiveActivity is set in
 * onResume and cleared in onDestroy only if it still points at this instance.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

public abstract class GpsActivity extends Activity {

    static public final boolean UseAndroid4=true;
    /**
     * Set in onResume. It keeps the last resumed activity after that activity pauses, until that
     * activity is destroyed.
     */
    static public GpsActivity ActiveActivity = null;

    public static FragmentManager GetSupportFragmentManager(final Activity activity)
    {
        return null;
    }

    /**
     * Returns the platform fragment manager of the given activity, not the support-library one.
     */
    public static android.app.FragmentManager GetFragmentManager(final Activity activity)
    {
        return activity.getFragmentManager();
    }

    /**
     * Returns a new Point filled with the default display's size in pixels, read through the
     * window manager.
     */
    public Point DispSize ()
    {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

        @Override
    protected void onResume()
    {
        super.onResume();
        // Set after the super call, so from here on static listeners dispatch updates to this
        // instance.
        ActiveActivity = this;
    }

    @Override
    protected void onDestroy()
    {
        // Cleared only when this instance is still the active one, so destroying an older activity
        // after a newer one has resumed keeps the newer reference.
        if (ActiveActivity == this) ActiveActivity = null;
        super.onDestroy();
    }


    /**
     * Recurses into nested groups before checking the child's own type, so the whole subtree is
     * updated. The type checks are separate ifs, so a view matching several types gets the call
     * once per matching type.
     */
    void PerformViewGroup(final ViewGroup viewGroup, final Location location) 
    {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = viewGroup.getChildAt(i);
            
            if (child instanceof ViewGroup)
            {
                PerformViewGroup((ViewGroup) child,location);
            }
            
            if (child instanceof GpsView)
            {
                final GpsView gv = (GpsView) child;
                gv.OnGPSUpdate(location);
            }
            
            if (child instanceof GpsListView)
            {
                final GpsListView gv = (GpsListView) child;
                gv.OnGPSUpdate(location);
            }
            
            if (child instanceof ViewGPSCompass)
            {
                final ViewGPSCompass gv = (ViewGPSCompass) child;
                gv.OnGPSUpdate(location);
            }
        }
    }

    /**
     * Same depth-first walk as PerformViewGroup, but delivers a compass tick instead of a
     * location.
     */
    void PerformViewGroupCompass(final ViewGroup viewGroup) 
    {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = viewGroup.getChildAt(i);
            
            if (child instanceof ViewGroup)
            {
                PerformViewGroupCompass((ViewGroup) child);
            }
            
            if (child instanceof GpsView)
            {
                final GpsView gv = (GpsView) child;
                gv.OnCompassUpdate();
            }
            
            if (child instanceof GpsListView)
            {
                final GpsListView gv = (GpsListView) child;
                gv.OnCompassUpdate();
            }
            
            if (child instanceof ViewGPSCompass)
            {
                final ViewGPSCompass gv = (ViewGPSCompass) child;
                gv.OnCompassUpdate();
            }
        }
    }

    /**
     * Called on ActiveActivity from GpsInformation.onLocationChanged; if the current content has
     * no view with id layout, the fix is dropped for this screen.
     */
    void OnGPSUpdate(final Location loc)
    {
        ViewGroup vg = (ViewGroup)this.findViewById(R.id.layout);
        if (vg!=null)
        {
            PerformViewGroup(vg,loc);
        }
    }

    /**
     * Empty hook called from GpsInformation.onGpsStatusChanged after the satellite list has been
     * rebuilt; subclasses override it to show satellite data.
     */
    public void OnSatsUpdate()
    {
    }

    /**
     * Compass counterpart of OnGPSUpdate; it does nothing when no view with id layout exists.
     */
    public void onCompassUpdate()
    {
        ViewGroup vg = (ViewGroup)this.findViewById(R.id.layout);
        if (vg!=null)
        {
            PerformViewGroupCompass(vg);
        }
    }

    /**
     * Dialog fragment that exposes the fragment manager it is associated with through GetFM.
     */
    public static class MyDialogFragment extends DialogFragment
    {
		public android.app.FragmentManager GetFM()
		{
			return getFragmentManager();
		}
    }
}
