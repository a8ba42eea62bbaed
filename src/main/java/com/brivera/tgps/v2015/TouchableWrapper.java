/*
 * Wraps map content in a FrameLayout that reports touch timing to the hosting Act_Map. A press
 * reports zero, and a release reports how many milliseconds the finger was down. Every event is
 * still passed on to the child views.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
	
	private long lastTouched = 0;
	
    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    
        try {
            // The context must be an Act_Map; any other context fails at construction with a
            // ClassCastException.
            updateMapAfterUserInterection = ((Act_Map) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Map touched
            lastTouched = SystemClock.uptimeMillis();
            updateMapAfterUserInterection.onUpdateMapAfterUserInterection(0);
            break;

        case MotionEvent.ACTION_UP:
            // Map released
            long now = SystemClock.uptimeMillis();
            // Example: a press at uptime 5000 ms and a release at 5350 ms report 350.
            updateMapAfterUserInterection.onUpdateMapAfterUserInterection(
                (int)(now - lastTouched));
            break;

        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Map touch listener interface
    public interface UpdateMapAfterUserInterection {
    
        public void onUpdateMapAfterUserInterection(int totalTouchTime);
    }

    private UpdateMapAfterUserInterection updateMapAfterUserInterection;
}
