package com.seldevel.sdk.api.kdsp.responses;

import com.google.a.a.b;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;

public class ConflictsResponse implements IKeepableClass
{
	/**
	 * Read from its own key, not computed from the conflict list.
	 */
	@b(a = "itemCount")
	private int mItemCount;

	@b(a = "Conflict")
	private ArrayList<Conflict> mConflicts;

	public int getItemCount() {
		return mItemCount;
	}

	public ArrayList<Conflict> getConflicts() {
		return mConflicts;
	}
}
