/*
 * Formats weather observations, persists and restores Bundles, runs background work and builds the
 * app's shared UI and config plumbing, all as static helpers and nested types. MetarWrapper turns
 * a report into display strings through a UnitsConversion and formats times with timeStr;
 * getLocalCalendar supplies a calendar per thread for that kind of formatting. BundleSerializer
 * writes prefixed values, type tags and a key list into SharedPreferences, and BundleDeserializer
 * reads that same layout back for the same prefix. The Json helpers read config values and resolve
 * icons from a file path first, then from bundled drawables; the ad helpers pick an ad unit from
 * the page config and attach one ad fragment. The two fetchRemote methods download config files
 * with conditional requests and cache the ETag and Last-Modified values in the "settings"
 * preferences.
 */
package com.bradanor.mobilemet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Controllers.VersionManager;
import com.bradanor.mobilemet.fragments.AdViewFragment;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.models.MenuItemAction;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.webapi.BaronTextProducts;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Utility methods for use in the app.
 */
public class Util {

    /**
     * Holds the body text most recently built by shareApp; every call overwrites it, and only that
     * method reads it.
     */
    private static String shareText;

    // implements the right behavior for both metric and english units.
    public interface UnitsConversion {
        /**
         * Temperature units are read from the last character of units, case-insensitively, so "C",
         * "degC" and "c" all mean Celsius; addUnits chooses whether the unit label is appended to
         * the number.
         */
        public String getTemperature(float f, String units, boolean addUnits);
        public String getSpeed(float s, String units);
        public String getDistance(float d, String units);
        public String getPressure(float p, String units);
    }

    /**
     * Converts to Fahrenheit, mph, miles and inches of mercury; any unit it doesn't recognise
     * passes through unchanged with its own label.
     */
    public static class EnglishUnitsConversion implements UnitsConversion {
        @Override
        public String getTemperature(float t, String units, boolean addUnits) {
            // isC marks values that still need the Celsius-to-Fahrenheit step; Kelvin is shifted
            // to Celsius first so both share that step.
            boolean isC = false;
            String unit = "\u00B0F";

            // An empty units string becomes '?', which falls into the default branch below.
            char u = units.length()==0 ? '?' : Character.toUpperCase(units.charAt(units.length()-1));
            switch (u) {
                case 'C': isC = true; break;
                // Example: 300 K becomes 26.85 °C, then 80.33 °F, printed as "80°F".
                case 'K': isC = true; t=t-273.15f; break;
                case 'F': break;
                // An unrecognised unit leaves the number unconverted and labels it with the given
                // units text, so the value is never mislabelled as °F.
                default: unit = units; break;
            }

            if (isC)
                t = t * 9f/5f + 32.0f;

            // %.0f rounds to whole degrees.
            if (addUnits)
                return String.format("%1$.0f%2$s", t, unit);
            else
                return String.format("%1$.0f", t);
        }

        @Override
        public String getSpeed(float s, String units) {
            // Only an exact, case-sensitive "m/s" is converted. For example, 10 m/s times
            // 2.23693629 gives 22.37, printed as "22 mph". Other units such as "mph" or "kt" print
            // as given.
            if (units.equals("m/s")) {
                s = (float)(s*2.23693629);
                units = "mph";

            }
            return String.format("%1$.0f %2$s", s, units);
        }

        @Override
        public String getDistance(float d, String units) {
            // Only metres are converted: 16093 m gives 10.0, printed as "10 mi".
            if (units.equals("m")) {
                d = (float)(d*0.000621371192);
                units = "mi";
            }
            return String.format("%1$.0f %2$s", d, units);
        }

        @Override
        public String getPressure(float p, String units) {
            // 1013.25 hPa gives about 29.92, printed as "29.92 in". Two decimals are kept because
            // whole inches would collapse most readings to 29 or 30.
            if (units.equals("hPa")) {
                p *= 0.0295299830714;
                units = "in";
            }
            return String.format("%1$.2f %2$s", p, units);
        }
    }

    /**
     * Converts to Celsius, m/s, kilometres and hPa; unrecognised units pass through with their own
     * label.
     */
    public static class MetricUnitsConversion implements UnitsConversion {
        @Override
        public String getTemperature(float t, String units, boolean addUnits) {
            String unit = "\u00B0C";

            char u = units.length()==0 ? '?' : Character.toUpperCase(units.charAt(units.length()-1));
            switch (u) {
                case 'C': break;
                case 'K': t=t - 273.15f; break;
                // Example: 80 °F gives (80 - 32) * 5 / 9 = 26.67, printed as "27°C".
                case 'F': t=(t-32f)*5f/9f; break;
                default: unit = units; break;
            }

            if (addUnits)
                return String.format("%1$.0f%2$s", t, unit);
            else
                return String.format("%1$.0f", t);
        }

        @Override
        public String getSpeed(float s, String units) {
            // 10 mph gives 4.47, printed as "4 m/s"; with no decimals, speeds under 0.5 m/s print
            // as "0 m/s".
            if (units.equals("mph")) {
                s = (float)(s*0.4470400004);
                units = "m/s";
            }
            return String.format("%1$.0f %2$s", s, units);
        }

        @Override
        public String getDistance(float d, String units) {
            // 10 mi gives 16.09, printed as "16 km".
            if (units.equals("mi")) {
                d = (float)(d*1.609344);
                units = "km";

            } else if (units.equals("m")) {
                // 16093 m gives 16.09, printed as "16 km"; anything under 500 m prints as "0 km".
                d = (float)(d*0.001);
                units = "km";

            }
            return String.format("%1$.0f %2$s", d, units);
        }

        @Override
        public String getPressure(float p, String units) {
            // 29.92 in gives about 1013.2, printed as "1013 hPa".
            if (units.equals("in")) {
                p *= 33.8638866667;
                units = "hPa";
            }
            return String.format("%1$.0f %2$s", p, units);
        }
    }

    /**
     * Both converters hold no state, so one shared instance of each serves every caller.
     */
    public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new EnglishUnitsConversion();
    public static final UnitsConversion METRIC_UNITS_CONVERSION = new MetricUnitsConversion();

    /**
     * Every getter catches the NullPointerException raised by a missing report or sub-object and
     * returns "--" (or a fixed default), so callers can bind the results to views without null
     * checks.
     */
    public static class MetarWrapper {
        /**
         * Supplied by the caller and overwritten by getIssueTime, so it must not be a calendar
         * whose time other code expects to stay fixed.
         */
        private final Calendar calendar;

        private final BaronTextProducts.Metar.Report report;
        private final UnitsConversion units;

        public MetarWrapper(BaronTextProducts.Metar.Report r, UnitsConversion units, Calendar calendar) {
            report = r;
            this.units = units;
            this.calendar = calendar;
        }


        /**
         * A missing report counts as daylight.
         */
        public boolean getDaylight() {
            try {
                return report.daylight;
            } catch (NullPointerException ex) {
                return true;
            }
        }

