/*
 * Base view for GPS drawing that keeps the latest fix and its measured size for subclasses. A GPS
 * update stores the location and schedules a redraw. Off the main thread it uses postInvalidate,
 * because invalidate may only be called on the UI thread.
 */
package com.brivera.tgps.v2015;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public abstract class GpsView extends View {
    public Location lu = null;
    public int nw = 0;
    public int nh = 0;

    @SuppressLint("InlinedApi")
    public GpsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        nw = 0;
        nh = 0;
        // Drawing is done on a software layer for this view and its subclasses.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored so subclasses can draw with the current size without querying the view.
        nw = w;
        nh = h;
    }

    void OnGPSUpdate(final Location location) {
        lu = location;
        if ((Looper.getMainLooper().getThread() != Thread.currentThread())) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    public void OnCompassUpdate() {
    }
}
