package com.bradanor.velocityweather.Core.Models.Miscellaneous;

import com.google.android.gms.maps.model.LatLng;

/**
 * A weather station: its identifier (e.g. "KDEN") and where it is.
 */
public class Sensor
{

	public String identifier;
	/**
	 * The Maps LatLng, in degrees, so the station can be placed on a map directly.
	 */
	public LatLng coordinate;

	public Sensor(String identifier, LatLng coordinate)
	{
		this.identifier = identifier;
		this.coordinate = coordinate;
	}
}
