package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;

final class WindBarbHelper
{

	/**
	 * Draws a single wind barb
	 *
	 * @param canvas
	 * 		- {@link Canvas} to draw on
	 * @param paint
	 * 		- {@link Paint} to use
	 * @param scale
	 * 		- the float scale
	 * @param origin
	 * 		- start point for the barb
	 * @param end
	 * 		- end point for the barb
	 * @param barbColor
	 * 		- the color of the barb
	 * @param fill
	 * 		- whether the colored line is shortened by one scale unit at the end point
	 */
	static void drawWindBarb(Canvas canvas, Paint paint, float scale, Point origin, Point end, int barbColor, boolean fill)
	{
		// Calculate the normalized vector for end point and shorten it a bit
		Point vector = new Point(end.x - origin.x, end.y - origin.y);
		float magnitude = (float) Math.sqrt(vector.x * vector.x + vector.y * vector.y);
		// Unit vector times scale, truncated to whole pixels, so the pullback is at most one scale
		// unit along the line.
		Point scaledUnitVector = new Point((int) (vector.x * scale / magnitude), (int) (vector.y * scale / magnitude));

		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(4 * scale);
		paint.setStyle(Paint.Style.STROKE);
		// A wider black line goes first so the thinner colored line on top leaves a dark outline.
		canvas.drawLine(origin.x, origin.y, end.x, end.y, paint);

		paint.setColor(barbColor);
		paint.setStrokeWidth(2 * scale);
		if (fill)
		{
			canvas.drawLine(origin.x, origin.y, end.x - scaledUnitVector.x, end.y - scaledUnitVector.y, paint);
		}
		else
		{
			canvas.drawLine(origin.x, origin.y, end.x, end.y, paint);
		}
	}

	static int getFlightCategoryColor(Condition condition)
	{
		// Codes follow the flight categories VFR, MVFR, IFR and LIFR; unknown codes fall back to
		// white like VFR.
		switch (condition.flightCategory)
		{
			case FlightCategoryHelper.VFR:
				return Color.WHITE;    // VFR
			case FlightCategoryHelper.MVFR:
				return Color.BLUE;    // MVFR
			case FlightCategoryHelper.IFR:
				return Color.RED;    // IFR
			case FlightCategoryHelper.LIFR:
				return Color.parseColor("#FF750075");    // LIFR
			default:
				return Color.WHITE;
		}
	}

}
