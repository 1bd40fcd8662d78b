package com.bradanor.velocityweather.Map.Layers.Sensors;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;

/**
 * A station and its current conditions, as shown by the markers of a sensors layer.
 */
public class SensorModel
{

	public final Sensor sensor;
	public final Condition condition;

	/**
	 * Pairs a station with the conditions its markers show, so a tapped marker can be mapped back
	 * to it.
	 */
	public SensorModel(Sensor sensor, Condition condition)
	{
		this.sensor = sensor;
		this.condition = condition;
	}
}
