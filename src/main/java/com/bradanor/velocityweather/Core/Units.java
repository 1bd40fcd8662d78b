/*
 * Weather units as an enum, each converting to a base unit of its kind by a linear factor and
 * offset. convert goes from the source unit to the base unit and then to the target, and
 * fromSymbol maps the names servers send to constants. DataValue uses both, together with each
 * unit's metric flag, to show values in the configured system.
 */
package com.bradanor.velocityweather.Core;

/**
 * Units of weather values; each converts to and from the base unit of its kind.
 */
public enum Units
{
	Celsius(Kind.Temperature, "\u00b0C", true, 1.0, 0.0),
	/**
	 * Base value = value × factor + offset; e.g. 212°F × 5/9 − 160/9 = 100 °C.
	 */
	Fahrenheit(Kind.Temperature, "\u00b0F", false, 5.0 / 9.0, -160.0 / 9.0),
	/**
	 * E.g. 273.15 K × 1 − 273.15 = 0 °C.
	 */
	Kelvin(Kind.Temperature, "K", true, 1.0, -273.15),
	MeterPerSecond(Kind.Speed, "m/s", true, 1.0, 0.0),
	KilometerPerHour(Kind.Speed, "km/h", true, 1.0 / 3.6, 0.0),
	MilePerHour(Kind.Speed, "mph", false, 0.44704, 0.0),
	Knot(Kind.Speed, "kt", false, 1852.0 / 3600.0, 0.0),
	Meter(Kind.Distance, "m", true, 1.0, 0.0),
	Kilometer(Kind.Distance, "km", true, 1000.0, 0.0),
	Millimeter(Kind.Distance, "mm", true, 0.001, 0.0),
	Mile(Kind.Distance, "mi", false, 1609.344, 0.0),
	Foot(Kind.Distance, "ft", false, 0.3048, 0.0),
	Inch(Kind.Distance, "in", false, 0.0254, 0.0),
	Hectopascal(Kind.Pressure, "hPa", true, 1.0, 0.0),
	InchOfMercury(Kind.Pressure, "inHg", false, 33.8638866667, 0.0),
	Percent(Kind.Ratio, "%", true, 1.0, 0.0),
	Degree(Kind.Angle, "\u00b0", true, 1.0, 0.0);

	public enum Kind
	{
		Temperature, Speed, Distance, Pressure, Ratio, Angle
	}

	public final Kind kind;
	public final String symbol;
	/**
	 * Decides whether DataValue's target selection picks this unit as the metric or the imperial
	 * side.
	 */
	public final boolean metric;
	private final double factor;
	private final double offset;

	Units(Kind kind, String symbol, boolean metric, double factor, double offset)
	{
		this.kind = kind;
		this.symbol = symbol;
		this.metric = metric;
		this.factor = factor;
		this.offset = offset;
	}

	/** Converts a value in these units into the target units of the same kind. */
	public double convert(double value, Units target)
	{
		if (target == this)
		{
			return value;
		}
		// Units of different kinds can't convert, e.g. Celsius to Meter throws.
		if (target.kind != kind)
		{
			throw new IllegalArgumentException("cannot convert " + this + " to " + target);
		}
		// E.g. 10 m/s to km/h is (10 × 1 + 0 − 0) / (1/3.6) = 36.
		return (value * factor + offset - target.offset) / target.factor;
	}

	/** The units a server names ("C", "F", "mph", "kph", "m/s", "kt", "mi", "hPa", "in", "%", ...), or null. */
	public static Units fromSymbol(String name)
	{
		if (name == null)
		{
			return null;
		}
		// Matching ignores case, surrounding space and any degree sign, so "°F" and " f " both
		// give Fahrenheit.
		switch (name.trim().replace("\u00b0", "").toLowerCase())
		{
			case "c": case "celsius": return Celsius;
			case "f": case "fahrenheit": return Fahrenheit;
			case "k": case "kelvin": return Kelvin;
			case "m/s": case "mps": return MeterPerSecond;
			case "km/h": case "kph": case "kmh": return KilometerPerHour;
			case "mph": return MilePerHour;
			case "kt": case "kts": case "knots": return Knot;
			case "m": case "meters": return Meter;
			case "km": return Kilometer;
			case "mm": return Millimeter;
			case "mi": case "miles": return Mile;
			case "ft": case "feet": return Foot;
			case "in": case "inches": return Inch;
			case "hpa": case "mb": case "mbar": return Hectopascal;
			case "inhg": case "in hg": return InchOfMercury;
			case "%": case "percent": return Percent;
			// A bare "°" reduces to the empty string and so gives Degree.
			case "": case "deg": case "degrees": return Degree;
			default: return null;
		}
	}
}
