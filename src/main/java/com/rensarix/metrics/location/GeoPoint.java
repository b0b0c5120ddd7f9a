/*
 * Read-only geographic position given as latitude and longitude doubles.
 */
package com.rensarix.metrics.location;

public interface GeoPoint
{
	public abstract double getLatitude();

	public abstract double getLongitude();
}
