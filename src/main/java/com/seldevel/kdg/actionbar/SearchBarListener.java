package com.seldevel.kdg.actionbar;

/**
 * A few actions that can be performed by the search bar
 */
public interface SearchBarListener {
	/**
	 * An option was selected (e.g. search icon was clicked)
	 * 
	 * @param menuItemId
	 */
	void onOptionSelected(int menuItemId);
}
