package com.bradanor.velocityweather.Core.Models.Forecasts;

import com.bradanor.velocityweather.Core.DataValue;

import java.util.Date;

/**
 * One day's forecast, with its daytime and nighttime parts (either may be null).
 */
public class DailyForecast
{

	public Forecast daytimeForecast;
	public Forecast nighttimeForecast;

	/**
	 * Used for both the daytime and nighttime parts. validBegin marks where each part starts.
	 */
	public static class Forecast
	{

		public Date validBegin;
		public String weatherCodeValue;
		public String weatherCodeText;
		public String description;
		public String text;
		public DataValue temperature;
		public DataValue precipitationProbability;
	}
}
