/*
 * Holds one integer code, fixed at construction and read through getCode.
 */
package com.rensarix.metrics.events;

public final class Status
{

	private final int code;

	public final int getCode()
	{
		return code;
	}

	public Status(int code)
	{
		this.code = code;
	}
}
