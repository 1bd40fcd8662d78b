package com.sybemex.forecastsdk.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybemex.forecastsdk.utils.Logger;

public class LocationUpdateTimer extends BroadcastReceiver
{
    private final static String TAG = "BaronWx:LocationUpdateTimer";

    public static void cancelAlarm(Context context)
    {
        if (isAlarmSet(context))
        {
            // The same request code and target intent must be used in all three methods, or the
            // lookup and cancel would not match the PendingIntent the alarm was set with.
            int requestCode = 2001;
            Intent intent = new Intent(context, LocationUpdateTimer.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(pi);
            pi.cancel();
            Logger.iLog(TAG, "Alarm canceled", context);
        }
    }

    public static boolean isAlarmSet(Context context)
    {
        int requestCode = 2001;
        Intent intent = new Intent(context, LocationUpdateTimer.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so a null result means none was
        // created with this code and intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    private void loadIfNeeded()
    {
        if (!BSDeviceManager.getInstance().hasLoaded())
        {
            BSDeviceManager.getInstance().load();
        }
    }

    /**
     * Sets the repeating location update alarm if it is not already set.
     */
    public static void setAlarm(Context context)
    {
        boolean alarmNotSet = !LocationUpdateTimer.isAlarmSet(context);
        if (alarmNotSet)
        {
            int interval = 10;
            // 10 minutes is 10 * 60,000 = 600,000 ms, well inside int range.
            int minutesInMillis = 1000 * 60;
            int intervalInMillis = interval * minutesInMillis;

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            int requestCode = 2001;
            Intent intent = new Intent(context, LocationUpdateTimer.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);

            // RTC does not wake the device, so a broadcast due while the device sleeps is
            // delivered once it wakes; the first one fires at once.
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis(), intervalInMillis, pendingIntent);

            Logger.iLog(TAG, "Location alarm set", context);
        }
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        Logger.iLog(TAG, "Alarm intent received", context);
        
        loadIfNeeded();
        
        // The subscription ID is null in a process that has not loaded ServerApi (the alarm woke
        // a process that never ran the startup) or has no subscriber; only then is ServerApi
        // loaded and location updates started. After the startup, updates are running already.
        boolean notLoggedIn = ServerApi.getInstance().getSubscriptionId() == null;
        if (notLoggedIn)
        {
            ServerApi.getInstance().load();
            GPSManager.getInstance().startRequestedLocationUpdates(true);
        }
	}
}
