/*
 * Shows the current temperature, a "feels like" value, the condition text and icon, and a one-line
 * summary of active alerts, all inside one inflated layout. Each display method wraps its widget
 * changes in a Runnable and posts it to a Handler on the main looper. Callers may therefore use
 * these methods from any thread, and the changes run later on the main thread in the order they
 * were posted. The alert row starts invisible and is shown or hidden only by the two alert
 * methods.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.Preconditions;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.util.List;

final class CurrentBasicDataView extends BaseDataView {
    private TextView tempTextView;
    private TextView conditionTextView;
    private TextView feelsLikeTextView;
    private ImageView conditionIcon;
    private LinearLayout alertLayout;
    private TextView alertTitleTextView;

    public CurrentBasicDataView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so the findViewById calls
        // below search the children just added.
        final View view = inflater.inflate(R.layout.view_currentbasicdata, this, true);

        this.conditionIcon = view.findViewById(R.id.iv_currentbasicIcon);
        this.tempTextView = view.findViewById(R.id.tv_currentbasicTemp);
        this.conditionTextView = view.findViewById(R.id.tv_currentbasicCondition);
        this.feelsLikeTextView = view.findViewById(R.id.tv_currentbasicFeelsLike);

        this.alertLayout = view.findViewById(R.id.ll_alertLayout);
        this.alertTitleTextView = view.findViewById(R.id.tv_alertName);
        // INVISIBLE, unlike GONE, keeps the alert row's space in the layout, so the rest of the
        // view does not shift when alerts appear.
        alertLayout.setVisibility(View.INVISIBLE);
    }

    public void setData(final Condition currentData, final List<Alert> alertInfo) {
        //Do nothing
    }

    public void displayEmptyAlertData() {
        // Even when called on the main thread, the change is deferred until the current message
        // finishes.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                alertLayout.setVisibility(View.INVISIBLE);
            }
        };
        mainHandler.post(myRunnable);
    }

    public void displayAlertData(@NonNull @Size(min = 1) final List<Alert> alerts) {
        // Callers must pass at least one alert; CurrentDataView sends empty lists to
        // displayEmptyAlertData instead.
        Preconditions.checkNotNullOrEmpty(alerts, "alerts cannot be empty");

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                alertLayout.setVisibility(View.VISIBLE);

                if (alerts.size() != 0) {
                    Alert alertInfo = alerts.get(0);

                    // The label names the first alert's type and counts the rest: with one alert
                    // it shows just the type, with two it appends " and 1 other...", and with five
                    // it appends " and 4 others...".
                    if (alerts.size() == 1) {
                        alertTitleTextView.setText(alertInfo.type);
                    } else if (alerts.size() == 2) {
                        alertTitleTextView.setText(alertInfo.type + " and 1 other...");
                    } else {
                        alertTitleTextView.setText(alertInfo.type + " and " + (alerts.size() - 1) + " others...");
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public void displayCurrentData(@NonNull final Condition metar) {
        Preconditions.checkNotNull(metar, "metar cannot be null");

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The units are read when the Runnable runs, not when it is posted, so a units
                // change in between is already applied.
                final Units units = BaronForecast.getInstance().getTemperatureUnits();

                DataValue heatIndex = metar.heatIndex;
                DataValue windChill = metar.windChill;

                double temperature = metar.temperature.getValue(units, units);

                // Math.round rounds halves up, so 72.5 shows as "73" followed by the degree sign.
                String temperatureString = Math.round(temperature) + "\u00ba";

                tempTextView.setText(temperatureString);

                // The heat index is checked first and used only if it is above the temperature;
                // the wind chill is used only if it is below it. Otherwise the temperature itself
                // is repeated. For example, at 30 with a heat index of 34 the label reads 34, and
                // at 5 with a wind chill of 1 it reads 1.
                if (heatIndex != null && heatIndex.getValue(units, units) > (temperature)) {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(heatIndex.getValue(units, units)) + "\u00ba");
                } else if (windChill != null && windChill.getValue(units, units) < (temperature)) {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(windChill.getValue(units, units)) + "\u00ba");
                } else {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(temperature) + "\u00ba");
                }

                conditionTextView.setText(metar.weatherCodeText);
                // The false argument matches the daytime icons in ForecastView; its night rows
                // pass true.
                conditionIcon.setImageResource(ImageUtil.getSybeMexIcon(metar.weatherCodeValue, false));
            }
        };
        mainHandler.post(myRunnable);
    }

    public void displayEmptyCurrentData() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the two temperature labels are reset here, so the condition text and icon
                // keep whatever the last displayCurrentData call set.
                tempTextView.setText("---");
                feelsLikeTextView.setText("FEELS LIKE: ---");
            }
        };
        mainHandler.post(myRunnable);
    }

    public void setAlertClickListener(View.OnClickListener clickListener) {
        alertLayout.setOnClickListener(clickListener);
    }
}
