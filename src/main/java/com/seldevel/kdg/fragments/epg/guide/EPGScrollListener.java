/*
 * Contract for the EPG guide's scroll controller: it handles item clicks, attaches to a container
 * view, responds to selection and touch from an EpgGuide.ScrollListener, and exposes its scroller,
 * scroll state, time range and timeline view.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Scroller;

public interface EPGScrollListener extends AdapterView.OnItemClickListener {

    public void attachView(View container);

    public void onItemSelected(EpgGuide.ScrollListener listener);

    public boolean onItemTouch(EpgGuide.ScrollListener listener, MotionEvent event);

    public void scrollTo(int position);

    public Scroller getScroller();

    public boolean isScrolling();

    public long getStartTime();

    public long getEndTime();

    public View getTimelineView();
}
