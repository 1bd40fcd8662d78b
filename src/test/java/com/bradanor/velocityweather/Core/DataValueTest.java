/*
 * Checks DataValue conversion and its metric/imperial pairing. getValue takes a metric unit and an
 * imperial unit and returns the value in whichever one SDKConfiguration's metric flag selects, so
 * passing one unit twice forces that unit. An unknown unit symbol leaves the value as given, and a
 * unit of another kind throws IllegalArgumentException. The After method puts the flag back to
 * imperial, because one test turns metric on.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class DataValueTest {

    @After
    public void imperial() {
        SDKConfiguration.setMetric(false);
    }

    @Test
    public void convertsTemperatureSpeedDistanceAndPressure() {
        // 21.1111 × 9/5 + 32 = 69.99998, hence the 1e-3 tolerance.
        assertEquals(70.0, new DataValue(21.1111, Units.Celsius).getValue(Units.Fahrenheit, Units.Fahrenheit), 1e-3);
        // -40 is where both scales meet, so the result is exact.
        assertEquals(-40.0, new DataValue(-40, Units.Fahrenheit).getValue(Units.Celsius, Units.Celsius), 1e-9);
        assertEquals(0.0, new DataValue(273.15, Units.Kelvin).getValue(Units.Celsius, Units.Celsius), 1e-9);
        assertEquals(62.1371, new DataValue(100, Units.KilometerPerHour).getValue(Units.MilePerHour, Units.MilePerHour), 1e-3);
        assertEquals(18.52, new DataValue(10, Units.Knot).getValue(Units.KilometerPerHour, Units.KilometerPerHour), 1e-9);
        assertEquals(36.0, new DataValue(10, Units.MeterPerSecond).getValue(Units.KilometerPerHour, Units.KilometerPerHour), 1e-9);
        assertEquals(1.0, new DataValue(1609.344, Units.Meter).getValue(Units.Mile, Units.Mile), 1e-9);
        assertEquals(1.0, new DataValue(25.4, Units.Millimeter).getValue(Units.Inch, Units.Inch), 1e-9);
        // 1013.25 hPa is about 29.92 inHg; the tolerance absorbs the rounded factor.
        assertEquals(29.9213, new DataValue(1013.25, Units.Hectopascal).getValue(Units.InchOfMercury, Units.InchOfMercury), 1e-3);
        assertEquals(40.0, new DataValue(40, Units.Percent).getValue(Units.Percent, Units.Percent), 1e-9);
        // a value the server sent without known units stays as sent
        assertEquals(7.0, new DataValue(7, Units.fromSymbol("furlongs")).getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
    }

    @Test
    public void metricAndImperialPairFollowsTheUnitSystem() {
        DataValue temperature = new DataValue(20, Units.fromSymbol("C"));
        DataValue wind = new DataValue(10, Units.fromSymbol("kt"));
        // Imperial by default: 20 × 9/5 + 32 = 68°F, and 10 kt × 1.15078 ≈ 11.51 mph.
        assertEquals(68.0, temperature.getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        assertEquals("68\u00b0F", temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        assertEquals(11.5078, wind.getValue(Units.KilometerPerHour, Units.MilePerHour), 1e-3);

        // Global switch; every following call takes the metric unit of its pair.
        SDKConfiguration.setMetric(true);
        assertEquals("20\u00b0C", temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        // 10 kt × 1.852 = 18.52 km/h.
        assertEquals(18.52, wind.getValue(Units.KilometerPerHour, Units.MilePerHour), 1e-9);
        // Naming one unit for both slots still gives Fahrenheit whatever the flag.
        assertEquals(68.0, temperature.getValue(Units.Fahrenheit, Units.Fahrenheit), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnitsOfAnotherKind() {
        new DataValue(20, Units.Celsius).getValue(Units.MilePerHour, Units.MilePerHour);
    }
}
