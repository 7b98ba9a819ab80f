/*
 * Lays out like a RelativeLayout whose height is capped at the cv_max_h dimension. Each height
 * measure spec is rewritten before the normal measuring, and the width is left as it is.
 */
package com.pellania.audiotrimmer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
	final int maxHeight; // in pixels

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);
	}
	
	@Override
    protected void onMeasure(int widthMS, int heightMS) {
		// A cap of zero or less turns the limit off.
		if (maxHeight > 0) {
            int hSize = MeasureSpec.getSize(heightMS);
            int hMode = MeasureSpec.getMode(heightMS);
            switch (hMode) {
            case MeasureSpec.AT_MOST:
            	// An AT_MOST of 800 pixels with a 500 cap becomes an AT_MOST of 500, while EXACTLY
            	// 800 becomes EXACTLY 500. UNSPECIFIED becomes an AT_MOST of the cap, so the
            	// content can stay smaller.
            	heightMS = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
            	break;
            case MeasureSpec.UNSPECIFIED:
            	heightMS = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            	break;
            case MeasureSpec.EXACTLY:
            	heightMS = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
            	break;
            }
        }
        super.onMeasure(widthMS, heightMS);
    }
}
