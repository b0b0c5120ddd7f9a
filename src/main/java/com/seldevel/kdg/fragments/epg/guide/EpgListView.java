/*
 * Operations the EPG guide screen calls on its list presenter, from wiring the list and activity
 * up to time and category changes.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.app.Activity;
import android.widget.ListView;

public interface EpgListView {
	void setListView(ListView listView);

	void updateTime(long time);

	void setActivity(Activity activity);

	void reloadTime(long time);

	void initialize();

	void selectCategory(int filterType);

	void refresh();

	void setDisplayMode(int displayMode);

	void resume();
}
