package com.bradanor.velocityweather.Core.Models.Astronomy;

import java.util.Date;

/**
 * Sunrise and sunset of a day at a place.
 */
public class SunEvents
{

	/**
	 * Dates are instants. To show local times, format them in the place's time zone.
	 */
	public Date sunrise;
	public Date sunset;
}
