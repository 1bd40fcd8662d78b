package com.sybemex.forecastsdk.controllers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON text by string concatenation. Null values are skipped, and values of any type not
 * listed below are skipped after their key is written.
 */
class JsonConversion {

    /**
     * Map entries follow the HashMap's iteration order. An empty map gives "{}".
     */
    public static String hashMaptToString(HashMap<String, Object> map) {

        String jsonString = "{";

        Iterator<String> iterator = map.keySet().iterator();

        while (iterator.hasNext()) {

            String key = iterator.next();
            Object value = map.get(key);

            // A null value that is not last still has the preceding comma, and a null last value
            // leaves a trailing comma before the closing brace.
            if (value != null) {

                jsonString += "\"" + key + "\" : ";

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
                    jsonString += hashMaptToString(object);
                } else if (value instanceof String) {
                    String string = (String) value;
                    jsonString += "\"";
                    // Object values have double quotes escaped; strings in arrays and lists are
                    // written without escaping.
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (value instanceof Boolean) {
                    jsonString += ((Boolean) value).toString();
                } else if (value instanceof Number) {
                    jsonString += ((Number) value).toString();
                }

                // The comma is keyed to whether more keys follow, not whether more non-null values
                // follow.
                if (iterator.hasNext()) {
                    jsonString += ",";
                }
            }
        }

        jsonString += "}";

        return jsonString;
    }

    public static String jsonArrayToString(JSONArray value) {

        String jsonString = "[";
        int count = 0;

        // Sizes the array as a List when it also implements List, otherwise by its JSON length.
        if (value instanceof List) {
            count = ((List) value).size();
        } else {
            count = value.length();
        }

        for (int i = 0; i < count; i++) {

            // An element that throws on get stays null and is skipped, but the comma rule still
            // counts its index.
            Object arrayValue = null;
            try {
                arrayValue = value.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Null elements are left out, so a null last element leaves a trailing comma.
            if (arrayValue != null) {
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
                    jsonString += hashMaptToString(object);
                } else if (arrayValue instanceof String) {
                    String string = (String) arrayValue;
                    jsonString += "\"";
                    // Array strings are written raw, so embedded quotes or backslashes are not
                    // escaped.
                    jsonString += string;
                    jsonString += "\"";
                } else if (arrayValue instanceof Boolean) {
                    jsonString += ((Boolean) arrayValue).toString();
                } else if (arrayValue instanceof Number) {
                    jsonString += ((Number) arrayValue).toString();
                }

                if (i < count - 1) {
                    jsonString += ",";
                }

            }
        }

        jsonString += "]";
        return jsonString;
    }

    public static String jsonObjectToString(JSONObject object) {

        String jsonString = "{";

        // Keys follow JSONObject's iteration order; an empty object gives "{}".
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {

            String key = keys.next();
            Object value = null;
            try {
                value = object.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (value != null) {

                jsonString += "\"" + key + "\" : ";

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
                    jsonString += hashMaptToString(obj);
                } else if (value instanceof String) {
                    String string = (String) value;
                    jsonString += "\"";
                    jsonString += sanitizeJsonString(string);
                    jsonString += "\"";
                } else if (value instanceof Boolean) {
                    jsonString += ((Boolean) value).toString();
                } else if (value instanceof Number) {
                    jsonString += ((Number) value).toString();
                }

                if (keys.hasNext()) {
                    jsonString += ",";
                }
            }
        }

        jsonString += "}";

        return jsonString;
    }

    /**
     * Same rules as jsonArrayToString: nulls are left out, strings are not escaped, and the comma
     * depends on the index.
     */
    public static String listToString(List list) {

        String jsonString = "[";

        int c = list.size();
        for (int i = 0; i < c; i++) {

            Object listVal = list.get(i);

            if (listVal != null) {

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
                    jsonString += hashMaptToString(object);
                } else if (listVal instanceof String) {
                    String string = (String) listVal;
                    jsonString += "\"";
                    jsonString += string;
                    jsonString += "\"";
                } else if (listVal instanceof Boolean) {
                    jsonString += ((Boolean) listVal).toString();
                } else if (listVal instanceof Number) {
                    jsonString += ((Number) listVal).toString();
                }

                if (i < c - 1) {
                    jsonString += ",";
                }

            }
        }

        jsonString += "]";

        return jsonString;
    }

    /**
     * Backslashes, newlines and control characters pass through unchanged; for example a"b becomes
     * a\"b.
     */
    public static String sanitizeJsonString(String string) {

        // Only double quotes are escaped
        string = string.replace("\"", "\\\"");

        return string;
    }
}
