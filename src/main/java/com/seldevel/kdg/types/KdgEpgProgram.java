/*
 * Adds display strings for the program's start time, end time and weekday date to the catalog EPG
 * program, built once when parsing completes so the getters return cached text; before
 * calculateFormattedString runs they return null.
 */
package com.seldevel.kdg.types;

import android.os.Parcel;

import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.ui.UiUtils;

public class KdgEpgProgram extends EPGProgram {

	private String mFormattedStartTime;
	private String mFormattedEndTime;
	private String mFormattedTime;
	private String mFormattedDate;

	public KdgEpgProgram() {
		super();
	}

	public KdgEpgProgram(Parcel in) {
		super(in);
	}

	public void calculateFormattedString() {
		mFormattedEndTime = UiUtils.getTimeFormat().format(mProgramEndDate);
		mFormattedStartTime = UiUtils.getTimeFormat().format(mProgramStartDate);
		mFormattedDate = UiUtils.getWeekdayDateFormat().format(mProgramStartDate);
		// Joins start and end time with a dash, then a bar and the weekday date.
		mFormattedTime = String.format("%s - %s | %s", mFormattedStartTime, mFormattedEndTime, mFormattedDate);
	}

	public String getFormattedStartTime() {
		return mFormattedStartTime;
	}
	
	public String getFormattedEndTime() {
		return mFormattedEndTime;
	}
	
	public String getFormattedTime() {
		return mFormattedTime;
	}

	@Override
	public void postParse() {
		// The parent's post-parse step runs first, then the strings are rebuilt from the start and
		// end dates.
		super.postParse();
		calculateFormattedString();
	}

}
