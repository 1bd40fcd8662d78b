/*
 * load fills the table from resources, and any later call replaces it; get then serves lookups
 * without touching resources. Readers see either the earlier table or a complete new one, because
 * the new table is built locally and published through the volatile field.
 */
package com.bradanor.mobilemet.utils.weather;

import android.content.res.Resources;
import android.util.SparseArray;

import com.bradanor.mobilemet.R;

/**
 * Maps weather codes to the app's day and night drawables. The table is the string array
 * R.array.weatherImageTable, items "code,dayDrawable,nightDrawable"; code 0 is the image of any
 * code not listed.
 */
public class WeatherImageLookupTable {

    public static class WeatherImageIds {
        public final int dayImageId;
        public final int nightImageId;

        WeatherImageIds(int dayImageId, int nightImageId) {
            this.dayImageId = dayImageId;
            this.nightImageId = nightImageId;
        }

        public int getImageId(boolean daylight) {
            return daylight ? dayImageId : nightImageId;
        }
    }

    private static volatile SparseArray<WeatherImageIds> table;

    public static void load(Resources resources, String packageName) {
        SparseArray<WeatherImageIds> newTable = new SparseArray<>();
        for (String item : resources.getStringArray(R.array.weatherImageTable)) {
            String[] parts = item.split(",");
            // An item "5,dayName,nightName" maps code 5 to those drawables. getIdentifier gives 0
            // for a name with no drawable, and an item with fewer than three parts or a
            // non-numeric code throws.
            newTable.put(Integer.parseInt(parts[0].trim()), new WeatherImageIds(
                    resources.getIdentifier(parts[1].trim(), "drawable", packageName),
                    resources.getIdentifier(parts[2].trim(), "drawable", packageName)));
        }
        table = newTable;
    }

    public static boolean isLoaded() {
        return table != null;
    }

    /**
     * Must only be called after load. A code that is not listed falls back to code 0, and null
     * comes back when 0 is not listed either.
     */
    public static WeatherImageIds get(int code) {
        return table.get(code, table.get(0));
    }
}
