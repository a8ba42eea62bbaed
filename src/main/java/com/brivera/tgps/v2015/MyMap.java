/*
 * Map view that uses GpsView's fix storage and redraw handling unchanged.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.util.AttributeSet;

public class MyMap extends GpsView {

    public MyMap(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

}
