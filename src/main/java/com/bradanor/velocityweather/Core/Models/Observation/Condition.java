package com.bradanor.velocityweather.Core.Models.Observation;

import com.bradanor.velocityweather.Core.DataValue;

/**
 * Current conditions observed at a place or station (a METAR); missing values are null.
 */
public class Condition
{

	public DataValue temperature;
	public DataValue dewPoint;
	public DataValue heatIndex;
	public DataValue windChill;
	public DataValue windSpeed;
	public DataValue windDirection;
	public DataValue cloudCover;
	public DataValue visibility;
	public DataValue relativeHumidity;
	public DataValue pressure;
	/**
	 * The widget picks its icon from weatherCodeValue through ImageUtil and shows weatherCodeText
	 * as it is.
	 */
	public String weatherCodeValue;
	public String weatherCodeText;
	public String rawMetar;
	public int flightCategory;
}
