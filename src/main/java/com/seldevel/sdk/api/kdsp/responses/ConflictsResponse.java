/*
 * Holds the Conflict list read from the JSON key Conflict plus the sent itemCount, which is kept
 * as read and not checked against the list size.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;

public class ConflictsResponse implements IKeepableClass
{
	@SerializedName("itemCount")
	private int mItemCount;

	@SerializedName("Conflict")
	private ArrayList<Conflict> mConflicts;

	public int getItemCount() {
		return mItemCount;
	}

	public ArrayList<Conflict> getConflicts() {
		return mConflicts;
	}
}
