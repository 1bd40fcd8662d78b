/*
 * Holder for one forecast hour starting at validBegin, with its values kept in their source units.
 */
package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * One hour's forecast.
 */
public class HourlyForecast
{

	public Date validBegin;
	public String weatherCodeValue;
	public String weatherCodeText;
	public DataValue temperature;
	public DataValue precipitationProbability;
}
