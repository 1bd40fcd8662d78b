package com.bradanor.velocityweather.Core.Models.Astronomy;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * The moon's phase on a day.
 */
public class MoonPhase
{

	public Date date;
	public String phase;
	/**
	 * A DataValue, so it keeps its source units until it is shown.
	 */
	public DataValue illumination;
}
