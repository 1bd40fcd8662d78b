package com.sybemex.forecastsdk.utils;

import com.sybemex.forecastsdk.R;

/** The forecast screens' weather icons, by the weather code of the weather server. */
public class ImageUtil {

    /** The icon of a weather code; night gives the night form where there is one. */
    public static int getSybeMexIcon(String weatherCode, boolean night) {
        // A switch on a null String throws NullPointerException, so null is caught first.
        if (weatherCode == null) {
            return R.drawable.bs_wx_unknown;
        }
        switch (weatherCode) {
            case "clear":
                return night ? R.drawable.bs_wx_clear_night : R.drawable.bs_wx_clear_day;
            case "partly_cloudy":
                return night ? R.drawable.bs_wx_partly_cloudy_night : R.drawable.bs_wx_partly_cloudy_day;
            // Cloudy, rain, snow and storm have one icon whatever night says.
            case "cloudy":
                return R.drawable.bs_wx_cloudy;
            case "rain":
                return R.drawable.bs_wx_rain;
            case "snow":
                return R.drawable.bs_wx_snow;
            case "storm":
                return R.drawable.bs_wx_storm;
            // The match is exact and case-sensitive: "Rain" or "" also get the unknown icon rather
            // than failing.
            default:
                return R.drawable.bs_wx_unknown;
        }
    }
}
