/*
 * Checks that a METAR report's weather code picks a day and a night drawable, and that an unknown
 * or missing code picks the default image for both.
 */
package com.bradanor.mobilemet.utils.weather;

import static org.junit.Assert.assertEquals;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.webapi.BaronTextProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WeatherImageLookupTableTest {

    @Test
    public void aReportsWeatherCodeGivesItsDayAndNightImagesAndUnknownCodesTheDefault() {
        BaronTextProducts.Metar.Report report = new BaronTextProducts.Metar.Report();
        report.weather_code = new BaronTextProducts.WeatherCode();
        report.weather_code.value = "1";
        // The wrapper reads the report each time getWeatherImages is called, so the test changes
        // the code on the same report below without building a new wrapper.
        Util.MetarWrapper metar = new Util.MetarWrapper(report, Util.METRIC_UNITS_CONVERSION, Calendar.getInstance());
        assertEquals(R.drawable.wx_clear, metar.getWeatherImages().getImageId(true));
        assertEquals(R.drawable.wx_night, metar.getWeatherImages().getImageId(false));

        // Code 99 has no entry in the table.
        report.weather_code.value = "99";
        assertEquals(R.drawable.wx_unknown, metar.getWeatherImages().dayImageId);
        // A null weather code also gives the default rather than throwing.
        report.weather_code = null;
        assertEquals(R.drawable.wx_unknown, metar.getWeatherImages().nightImageId);
    }
}
