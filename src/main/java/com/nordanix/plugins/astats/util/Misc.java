/*
 * Static helpers that fill JSON objects and maps only when a value is present, strip empty values
 * out of JSON trees, and turn Bundles and JSON into plain Java maps and lists. cleanObject and
 * cleanArray call each other for nested values: objects drop empty entries, while arrays keep
 * their length and put JSONObject.NULL in place of empty ones. toSimpleJavaTypes walks any nesting
 * of supported types and rebuilds it as HashMap, ArrayList, String, Number and Boolean values,
 * with JSON null as null.
 */
package com.nordanix.plugins.astats.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Misc {

    private Misc() {
    }

    /**
     * A JSONException from put, such as for a non-finite number, is rethrown as an unchecked
     * IllegalArgumentException so callers need no try block.
     */
    public static void putIf(JSONObject obj, boolean cond, String key, Object val) {
        if (cond) {
            try {
                obj.put(key, val);
            } catch (JSONException e) {
                throw new IllegalArgumentException("val", e);
            }
        }
    }

    public static void putIfNotEmpty(JSONObject obj, String key, String val) {
        // TextUtils.isEmpty is true for null and for "", so both leave the object unchanged.
        putIf(obj, !TextUtils.isEmpty(val), key, val);
    }

    public static void putIfNotNull(JSONObject obj, String key, Integer val) {
        putIf(obj, val != null, key, val);
    }

    public static void putIf(Map<String, Object> map, boolean cond, String key, Object val) {
        if (cond) {
            map.put(key, val);
        }
    }

    /**
     * The ? super String bound lets this accept a Map<String, String> as well as a Map<String,
     * Object>.
     */
    public static void putIfNotEmpty(Map<String, ?super String> map, String key, String val) {
        if (!TextUtils.isEmpty(val)) {
            map.put(key, val);
        }
    }

    public static void putIfNotNull(Map<String, Object> map, String key, Integer val) {
        putIf(map, val != null, key, val);
    }

    public static void putAll(Map<String, Object> map, Map<String, ? extends Object> otherMap) {
        // A null source map adds nothing.
        if (otherMap != null) {
            map.putAll(otherMap);
        }
    }

    // Recursively cleans the array; empty strings, objects and arrays become JSONObject.NULL.
    public static JSONArray cleanArray(JSONArray arr) throws JSONException {
        JSONArray ret = new JSONArray();
        int length = arr.length();
        for (int i = 0; i < length; i++) {
            Object val = arr.opt(i);
            if (val == null) {
                // A Java null element becomes JSONObject.NULL; an element that already is
                // JSONObject.NULL falls to the last branch and is kept as it is.
                ret.put(JSONObject.NULL);
            } else if (val instanceof JSONObject) {
                JSONObject object = cleanObject((JSONObject) val);
                Object o = object;
                // Cleaning can empty a non-empty object, e.g. {"a":""} becomes {} and is then
                // stored as NULL.
                if (object.length() <= 0) {
                    o = JSONObject.NULL;
                }
                ret.put(o);
            } else if (val instanceof JSONArray) {
                JSONArray nested = (JSONArray) val;
                // Length is tested before cleaning, so a non-empty array is never replaced even if
                // all its entries turn into NULL: [[""]] becomes [[null]].
                ret.put(nested.length() > 0
                        ? cleanArray(nested)
                        : JSONObject.NULL);
            } else if (val instanceof String) {
                String s = (String) val;
                Object o = s;
                if (s.length() <= 0) {
                    o = JSONObject.NULL;
                }
                ret.put(o);
            } else {
                ret.put(val);
            }
        }
        return ret;
    }

    // Recursively copies the object, dropping null values and empty strings, objects and arrays.
    public static JSONObject cleanObject(JSONObject obj) throws JSONException {
        JSONObject ret = new JSONObject();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // isNull is true for JSONObject.NULL values, so those keys are dropped.
            if (!obj.isNull(key)) {
                Object val = obj.get(key);
                if (val instanceof String) {
                    String s = (String) val;
                    if (s.length() > 0) {
                        ret.put(key, s);
                    }
                } else if (val instanceof JSONObject) {
                    JSONObject clone = cleanObject((JSONObject) val);
                    if (clone.length() > 0) {
                        ret.put(key, clone);
                    }
                } else if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    // As in cleanArray, emptiness is tested before cleaning:
                    // {"a":"","b":{"c":""},"d":[""],"e":0} becomes {"d":[null],"e":0}.
                    if (arr.length() > 0) {
                        JSONArray clone = cleanArray(arr);
                        ret.put(key, clone);
                    }
                } else {
                    ret.put(key, val);
                }
            }
        }
        return ret;
    }

    public static Map<String, Object> toMap(Bundle bundle) {
        // The cast holds because a Bundle always converts to a HashMap; a null argument returns
        // null.
        return (Map<String, Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    private static Object toSimpleJavaTypes(Object val) {
        Object ret;

        // JSONObject.NULL, a JSON null, becomes null.
        if ((val == null) || (val instanceof String) || (val instanceof Number) || (val instanceof Boolean)) {
            ret = val;
        } else if (val == JSONObject.NULL) {
            ret = null;
        } else if ((val instanceof CharSequence) || (val instanceof Character)) {
            // Other CharSequences and a Character become a String, e.g. 'x' becomes "x".
            ret = val.toString();
        } else if (val instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ret = list;
            for (Object v : (Iterable) val) {
                list.add(toSimpleJavaTypes(v));
            }
        } else if (val.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            ret = list;
            int length = Array.getLength(val);
            for (int i = 0; i < length; i++) {
                Object v = Array.get(val, i);
                list.add(toSimpleJavaTypes(v));
            }
        } else if (val instanceof Bundle) {
            Map<String, Object> map = new HashMap<>();
            Bundle bundle = (Bundle) val;
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                map.put(key, toSimpleJavaTypes(v));
            }
            ret = map;
        } else if (val instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ret = list;
            JSONArray jsonArray = (JSONArray) val;
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(toSimpleJavaTypes(jsonArray.opt(i)));
            }
        } else if (val instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject jsonObject = (JSONObject) val;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
            }
            ret = map;
        } else {
            // Any other type, such as a Parcelable other than a Bundle, stops the whole
            // conversion.
            throw new IllegalArgumentException(String.format("Unsupported type %s", val.getClass()));
        }
        return ret;
    }
}
