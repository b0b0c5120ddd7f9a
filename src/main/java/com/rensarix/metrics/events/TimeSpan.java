/*
 * Stamps the start time in epoch milliseconds at construction; the end time stays null, marking an
 * open span, until setEndTime is called.
 */
package com.rensarix.metrics.events;

public final class TimeSpan
{

	private Long endTime = null;
	private long startTime;

	public final Long getEndTime()
	{
		return endTime;
	}

	public final void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}

	public final long getStartTime()
	{
		return startTime;
	}

	public TimeSpan()
	{
		this.startTime = System.currentTimeMillis();
	}

}
