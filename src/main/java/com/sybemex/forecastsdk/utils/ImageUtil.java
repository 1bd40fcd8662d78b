package com.sybemex.forecastsdk.utils;

import com.sybemex.forecastsdk.R;

/** The SDK's weather icons for the weather server's condition codes. */
public class ImageUtil {

    /** The drawable of a weather code ("clear", "partly_cloudy", "rain", ...), night or day. */
    public static int getSybeMexIcon(String weatherCode, boolean night) {
        if (weatherCode == null) {
            return R.drawable.bs_wx_unknown;
        }
        switch (weatherCode) {
            case "clear":
                return night ? R.drawable.bs_wx_clear_night : R.drawable.bs_wx_clear_day;
            case "partly_cloudy":
                return night ? R.drawable.bs_wx_clear_night : R.drawable.bs_wx_partly_cloudy;
            case "cloudy":
                return R.drawable.bs_wx_cloudy;
            case "rain":
                return R.drawable.bs_wx_rain;
            case "snow":
                return R.drawable.bs_wx_snow;
            case "storm":
                return R.drawable.bs_wx_storm;
            default:
                return R.drawable.bs_wx_unknown;
        }
    }
}
