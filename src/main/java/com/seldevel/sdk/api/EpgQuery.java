/*
 * Turns an EpgRequest into a channel id and a one-day window. startTime is the day start of the
 * request's time, and endTime is the day end computed from that normalized start, both through
 * EpgManager.
 */
package com.seldevel.sdk.api;

import com.seldevel.sdk.logic.epg.EpgManager;

import java.util.Calendar;

public final class EpgQuery {
	public String channelId;
	public long startTime;
	/**
	 * Package-private, so only code in this package, such as EpgProgramRequest, reads the end of
	 * the window.
	 */
	long endTime;
	
	public EpgQuery(EpgRequest args) {
		channelId = args.channelId;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(args.startTime);
		startTime = EpgManager.dayStartMillis(calendar);
		// A fresh Calendar set to the normalized start keeps the end on the same day as startTime.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		endTime = EpgManager.dayEndMillis(calendar);
	}
}
