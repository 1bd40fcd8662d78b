/*
 * Fills labelled text views from a current observation and from the day's sun events.
 * displayCurrentData turns each value into text through describe, which gives "---" for a missing
 * value and otherwise lets the value choose its metric or imperial description. The empty methods
 * set every label to "---". Sun times are formatted separately as 12-hour clock times.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The advanced current values: wind, humidity, dew point, pressure, visibility, and sunrise and
 * sunset, in the units BaronForecast is set to.
 */
final class CurrentAdvDataView extends BaseDataView {
    private final TextView windTextView;
    private final TextView humidityTextView;
    private final TextView dewPointTextView;
    private final TextView pressureTextView;
    private final TextView visibilityTextView;
    private final TextView sunTextView;

    public CurrentAdvDataView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final View view = LayoutInflater.from(context).inflate(R.layout.view_currentadvdata, this, true);
        this.windTextView = view.findViewById(R.id.tv_advWind);
        this.humidityTextView = view.findViewById(R.id.tv_advHumidity);
        this.dewPointTextView = view.findViewById(R.id.tv_advDewPoint);
        this.pressureTextView = view.findViewById(R.id.tv_advPressure);
        this.visibilityTextView = view.findViewById(R.id.tv_advVisibility);
        this.sunTextView = view.findViewById(R.id.tv_advSun);
    }

    /**
     * Both units are handed to getDescription, which picks one; a null value gives "---".
     */
    private static String describe(DataValue value, Units metric, Units imperial) {
        return value == null ? "---" : value.getDescription(metric, imperial);
    }

    /**
     * metar itself must not be null; only its fields may be.
     */
    public void displayCurrentData(final Condition metar) {
        String wind = describe(metar.windSpeed, Units.KilometerPerHour, Units.MilePerHour);
        // The direction is added only when present, rounded to whole units of its source value and
        // followed by the º sign; for example, 247.6 gives "from 248º".
        if (metar.windDirection != null) {
            wind += " from " + Math.round(metar.windDirection.getSourceValue()) + "\u00ba";
        }
        windTextView.setText("WIND: " + wind);
        humidityTextView.setText("HUMIDITY: " + describe(metar.relativeHumidity, Units.Percent, Units.Percent));
        dewPointTextView.setText("DEW POINT: " + describe(metar.dewPoint, Units.Celsius, Units.Fahrenheit));
        pressureTextView.setText("PRESSURE: " + describe(metar.pressure, Units.Hectopascal, Units.InchOfMercury));
        visibilityTextView.setText("VISIBILITY: " + describe(metar.visibility, Units.Kilometer, Units.Mile));
    }

    public void displayEmptyCurrentData() {
        windTextView.setText("WIND: ---");
        humidityTextView.setText("HUMIDITY: ---");
        dewPointTextView.setText("DEW POINT: ---");
        pressureTextView.setText("PRESSURE: ---");
        visibilityTextView.setText("VISIBILITY: ---");
    }

    public void displaySunData(final SunEvents sunEvents, @Nullable final TimeZone tz) {
        // "h:mm a" gives times such as 6:42 AM. With a null zone, the formatter keeps the default
        // time zone.
        final SimpleDateFormat fmt = new SimpleDateFormat("h:mm a");
        if (tz != null) {
            fmt.setTimeZone(tz);
        }
        // Sunrise and sunset fall back to "---" independently, as in "SUNRISE: 6:42 AM  SUNSET:
        // ---".
        sunTextView.setText("SUNRISE: " + time(fmt, sunEvents.sunrise) + "  SUNSET: " + time(fmt, sunEvents.sunset));
    }

    private static String time(SimpleDateFormat fmt, Date date) {
        return date == null ? "---" : fmt.format(date);
    }

    public void displayEmptySunData() {
        sunTextView.setText("SUNRISE: ---  SUNSET: ---");
    }
}
