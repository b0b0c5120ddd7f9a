/*
 * Immutable record of one programme lookup: a channel id, a start and end time and a request id,
 * all fixed at construction.
 */
package com.seldevel.sdk.api;

/**
 * One programme request of a channel for a time range, as EpgManager queues it and EpgQuery
 * reads it.
 */
public final class EpgRequest {
	public final String channelId;
	public final long startTime;
	public final long endTime;
	public final int requestId;

	public EpgRequest(String channelId, long startTime, long endTime, int requestId) {
		this.channelId = channelId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.requestId = requestId;
	}
}
