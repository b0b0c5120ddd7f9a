package com.seldevel.sdk.catalog;

import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Plain key/value pair used as one search criterion. Both fields stay null with the no-arg
 * constructor.
 */
public class SearchTerm implements IKeepableClass {
	private String	mSearchKey;
	private String	mSearchValue;

	public SearchTerm() {

	}

	/**
	 * APIConstructor
	 * @param searchKey the search key
	 * @param searchValue the search Value
	 */
	public SearchTerm(String searchKey,String searchValue) {
		// Values are stored as given, with no null or empty check.
		setSearchKey(searchKey);
		setSearchValue(searchValue);
		
	}
	
	/**
	 * @return the mSearchKey
	 */
	public String getSearchKey() {
		return mSearchKey;
	}
	/**
	 * @param searchKey the mSearchKey to set
	 */
	public void setSearchKey(String searchKey) {
		this.mSearchKey = searchKey;
	}
	/**
	 * @return the mSearchValue
	 */
	public String getSearchValue() {
		return mSearchValue;
	}
	/**
	 * @param searchValue the mSearchValue to set
	 */
	public void setSearchValue(String searchValue) {
		this.mSearchValue = searchValue;
	}

}
