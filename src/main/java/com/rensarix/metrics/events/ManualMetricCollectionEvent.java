/*
 * Records one metric sample, timed at construction, with an optional bitrate added later through
 * setBitrate.
 */
package com.rensarix.metrics.events;

/**
 * A periodic sample of player metrics, stamped with the wall-clock time it was taken. The bitrate
 * stays null when the player had none to report.
 */
public final class ManualMetricCollectionEvent
{
	private final long timestamp;
	/**
	 * Boxed so that null can mean "not set". setBitrate takes a primitive, so once a bitrate is
	 * set it cannot be cleared.
	 */
	private Long bitrate = null;

	public ManualMetricCollectionEvent()
	{
		this.timestamp = System.currentTimeMillis();
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final Long getBitrate()
	{
		return bitrate;
	}

	public final void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
