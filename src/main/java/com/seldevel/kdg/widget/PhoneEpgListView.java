/*
 * List view whose scrolling a caller can switch off. While disabled it never intercepts touches,
 * so the list does not take over a drag that a child view is handling.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PhoneEpgListView extends ListView {

    private boolean scrollEnabled = true;

    public PhoneEpgListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhoneEpgListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneEpgListView(final Context context) {
        super(context);
    }

    public void setScrollEnable(final boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {

        if (!scrollEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
