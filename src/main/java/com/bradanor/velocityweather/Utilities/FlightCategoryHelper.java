package com.bradanor.velocityweather.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flight category of a METAR: 0 VFR, 1 MVFR, 2 IFR, 3 LIFR, from the ceiling (lowest broken,
 * overcast or vertical-visibility layer) and the visibility in miles, whichever is worse.
 */
public final class FlightCategoryHelper
{

	public static final int VFR = 0;
	public static final int MVFR = 1;
	public static final int IFR = 2;
	public static final int LIFR = 3;

	/**
	 * The height is in hundreds of feet: BKN015 is a 1500 ft ceiling.
	 */
	private static final Pattern CEILING = Pattern.compile("\\b(?:BKN|OVC|VV)(\\d{3})\\b");

	private FlightCategoryHelper()
	{
	}

	public static int getFlightCategory(String rawMetar, double visibilityMiles)
	{
		// With no ceiling layer it stays at MAX_VALUE, so visibility alone decides.
		int ceilingFeet = Integer.MAX_VALUE;
		Matcher matcher = CEILING.matcher(rawMetar);
		while (matcher.find())
		{
			ceilingFeet = Math.min(ceilingFeet, Integer.parseInt(matcher.group(1)) * 100);
		}

		if (ceilingFeet < 500 || visibilityMiles < 1)
		{
			return LIFR;
		}
		if (ceilingFeet < 1000 || visibilityMiles < 3)
		{
			return IFR;
		}
		// Bounds are inclusive here: a 3000 ft ceiling or 5 miles is still MVFR, and a 1000 ft
		// ceiling with 3 miles is MVFR too.
		if (ceilingFeet <= 3000 || visibilityMiles <= 5)
		{
			return MVFR;
		}
		return VFR;
	}
}
