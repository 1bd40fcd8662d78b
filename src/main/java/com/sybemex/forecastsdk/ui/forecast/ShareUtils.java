/*
 * Builds plain text from the location's nickname, the current temperature and condition text when
 * known, and the first daily forecast's day and night parts. It then offers the text through a
 * chooser for ACTION_SEND. Each part is skipped when its data is null, so the message may hold
 * only the title line.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.app.Activity;
import android.content.Intent;

import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/** Shares a location's forecast as text through the apps that take ACTION_SEND. */
public class ShareUtils {

    public static void shareForecast(Activity activity, BSLocationModel location) {
        StringBuilder text = new StringBuilder("Weather for " + location.getNickName());
        Condition current = location.getCondition();
        if (current != null && current.temperature != null) {
            // getDescription is given Celsius and Fahrenheit and picks between them, as the
            // forecast views do.
            text.append("\nNow: ").append(current.temperature.getDescription(Units.Celsius, Units.Fahrenheit));
            if (current.weatherCodeText != null) {
                text.append(", ").append(current.weatherCodeText);
            }
        }
        List<DailyForecast> days = location.getDailyForecasts();
        // Only the first day of the daily list is shared.
        if (days != null && !days.isEmpty()) {
            append(text, "Today", days.get(0).daytimeForecast);
            append(text, "Tonight", days.get(0).nighttimeForecast);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Forecast for " + location.getNickName());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, "Share forecast"));
    }

    /**
     * Adds a line such as "Today: <temperature>, <condition>"; without a temperature, only the
     * condition text is written.
     */
    private static void append(StringBuilder text, String label, DailyForecast.Forecast part) {
        if (part == null) {
            return;
        }
        text.append("\n").append(label).append(": ");
        if (part.temperature != null) {
            text.append(part.temperature.getDescription(Units.Celsius, Units.Fahrenheit)).append(", ");
        }
        text.append(part.weatherCodeText);
    }
}
