/*
 * Wraps a single PlaybackEndReason in an immutable holder exposed through one getter.
 */
package com.rensarix.metrics.events;

import com.rensarix.communication.amp.events.PlaybackEndReason;

public final class Envelope
{

	private final PlaybackEndReason message;

	public final PlaybackEndReason getMessage()
	{
		return message;
	}

	public Envelope(PlaybackEndReason message)
	{
		this.message = message;
	}
}
