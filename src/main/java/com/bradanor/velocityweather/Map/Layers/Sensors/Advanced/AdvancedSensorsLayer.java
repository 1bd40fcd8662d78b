/*
 * Turns each sensor observation into two map markers at the sensor's coordinate. The first is a
 * wind-barb icon, rotated to the wind, with a sky-condition dot. The second is an unrotated label
 * showing temperature, dew point and identifier. addSensorMarker draws each onto a new ARGB
 * bitmap, converts it to a BitmapDescriptor, recycles the bitmap and adds the marker through the
 * base layer. It then registers one shared SensorModel for both markers. Colors follow the
 * condition's flight category through WindBarbHelper, and onCreate accepts only
 * AdvancedSensorsLayerOptions.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorModel;
import com.bradanor.velocityweather.Map.Layers.Sensors.SensorsLayer;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AdvancedSensorsLayer extends SensorsLayer
{

	@Override
	protected void addSensorMarker(Sensor sensor, Condition condition)
	{
		// The barb is drawn pointing along +x, so the direction is shifted by -90, and the loop
		// brings negatives into 0..360. For example, 30 becomes -60 and then 300; a missing
		// direction gives 0.
		float rotation = condition.windDirection != null ? (float) (condition.windDirection.getSourceValue() - 90.0) : 0;
		while (rotation < 0)
		{
			rotation += 360;
		}

		float scale = getScale();
		int windBarbSize = (int) (scale * 65);
		Bitmap windBarbBitmap = Bitmap.createBitmap(windBarbSize, (int) (scale * 30), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(windBarbBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// dotSize acts as a radius. At scale 1 the bitmap is 65x30, so dotSize is 10 - 2 = 8, the
		// centre is (10,10) and the dot spans 2..18.
		int dotSize = canvas.getHeight() / 3 - (int) (2 * scale);
		Point dotCenter = new Point(dotSize + (int) (2 * scale), dotSize + (int) (2 * scale));
		Rect conditionDotRect = new Rect(dotCenter.x - dotSize, dotCenter.y - dotSize, dotCenter.x + dotSize, dotCenter.y + dotSize);
		// Matches rotation but is not normalized; it only offsets the arc start so the filled
		// wedge stays anchored at the top once the marker is rotated.
		double windDirection = condition.windDirection != null ? condition.windDirection.getSourceValue() - 90 : 0;

		// Split the wind speed into units and tens
		double windSpeed = condition.windSpeed != null ? condition.windSpeed.getValue(Units.KilometerPerHour, Units.MilePerHour) : 0;
		long speedUnit = 0;
		int speedTen = 0;
		// Above 5 the speed splits into tens and units, so 27 gives two full barbs and a unit of
		// 7, which adds a half barb. At 5 or below it is only rounded, so 4.6 gives a half barb
		// and 2 gives none.
		if (windSpeed > 5)
		{
			speedUnit = (int) windSpeed % 10;
			speedTen = (int) (windSpeed / 10);
		}
		else
		{
			speedUnit = Math.round(windSpeed);
		}

		// Build the Wind Barb
		if (windSpeed > 0)
		{
			// At 50 or more, one long barb is drawn further out, and the counts are forced to one
			// full barb with no half barb. For example, 73 is drawn the same as 50.
			if (windSpeed >= 50)
			{
				WindBarbHelper.drawWindBarb(canvas, paint, scale, new Point(dotCenter.x + dotSize + dotSize * 5, dotCenter.y + dotSize * 2), new Point(dotCenter.x + dotSize + dotSize * 3, dotCenter.y), WindBarbHelper.getFlightCategoryColor(condition), true);
				speedTen = 1;
				speedUnit = 0;
			}

			// Full barbs step 0.9 dotSize inward from the shaft tip at 4 dotSize and slant down to
			// two dotSizes below the centre.
			for (int i = 0; i < speedTen; i++)
			{
				WindBarbHelper.drawWindBarb(canvas, paint, scale, new Point((int) (dotCenter.x + dotSize + dotSize * (4.0 - i * 0.9)), dotCenter.y), new Point((int) (dotCenter.x + dotSize + dotSize * (5.0 - i * 0.9)), dotCenter.y + dotSize * 2), WindBarbHelper.getFlightCategoryColor(condition), true);
			}

			// Draw a half-barb
			if (speedUnit >= 5)
			{
				// With no full barbs, a half barb at step 0 would sit on the shaft tip, so it is
				// moved one step in. Otherwise it lands at the step after the last full barb and
				// reaches only one dotSize down.
				speedTen = speedTen == 0 ? 1 : speedTen;
				WindBarbHelper.drawWindBarb(canvas, paint, scale, new Point((int) (dotCenter.x + dotSize + dotSize * (4.0 - speedTen * 0.9)), dotCenter.y), new Point((int) (dotCenter.x + dotSize + dotSize * (5.0 - speedTen * 0.9 - 0.5)), dotCenter.y + dotSize), WindBarbHelper.getFlightCategoryColor(condition), true);
			}

			// Draw the base barb
			WindBarbHelper.drawWindBarb(canvas, paint, scale, new Point(dotCenter.x + dotSize, dotCenter.y), new Point((int) (dotCenter.x + dotSize + dotSize * 4.1), dotCenter.y), WindBarbHelper.getFlightCategoryColor(condition), false);
		}

		// Build the sky condition dot
		float startAngle = (float) (-90.0 - windDirection);
		float arcAngle = 0;

		// Cloud cover maps by quarter to the wedge sweep, so 60 gives 180 degrees and 100 or more
		// gives a full dot.
		if (condition.cloudCover != null)
		{
			double cloudCover = condition.cloudCover.getSourceValue();

			if (cloudCover < 25.0)
			{
				arcAngle = 0;
			}
			else if (cloudCover < 50.0)
			{
				arcAngle = 90.0f;
			}
			else if (cloudCover < 75.0)
			{
				arcAngle = 180.0f;
			}
			else if (cloudCover < 100.0)
			{
				arcAngle = 270.0f;
			}
			else
			{
				arcAngle = 360.0f;
			}
		}
		else if (condition.rawMetar == null || condition.visibility == null)
		{
			// Without cloud cover, a missing METAR or visibility fills the dot completely.
			arcAngle = 360.0f;
		}
		else
		{
			// Meters to miles
			double visibility_miles = condition.visibility.getSourceValue() * 0.000621371204033494;
			// Visibility is converted from meters to miles, and any category other than VFR, MVFR
			// or IFR gives a full dot.
			int flightCategory = FlightCategoryHelper.getFlightCategory(condition.rawMetar, visibility_miles);
			if (flightCategory == FlightCategoryHelper.VFR)
			{
				arcAngle = 90.0f;
			}
			else if (flightCategory == FlightCategoryHelper.MVFR)
			{
				arcAngle = 180.0f;
			}
			else if (flightCategory == FlightCategoryHelper.IFR)
			{
				arcAngle = 270.0f;
			}
			else
			{
				arcAngle = 360.0f;
			}
		}

		// Draw the arc background
		paint.setColor(WindBarbHelper.getFlightCategoryColor(condition));
		paint.setStyle(Paint.Style.FILL);
		RectF rectF = new RectF(dotCenter.x - dotSize, dotCenter.y - dotSize, dotCenter.x + dotSize, dotCenter.y + dotSize);
		// Draws a pie wedge from the centre; a sweep of 0 draws nothing.
		canvas.drawArc(rectF, startAngle, arcAngle, true, paint);

		// Draw the arc border
		if (arcAngle < 360 && arcAngle != 0)
		{
			// Only partial wedges get a black outline, since a full or empty dot has no edge to
			// mark.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1 * scale);
			paint.setColor(Color.BLACK);
			canvas.drawArc(rectF, startAngle, arcAngle, true, paint);
		}

		// Draw the dot border
		paint.setStrokeWidth(3 * scale);
		// Draws a colored ring 3*scale wide, then thin black rings 2*scale inside and 1*scale
		// outside it.
		paint.setColor(WindBarbHelper.getFlightCategoryColor(condition));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(new RectF(conditionDotRect.left, conditionDotRect.top, conditionDotRect.right, conditionDotRect.bottom), paint);
		paint.setStrokeWidth(1 * scale);
		paint.setColor(Color.BLACK);
		canvas.drawOval(new RectF(conditionDotRect.left + 2 * scale, conditionDotRect.top + 2 * scale, conditionDotRect.right - 2 * scale, conditionDotRect.bottom - 2 * scale), paint);
		canvas.drawOval(new RectF(conditionDotRect.left - scale, conditionDotRect.top - scale, conditionDotRect.right + scale, conditionDotRect.bottom + scale), paint);

		// Add the wind barb marker
		BitmapDescriptor iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(windBarbBitmap);
		// The bitmap is recycled right after the descriptor is built, so nothing may draw on it
		// afterwards.
		windBarbBitmap.recycle();

		// At scale 1, the anchor (0.15, 0.33) on 65x30 is about (9.75, 9.9), close to the dot
		// centre (10,10), so the icon rotates about the dot placed on the coordinate.
		MarkerOptions markerOptions = new MarkerOptions()
				.position(sensor.coordinate)
				.anchor(0.15f, 0.33f)
				.icon(iconBitmapDescriptor)
				.rotation(rotation)
				.zIndex(getZIndex());
		Marker windBarbMarker = addMarker(markerOptions);

		// Add the label marker
		int desiredHeight = (int) (30f * getScale());
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(desiredHeight * 0.45f);

		// Measure the width of the label text
		float textWidth = 0;
		if (condition.temperature != null)
		{
			textWidth = textPaint.measureText(condition.temperature.getDescription(Units.Celsius, Units.Fahrenheit));
		}

		if (condition.dewPoint != null)
		{
			float dewTextWidth = textPaint.measureText(condition.dewPoint.getDescription(Units.Celsius, Units.Fahrenheit));
			textWidth = dewTextWidth > textWidth ? dewTextWidth : textWidth;
		}

		if (sensor.identifier != null)
		{
			// substring(1) drops the first character; an empty identifier would throw
			// StringIndexOutOfBoundsException.
			float identifierWidth = textPaint.measureText(sensor.identifier.substring(1));
			textWidth = identifierWidth > textWidth ? identifierWidth : textWidth;
		}

		BitmapDescriptor labelBitmapDescriptor;

		// Make the width about three times the width of the text with the label dot at the middle
		Bitmap labelAndDotBitmap = Bitmap.createBitmap((int) (textWidth * 2 + desiredHeight + textWidth), desiredHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(labelAndDotBitmap);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The width is three text widths plus the height. Temperature and dew point end at width/2
		// - height/2, and the identifier starts at width/2 + height/2. For example, a text width
		// of 40 and height 30 give width 150, text ending at 60 and the identifier at 90, leaving
		// a centred gap one height wide.
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setTextSize(height * 0.45f);

		if (condition.temperature != null)
		{
			paint.setColor(Color.RED);
			String temperature = condition.temperature.getDescription(Units.Celsius, Units.Fahrenheit);
			textWidth = paint.measureText(temperature);
			canvas.drawText(temperature, (width / 2 - height / 2) - textWidth, height * 0.45f, paint);
		}

		if (condition.dewPoint != null)
		{
			paint.setColor(Color.parseColor("#FF009600"));
			String dewPoint = condition.dewPoint.getDescription(Units.Celsius, Units.Fahrenheit);
			textWidth = paint.measureText(dewPoint);
			canvas.drawText(dewPoint, (width / 2 - height / 2) - textWidth, height * 0.90f, paint);
		}

		if (sensor.identifier != null)
		{
			paint.setColor(Color.BLACK);
			String identifier = sensor.identifier.substring(1);
			canvas.drawText(identifier, (width / 2) + (height / 2), height * 0.725f, paint);
		}

		labelBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(labelAndDotBitmap);
		labelAndDotBitmap.recycle();

		// The centred anchor puts that gap over the coordinate, where the wind-barb dot is drawn.
		MarkerOptions labelBitmapMarkerOptions = new MarkerOptions()
				.position(sensor.coordinate)
				.anchor(0.5f, 0.5f)
				.icon(labelBitmapDescriptor)
				.zIndex(getZIndex());

		Marker sensorDotMarker = addMarker(labelBitmapMarkerOptions);

		// Add the marker models
		SensorModel sensorModel = new SensorModel(sensor, condition);
		addMarkerModel(windBarbMarker, sensorModel);
		addMarkerModel(sensorDotMarker, sensorModel);
	}

	@Override
	protected void onCreate(LayerOptions layerOptions)
	{
		// Rejects any other options type before the base layer is set up.
		Preconditions.checkInstanceOf(layerOptions, AdvancedSensorsLayerOptions.class);

		super.onCreate(layerOptions);
	}

}
