/*
 * Places each child from per-child parameters read from XML attributes. Absolute pixel values (ax,
 * ay, aw, ah) win over percentages of the parent size (px, py, pw, ph), and negative values count
 * back from the right or bottom edge. onMeasure measures children, and where rx or ry is 1 it
 * copies the measured width or height into aw or ah, which onLayout then uses. onLayout computes
 * one rectangle per visible child and keeps a running sum of heights that children with ry 2 take
 * as their top. A nonzero height from SetTotalHeight replaces the height spec while measuring, and
 * an optional listener hears of changed layouts.
 */
package com.brivera.tgps.v2015;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentageLayout extends ViewGroup {
		
	// Inner classes
	public class LayoutParams extends ViewGroup.LayoutParams {		
		public float px = 0, py = 0;
		public float pw = 0, ph = 0;
		public float ax = 0, ay = 0;
		public float aw = 0, ah = 0;
		public int rx = 0, ry = 0;
		public LayoutParams(int width, int height) { super(width, height); }		
		public LayoutParams(Context c,	AttributeSet attrs) {
			super(c, attrs);
			// Attributes are read by index 1 to 10 of the styleable, and any attribute left out
			// keeps the default 0, which every field treats as not set.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PercentageLayoutParameters);			
			px = a.getFloat(1, 0);
			py = a.getFloat(2, 0);
			pw = a.getFloat(3, 0);
			ph = a.getFloat(4, 0);
			ax = a.getFloat(5, 0);
			ay = a.getFloat(6, 0);
			aw = a.getFloat(7, 0);
			ah = a.getFloat(8, 0);
			// rx and ry are flags: 1 makes onMeasure replace aw or ah with the measured size, and
			// ry 2 makes onLayout stack the child below earlier children.
			rx = a.getInt(9, 0);
			ry = a.getInt(10, 0);
			a.recycle();
		}
		public LayoutParams(ViewGroup.LayoutParams source) { super(source); }		
		public LayoutParams(LayoutParams par){
			super(par);
			this.px = par.px;
			this.py = par.py;
			this.pw = par.pw;
			this.ph = par.ph;
			this.ax = par.ax;
			this.ay = par.ay;
			this.aw = par.aw;
			this.ah = par.ah;
			this.rx = par.rx;
			this.ry = par.ry;
		}
	}
	
	public interface PercentageLayoutNotifications {
		public void OnLayoutReady();
	}
	
	// Var
	PercentageLayoutNotifications pln = null;
	 /**
	  * Zero means no override, so onMeasure takes the height from its measure spec.
	  */
	 int TotalHeight = 0;
	 
	// Constructor
	public PercentageLayout(Context context) { super(context); }
	public PercentageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PercentageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Functions
	public void SetNotification(PercentageLayoutNotifications p) { pln = p; }
	public void SetTotalHeight(int x) {	TotalHeight = x; }
		
	// Generic Layout functions
	public boolean shouldDelayChildPressedState() {	return false; }
	public LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(this.getContext(), attrs); }
	protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	}
	/**
	 * Overload resolution picks the ViewGroup.LayoutParams constructor here, so all percentage and
	 * absolute fields start at zero even when p is a LayoutParams.
	 */
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return new LayoutParams(p); }
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

	// Overriden measure and Layout functions
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// O1 Init
		int TotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		// A height given by SetTotalHeight takes the place of the measured one.
		int TotalHeight = this.TotalHeight != 0 ? this.TotalHeight : MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// O2 Each child
        final int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
            final View child = this.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
  	        if (lp instanceof LayoutParams) {
  	        	LayoutParams ly = (LayoutParams) lp;
  	        	if (ly.rx != 0 || ly.ry != 0) {
  	        		// R1 Measure again (hack DP.WRAP_CONTENT)
  	        		child.measure(TotalWidth, TotalHeight);
  	        		measureChild(child, TotalWidth, TotalHeight);
  	        		int chw = child.getMeasuredWidth();
  	        		int chh = child.getMeasuredHeight();
  	        		// R2 If needed
  		        	if (chw != 0 || chh != 0) {
  		        		// If needed
  		        		if (ly.rx == 1) ly.aw = chw;
  		        		// Example: rx 1 with a child measured 120 pixels wide sets aw to 120, so
  		        		// onLayout sizes it at 120 instead of by pw; each measure pass overwrites
  		        		// it.
  		        		if (ly.ry == 1) ly.ah = chh;
  		        		child.setLayoutParams(ly);	        		
  		        	}
  	        	}
  	        	// Every other child is measured too, so nested layouts and texts get their pass.
  	        	else measureChild(child, widthMeasureSpec, heightMeasureSpec);
  	        }
		}
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
		// Positions are recomputed on every pass, so shown, added or changed children are placed.
		{ 
			// O1 Initial
			int Width = right - left;
			int Height = bottom - top;
			// Grows by the height of every non-GONE child with these params, stacked or not, in
			// child order.
			int UsedHeight=0;
			// O2 Rest
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);				
				if (child.getVisibility() != GONE) {	
					ViewGroup.LayoutParams lp = child.getLayoutParams();
  	        		if (lp instanceof LayoutParams) {
  	        			LayoutParams ly = (LayoutParams) lp;
  	        			// R1 Default and Init
  	        			int x=0, y=0, wi=0, he=0;
  	        			// R2 x
  	        			if (ly.ax > 0) x = (int) ly.ax;
  	        			else if (ly.ax < 0) x = (int) (Width + ly.ax); 
  	        			else if (ly.px > 0) x = (int) ((Width * ly.px) / 100f);
  	        			else if (ly.px < 0) x = Width - (int) (-(Width * ly.px) / 100f);  	        			
  	        			// R3 y
  	        			if (ly.ry == 2) y=UsedHeight;
  	        			else if (ly.ay > 0) y = (int) ly.ay;
  	        			else if (ly.ay < 0) y = (int) (Height + ly.ay); 
  	        			else if (ly.py > 0) y = (int) ((Height * ly.py) / 100f);	        			
  	        			else if (ly.py < 0) y = Height - (int) (-(Height * ly.py) / 100f);
  	        			// R4 w
  	        			if (ly.aw != 0) wi = (int) ly.aw;
  	        			else if (ly.pw == 0) wi = Width-x;
  	        			else if (ly.pw > 0) wi = (int) ((Width * ly.pw) / 100f);
  	        			// R5 h
    	        		if (ly.ah != 0) he = (int) ly.ah;
    	        		else if (ly.ph == 0) he = Height-y;
  	        			else if (ly.ph > 0) he = (int) ((Height * ly.ph) / 100f);  	        			
  	        			// R6 Layout !
  	        			child.layout(x, y, x + wi, y + he);
  	        			// R7 Used Height
  	        			UsedHeight+=he;
  	        		}
				}
			}
			// Fires only when the bounds changed, not on every layout pass.
			if (changed && pln != null) pln.OnLayoutReady();
		}
    }
}
