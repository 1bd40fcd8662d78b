/*
 * Builds one row per daily forecast, each with a daytime half and a nighttime half, and replaces
 * the contents of a LinearLayout with those rows. updateData posts the rebuild to the main looper,
 * and getView inflates each row and fills in or hides each half. Each half is labelled Today or
 * Tonight, Tomorrow or Tomorrow Night, or a weekday name by getDaytimeString, which relies on
 * isToday and isTomorrow. The two SimpleDateFormat fields are shared by every row, and their time
 * zone is set to the row's tz before they are used. The separator colour is read from
 * BaronForecast's colour scheme once, at construction.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Displays the list of daily forecasts, with day and night parts.
 */
final class ForecastView extends BaseDataView {
    private LinearLayout forecastListView;
    @NonNull
    SimpleDateFormat dateFmt;
    @NonNull
    SimpleDateFormat weekdayFmt;

    public ForecastView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.view_forecast, this, true);

        View colorView = view.findViewById(R.id.forecast_seperator);
        String color = BaronForecast.getInstance().getColorScheme();
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for strings it cannot parse.
        colorView.setBackgroundColor(Color.parseColor(color));

        this.forecastListView = view.findViewById(R.id.lv_forecast);

        // weekdayFmt gives the weekday name, e.g. "Monday"; it also serves as the fallback label in
        // getDaytimeString.
        weekdayFmt = new SimpleDateFormat("EEEE");
        // The date line uses a two-digit month and day and a four-digit year, separated by
        // slashes.
        dateFmt = new SimpleDateFormat("MM/dd/yyyy");
    }

    /**
     * The day label depends on which calendar day validBegin falls on in tz. Today and tomorrow
     * get fixed words, and any later day gets the weekday name from sdf. Night halves add "Night"
     * or use "Tonight".
     */
    private String getDaytimeString(final DailyForecast.Forecast fc, final TimeZone tz, final Boolean isNight, final SimpleDateFormat sdf) {
        final Date date = fc.validBegin;
        String strDate;

        if (this.isToday(date, tz)) {
            if (isNight) {
                strDate = "Tonight";
            } else {
                strDate = "Today";
            }
        } else if (this.isTomorrow(date, tz)) {
            if (isNight) {
                strDate = "Tomorrow Night";
            } else {
                strDate = "Tomorrow";
            }
        } else {
            // This changes the time zone of the formatter passed in, which is the shared weekdayFmt;
            // getView sets the same zone before its header lines.
            sdf.setTimeZone(tz);
            strDate = sdf.format(date);

            if (isNight) {
                strDate = strDate + " Night";
            }
        }

        return strDate;
    }

    /**
     * Calendar.getInstance starts in the default zone; setTimeZone then makes get() report fields
     * in tz. For example, a validBegin of 23:30 UTC counts as the next day for a zone two hours
     * ahead.
     */
    private boolean isToday(final Date date, final TimeZone tz) {
        final Calendar now = Calendar.getInstance();
        now.setTimeZone(tz);

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.setTimeZone(tz);

        return (now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH))
                && (now.get(Calendar.MONTH) == c.get(Calendar.MONTH))
                && (now.get(Calendar.YEAR) == c.get(Calendar.YEAR));
    }

    /**
     * Calendar.add carries over into the month and the year, so on the last day of a year
     * "tomorrow" is the first day of the next year.
     */
    private boolean isTomorrow(final Date date, final TimeZone tz) {
        final Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_YEAR, 1);
        now.setTimeZone(tz);

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.setTimeZone(tz);

        return (now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH))
                && (now.get(Calendar.MONTH) == c.get(Calendar.MONTH))
                && (now.get(Calendar.YEAR) == c.get(Calendar.YEAR));
    }

    public View getView(final DailyForecast dailyForecast, final TimeZone tz) {
        // With attachToRoot false, the row is returned unattached and updateData adds it to the
        // list. Passing this as the root only supplies layout params.
        final View view = LayoutInflater.from(this.getContext()).inflate(R.layout.rowview_forecast, this, false);

        final TextView dateTitle = view.findViewById(R.id.tv_ForecastTitle);
        final TextView dateStatement = view.findViewById(R.id.tv_ForecastDate);
        final TextView dayTitle = view.findViewById(R.id.tv_TitleDay);
        final TextView dayCondition = view.findViewById(R.id.tv_forecastConditionDay);
        final TextView dayDetails = view.findViewById(R.id.tv_forecastDetails);
        final TextView high = view.findViewById(R.id.tv_forecastHigh);
        final TextView dayPrecip = view.findViewById(R.id.tv_forecastPrecipDay);
        final ImageView conditionIconDay = view.findViewById(R.id.iv_forecastIconDay);

        final TextView nightTitle = view.findViewById(R.id.tv_TitleNight);
        final TextView nightCondition =
                view.findViewById(R.id.tv_forecastConditionNight);
        final TextView nightDetails = view.findViewById(R.id.tv_forecastDetailsNight);
        final TextView low = view.findViewById(R.id.tv_forecastLow);
        final TextView nightPrecip = view.findViewById(R.id.tv_forecastPrecipNight);
        final ImageView conditionIconNight =
                view.findViewById(R.id.iv_forecastIconNight);

        final Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();

        final DailyForecast.Forecast fc = dailyForecast.daytimeForecast;
        // The day half is filled only when the part exists and has a weather code. Without it, the
        // half and the separator are hidden, and the header texts keep their layout values.
        if (fc != null && fc.weatherCodeValue != null) {
            final Date date = fc.validBegin;
            // The header date comes only from the daytime part, so a row without it has an empty
            // header. It is formatted in tz, as the day labels are.
            this.weekdayFmt.setTimeZone(tz);
            this.dateFmt.setTimeZone(tz);
            dateTitle.setText(this.weekdayFmt.format(date));
            dateStatement.setText(this.dateFmt.format(dailyForecast.daytimeForecast.validBegin));

            dayTitle.setText(this.getDaytimeString(fc, tz, false, this.weekdayFmt));
            dayCondition.setText(fc.weatherCodeText);

            // Details are taken from description first, then text, then weatherCodeText. If all
            // three are null, the TextView keeps its layout text.
            if (fc.description != null) {
                dayDetails.setText(dailyForecast.daytimeForecast.description);
            } else if (fc.text != null) {
                dayDetails.setText(dailyForecast.daytimeForecast.text);
            } else if (fc.weatherCodeText != null) {
                // This last fallback adds the night's text only when there is a nighttime part.
                dayDetails
                        .setText("Day:  " + dailyForecast.daytimeForecast.weatherCodeText + (dailyForecast.nighttimeForecast == null ? "" : System.getProperty("line.separator") + System.getProperty("line.separator") + "Night:  "
                                         + dailyForecast.nighttimeForecast.weatherCodeText));
            }

            // Math.round rounds halves up, so 32.5 shows as 33. The precipitation chance below
            // uses getSourceValue with no unit conversion.
            high.setText(Math.round(dailyForecast.daytimeForecast.temperature.getValue(temperatureUnits, temperatureUnits)) + "\u00ba");

            final DataValue pop = fc.precipitationProbability;
            if (pop != null) {
                dayPrecip.setText(Math.round(pop.getSourceValue()) + "%");
            } else {
                dayPrecip.setText("--- %");
            }

            conditionIconDay.setImageResource(ImageUtil.getSybeMexIcon(fc.weatherCodeValue, false));
        } else {
            // Hiding either half also hides the separator, so a row with only one half shows no
            // divider.
            final RelativeLayout dayRL =
                    view.findViewById(R.id.tv_ForecastDayView);
            dayRL.setVisibility(View.GONE);
            final LinearLayout seperator =
                    view.findViewById(R.id.tv_ForecastSepView);
            seperator.setVisibility(View.GONE);
        }

        final DailyForecast.Forecast nightFc = dailyForecast.nighttimeForecast;
        // The night half uses the same fallback order for details as the day half, but without the
        // combined Day/Night text.
        if (nightFc != null && nightFc.weatherCodeValue != null) {
            nightTitle.setText(this.getDaytimeString(nightFc, tz, true, this.weekdayFmt));
            nightCondition.setText(nightFc.weatherCodeText);

            if (nightFc.description != null) {
                nightDetails.setText(nightFc.description);
            } else if (nightFc.text != null) {
                nightDetails.setText(nightFc.text);
            } else if (nightFc.weatherCodeText != null) {
                nightDetails.setText(nightFc.weatherCodeText);
            }

            if (dailyForecast.nighttimeForecast != null) {
                low.setText(Math.round(dailyForecast.nighttimeForecast.temperature.getValue(temperatureUnits, temperatureUnits)) + "\u00ba");
            } else {
                low.setText("---");
            }

            if (nightFc.precipitationProbability != null) {
                nightPrecip.setText(Math.round(dailyForecast.nighttimeForecast.precipitationProbability.getSourceValue()) + "%");
            } else {
                nightPrecip.setText("--- %");
            }

            // The true argument picks the night variant, while the day half passes false.
            conditionIconNight.setImageResource(ImageUtil.getSybeMexIcon(nightFc.weatherCodeValue, true));
        } else {
            final RelativeLayout nightRL =
                    view.findViewById(R.id.tv_ForecastNightView);
            nightRL.setVisibility(View.GONE);
            final LinearLayout seperator =
                    view.findViewById(R.id.tv_ForecastSepView);
            seperator.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The list and tz are captured by the Runnable, so the rebuild uses them as they are when it
     * runs on the main thread.
     */
    public void updateData(final List<DailyForecast> list, final TimeZone tz) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // An empty list returns before any removal, so the rows from the last non-empty
                // update stay on screen.
                if (list.isEmpty()) {
                    return;
                }
                // Clearing first makes each update replace the rows instead of adding to them.
                forecastListView.removeAllViews();
                for (int i = 0; i < list.size(); i++) {
                    final DailyForecast dailyForecast = list.get(i);
                    final View view = getView(dailyForecast, tz);

                    forecastListView.addView(view);
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
