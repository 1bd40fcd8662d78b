/*
 * Turns maps, org.json objects and arrays, and lists into JSON text by building the string by
 * hand. The four converters share one dispatch on value type and call one another recursively for
 * nested containers. sanitizeJsonString escapes every key and every string value. Entries appear
 * in the iteration order of the source container, keys and values are separated by " : ", and null
 * entries are dropped along with their keys.
 */
package com.sybemex.forecastsdk.controllers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON text by string concatenation. Null values are skipped, JSON nulls are written as
 * null, and values of any type not listed below are written as their escaped text.
 */
class JsonConversion {

    /**
     * Each key goes through sanitizeJsonString, so a null key makes String.replace throw. For a
     * map holding a=1, b=null and c="x", iterated in that order, the result is {"a" : 1,"c" :
     * "x"}.
     */
    public static String hashMapToString(HashMap<String, Object> map) {

        String jsonString = "{";

        Iterator<String> iterator = map.keySet().iterator();

        while (iterator.hasNext()) {

            String key = iterator.next();
            Object value = map.get(key);

            // A comma goes before each written value but the first, so skipped nulls leave none.
            if (value != null) {

                // A length above 1 means something has already been written after the opening
                // brace, so a comma is needed.
                if (jsonString.length() > 1) {
                    jsonString += ",";
                }

                jsonString += "\"" + sanitizeJsonString(key) + "\" : ";

                // JSONArray is tested before List, so an array is always handled by
                // jsonArrayToString. The remaining branches follow the same order in all four
                // converters.
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    jsonString += jsonArrayToString(array);
                } else if (value instanceof List) {
                    List list = (List) value;
                    jsonString += listToString(list);
                } else if (value instanceof JSONObject) {
                    JSONObject object = (JSONObject) value;
                    jsonString += jsonObjectToString(object);
                } else if (value instanceof HashMap) {
                    HashMap object = (HashMap) value;
                    jsonString += hashMapToString(object);
                } else if (value instanceof String) {
                    String string = (String) value;
                    jsonString += "\"";
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (value instanceof Boolean || value instanceof Number) {
                    jsonString += value.toString();
                } else if (value == JSONObject.NULL) {
                    jsonString += "null";
                } else {
                    jsonString += "\"" + sanitizeJsonString(value.toString()) + "\"";
                }
            }
        }

        jsonString += "}";

        return jsonString;
    }

    public static String jsonArrayToString(JSONArray value) {

        String jsonString = "[";
        int count = 0;

        // A List's size is used when the argument is one; otherwise the JSONArray length is used.
        if (value instanceof List) {
            count = ((List) value).size();
        } else {
            count = value.length();
        }

        // Element order is kept. For the array [1, null, "a"] the null is left out, giving
        // [1,"a"].
        for (int i = 0; i < count; i++) {

            // An element that throws on get stays null and is skipped.
            Object arrayValue = null;
            try {
                arrayValue = value.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Null elements are left out; a comma goes before each written element but the first.
            if (arrayValue != null) {
                if (jsonString.length() > 1) {
                    jsonString += ",";
                }

                if (arrayValue instanceof JSONArray) {
                    JSONArray array = (JSONArray) arrayValue;
                    jsonString += jsonArrayToString(array);
                } else if (arrayValue instanceof List) {
                    List list = (List) arrayValue;
                    jsonString += listToString(list);
                } else if (arrayValue instanceof JSONObject) {
                    JSONObject object = (JSONObject) arrayValue;
                    jsonString += jsonObjectToString(object);
                } else if (arrayValue instanceof HashMap) {
                    HashMap object = (HashMap) arrayValue;
                    jsonString += hashMapToString(object);
                } else if (arrayValue instanceof String) {
                    String string = (String) arrayValue;
                    jsonString += "\"";
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (arrayValue instanceof Boolean || arrayValue instanceof Number) {
                    jsonString += arrayValue.toString();
                } else if (arrayValue == JSONObject.NULL) {
                    jsonString += "null";
                } else {
                    jsonString += "\"" + sanitizeJsonString(arrayValue.toString()) + "\"";
                }

            }
        }

        jsonString += "]";
        return jsonString;
    }

    public static String jsonObjectToString(JSONObject object) {

        String jsonString = "{";

        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            Object value = null;
            // A key whose get throws keeps a null value, and the whole key is then left out of the
            // output.
            try {
                value = object.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (value != null) {

                if (jsonString.length() > 1) {
                    jsonString += ",";
                }

                jsonString += "\"" + sanitizeJsonString(key) + "\" : ";

                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    jsonString += jsonArrayToString(array);
                } else if (value instanceof List) {
                    List list = (List) value;
                    jsonString += listToString(list);
                } else if (value instanceof JSONObject) {
                    JSONObject obj = (JSONObject) value;
                    jsonString += jsonObjectToString(obj);
                } else if (value instanceof HashMap) {
                    HashMap obj = (HashMap) value;
                    jsonString += hashMapToString(obj);
                } else if (value instanceof String) {
                    String string = (String) value;
                    jsonString += "\"";
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (value instanceof Boolean || value instanceof Number) {
                    jsonString += value.toString();
                } else if (value == JSONObject.NULL) {
                    jsonString += "null";
                } else {
                    jsonString += "\"" + sanitizeJsonString(value.toString()) + "\"";
                }
            }
        }

        jsonString += "}";

        return jsonString;
    }

    /**
     * Same rules as jsonArrayToString: nulls are left out and strings are escaped.
     */
    public static String listToString(List list) {

        String jsonString = "[";

        int c = list.size();
        for (int i = 0; i < c; i++) {

            Object listVal = list.get(i);

            if (listVal != null) {

                if (jsonString.length() > 1) {
                    jsonString += ",";
                }

                if (listVal instanceof JSONArray) {
                    JSONArray array = (JSONArray) listVal;
                    jsonString += jsonArrayToString(array);
                } else if (listVal instanceof List) {
                    List l = (List) listVal;
                    jsonString += listToString(l);
                } else if (listVal instanceof JSONObject) {
                    JSONObject object = (JSONObject) listVal;
                    jsonString += jsonObjectToString(object);
                } else if (listVal instanceof HashMap) {
                    HashMap object = (HashMap) listVal;
                    jsonString += hashMapToString(object);
                } else if (listVal instanceof String) {
                    String string = (String) listVal;
                    jsonString += "\"";
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (listVal instanceof Boolean || listVal instanceof Number) {
                    jsonString += listVal.toString();
                } else if (listVal == JSONObject.NULL) {
                    jsonString += "null";
                } else {
                    jsonString += "\"" + sanitizeJsonString(listVal.toString()) + "\"";
                }

            }
        }

        jsonString += "]";

        return jsonString;
    }

    /**
     * Escapes backslashes, double quotes and control characters, the last as four-digit hex
     * escapes; for example a"b becomes a\"b.
     */
    public static String sanitizeJsonString(String string) {

        // Backslashes first, so the escapes added after them are not escaped again
        string = string.replace("\\", "\\\\").replace("\"", "\\\"");
        for (char c = 0; c < 0x20; c++) {
            string = string.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
        }

        return string;
    }
}
