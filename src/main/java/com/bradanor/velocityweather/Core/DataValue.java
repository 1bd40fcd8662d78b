package com.bradanor.velocityweather.Core;

import org.json.JSONObject;

/**
 * A value as the source sent it, with its source units.
 */
public class DataValue
{

	public double sourceValue;
	public Units sourceUnits;

	public DataValue(double sourceValue, Units sourceUnits)
	{
		this.sourceValue = sourceValue;
		this.sourceUnits = sourceUnits;
	}

	/** The server's {"value": 21.5, "units": "C"} under the key, or null when absent. */
	public static DataValue fromJson(JSONObject o, String key)
	{
		JSONObject v = o.optJSONObject(key);
		// An absent key or a JSON null value gives null rather than 0.
		if (v == null || v.isNull("value"))
		{
			return null;
		}
		// Unrecognized units become null, and getValue then returns the raw value unconverted.
		return new DataValue(v.optDouble("value"), Units.fromSymbol(v.optString("units", null)));
	}

	public double getSourceValue()
	{
		return sourceValue;
	}

	/**
	 * The value in the metric or the imperial units given, as SDKConfiguration's unit system
	 * picks; the same units twice gives the value in those units.
	 */
	public double getValue(Units metricUnits, Units imperialUnits)
	{
		Units target = targetUnits(metricUnits, imperialUnits);
		return sourceUnits == null ? sourceValue : sourceUnits.convert(sourceValue, target);
	}

	/** The rounded value with its unit symbol, e.g. "72\u00b0F". */
	public String getDescription(Units metricUnits, Units imperialUnits)
	{
		Units target = targetUnits(metricUnits, imperialUnits);
		// Math.round rounds half up: 21.5°C shown in Fahrenheit is 70.7 and prints "71°F".
		return Math.round(getValue(metricUnits, imperialUnits)) + target.symbol;
	}

	private static Units targetUnits(Units metricUnits, Units imperialUnits)
	{
		// Example: (Celsius, Fahrenheit) with isMetric() false picks Fahrenheit. Equal arguments
		// always pick that unit.
		return metricUnits.metric == SDKConfiguration.isMetric() ? metricUnits : imperialUnits;
	}
}
