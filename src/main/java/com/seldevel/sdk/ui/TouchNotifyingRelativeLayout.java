/*
 * A RelativeLayout that reports each touch event passing through it to a listener, leaving normal
 * dispatch to its children as it is.
 */
package com.seldevel.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchNotifyingRelativeLayout
    extends RelativeLayout {
	
	private OnTouchListener touchListener = null;

  public TouchNotifyingRelativeLayout(Context context) {
    super(context);
  }

    public TouchNotifyingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchNotifyingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The listener is kept here rather than given to the superclass, so View's own touch-listener
     * handling never sees it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
    	touchListener = l;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// The listener's return value is ignored: it sees events bound for children too but cannot
    	// consume them.
    	if (touchListener!=null)
    		touchListener.onTouch(this, ev);
    	return super.dispatchTouchEvent(ev);
    }
}
