/*
 * Plain data holders for weather text reports: values with their units, temperature companions,
 * wind, weather codes and issue times, grouped into METAR and hourly forecast reports.
 */
package com.bradanor.webapi;

import java.util.Date;

/** Baron text products (METAR reports, NDFD hourly forecasts) as the app reads them. */
public class BaronTextProducts {

    /** A value with its units; values below -1000 mean no data. */
    public static class Val {
        public float value;
        public String units;
    }

    /**
     * value holds the temperature in the given units; dew point, heat index and wind chill sit
     * beside it as bare floats.
     */
    public static class TemperatureVal extends Val {
        public float dew_point;
        public float heat_index;
        public float wind_chill;
    }

    /**
     * Does not extend Val, so the speed carries its own units field and the direction is a whole
     * number.
     */
    public static class WindVal {
        public int dir;
        public float speed;
        public String speed_units;
    }

    public static class XmlDate extends Date {
        public XmlDate(long time) {
            super(time);
        }
    }

    public static class WeatherCode {
        public String value;
        public String text;
    }

    public static class Metar {
        /**
         * Any of these fields may be left null; read each one after a null check.
         */
        public static class Report {
            public boolean daylight;
            public TemperatureVal temperature;
            public Val relative_humidity;
            public Val pressure;
            public Val visibility;
            public XmlDate issuetime;
            public WindVal wind;
            public WeatherCode weather_code;
        }
    }

    public static class NDFDHourly {
        public static class Report {
            public Val relative_humidity;
            public WindVal wind;
        }
    }
}
