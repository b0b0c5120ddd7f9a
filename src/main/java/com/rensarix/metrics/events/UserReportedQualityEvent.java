/*
 * Immutable holder of a rating, an alarm flag and an alarm message, all fixed at construction.
 */
package com.rensarix.metrics.events;

/**
 * A quality report from the user: either a rating, or an alarm whose message is null when it marks
 * the recovery from an earlier alarm.
 */
public final class UserReportedQualityEvent
{
	private final float rating;
	private final boolean alarm;
	private final String message;

	public UserReportedQualityEvent(float rating, boolean alarm, String message)
	{
		this.rating = rating;
		this.alarm = alarm;
		this.message = message;
	}

	public final float getRating()
	{
		return rating;
	}

	public final boolean isAlarm()
	{
		return alarm;
	}

	public final String getAlarm()
	{
		// Returns the message text, not the flag; isAlarm gives the flag.
		return message;
	}
}