        public String getDewPoint() {
            try {
                BaronTextProducts.TemperatureVal temp = report.temperature;
                // Values below -1000 act as a "no data" sentinel in all the temperature getters.
                if (temp.dew_point < -1000f)
                    return "--";
                return units.getTemperature(temp.dew_point, temp.units, true);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getFeelsLike() {
            try {
                BaronTextProducts.TemperatureVal temp = report.temperature;
                float selectedTemp;
                // The reading is normalised to Fahrenheit before the 75 °F threshold, so 24 °C
                // (75.2 °F) counts as summer whatever the source units. A null units string also
                // throws here and ends in "--".
                boolean isSummer = toFahrenheit(temp.value, temp.units) >= 75.0F;

                // Order of choice: heat index (only at 75 °F or above), then wind chill, then the
                // plain temperature. In summer with no heat index, a present wind chill still
                // wins.
                if (isSummer && temp.heat_index > -1000f) {
                    selectedTemp = temp.heat_index;
                } else if (temp.wind_chill > -1000f) {
                    selectedTemp = temp.wind_chill;
                } else if (temp.value > -1000f) {
                    selectedTemp = temp.value;
                } else {
                    return "--";
                }

                return units.getTemperature(selectedTemp, temp.units, true);
            } catch (NullPointerException ex) {
            }

            return "--";
        }

        public String getHumidity() {
            try {
                BaronTextProducts.Val humid = report.relative_humidity;
                // Example: value 65 with units "%" prints as "65%".
                return String.format("%1$.0f%2$s", humid.value, humid.units);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getIssueTime() {
            try {
                BaronTextProducts.XmlDate issueTime = report.issuetime;

                // setTime overwrites the caller's calendar, then timeStr formats it in that
                // calendar's time zone.
                calendar.setTime(issueTime);
                // Minutes and the short zone name are always included, giving text such as "2:53
                // PM CST".
                return Util.timeStr(calendar, true, true);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getPressure() {
            try {
                BaronTextProducts.Val press = report.pressure;
                return units.getPressure(press.value, press.units);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getTemperature() {
            try {
                BaronTextProducts.Val temp = report.temperature;
                if (temp.value < -1000f)
                    return "--";
                return units.getTemperature(temp.value, temp.units, true);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getVisibility() {
            try {
                BaronTextProducts.Val vis = report.visibility;
                return units.getDistance(vis.value, vis.units);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getWeather() {
            try {
                return report.weather_code.text;
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getWind() {
            try {
                BaronTextProducts.WindVal wind = report.wind;

                // A zero speed returns "Calm" before the direction lookup.
                if (wind.speed == 0)
                    return "Calm";

                // Maps degrees onto 16 compass points. dir*4/90 equals dir/22.5, and the added
                // 45/90 is half a sector, so integer division rounds to the nearest point. For
                // example, 225° gives 945/90 = 10, "SW"; 350° gives 16, the closing "N". A
                // direction outside the table throws IndexOutOfBoundsException, which is caught
                // below and gives "--".
                int dirCode = (wind.dir*4 + 45)/90;
                String dirStr = Util.dirNames[dirCode];
                return String.format("%1$s %2$s",
                        dirStr,
                        units.getSpeed(wind.speed, wind.speed_units));
            } catch (NullPointerException ex) {
            } catch (IndexOutOfBoundsException ex) {}

            return "--";
        }

        public int getWeatherCode() {
            try {
                // A missing code returns 0 without logging; a non-numeric code is logged and also
                // returns 0.
                return Integer.parseInt(report.weather_code.value);
            } catch (NullPointerException ex) {
            } catch (NumberFormatException ex) {
                logError(ex, ApplicationContextManager.getInstance().getAppContext());
            }

            return 0;
        }

        public WeatherImageLookupTable.WeatherImageIds getWeatherImages() {
            // A missing or unparsable code therefore looks up the images for code 0.
            return WeatherImageLookupTable.get(getWeatherCode());
        }
    }

    /**
     * Builds hourly-forecast display strings with the same catch-and-return-"--" pattern as
     * MetarWrapper.
     */
    public static class NDFDHourlyWrapper {
        private BaronTextProducts.NDFDHourly.Report report;
        private UnitsConversion units;

        public String getRelativeHumidity() {
            try {
                BaronTextProducts.Val humid = report.relative_humidity;
                return String.format("%1$.0f%2$s", humid.value, humid.units);
            } catch (NullPointerException ex) {}

            return "--";
        }

        public String getWind() {
            try {
                BaronTextProducts.WindVal wind = report.wind;
                // Uses the same nearest-point rounding as MetarWrapper.getWind, but has no "Calm"
                // case and joins with "at", as in "SW at 12 mph".
                int dirCode = (wind.dir*4 + 45)/90;
                String dirStr = Util.dirNames[dirCode];
                return String.format("%1$s at %2$s",
                        dirStr,
                        units.getSpeed(wind.speed, wind.speed_units));
            } catch (NullPointerException e) {
            } catch (IndexOutOfBoundsException e) {}

            return "--";
        }
    }

    /**
     * Gives each thread its own TimeZoneCalendar through getLocalCalendar. No two threads share
     * one, so no locking is needed, but repeated calls on one thread return the same object.
     */
    private static final CalendarThreadLocal localCalendar = new CalendarThreadLocal();

    /**
     * Remembers the zone id it was last given, so passing the same id again skips setTimeZone.
     */
    private static class TimeZoneCalendar extends GregorianCalendar {
        private String timeZoneId = null;

        private TimeZoneCalendar() {
            super();
        }

        public void setTimeZoneId(String tzName) {
            // A null id reverts to the device's default zone, but only when a named zone was set;
            // if the zone is already the default, nothing changes.
            if (tzName == null) {
                if (timeZoneId != null) {
                    timeZoneId = null;
                    setTimeZone(TimeZone.getDefault());
                }

            } else if (!tzName.equals(timeZoneId)) {
                timeZoneId = tzName;
                // A new id replaces the zone; TimeZone.getTimeZone falls back to GMT for an id it
                // doesn't recognise.
                setTimeZone(TimeZone.getTimeZone(tzName));
            }
        }
    }

    /**
     * A raw ThreadLocal, so get() returns Object and getLocalCalendar casts the result.
     */
    private static class CalendarThreadLocal extends ThreadLocal {
        @Override
        public Object initialValue() {
            return new TimeZoneCalendar();
        }
    }

    /**
     * Index 0 is Sunday, while Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtract one
     * before indexing.
     */
    public static final String[] dayNames = new String[] {
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday"
    };

    /**
     * Holds 17 entries: 16 compass points plus a repeated "N" at index 16. With the rounding in
     * getWind, 349° to 371° all land on index 16 rather than past the end.
     */
    public static final String[] dirNames = new String[] {
            "N", "NNE", "NE",
            "ENE", "E", "ESE",
            "SE", "SSE", "S",
            "SSW", "SW", "WSW",
            "W", "WNW", "NW",
            "NNW", "N"
    };

    /**
     * Matches units exactly and case-sensitively. "K" has no break, so it falls into "C": 300 K
     * becomes 26.85, then 80.33 °F. "F" and any unknown string return the value unchanged, and
     * null units throw NullPointerException.
     */
    static float toFahrenheit(float temp, String units) {
        switch (units) {
            case "K":
                temp -= 273.15F;
            case "C":
                return temp*9f/5f + 32.0f;
            case "F":
            default:
                return temp;
        }
    }

    /**
     * For prefix "state", the bundle {"city": "X", "zoom": 5} writes "state.city", "state.city.vt"
     * holding the STRING ordinal, "state.zoom", "state.zoom.vt" holding the INT ordinal, and
     * "state.__allkeys__" holding {"city", "zoom"}. Nothing is committed here; the caller owns the
     * editor and must apply or commit it.
     */
    public static class BundleSerializer {
        private final String prefix;
        private SharedPreferences.Editor editor;

        public BundleSerializer(String prefix, SharedPreferences.Editor editor) {
            // The trailing dot separates the prefix from the keys; nested serializers repeat it,
            // so a nested key comes out as "state.loc.lat".
            this.prefix = prefix+".";
            this.editor = editor;
        }

        private void recordType(String k, ValueType vt) {
            // The type is stored as the enum ordinal, so the ValueType constants must keep their
            // order; new ones can only go at the end.
            editor.putInt(k+".vt", vt.ordinal());
        }

        @SuppressLint("NewApi")
        public void write(Bundle bundle) {
            String keyKey = prefix+"__allkeys__";

            // A null bundle stores a string instead of a string set; BundleDeserializer.read
            // catches the resulting ClassCastException and returns an empty bundle.
            if (bundle == null) {
                editor.putString(keyKey, "");

            } else {
                Set<String> keys = bundle.keySet();
                // Values of other types (doubles, arrays, parcelables, nulls) are skipped. Their
                // keys still go into the key list, but they have no ".vt" tag, so read() ignores
                // them.
                for (String k : keys) {
                    Object obj = bundle.get(k);
                    String prefixedKey = prefix+k;

                    if (obj instanceof Boolean) {
                        editor.putBoolean(prefixedKey, (Boolean)obj);
                        recordType(prefixedKey, ValueType.BOOLEAN);

                    } else if (obj instanceof Integer) {
                        editor.putInt(prefixedKey, (Integer)obj);
                        recordType(prefixedKey, ValueType.INT);

                    } else if (obj instanceof Long) {
                        editor.putLong(prefixedKey, (Long) obj);
                        recordType(prefixedKey, ValueType.LONG);

                    } else if (obj instanceof Float) {
                        editor.putFloat(prefixedKey, (Float)obj);
                        recordType(prefixedKey, ValueType.FLOAT);

                    } else if (obj instanceof String) {
                        editor.putString(prefixedKey, (String)obj);
                        recordType(prefixedKey, ValueType.STRING);

                    } else if (obj instanceof Bundle) {
                        writeNestedBundle(prefixedKey, (Bundle)obj);
                    }
                }

                // The key list is what read() iterates, since the same preferences file holds
                // entries for many prefixes.
                editor.putStringSet(keyKey, keys);
            }
        }

        /**
         * The child serializer uses the parent's prefixed key as its prefix, so it writes its own
         * key list under "<prefixedKey>.__allkeys__". The BUNDLE tag on the parent key tells the
         * reader to recurse.
         */
        private void writeNestedBundle(String prefixedKey, Bundle bundle) {
            BundleSerializer writer = new BundleSerializer(prefixedKey, editor);
            writer.write(bundle);
            recordType(prefixedKey, ValueType.BUNDLE);
        }
    }

    /**
     * Ordinals of these constants are the type tags kept in preferences.
     */
    private static enum ValueType {
        BOOLEAN, INT, LONG, FLOAT, STRING, BUNDLE;
    }

    /**
     * Reverses BundleSerializer for the same prefix and preferences, and always returns a new
     * Bundle, never null.
     */
    public static class BundleDeserializer {
        private final String prefix;
        private final SharedPreferences prefs;

        public BundleDeserializer(String prefix, SharedPreferences prefs) {
            this.prefix = prefix+".";
            this.prefs = prefs;
        }

        /**
         * The defaults (false, 0, 0f, "") apply when a value entry is gone but its type tag
         * remains.
         */
        private void putValue(Bundle bundle, String prefixedKey, String key, ValueType vt) {
            switch (vt) {
                case BOOLEAN:
                    bundle.putBoolean(key, prefs.getBoolean(prefixedKey, false));
                    break;

                case INT:
                    bundle.putInt(key, prefs.getInt(prefixedKey, 0));
                    break;

                case LONG:
                    bundle.putLong(key, prefs.getLong(prefixedKey, 0));
                    break;

                case FLOAT:
                    bundle.putFloat(key, prefs.getFloat(prefixedKey, 0f));
                    break;

                case STRING:
                    bundle.putString(key, prefs.getString(prefixedKey, ""));
                    break;

                case BUNDLE:
                    // Mirrors writeNestedBundle: the nested prefix is the parent's prefixed key,
                    // so the child finds its own key list.
                    BundleDeserializer reader = new BundleDeserializer(prefixedKey, prefs);
                    Bundle nestedBundle = reader.read();
                    bundle.putBundle(key, nestedBundle);
                    break;

                default:
                    // not implemented; ignore.
                    break;
            }
        }

        @SuppressLint("NewApi")
        public Bundle read() {
            Bundle bundle = new Bundle();
            ValueType[] vts = ValueType.values();

            Set<String> keySet = null;
            try {
                // getStringSet throws ClassCastException when the entry holds a string, which is
                // what write(null) stores.
                keySet = prefs.getStringSet(prefix+"__allkeys__", null);

            } catch (ClassCastException e) {
                // the stored key list is not a string set; ignore.
            }

            if (keySet == null)
                return bundle;

            for (String k : keySet) {
                String prefixedKey = prefix + k;
                // Names ending in ".vt" are type tags, not values, so they are skipped.
                if (prefixedKey.endsWith(".vt"))
                    continue;

                String vtKey = prefixedKey + ".vt";
                // -1 marks a missing type tag; that, or an ordinal beyond the current enum, skips
                // the key.
                int vti = prefs.getInt(vtKey, -1);
                if ((vti >= 0) && (vti < vts.length)) {
                    ValueType vt = vts[vti];
                    putValue(bundle, prefixedKey, k, vt);
                }
            }

            return bundle;
        }
    }

    /**
     * Gives an id and a coordinate pair that queries can be made for.
     */
    public static interface QueryableLocation {
        String getId();
        double getLatitude();
        double getLongitude();
    }

    // implements a queue of tasks to execute, with a worker pool limiting the number of workers
    // that will simultaneously run.  Also has a scheduling interface, which runs a task through
    // the gate after a delay on the base ScheduledThreadPoolExecutor.
    public static class TaskGate implements Executor {
        /**
         * Upper bound on TaskRunners that may be live on the scheduler at once.
         */
        private final int maxWorkers;
        private final ScheduledThreadPoolExecutor scheduler;
        /**
         * activeWorkers and pendingTasks are guarded by this TaskGate's monitor; execute and
         * nextTask are the synchronized points that touch them.
         */
        private int activeWorkers = 0;
        private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

        public TaskGate(ScheduledThreadPoolExecutor scheduler, int maxConcurrency) {
            this.scheduler = scheduler;
            this.maxWorkers = maxConcurrency;
        }

        // Execute a task, but not necessarily immediately.  Tasks may be queued if the number of
        // pending tasks exceeds the max worker count specified when creating the TaskGate.
        @Override
        public synchronized void execute(Runnable task) {
            // Tasks queue first-in, first-out. Example: with maxConcurrency 2, five quick calls
            // start two runners; the other three wait and go to whichever runner frees up first.
            pendingTasks.add(task);
            if (activeWorkers < maxWorkers) {
                // A runner starts only while under the limit; otherwise the queued task waits for
                // an existing runner's loop to take it.
                scheduler.execute(new TaskRunner());
                activeWorkers++;
            }
        }

        // Schedule a task to be run after delay (in the defined units) has elapsed.
        public void schedule(final Runnable task, int delay, TimeUnit unit) {
            // The delay elapses on the scheduler, then the task enters through execute, so delayed
            // tasks still obey the concurrency limit and the queue order.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    TaskGate.this.execute(task);
                }
            }, delay, unit);
        }

        /**
         * The empty check and the decrement happen under one lock, the same one execute holds. A
         * concurrent execute therefore either queues its task before this check, so this runner
         * takes it, or runs after the decrement and starts a fresh runner. No task is left
         * stranded.
         */
        private synchronized Runnable nextTask() {
            if (pendingTasks.isEmpty()) {
                activeWorkers--;
                return null;

            } else {
                return pendingTasks.pop();
            }
        }

        private class TaskRunner implements Runnable {
            @Override
            public void run() {
                // Each runner keeps draining the queue until it finds it empty, then ends.
                while (true) {
                    Runnable task = nextTask();
                    if (task == null)
                        break;

                    try {
                        task.run();

                    } catch (Exception ex) {
                        // An Exception from one task is logged and the loop moves on, so a failing
                        // task doesn't stop the runner; Errors are not caught here.
                        Logger.eLog("BaronWx:Util", "Background task failed", ex,
                                ApplicationContextManager.getInstance().getAppContext());
                    }
                }
            }
        }
    }

    /**
     * One method that gives back whatever was reserved.
     */
    public interface Reservation {
        public void release();
    }

    // Can be used for asynchronous tasks in a fragment that need to update a
    // progress indicator when visible.  When the fragment becomes active (onResume),
    // register it with the ProgressBarManager (set the active fragment).  When it becomes
    // inactive (onPause), de-register (set active fragment to null).  When the async
    // task starts or completes, report its visibility state (setVisible).
    public static class ProgressBarManager {
        /**
         * Null until setActivity is called; every visibility update checks it first.
         */
        private AppCompatActivity activity;

        // Listing of fragments that are actively executing async tasks, and whether they have
        // set the progress indicator to visible or not.
        private final Map<Fragment, Boolean> visibilityByFragment = new HashMap<>();

        // The active fragment, used to manage the visibility of the progress bar.
        private Fragment activeFragment = null;

        // Called when the fragment is about to become active (happens in onResume of the
        // fragment).  The fragment is set as the active fragment, and the progress bar is
        // updated with the visibility state previously specified by the fragment.
        public void activate(Fragment fragment) {
            // A fragment that never called setVisible has no entry, so the bar is left as it is.
            Boolean visible = visibilityByFragment.get(fragment);
            if ((visible != null) && (activity != null))
                activity.setProgressBarIndeterminateVisibility(visible);

            activeFragment = fragment;
        }

        // Called when a fragment is about to become inactive (during onPause of the fragment).
        // De-registers the fragment and hides the progress bar.  If this fragment is not the
        // active fragment, this is a no-op;
        public void deactivate(Fragment fragment) {
            // Compares by identity; deactivating a fragment that isn't active can't hide another
            // fragment's bar.
            if (activeFragment == fragment) {
                activeFragment = null;
                if (activity != null) {
                    activity.setProgressBarIndeterminateVisibility(false);
                }
            }
        }

        // Sets the host activity and re-applies the state of the active fragment.
        public void setActivity(AppCompatActivity activity) {
            // Re-running activate lets a recreated activity show the active fragment's last
            // reported state.
            this.activity = activity;
            if (activeFragment != null)
                activate(activeFragment);
        }

        // Sets the visibility status for the given fragment.  The fragment is registered.
        // If the fragment is the active fragment, the progress bar is also updated.
        public void setVisible(Fragment fragment, boolean visible) {
            // Only the active fragment drives the bar now. Others have their state recorded below
            // and applied when they are activated.
            if ((fragment == activeFragment) && (activity != null)) {
                activity.setProgressBarIndeterminateVisibility(visible);
            }
            // Entries are keyed by fragment instance and recorded whether or not the fragment is
            // active.
            visibilityByFragment.put(fragment, visible);
        }
    }

    // Interface that a host will implement that will allow a fragment
    // to manipulate progress indicators in the action bar.
    public static interface ProgressIndicatorHost {
        void showProgressIndicator(boolean visible);
    }

    public static interface PageRequestHandler {
        void showArticlePage(Bundle state, String pageTitle);
        void showCategoriesPage(Bundle state, String pageTitle);
        void showTwitterPage(Bundle state, String pageTitle);
        void showWebPage(Bundle state, String pageTitle);
        void showPDFPage(Bundle state, String pageTitle);
    }

    public static interface OnBackPressedListener {
        // return true to disable system back processing
        public boolean onBackPressed();
    }

    public static interface PageRefresh {
        void refresh();
    }

    /**
     * Lets a background loop sleep between iterations and be woken early by stop() from another
     * thread.
     */
    public static class MyThreadControl {
        boolean stopped = false;

        // Sleeps for the given number of milliseconds unless stopped.  Returns false if the
        // control was stopped or the wait was interrupted.
        public synchronized boolean sleep(int millis) {
            // Once stopped, every later sleep returns false at once.
            if (stopped)
                return false;

            boolean wasStopped;
            try {
                // wait releases the monitor so stop() can run and notify. wait(0) waits until
                // notified, so sleep(0) blocks until stop(). A spurious wakeup returns true early.
                wait(millis);
                // Read while the monitor is held again after waking, so it sees a stop() that
                // caused the wakeup.
                wasStopped = stopped;
            } catch (InterruptedException e) {
                return false;
            }
            return !wasStopped;
        }

        public synchronized void stop() {
            stopped = true;
            // notify wakes only one waiting thread; any others see stopped only when their timeout
            // ends.
            notify();
        }
    }

    /**
     * Holds the activity, request code and listener needed to show Play services error dialogs.
     */
    private static class GooglePlayChecker {
        public final Activity activity;
        public final int requestCode;
        public final GooglePlayCheckListener listener;

        public GooglePlayChecker(Activity activity, int requestCode, GooglePlayCheckListener listener) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.listener = listener;
        }

        public boolean check() {
            try {
                final int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

                switch (code) {
                    case ConnectionResult.SUCCESS:
                        // With services present, the result depends only on the maps initializer
                        // succeeding, and no dialog is shown.
                        return (MapsInitializer.initialize(activity) == ConnectionResult.SUCCESS);

                    default:
                        Dialog dialog;

                        // Missing, outdated and disabled services get the app's own dialog text;
                        // any other failure code gets the library's stock dialog.
                        switch (code) {
                            case ConnectionResult.SERVICE_MISSING:
                                dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayNotPresent, R.string.getGooglePlayServices, code);
                                break;
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayNeedsUpdate, R.string.updateGooglePlayServices, code);
                                break;
                            case ConnectionResult.SERVICE_DISABLED:
                                dialog = buildErrorDialog(R.string.googlePlayServices, R.string.googlePlayDisabled, R.string.enableGooglePlayServices, code);
                                break;

                            default:
                                // this code from GooglePlayServiceUtil
                                dialog = GooglePlayServicesUtil.getErrorDialog(code, activity, requestCode);
                        }

                        // Any failure shows its dialog and returns false.
                        dialog.show();
                        return false; // prevents launch of the map
                }
            } catch (NoClassDefFoundError e) {
            } catch (ExceptionInInitializerError e) {
            }

            // Also reached when the Play services classes can't be loaded or initialised (the two
            // errors caught above), returning false with no dialog.
            return false;
        }

        private Dialog buildErrorDialog(int titleId, int messageId, int buttonTextId, int code) {
            // The library's PendingIntent starts the resolution for this code (install, update or
            // enable), tagged with requestCode for the activity result.
            final PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(code, activity, requestCode);

            final Dialog dialog = createMessageDialog(activity, titleId, messageId);
            // Reuses createMessageDialog's layout and replaces its dismiss-only OK listener.
            Button okButton = dialog.findViewById(R.id.okButton);
            okButton.setText(buttonTextId);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The listener is told before the intent fires; a cancelled intent falls
                        // through to the dismiss.
                        if (listener != null)
                            listener.onUpdateButtonClicked();
                        pendingIntent.send();

                    } catch (PendingIntent.CanceledException e) {
                        // just dismiss the dialog.
                    }
                    dialog.dismiss();
                }
            });

            return dialog;
        }
    }

    public static interface GooglePlayCheckListener {
        void onUpdateButtonClicked();
    }

    // Returns true if the Google Maps library is available, and initialized.
    public static boolean checkGoogleMaps(Activity activity, int requestCode, GooglePlayCheckListener listener) {
        // A new checker is built on each call, so nothing carries over between checks.
        return new GooglePlayChecker(activity, requestCode, listener).check();
    }

    /**
     * Immutable place record that also serves as a QueryableLocation.
     */
    public static class SavedPlace implements QueryableLocation {
        public final String id;
        public final String name;
        public final double latitude;
        public final double longitude;
        public final String country;

        public SavedPlace(String id, String name, double latitude, double longitude, String country) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.country = country;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        public boolean isServiceableArea() {
            // Compares the country exactly and case-sensitively with "US"; a null country throws
            // NullPointerException.
            return country.equals("US");
        }
    }

    // Fragment page with a tab-control.
    public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * Creates one fragment per tab only when the tab is first selected, then shows and hides
         * it by attach and detach, which keeps its instance and state.
         */
        private final AppCompatActivity activity;
        private final Class<T> fragmentClass;
        private final String tag;
        private final Bundle args;

        private Fragment fragment;

        public TabListener(AppCompatActivity activity, String tag, Class<T> fragmentClass) {
            this(activity, tag, fragmentClass, null);
        }

        public TabListener(AppCompatActivity activity, String tag, Class<T> fragmentClass, Bundle state) {
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = state;

            // A fragment with this tag may already exist, for example one restored by the
            // FragmentManager after the activity is recreated. Detaching it keeps it hidden until
            // its tab is selected.
            FragmentManager fm = activity.getSupportFragmentManager();
            fragment = fm.findFragmentByTag(tag);
            if ((fragment != null) && !fragment.isDetached()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The first selection creates the fragment and adds it to the activity's content area
            // under the tag; later selections reattach the same instance.
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, fragmentClass.getName(), args);
                ft.add(android.R.id.content, fragment, tag);
            } else {
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                // detach tears down the fragment's view but keeps the instance for the next
                // selection.
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Returns the default for a null bundle, a missing key or a non-string value, since
     * Bundle.getString gives null for the last two.
     */
    public static String getArgumentString(Bundle state, String key, String defaultValue) {
        if (state == null)
            return defaultValue;

        String value = state.getString(key);
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    /**
     * A view can have only one parent, so this must run before the view is added to another
     * container. It does nothing when the view is null or its parent isn't a ViewGroup.
     */
    public static void yankFromParent(View child) {
        if (child == null)
            return;

        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(child);
    }

    /**
     * The optional readers fall back to the default only when the key is absent. A present key
     * holding JSON null or the wrong type makes Gson's getAs* accessors throw.
     */
    public static class Json {
        public static boolean get_optional_boolean(JsonObject parent, String key, boolean defaultValue) {
            if (parent.has(key)) {
                return parent.get(key).getAsBoolean();
            } else {
                return defaultValue;
            }
        }

        public static int get_optional_color(JsonObject parent, String key, int defaultValue) {
            if (parent.has(key)) {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or one of its known color names;
                // anything else throws IllegalArgumentException.
                return Color.parseColor(parent.get(key).getAsString());
            } else {
                return defaultValue;
            }
        }

        public static float get_optional_float(JsonObject parent, String key, float defaultValue) {
            if (parent.has(key)) {
                return parent.get(key).getAsFloat();
            } else {
                return defaultValue;
            }
        }

        public static int get_optional_int(JsonObject parent, String key, int defaultValue) {
            if (parent.has(key)) {
                return parent.get(key).getAsInt();
            } else {
                return defaultValue;
            }
        }

        public static String get_optional_string(JsonObject parent, String key, String defaultValue) {
            if (parent.has(key)) {
                return parent.get(key).getAsString();
            } else {
                return defaultValue;
            }
        }

        /**
         * This method will get an icon resource in the following manner:
         * 1. Try to get the icon resource from external storage
         * 2. Try to get the icon resource from the app .apk
         * 3. Try to get the default icon resource from the app .apk
         * 4. give up
         *
         * @param context The context in which this method is being executed
         * @param parent the parent JSONObject that holds the string
         * @param key the string key
         * @param defaultRawIcon the icon to use if there is no icon for the string key
         * @return a string containing a path to an icon.
         */
        public static String get_optional_icon_resource(Context context, JsonObject parent, String key, String defaultRawIcon) {
            // A missing key with no defaultRawIcon returns null; with one, the else-if branch
            // below uses it.
            if (parent.get(key) == null && defaultRawIcon == null)
                return null;
            // A non-null result from imagePathForFilename is returned as is, ahead of any bundled
            // drawable.
            String icon_filepath = parent.get(key) == null ? null : SybeMexConfig.imagePathForFilename(parent.get(key).getAsString(), context);

            // try to get the image from external storage
            if (icon_filepath != null) {
                return icon_filepath;
            }

            // try to get the image from the app .apk
            int id;
            if (parent.has(key)) {
                String icon_filename = parent.get(key).getAsString();
                // getIdentifier returns 0 when no drawable has this name, and the URI then ends in
                // "/0".
                id = getDrawableResourceId(context, icon_filename);
            } else if(defaultRawIcon != null){
                // The default is tried only when the key is absent; a present key with no matching
                // drawable does not fall back to it.
                id = getDrawableResourceId(context,defaultRawIcon);
            } else {
                return null;
            }

            // return the string to the app resource
            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id;
        }

        public static String get_required_icon_resource(Context context, JsonObject parent, String key) {
            if (parent.get(key) == null)
                return null;
            String icon_name = parent.get(key).getAsString();

            // try to get the icons from external storage
            String icon_filepath = SybeMexConfig.imagePathForFilename(icon_name, context);
            if (icon_filepath != null) {
                return icon_filepath;
            }

            // try to get the icon from the app
            int id = getDrawableResourceId(context, icon_name);

            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id;
        }

        /**
         * This method will get an icon resource in the following manner:
         * 1. Try to get the icon resource from external storage
         * 2. Try to get the icon resource from the app .apk
         * 3. Try to get the default icon resource from the app .apk
         * 4. give up
         *
         * @param context The context in which this method is being executed
         * @param parent the parent JSONObject that holds the string
         * @param key the string key
         * @param defaultRawIcon the icon to use if there is no icon for the string key
         * @return a string containing a path to an icon.
         */
        public static String get_optional_landscape_icon_resource(Context context, JsonObject parent, String key, String defaultRawIcon) {
            // Works like get_optional_icon_resource, but "landscape_" is prefixed to the
            // configured name for both the file and the drawable lookup. The default icon is used
            // without the prefix.
            if (parent.get(key) == null && defaultRawIcon == null)
                return null;
            // Example: a configured "sun" looks for "landscape_sun" first as a file, then as a
            // drawable.
            String icon_filepath = parent.get(key) == null ? null : SybeMexConfig.imagePathForFilename("landscape_" + parent.get(key).getAsString(), context);

            // try to get the image from external storage
            if (icon_filepath != null) {
                return icon_filepath;
            }

            // try to get the image from the app .apk
            int id;
            if (parent.has(key)) {
                String icon_filename = "landscape_" + parent.get(key).getAsString();
                id = getDrawableResourceId(context, icon_filename);
            } else if(defaultRawIcon != null){
                id = getDrawableResourceId(context,defaultRawIcon);
            } else {
                return null;
            }

            // return the string to the app resource
            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id;
        }

        /**
         * Landscape form of get_required_icon_resource: a missing key returns null at once;
         * otherwise "landscape_<value>" is resolved first as a file, then as a drawable.
         */
        public static String get_required_landscape_icon_resource(Context context, JsonObject parent, String key) {
            if (parent.get(key) == null)
                return null;
            String icon_name = "landscape_" + parent.get(key).getAsString();

            // try to get the icons from external storage
            String icon_filepath = SybeMexConfig.imagePathForFilename(icon_name, context);
            if (icon_filepath != null) {
                return icon_filepath;
            }

            // try to get the icon from the app
            int id;
            if (parent.has(key)) {
                String icon_filename = "landscape_" + parent.get(key).getAsString();
                id = getDrawableResourceId(context, icon_filename);
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }

            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id;
        }

        /**
         * Only the configured value gets the "landscape_" prefix; the default is returned as
         * given.
         */
        public static String get_optional_landscape_string(JsonObject parent, String key, String defaultValue) {
            if (parent.has(key)) {
                return "landscape_" + parent.get(key).getAsString();
            }
            return defaultValue;
        }

        /**
         * Throws IllegalArgumentException naming the key when it is absent.
         */
        public static String get_required_string(JsonObject parent, String key) {
            if (parent.has(key)) {
                return parent.get(key).getAsString();
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }
        }

        public static AdTileModel.AdTileSize get_required_ad_size(JsonObject parent, String key) {
            if (parent.has(key)) {
                String sz = parent.get(key).getAsString();
                // Matching ignores case; any other text, including a misspelling, gives FULL.
                if (sz.equalsIgnoreCase("standard"))
                    return AdTileModel.AdTileSize.STANDARD;
                else if (sz.equalsIgnoreCase("double"))
                    return AdTileModel.AdTileSize.DOUBLE;
                else
                    return AdTileModel.AdTileSize.FULL;
            } else {
                throw new IllegalArgumentException("Missing required ad tile size: " + key);
            }
        }

        /**
         * Reads the fixed key "size"; a missing key or an unknown value gives HALF.
         */
        public static HomeTile.TileSize get_optional_size(JsonObject parent) {
            if (parent.has("size")) {
                String sz = parent.get("size").getAsString();
                if (sz.equalsIgnoreCase("quarter"))
                    return HomeTile.TileSize.QUARTER;
                else if (sz.equalsIgnoreCase("half"))
                    return HomeTile.TileSize.HALF;
                else if (sz.equalsIgnoreCase("full"))
                    return HomeTile.TileSize.FULL;
                else
                    return HomeTile.TileSize.HALF;
            } else {
                return HomeTile.TileSize.HALF;
            }

        }

        /**
         * This method will get an icon resource in the following manner:
         * 1. Try to get the icon resource from external storage
         * 2. Try to get the icon resource from the app .apk
         *
         * @param context The context in which this method is being executed
         * @param parent the parent JSONObject that holds the string
         * @param keyPrefix the prefix put before the icon name
         * @param key the string key
         * @return a string containing a path to an icon.
         */
        public static String get_required_icon_resource(Context context, JsonObject parent, String keyPrefix, String key) {
            // The key must be present: parent.get returns null for an absent key and is
            // dereferenced here. Example: keyPrefix "landscape_" and value "sun" resolve
            // "landscape_sun".
            String icon_filepath = SybeMexConfig.imagePathForFilename(keyPrefix + parent.get(key).getAsString(), context);

            // try to get the image from external storage
            if (icon_filepath != null) {
                return icon_filepath;
            }

            // try to get the image from the app .apk
            int id;
            if (parent.has(key)) {
                String icon_filename = keyPrefix + parent.get(key).getAsString();
                id = getDrawableResourceId(context, icon_filename);
            } else {
                throw new IllegalArgumentException("Missing required string: " + key);
            }

            // return the string to the app resource
            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id;
        }

        private static int getDrawableResourceId(Context context, String icon_filename) {
            // Looks the name up among this package's drawables; the result is 0 when none matches.
            return context.getResources().getIdentifier(icon_filename, "drawable", context.getPackageName());
        }

        /**
         * Tries four sources in turn and returns the first bitmap that decodes: the raw path, the
         * archived file by that path, the archived file by imagePathForFilename's path, then a
         * bundled drawable.
         */
        public static Bitmap load_bitmap_from_filepath(String path, Context context) {
            // first, check for the image as a raw file path.
            if (path == null)
                return null;

            // try to load the image from the file system
            File f = new File(path);
            // A file that exists but fails to decode falls through to the next source.
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap rslt = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                if (rslt != null)
                    return rslt;
            }

            // Next, check for the archived reference to this image.  This is
            // probably not going to ever be how this image is referenced, but does not hurt to check.
            String archive_path = SybeMexConfig.imagePathForFilename(path, context);

            // The path is looked up in the archive as given first, then through
            // imagePathForFilename's path.
            InputStream is = SybeMexConfig.inputStreamForArchivedFile(path, context);
            if (is == null)
                is = SybeMexConfig.inputStreamForArchivedFile(archive_path, context);

            if (is != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap rslt = BitmapFactory.decodeStream(is, null, options);
                if (rslt != null)
                    return rslt;
            }

            // maybe it was compiled into the app
            String[] parts = path.split("/");
            // The last path segment is taken as the drawable name, so "icons/sun" looks for "sun";
            // drawable names carry no file extension, so a segment such as "sun.png" finds none.
            String imageName = parts[parts.length - 1];
            int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeResource(context.getResources(), id, options);
        }

        /**
         * Same source order as load_bitmap_from_filepath, but the first source found is handed to
         * Glide, which loads it into imageView asynchronously.
         */
        public static void glide_bitmap_from_filepath(String path, Context context, ImageView imageView) {
            // first, check for the image as a raw file path.
            if (path == null)
                return;

            // try to load the image from the file system
            File file = new File(path);
            if (file.exists()) {
                // Only existence is tested here; Glide decodes the file later.
                Glide.with(context).load(file).into(imageView);
                return;
            }

            // Next, check for the archived reference to this image.  This is
            // probably not going to ever be how this image is referenced, but does not hurt to check.
            String archive_path = SybeMexConfig.imagePathForFilename(path, context);

            InputStream is = SybeMexConfig.inputStreamForArchivedFile(path, context);
            if (is == null)
                is = SybeMexConfig.inputStreamForArchivedFile(archive_path, context);

            if (is != null) {
                // Glide is given the image decoded from the archived copy that was found.
                Glide.with(context).load(BitmapFactory.decodeStream(is)).into(imageView);
                return;
            }

            // maybe it was compiled into the app
            String[] parts = path.split("/");
            String imageName = parts[parts.length - 1];
            int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

            // When no drawable matches, id is 0 and that is what Glide receives.
            Glide.with(context).load(id).into(imageView);
        }
    }

    public static void logPageView(Context context, Object viewController) {
        // Passes the page view to the shared AnalyticsManager instance; the context is not passed
        // on.
        AnalyticsManager.getInstance().logPageView(viewController);
    }

    // for pages with menu action names that are not characteristics of the page, such as pages in
    // the side menu.
    public static void logPageView(Context context, Object viewController, String pageName) {
        // pageName is passed along so the view is logged under that name.
        AnalyticsManager.getInstance().logPageView(viewController, pageName);
    }

    // for pages with menu action names that are not characteristics of the page, such as pages in
    // the side menu.
    public static void logPageView(Context context, Object viewController, Map<String, String> params) {
        // The params map is passed along with the page view.
        AnalyticsManager.getInstance().logPageView(viewController, params);
    }

    public static void logEvent(Context context, String eventName) {
        // Records a named event through the shared AnalyticsManager instance.
        AnalyticsManager.getInstance().logEvent(eventName);
    }

    public static void logEvent(Context context, String eventName, Map<String, String> params) {
        // Same as above, with params passed along with the event.
        AnalyticsManager.getInstance().logEvent(eventName, params);
    }

    // Priority in selecting an ad tile:
    // - If the configured tile index points to an existing ad, use that.
    // - Otherwise, use the last ad of the page.

    public static void setupAd(Fragment fragment, String adUnit, boolean preferBanner) {
        // Uses the fragment's child manager with an explicit ad unit instead of looking one up in
        // the page config.
        attachAdFragment(fragment.getChildFragmentManager(), adUnit, preferBanner);
    }

    public static void setupAd(Fragment fragment, View view, int tileIndex) {
        // Defaults preferBanner to false.
        setupAd(fragment, view, tileIndex, false);
    }

    /**
     * Adds an ad fragment to R.id.adContainer only when none is there yet, so repeated setup calls
     * (for example on view recreation) keep the existing ad. A null unit means no ad for the page,
     * and nothing is attached.
     */
    private static void attachAdFragment(FragmentManager fragmentManager, String adUnit, boolean preferBanner) {
        if (adUnit == null)
            return;

        Fragment adFragment = fragmentManager.findFragmentById(R.id.adContainer);
        if (adFragment == null) {
            Bundle state = new Bundle();
            // The ad fragment reads "unit" and "forceBannerSize" from these arguments.
            state.putString("unit", adUnit);
            state.putBoolean("forceBannerSize", preferBanner);
            adFragment = new AdViewFragment();
            adFragment.setArguments(state);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.adContainer, adFragment);
            ft.commit();
        }
    }

    /**
     * Resolves the ad unit from the page config. An out-of-range page or a page with no ads leaves
     * adUnit null, so attachAdFragment does nothing.
     */
    private static void attachAdForPage(FragmentManager fragmentManager, int pageId, int tileIndex, boolean preferBanner) {
        String adUnit = null;
        if ((pageId >= 0) && (SybeMexApplication.getInstance().config.pages.size() > pageId)) {
            PageModel page = SybeMexApplication.getInstance().config.pages.get(pageId);
            if (page != null && page.ad_list.size() > 0) {

                List<BSAdInfo> ad_list = page.ad_list;
                BSAdInfo ad_tile;
                // Example with three ads: tileIndex 1 picks the second; 5 or -1 picks the third,
                // the last one.
                if (tileIndex >= 0 && tileIndex < ad_list.size()) {
                    ad_tile = ad_list.get(tileIndex);
                } else {
                    ad_tile = page.ad_list.get(page.ad_list.size() - 1); // get the last element in the array
                }
                adUnit = ad_tile.getAdNetworkKey();
            }
        }

        attachAdFragment(fragmentManager, adUnit, preferBanner);
    }

    // for fragments
    public static void setupAd(Fragment fragment, View view, int tileIndex, boolean preferBanner) {
        FragmentManager fm = fragment.getChildFragmentManager();
        // getInt returns 0 when "page_id" is absent, so such fragments take page 0's ads;
        // getArguments must not be null.
        int pageId = fragment.getArguments().getInt("page_id");
        attachAdForPage(fm, pageId, tileIndex, preferBanner);
    }

    public static void setupAd(Fragment fragment, View view) {
        setupAd(fragment, view, 0, false);
    }

    public static void setupAd(AppCompatActivity activity, int pageId, int tileIndex, boolean preferBanner) {
        // Activity form of the same lookup, attached through the activity's support fragment
        // manager.
        FragmentManager fm = activity.getSupportFragmentManager();
        attachAdForPage(fm, pageId, tileIndex, preferBanner);
    }

    static void logError(Exception e, Context appContext) {
        // Only the exception's toString is logged, not its stack trace.
        Logger.eLog("BaronWx:Util", e.toString(), appContext);
    }

    // return an array of BSAdInfo objects
    // to be used for loading the ads for the forecast
    public static ArrayList<BSAdInfo> setupAdsForForecast(ForecastViewFragment fragment) {
        // Returns null when the page id is out of range or the page has no ads; otherwise returns
        // a new list of the page's ads with null entries dropped. Callers must handle the null
        // case.
        int pageId = fragment.getArguments().getInt("page_id");
        ArrayList<BSAdInfo> ads_array = null;
        if ((pageId >= 0) && (SybeMexApplication.getInstance().config.pages.size() > pageId)) {
            PageModel page = SybeMexApplication.getInstance().config.pages.get(pageId);
            if (page != null && page.ad_list.size() > 0) {
                List<BSAdInfo> ad_list = page.ad_list;
                ads_array = new ArrayList<BSAdInfo>();

                for (int i = 0; i < ad_list.size(); i++) {
                    if (ad_list.get(i) != null) {
                        ads_array.add(ad_list.get(i));
                    }
                }
            }
        }

        return ads_array;
    }

    public static void shareApp(Activity activity) {
        // share your application with others via an email message
        String emailContent = null;
        // A non-empty shareAppText resource is used verbatim, followed by a space and the store
        // URL.
        if (!activity.getString(R.string.shareAppText).isEmpty()) {
            shareText = activity.getString(R.string.shareAppText);
            shareText += " " + activity.getString(R.string.playStoreURL);
        } else {
            emailContent =
                    "I just downloaded a new weather app from %1$s and it's really slick!" +
                            " I thought you might like to try it out too. You can download it from the Google Play store here %2$s";
            // Fallback template: %1$s is the app name and %2$s the store URL, formatted with
            // Locale.US.
            shareText = String.format(Locale.US, emailContent,
                    activity.getString(R.string.app_name),
                    activity.getString(R.string.playStoreURL));
        }

        Uri mailTo = Uri.parse("mailto:");
        // ACTION_SENDTO with mailto: data limits the handlers to email apps.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setType("text/plain").setData(mailTo);

        // add the subject and text to the intent as extras
        String emailSubject = "Have you seen %1$s?";

        // The app name fills the subject template.
        emailSubject = String.format(Locale.US, emailSubject, activity.getString(R.string.app_name));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        activity.startActivity(Intent.createChooser(mailIntent, "Share App"));
    }

    public static void emailSupport(Activity activity, boolean useLog, String log_filename) {
        /*create an Android intent for sending email with the email vendor of your choice*/
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        // set up the app version string
        String version = "";
        String version_code = "";
        int sdk_version_int = Build.VERSION.SDK_INT;
        try {
            // The package's versionName is followed by VersionManager.version in parentheses, as
            // in "X (Y)". If the package lookup fails, only "(Y)" remains, with no leading space.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            version_code = " (" + VersionManager.version.toString() + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            version = "";
            version_code = "(" + VersionManager.version.toString() + ")";
        }
        String app_version = version + "" + version_code;

        String android_device_name = getDeviceName();

        // get the user info
        SybeMexApplication instance = SybeMexApplication.getInstance();
        final String host_name = activity.getString(R.string.hostName);
        final String app_keystore_key = activity.getString(R.string.baronKeystoreKey);
        instance.getPrefsDatabase().getAlertCredentials(host_name, app_keystore_key);
        // Placeholders fill any missing identity value: a null device token becomes "undefined", a
        // null subscription ID becomes empty, and missing credentials leave the user as "Unknown".
        String deviceID = BaronForecast.getInstance().getDeviceToken();
        if (deviceID == null)
            deviceID = "undefined";

        String sat_net_barron_id = BaronForecast.getInstance().getSubscriptionID();
        if (sat_net_barron_id == null)
            sat_net_barron_id = "";

        Pair<String, String> authNamePass = instance.getPrefsDatabase().getAuth(host_name, app_keystore_key);
        String user_id = "Unknown";
        if (authNamePass != null && authNamePass.first != null)
            user_id = authNamePass.first;

        /*construct the email message*/
        String emailInfo = "\n\n" + "---" + "\nSDK version: %1$d<br/><br/>App version: %2$s<br/><br/>User ID: %3$s<br/><br/>SAF-T-Net ID: %4$s<br/><br/>Device Type: %5$s<br/><br/>APID: %6$s<br/>";
        // The six values fill the template in this order: SDK level, app version, user ID,
        // subscription ID, device name, device token.
        emailInfo = String.format(Locale.US, emailInfo, sdk_version_int, app_version, user_id, sat_net_barron_id, android_device_name, deviceID);

        String log_file_contents = "";
        if (useLog) {
            InputStream inputStream = null;
            File logFile = new File(activity.getFilesDir(), "BaronForecastLog.txt");
            // The log is read only when the file exists in the app's files directory and is
            // readable.
            if (logFile.exists() && logFile.canRead()) {
                try {
                    inputStream = activity.openFileInput("BaronForecastLog.txt");
                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String receiveString = "";
                        StringBuilder stringBuilder = new StringBuilder();

                        // readLine strips line terminators and append adds none back, so the log
                        // lines are joined end to end.
                        while ((receiveString = bufferedReader.readLine()) != null) {
                            stringBuilder.append(receiveString);
                        }

                        inputStream.close();
                        // An IOException leaves log_file_contents empty, and the mail is still
                        // composed.
                        log_file_contents = stringBuilder.toString();
                    }
                } catch (IOException e) {
                }
            }
        }

        // Three newlines always precede the log text, even when it is empty.
        emailInfo += "\n\n\n" + log_file_contents;

        String email_support = "Email Support";
        if (useLog) {
            email_support = email_support + " - log attached";
        }

        // The address, subject and body (with the log) are URI-encoded, so characters such as
        // '&', '#' or '%' in them reach the mail as written.
        String url = "mailto:" + Uri.encode(activity.getString(R.string.supportAddress)) + "?subject=" + Uri.encode("Service Request for Android") + "&body=" + Uri.encode(emailInfo);

        intent.setData(Uri.parse(url));

        // The chooser title mentions the log when one was requested.
        activity.startActivity(Intent.createChooser(intent, email_support));
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer "acme" with model "acme X1" gives "Acme X1"; with model "X1" it
        // also gives "Acme X1", built from both parts.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input; only the first character is uppercased, and the rest is
     * left as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static Locale getCurrentLocale(Context context) {
        // Takes the first locale in the configuration's preference list.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    public static String timeStr(Calendar time, boolean addMinutes, boolean withTimeZone) {
        Context c = SybeMexApplication.getInstance().getApplicationContext();
        StringBuilder sb = new StringBuilder();

        // The 12- or 24-hour choice follows the user's system setting, read through the
        // application context.
        if (DateFormat.is24HourFormat(c)) {
            sb.append(time.get(Calendar.HOUR_OF_DAY));
            // 24-hour output always includes minutes, whatever the caller asked.
            addMinutes = true;

        } else {
            int h = time.get(Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11, so midnight and noon print as 12, as in "12:30 AM".
            if (h == 0)
                h = 12;

            sb.append(h);
        }

        if (addMinutes) {
            sb.append(String.format(":%02d", time.get(Calendar.MINUTE)));
        }

        // Traces for 13:05: in 12-hour mode, addMinutes false gives "1 PM" and true gives "1:05
        // PM"; in 24-hour mode it gives "13:05".
        if (!DateFormat.is24HourFormat(c)) {
            if (addMinutes)
                sb.append(' ');
            int ampm = time.get(Calendar.AM_PM);
            sb.append(String.format("%s", (ampm == Calendar.AM) ? "AM" : "PM"));
        }

        if (withTimeZone) {
            TimeZone tz = time.getTimeZone();
            // Daylight time is checked at this instant, so the short name matches the season, such
            // as "CST" against "CDT".
            boolean isDst = tz.inDaylightTime(time.getTime());
            String timeZoneName = tz.getDisplayName(isDst, TimeZone.SHORT);
            sb.append(' ');
            sb.append(timeZoneName);
        }

        return sb.toString();
    }

    public static String dateTimeStr(Calendar time) {
        Context c = SybeMexApplication.getInstance().getApplicationContext();
        StringBuilder sb = new StringBuilder();

        // The medium date and the time follow the user's formats; these formatters use the default
        // time zone, not the calendar's zone.
        java.text.DateFormat df = DateFormat.getMediumDateFormat(c);
        sb.append(df.format(time.getTime()));
        sb.append(" ");

        df = DateFormat.getTimeFormat(c);
        sb.append(df.format(time.getTime()));
        return sb.toString();
    }

    public static String dateStr(Calendar date) {
        // Calendar.MONTH is zero-based. Fields are unpadded in month/day/year order, so month
        // index 2 and day 5 give "3/5/" followed by the year.
        int month = date.get(Calendar.MONTH)+1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        int year = date.get(Calendar.YEAR);
        return String.format("%1$d/%2$d/%3$d", month, day, year);
    }

    // Describes a View.MeasureSpec as its mode and size.
    public static String describeSpec(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        String modeStr;
        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                modeStr = "at most";
                break;
            case View.MeasureSpec.UNSPECIFIED:
                modeStr = "unspecified";
                break;
            case View.MeasureSpec.EXACTLY:
                modeStr = "exactly";
                break;
            default:
                modeStr = "";
                break;
        }
        // Example: EXACTLY with size 480 gives "exactly 480"; an unknown mode gives just a space
        // and the size.
        return String.format("%1$s %2$d", modeStr, View.MeasureSpec.getSize(measureSpec));
    }

    public static Calendar getLocalCalendar(String timeZoneName) {
        // Returns this thread's shared calendar with the zone set; its time is not reset and keeps
        // whatever the previous user on this thread set. Copy it if the value must survive another
        // call. A null name means the default zone.
        TimeZoneCalendar tzCal = (TimeZoneCalendar)localCalendar.get();
        tzCal.setTimeZoneId(timeZoneName);
        return tzCal;
    }

    public static String[] getNames(Object[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Example: an enum's values() gives the constant names; a null element throws
            // NullPointerException.
            names[i] = values[i].toString();
        }
        return names;
    }

    /**
     * Inserts a space before every character that lowercasing would change. "windSpeedUnits"
     * becomes "wind Speed Units", and a leading capital gets a space too: "WindSpeed" becomes "
     * Wind Speed".
     */
    public static String fromCamelCaseToHumanReadable(String name) {
        for (int i = 0; i < name.length(); i++)
            if (name.charAt(i) != name.toLowerCase().charAt(i)) {
                // After the insertion, index i holds the space and i+1 the capital; the i++ plus
                // the loop step move past the capital so it isn't matched again.
                name = name.substring(0, i) + " " + name.substring(i);
                // skip past the inserted space
                i++;
            }

        return name;
    }

    public static Dialog createMessageDialog(Context context, int titleId, int messageId) {
        // The caller shows the returned dialog; buildErrorDialog reuses it and replaces the OK
        // listener.
        final Dialog dialog = new Dialog(context, R.style.BaronWxDialogTheme);
        dialog.setContentView(R.layout.message_box);
        dialog.setTitle(titleId);
        TextView message = dialog.findViewById(R.id.message);
        message.setText(messageId);
        Button okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public static int getDateCode(java.util.Date date) {
        // Counts whole days since the epoch in UTC: 86,400,000 ms and 129,599,999 ms both give 1.
        // Division truncates toward zero, so moments just before the epoch also give 0.
        return (int)(date.getTime() / (24*60*60*1000));
    }

    public static Date getDateFromCode(int dateCode) {
        // Returns noon UTC of the day, so getDateCode(getDateFromCode(n)) returns n; code 1 gives
        // 36 h = 129,600,000 ms. The long literals matter: in int arithmetic, code 25 would
        // already overflow (2,160,000,000 > 2,147,483,647).
        return new Date((dateCode * 24L + 12L) * 60L * 60L * 1000L);
    }

    public static float roundToTen(float initial) {
        // Math.round rounds halves upward: 44 gives 40, 45 gives 50, and -45 gives -40.
        return Math.round(initial / 10) * 10.0f;
    }

    public static List<MenuItemAction> parseAboutMenuItems(Resources resources) {
        // parse the about submenu items
        TypedArray aboutSubmenuTitles;

        try {
            // R.array.aboutSubmenuItems is an array of references to string arrays; each
            // referenced array becomes one MenuItemAction row.
            aboutSubmenuTitles = resources.obtainTypedArray(R.array.aboutSubmenuItems);
        } catch (Resources.NotFoundException ex) {
            // Without the resource, returns an immutable empty list, so callers must not add to
            // it.
            return Collections.emptyList();
        }

        // start with an ArrayList of objects
        List<MenuItemAction> non_nav_drawer_items = new ArrayList<>(aboutSubmenuTitles.length());

        // set the non_nav_drawer_items array to the XML values
        for (int i = 0; i < aboutSubmenuTitles.length(); ++i) {
            int id = aboutSubmenuTitles.getResourceId(i, -1);
            if (id == -1) {
                // Every entry must be a resource reference; a plain value aborts the whole parse.
                throw new IllegalStateException("R.array.aboutSubmenuItems is not valid");
            }
            String[] row = resources.getStringArray(id);
            non_nav_drawer_items.add(new MenuItemAction(row));
        }

        // Releases the TypedArray once all rows are copied out.
        aboutSubmenuTitles.recycle();

        return non_nav_drawer_items;
    }

    // Sets the vertical section of the action bar into "places button" mode. In this mode, the
    // activity title is hidden and can be set via setPlacesButtonText. In this layout the
    // "places button" is always visible.
    public static View showPlacesButton(AppCompatActivity activity) {
        // The activity must have a support action bar, or this call returns null and the next line
        // throws.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setCustomView(R.layout.ab_location_button);
        // The mask limits the change to the custom-view flag and leaves the other display options
        // as they were.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        // Returns the inflated custom view so the caller can set its text and listeners.
        return actionBar.getCustomView();
    }

    // Call this when the activity no longer wants to show the places button in the vertical
    // space of the action bar.
    public static void hidePlacesButton(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Clears only the custom-view flag; the custom view stays set and reappears if the flag is
        // turned on again.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    public static void appendBold(SpannableStringBuilder builder, String text){
        // The span runs from the builder's old length to its new one, covering just the appended
        // text.
        int textStartIdx = builder.length();
        int textSize = text.length();
        int textEndIdx = textStartIdx + textSize;
        builder.append(text);
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from turning bold.
        builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), textStartIdx, textEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static Bitmap getImage(Context context, int resource_ID){
        // Decodes the raw resource bytes, giving null if they aren't a decodable image; the
        // finally block closes the stream either way.
        InputStream inputStream = context.getResources().openRawResource(resource_ID);
        try{
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            safeClose(inputStream);
        }
    }

    /**
     * Swallows the IOException from close; a null argument throws NullPointerException.
     */
    public static void safeClose(Closeable closeable){
        try {
            closeable.close();
        } catch (IOException e){
        }
    }

    public static abstract @interface NoObfuscate{};

    /**
     * Builds an HTML fragment: the title in h2, an optional byline list, then the body. All three
     * are inserted unescaped, so callers pass HTML-ready text.
     */
    public static String formatArticle(String title, String date, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("<h2>");
        sb.append(title);
        sb.append("</h2>");

        // If a date/time stamp is present, add it to the body
        if (date != null){
            sb.append("<ul class=\"byline\"><li>");
            sb.append(date);
            sb.append("</li></ul>");
        }

        sb.append(body);
        return sb.toString();
    }

    public static void setIconImage(ImageView iconView, int iconResource) {
        // Both -1 and 0 mean "no icon". INVISIBLE keeps the view's layout space, so neighbouring
        // views don't shift.
        if ((iconResource == -1) || (iconResource == 0)) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResource);
        }
    }

    // Executes a task on the provided executor.
    public static <U> void executeTask(java.util.concurrent.Executor executor, AsyncTask<U, ?, ?> task, U ... params) {
        // Runs the task on the given executor, such as a TaskGate, instead of AsyncTask's default
        // one.
        task.executeOnExecutor(executor, params);
    }

    /**
     * Downloads a config file with a conditional GET, replaces saveFile only on a 200, caches the
     * response's ETag and Last-Modified under settingsPrefix, and always records the time of the
     * check.
     */
    public static void fetchRemoteProductConfigFile(Context context, String filepath, String saveFile, String settingsPrefix) {
        try {
            URI uriRemote = URI.create(filepath);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Validators live in the "settings" preferences under settingsPrefix + ".etag" and
            // ".modified".
            String etag = settings.getString(settingsPrefix + ".etag", "");//blank default value
            String modified = settings.getString(settingsPrefix + ".modified", "");//blank default value
            HttpGet httpGet = new HttpGet(uriRemote);
            SharedPreferences.Editor editor = settings.edit();

            File path = context.getFileStreamPath("productConfig.json");
            // Whether a local copy exists decides if conditional headers are sent; without one the
            // server has to send the full body.
            boolean isRemoteLoaded = path.exists();

            Logger.dLog("BaronWx:Util", "SybeMexConfig! Checking updates", context);

            if ((etag.length() != 0) && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! ETag was set, adding to header %s", etag), context);
                httpGet.addHeader("If-None-Match", etag);
            }
            if ((modified.length() != 0) && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! Last-Modified was set, adding to header %s", modified), context);
                httpGet.addHeader("If-Modified-Since", modified);
            }

            HttpResponse response = httpClient.execute(httpGet);
            // A 304 counts as "unchanged" only when a local copy exists.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", "SybeMexConfig! Content wasn't changed", context);
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Logger.dLog("BaronWx:Util", "SybeMexConfig! Found Update", context);
                // The body goes to a temporary file first. If writeTo throws, the exception leaves
                // before the working file is deleted, so that file stays intact.
                String tmpFile = saveFile + ".tmp"; //create tmp file to write
                FileOutputStream fileOutputStream = context.openFileOutput(tmpFile, Context.MODE_PRIVATE);
                HttpEntity httpEntity = response.getEntity();
                try {
                    httpEntity.writeTo(fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }

                //
                // Now swap temp file with the working one
                //
                File newConfig = context.getFileStreamPath(tmpFile);
                File oldConfig = context.getFileStreamPath(saveFile);
                oldConfig.delete();
                // The swap happens only after the temporary file is fully written and closed.
                newConfig.renameTo(oldConfig);

                //
                // Updating cached etag and last-modified values
                //
                Header modifiedHeader = response.getLastHeader("Last-Modified");
                // Header lookup ignores case, so a server's "ETag" header matches "Etag".
                Header etagHeader = response.getLastHeader("Etag");

                if (etagHeader != null) {
                    // Update etag in shared preferences
                    editor.putString(settingsPrefix + ".etag", etagHeader.getValue());
                } else {
                    // No etag header. Clear saved value
                    editor.remove(settingsPrefix + ".etag");
                }
                if (modifiedHeader != null) {
                    // Update last-modified in shared preferences
                    editor.putString(settingsPrefix + ".modified", modifiedHeader.getValue());
                } else {
                    // No last-modified header. Clear saved value
                    editor.remove(settingsPrefix + ".modified");
                }
            }

            //
            // Updating last update time
            //
            editor.putLong(settingsPrefix + ".LastUpdate", System.currentTimeMillis());

            // LastUpdate is written after every completed request, whatever its status; commit
            // writes synchronously on the calling thread.
            editor.commit();

        } catch (Throwable x) {
            // Any failure, such as a malformed URI, a network error or a file error, is rethrown
            // unchanged through sneakyThrow, so checked exceptions like IOException reach callers
            // undeclared.
            throw sneakyThrow(x);
        }
    }

    /**
     * Same flow as fetchRemoteProductConfigFile, for the UI archive. One difference: when no local
     * "ui.zip" exists, any status below 400 replaces the file; an error status never does.
     */
    public static void fetchRemoteUIConfigFile(Context context, String filepath, String saveFile, String settingsPrefix) {
        try {
            URI uriRemote = URI.create(filepath);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String etag = settings.getString(settingsPrefix + ".etag", "");//blank default value
            String modified = settings.getString(settingsPrefix + ".modified", "");//blank default value
            HttpGet httpGet = new HttpGet(uriRemote);
            SharedPreferences.Editor editor = settings.edit();

            // The fixed name "ui.zip" decides whether conditional headers are sent.
            File path = context.getFileStreamPath("ui.zip");
            boolean isRemoteLoaded = path.exists();

            Logger.dLog("BaronWx:Util", "SybeMexConfig! Checking updates", context);

            if ((etag.length() != 0) && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! ETag was set, adding to header %s", etag), context);
                httpGet.addHeader("If-None-Match", etag);
            }
            if ((modified.length() != 0) && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", String.format("SybeMexConfig! Last-Modified was set, adding to header %s", modified), context);
                httpGet.addHeader("If-Modified-Since", modified);
            }

            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED && isRemoteLoaded) {
                Logger.dLog("BaronWx:Util", "SybeMexConfig! Content wasn't changed", context);
            } else if ((response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || !isRemoteLoaded && response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST)) {
                Logger.dLog("BaronWx:Util", "SybeMexConfig! Found Update", context);
                String tmpFile = saveFile + ".tmp"; //create tmp file to write
                FileOutputStream fileOutputStream = context.openFileOutput(tmpFile, Context.MODE_PRIVATE);
                HttpEntity httpEntity = response.getEntity();
                try {
                    // A response with no entity still produces an empty temporary file, which is
                    // then swapped in.
                    if (httpEntity != null) {
                        httpEntity.writeTo(fileOutputStream);
                    }
                } finally {
                    fileOutputStream.close();
                }

                //
                // Now swap temp file with the working one
                //
                File newConfig = context.getFileStreamPath(tmpFile);
                File oldConfig = context.getFileStreamPath(saveFile);
                oldConfig.delete();
                newConfig.renameTo(oldConfig);

                //
                // Updating cached etag and last-modified values
                //
                Header modifiedHeader = response.getLastHeader("Last-Modified");
                Header etagHeader = response.getLastHeader("Etag");

                if (etagHeader != null) {
                    // Update etag in shared preferences
                    editor.putString(settingsPrefix + ".etag", etagHeader.getValue());
                } else {
                    // No etag header. Clear saved value
                    editor.remove(settingsPrefix + ".etag");
                }
                if (modifiedHeader != null) {
                    // Update last-modified in shared preferences
                    editor.putString(settingsPrefix + ".modified", modifiedHeader.getValue());
                } else {
                    // No last-modified header. Clear saved value
                    editor.remove(settingsPrefix + ".modified");
                }
            }

            //
            // Updating last update time
            //
            editor.putLong(settingsPrefix + ".LastUpdate", System.currentTimeMillis());

            // As in fetchRemoteProductConfigFile, the check time is stored whatever the outcome,
            // and commit is synchronous.
            editor.commit();

        } catch (Throwable x) {
            throw sneakyThrow(x);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and never fails at runtime, and callers infer T as
        // RuntimeException, letting checked exceptions escape without a throws clause. The
        // RuntimeException return type lets callers write "throw sneakyThrow(x)" so the compiler
        // knows control ends there.
        throw (T) thrown;
    }

}
