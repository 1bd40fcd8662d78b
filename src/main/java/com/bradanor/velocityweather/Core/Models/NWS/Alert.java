package com.bradanor.velocityweather.Core.Models.NWS;

/**
 * A weather alert in force at a place.
 */
public class Alert
{

	/**
	 * The alert's type is the only detail kept.
	 */
	public String type;
}
