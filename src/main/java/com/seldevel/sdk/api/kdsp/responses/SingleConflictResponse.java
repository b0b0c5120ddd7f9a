/*
 * Gson-mapped wrapper whose "value" key holds one Conflict; optConflict returns a new, unstored
 * Conflict when that key was absent.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class SingleConflictResponse implements IKeepableClass {

	@SerializedName("value")
	private Conflict mConflict;

	public Conflict getConflict() {
		return mConflict;
	}

	public Conflict optConflict() {
		return mConflict == null ? new Conflict() : mConflict;
	}
}
