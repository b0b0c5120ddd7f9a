/*
 * Reads fields from the JSON object that each MenuItem exposes through
 * getFilteredJSONObjectFromUrl. It uses them either to pick one child of a parent item by a field
 * value or to classify an item by its "Type" field. findChildByValue does the search, and the
 * find*Item shortcuts fix its key and value; getType feeds every is* check. No state is kept, so
 * calls may come in any order.
 */
package com.seldevel.kdg.menu;

import com.seldevel.sdk.catalog.MenuItem;

import java.util.List;

import org.json.JSONObject;

public final class MenuItemHelper {

	/**
	 * Returns the first child, in list order, whose JSON value for key equals value exactly and
	 * case-sensitively, or null when the parent, its children or every match is missing. Children
	 * without a JSON object are skipped rather than failing the search.
	 */
	public static MenuItem findChildByValue(String key, String value, MenuItem parentItem) {
		List<MenuItem> children = null;
		MenuItem foundItem = null;
		if (parentItem != null) {
			children = parentItem.getChildren();
		}

		if (children != null) {
			for (MenuItem item : children) {
				JSONObject obj = item.getFilteredJSONObjectFromUrl();
				if (obj != null) {
					String itemValue = obj.optString(key);
					if(itemValue != null && itemValue.equals(value)) {
						foundItem = item;
						break;
					}
				}
			}
		}

		return foundItem;
	}

	/**
	 * Returns null when the item or its JSON object is null; org.json's optString gives an empty
	 * string when the key is absent.
	 */
	public static String getStringValue(String key, MenuItem item) {
		JSONObject obj = null;
		if (item != null) {
			obj = item.getFilteredJSONObjectFromUrl();
		}
		String value = null;
		if (obj != null) {
			value = obj.optString(key);
		}
		return value;
	}

	public static MenuItem findEpgItem(MenuItem menuItem) {
		return findChildByValue("PageLayout", "EPG", menuItem);
	}

	public static MenuItem findMiscItem(MenuItem menuItem) {
		return findChildByValue("Type", "Misc", menuItem);
	}

	public static MenuItem findMyZoneItem(MenuItem menuItem) {
		return findChildByValue("Type", "MyZone", menuItem);
	}

	/**
	 * Falls back to an empty string, so each is* check below returns false for a null item or
	 * missing JSON instead of throwing.
	 */
	private static String getType(MenuItem menuItem) {
		String type = "";
		if (menuItem != null) {
			JSONObject obj = menuItem.getFilteredJSONObjectFromUrl();
			if (obj != null) {
				type = obj.optString("Type");
			}
		}
		return type;
	}

	/**
	 * Unlike findChildByValue, these type checks ignore case, so "logout" and "LOGOUT" both match.
	 */
	public static boolean isLogout(MenuItem menuItem) {
		return getType(menuItem).equalsIgnoreCase("Logout");
	}

	public static boolean isData(MenuItem menuItem) {
		return getType(menuItem).equalsIgnoreCase("Data");
	}

	public static boolean isUrl(MenuItem menuItem) {
		return getType(menuItem).equalsIgnoreCase("URL");
	}

	public static boolean isAccount(MenuItem menuItem) {
		return getType(menuItem).equalsIgnoreCase("Account");
	}

	public static boolean isMail(MenuItem menuItem) {
		return getType(menuItem).equalsIgnoreCase("Mail");
	}

}
