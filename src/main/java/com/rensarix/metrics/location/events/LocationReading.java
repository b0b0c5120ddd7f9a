/*
 * Pairs a flag saying whether a location was available with the GeoPoint itself. Both are fixed at
 * construction, and the point is stored as given without a null check.
 */
package com.rensarix.metrics.location.events;

import com.rensarix.metrics.location.GeoPoint;

public final class LocationReading
{

	private final boolean available;

	public final boolean isAvailable()
	{
		return available;
	}

	private final GeoPoint location;

	public final GeoPoint getLocation()
	{
		return location;
	}

	public LocationReading(boolean available, GeoPoint location)
	{
		this.available = available;
		this.location = location;
	}
}
