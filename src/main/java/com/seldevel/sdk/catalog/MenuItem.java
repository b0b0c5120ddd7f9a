/*
 * Builds a tree of menu entries from JSON and carries it across Android parcels. The tree is
 * filled either by Gson through the field names or by fromJSONData. Each node keeps its children
 * in one of two lists, mMenuItems or mChildren. getChildren prefers mMenuItems, and parceling,
 * toString and the copy constructor all go through getChildren. getFilteredJSONObjectFromUrl reads
 * the URL field as JSON text, not as a web address.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItem implements Parcelable, IKeepableClass {
	public static final int	TYPE_STATIC_ITEM	= -1;
	public static final int	TYPE_TITLE			= -2;

	@SerializedName("ID")
	private int				mMenuId;
	@SerializedName("Name")
	private String			mMenuName;
	@SerializedName("URL")
	private String			mMenuURL;
	@SerializedName("Type")
	private int				mMenuType;
	@SerializedName("PageID")
	private int				mPageId;
	@SerializedName("Culture")
	private String			mCulture;
	/**
	 * Gson fills whichever of the Children and MenuItems keys the JSON carries. When both are
	 * present, getChildren exposes only mMenuItems.
	 */
	@SerializedName("Children")
	private List<MenuItem>	mChildren;
	@SerializedName("MenuItems")
	private List<MenuItem>	mMenuItems;

	/**
	 * mChildren starts empty so addChild works on a new item, while mMenuItems stays null unless
	 * Gson sets it.
	 */
	public MenuItem() {
		mChildren = new ArrayList<MenuItem>();
	}

	/**
	 * Parses one node and then recurses into its children. It returns null when the string is not
	 * a JSON object or has no usable ID. A null child is dropped rather than failing the parent.
	 */
	public static MenuItem fromJSONData(String jsonString) {
		MenuItem newMenuItem = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (Exception e) {
			SeldevelSDK.getLogger().error(MenuItem.class.getCanonicalName(), "JSON Parsing failed", e);
		}
		if (jsonObject != null) {
			// -1 marks a missing or non-numeric ID, so an item whose ID really is -1 is also
			// rejected.
			int id = jsonObject.optInt("ID", -1);
			String name = jsonObject.optString("Name");
			String url = jsonObject.optString("URL");
			// Reads the key MenuType, while Gson maps the key Type, so the two parsing paths take
			// the type from different keys. A missing value gives 0.
			int menuType = jsonObject.optInt("MenuType");
			int pageId = jsonObject.optInt("PageID");
			String culture = jsonObject.optString("Culture");

			if (id != -1) {
				newMenuItem = new MenuItem();
				newMenuItem.setId(id);
				newMenuItem.setName(name);
				newMenuItem.setUrl(url);
				newMenuItem.setType(menuType);
				newMenuItem.setPageId(pageId);
				newMenuItem.setCulture(culture);
				// MenuItems takes precedence over Children. When MenuItems is present, even as an
				// empty array, Children is ignored. Either way the parsed children go into
				// mChildren through addChild.
				JSONArray menuItems = jsonObject.optJSONArray("MenuItems");
				JSONArray childrenItems = jsonObject.optJSONArray("Children");
				if (menuItems != null) {
					for (int index = 0; index < menuItems.length(); index++) {
						// Each child object is turned back into a string and parsed again by this
						// same method. Array entries that are not objects are skipped.
						JSONObject menuItemObject = menuItems.optJSONObject(index);
						if (menuItemObject != null) {
							MenuItem newChild = fromJSONData(menuItemObject.toString());
							if (newChild != null) {
								newMenuItem.addChild(newChild);
							}
						}
					}
				}
				else if(childrenItems != null) {
					for (int index = 0; index < childrenItems.length(); index++) {
						JSONObject menuItemObject = childrenItems.optJSONObject(index);
						if (menuItemObject != null) {
							MenuItem newChild = fromJSONData(menuItemObject.toString());
							if (newChild != null) {
								newMenuItem.addChild(newChild);
							}
						}
					}
				}
			}
		}
		return newMenuItem;
	}

	public JSONObject getFilteredJSONObjectFromUrl() {
		JSONObject jsonObject = null;

		// Doubled single quotes become double quotes, and outer brackets become braces. For
		// example, [''a'':1] becomes ["a":1] and then {"a":1}.
		if (!TextUtils.isEmpty(mMenuURL)) {
			String content = mMenuURL.replace("''", "\"");
			// a bracketed url body is turned into a json object body
			if (content.startsWith("[") && content.endsWith("]")) {
				content = "{" + content.substring(1);
				content = content.substring(0, content.length() - 1) + "}";
			}
			// When parsing fails, the error is logged and null is returned. This differs from the
			// empty-URL branch, which returns an empty object.
			try {
				jsonObject = new JSONObject(content);
			} catch (Exception e) {
				SeldevelSDK.getLogger().error(getClass().getName(), "JSONObject creation failed", e);
			}
		}
		else {
			SeldevelSDK.getLogger().warn(getClass().getName(), "Empty menu url. returning empty json object for safety reasons");
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	/**
	 * @param menuId
	 *            the mMenuId to set
	 */
	public void setId(int menuId) {
		this.mMenuId = menuId;
	}

	/**
	 * @return the mMenuId
	 */
	public int getId() {
		return mMenuId;
	}

	/**
	 * @param menuName
	 *            the mMenuName to set
	 */
	public void setName(String menuName) {
		this.mMenuName = menuName;
	}

	/**
	 * @return the mMenuName
	 */
	public String getName() {
		return mMenuName;
	}

	/**
	 * @param menuURL
	 *            the mMenuURL to set
	 */
	public void setUrl(String menuURL) {
		this.mMenuURL = menuURL;
	}

	/**
	 * @return the mMenuURL
	 */
	public String getUrl() {
		return mMenuURL;
	}

	/**
	 * @param type
	 *            the mMenuType to set
	 */
	public void setType(int type) {
		this.mMenuType = type;
	}

	/**
	 * @return the mMenuType
	 */
	public int getType() {
		return mMenuType;
	}

	public void setPageId(int pageId) {
		this.mPageId = pageId;
	}

	public int getPageId() {
		return mPageId;
	}

	/**
	 * @param culture
	 *            the mCulture to set
	 */
	public void setCulture(String culture) {
		this.mCulture = culture;
	}

	/**
	 * @return the mCulture
	 */
	public String getCulture() {
		return mCulture;
	}

	public void setChildren(List<MenuItem> children) {
		mChildren = children;
	}

	public void addChild(MenuItem child) {
		// Null children are ignored. After setChildren(null), additions are silently dropped until
		// a list is set again.
		if (mChildren != null && child != null)
			mChildren.add(child);
	}

	/**
	 * When mMenuItems is set, it is returned and mChildren is left alone. Otherwise a null
	 * mChildren is replaced with an empty list, so this method never returns null.
	 */
	public List<MenuItem> getChildren() {
		if (mMenuItems != null)
			return mMenuItems;
		else {
			if (mChildren == null)
				mChildren = new ArrayList<MenuItem>();
			return mChildren;
		}
	}

	@Override
	public String toString() {
		// Goes through getChildren, so printing an item can allocate an empty mChildren.
		return super.toString() + " [name=" + safeString(mMenuName) + "][childrenCount=" + getChildren().size() + "]";
	}

	private String safeString(String value) {
		return (value == null) ? "null" : value;
	}

	public static final Creator<MenuItem>	CREATOR	= new Creator<MenuItem>() {
														public MenuItem createFromParcel(Parcel in) {
															return new MenuItem(in);
														}

														public MenuItem[] newArray(int size) {
															return new MenuItem[size];
														}
													};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMenuId);
		dest.writeString(mMenuName);
		dest.writeString(mMenuURL);
		dest.writeInt(mMenuType);
		dest.writeInt(mPageId);
		dest.writeString(mCulture);
		// The list from getChildren is parceled, so mMenuItems wins when present. After unparceling,
		// getChildren returns mChildren.
		dest.writeList(getChildren());
	}

	public MenuItem(Parcel in) {
		mMenuId = in.readInt();
		mMenuName = in.readString();
		mMenuURL = in.readString();
		mMenuType = in.readInt();
		mPageId = in.readInt();
		mCulture = in.readString();
		mChildren = new ArrayList<MenuItem>();
		// SdkClassLoader is handed to readList as the class loader for rebuilding the nested
		// items. Children always come back in mChildren, and mMenuItems stays null.
		in.readList(mChildren, new SdkClassLoader());
	}

	/**
	 * Shallow copy: the child list is the source's own list, so adding a child to either item adds
	 * it to both. A source's mMenuItems becomes this copy's mChildren.
	 */
	public MenuItem(MenuItem in) {
		mMenuId = in.mMenuId;
		mMenuName = in.mMenuName;
		mMenuURL = in.mMenuURL;
		mMenuType = in.mMenuType;
		mPageId = in.mPageId;
		mCulture = in.mCulture;
		mChildren = in.getChildren();
	}
}
