/*
 * Extends the GPS base activity with background styling and ad-view handling that run on every
 * resume. First it applies the configured background colour, and the shared drawable when one
 * exists. Then it either removes the ad view, while ads are temporarily disabled, or calls BGAds
 * with mode 2. The flags and ids are static, so every subclass instance shares them.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class GpsCatalogActivity extends GpsActivity {

    static public boolean TempDisableAds=false;
    
    public static int ADS_ID=R.id.my_ad_id;

    static public boolean NotifyDisableAds=false;
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    public static int AdmodeAds=4;
    public static int AdmodeInt=4;

    /**
     * Returns at once for mode 0 or while TempDisableAds is set; otherwise, when a network is
     * available, its only effect is to set NotifyDisableAds to true.
     */
    public void BGAds(int AdsMode)
    {
		if (AdsMode==0) return;
		if (TempDisableAds) return;
        if (Func.IsNetworkAvailable(this))
        {
			try
			{
                if (NotifyDisableAds==false) NotifyDisableAds=true;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
    }

    /**
     * Searches inside the view with id layout for the view with ADS_ID and removes it from that
     * layout; any exception is ignored.
     */
    public static void ReleaseAds(Activity act)
    {
        if (act!=null)
        {
            try {
                // Get a reference to the layout
                ViewGroup layout = (ViewGroup) act.findViewById(R.id.layout);

                if (layout!=null){
                    Log.d("tgpsx","Layout found");
                    View adView=layout.findViewById(ADS_ID);
                    if (adView!=null){
                        Log.d("tgpsx","View found");
                        layout.removeView(adView);
                    }
                }
            }
            catch (Throwable e){}
        }
    }

    /**
     * Removes the ad view only while TempDisableAds is set; with a null activity it does nothing.
     */
    public static void ReleaseAdsIfTemp(Activity act)
    {
        if (act!=null)
        {
            if (TempDisableAds)
            {
                ReleaseAds(act);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        {
            final ViewGroup layout= (ViewGroup)this.findViewById(R.id.layout);
            if (layout!=null)
            {
                layout.setBackgroundColor(Settings.BGColor);
                // The drawable is applied after the colour, so when one exists it replaces the
                // plain colour as the background.
                if (Act_Main.bgd!=null) layout.setBackgroundDrawable(Act_Main.bgd);
            }
        }
        ReleaseAdsIfTemp(this);
        if (TempDisableAds==false) BGAds(2);
    }
}
