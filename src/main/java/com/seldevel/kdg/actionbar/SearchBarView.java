package com.seldevel.kdg.actionbar;

import android.view.View;

import com.seldevel.kdg.devicepicker.ActionBarStateView;
import com.seldevel.kdg.navigation.NavigationSection;

/**
 * The interface responsible for all action bar tasks
 */
public interface SearchBarView {
	/**
	 * Set the current section and title
	 * 
	 * @param section
	 * @param title the title text
	 */
	void setSection(NavigationSection section, String title);

	/**
	 * Set the search view visibility to gone (not ui action)
	 */
	void collapse();

	/**
	 * Enable/Disable the status bar
	 * 
	 * @param enabled
	 */
	void setStatusEnabled(boolean enabled);

	/**
	 * 
	 * @return the currently used status view
	 */
	ActionBarStateView getStatusView();

	/**
	 * Change the listener for the main search click (e.g. in search text/icon)
	 * 
	 * @param useEnumOption true - uses the option selection mechanism, false - uses the click mechanism
	 * @param listener
	 */
	void setSearchClickListener(boolean useEnumOption, View.OnClickListener listener);

	/**
	 * set the search bar for user input
	 * 
	 * @param value
	 */
	void setSearchEnabled(boolean value);

	/**
	 * Changes the action bar's title text
	 * 
	 * @param text the title text
	 */
	void setTitleText(String text);

	/**
	 * Changes the back button visibility
	 * 
	 * @param show - true to show the back button, false otherwise
	 */
	void setBackVisible(boolean show);

	/**
	 * Changes the clear button visibility
	 * 
	 * @param show - true to show the clear button, false otherwise
	 */
	void setClearVisible(boolean show);

	/**
	 * Hides the keyboard and clears focus from the search block
	 */
	void hideKeyboard();
}
