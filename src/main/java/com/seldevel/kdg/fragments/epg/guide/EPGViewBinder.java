/*
 * Extends EpgListView with setters through which the guide's progress bar, date filter, timeline,
 * horizontal list and reload button views are handed to an implementation.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.view.View;
import android.widget.ProgressBar;

import com.seldevel.kdg.widget.checkable.EPGDateFilterView;
import com.seldevel.kdg.widget.checkable.EPGTimeLineView;
import com.seldevel.kdg.widget.checkable.HorizontalListView;

public interface EPGViewBinder extends EpgListView {

    void setProgressBar(ProgressBar progressBar);

    void setDateFilterView(EPGDateFilterView mEPGDateFilterView);

    void setTimeLineView(EPGTimeLineView epgTimeLineView);

    void setListView(HorizontalListView hListView);

    void setReloadButton(View reloadButton);
}
