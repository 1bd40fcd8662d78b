package com.bradanor.mobilemet.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.sybemex.forecastsdk.utils.Logger;

/**
 * The widgets' refresh alarm: every 30 minutes it sends WeatherWidget the
 * "WeatherWidgetUpdateForTimer" broadcast, which updates every widget.
 */
public class WidgetUpdateTimer
{
    private final static String TAG = "WxApp:WidgetUpdateTimer";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, well within int.
     */
    private final static int INTERVAL_MILLIS = 30 * 60 * 1000;

    // The same request code and intent in every lookup, so they all find the alarm's PendingIntent.
    private static PendingIntent timerIntent(Context context, int flags)
    {
        Intent intent = new Intent(context, WeatherWidget.class);
        intent.setAction("WeatherWidgetUpdateForTimer");
        return PendingIntent.getBroadcast(context, 2002, intent, flags);
    }

    /** Sets the repeating alarm if it is not already set; the first one goes off after an interval. */
    public static void setAlarm(Context context)
    {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Calling setAlarm
        // again therefore keeps the running schedule instead of moving its next time.
        if (timerIntent(context, PendingIntent.FLAG_NO_CREATE) == null)
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; an alarm due during sleep goes off at the next
            // wake-up.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL_MILLIS,
                    INTERVAL_MILLIS, timerIntent(context, 0));
            Logger.iLog(TAG, "Widget alarm set", context);
        }
    }

    public static void cancelAlarm(Context context)
    {
        PendingIntent pi = timerIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null)
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            // The PendingIntent is cancelled as well, so the next FLAG_NO_CREATE lookup finds none
            // and setAlarm sets the alarm again.
            pi.cancel();
            Logger.iLog(TAG, "Widget alarm canceled", context);
        }
    }
}
