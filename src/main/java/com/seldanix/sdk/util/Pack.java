/*
 * Holds string-keyed values and reads them back through lenient typed getters that return a
 * default for an absent or null entry. fromString parses text and hands the JSONObject to
 * fromJson, which turns nested objects into nested Packs and arrays into JsonArray; toJson
 * reverses the walk. Values held as strings, such as those restored by PackConverter, are parsed
 * by the numeric and boolean getters.
 */
package com.seldanix.sdk.util;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.log.SeldaNixLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map of values with typed getters and JSON conversion
 */
@SuppressWarnings("unused")
public final class Pack extends HashMap<String, Object> {

    public Pack() {
    }

    public Pack(Map<String, Object> stringObjectMap) {
        super(stringObjectMap);
    }

    /**
     * Both JSONException and NullPointerException are rethrown as InvalidJsonException.
     */
    public static Pack fromString(String jsonStr) throws InvalidJsonException {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return fromJson(jsonObject);
        } catch (JSONException | NullPointerException e) {
            throw new InvalidJsonException(e);
        }

    }

    public static Pack fromJson(JSONObject jsonObject) throws InvalidJsonException {
        try {
            Pack pack = new Pack();
            // The iterator is raw, so each key is cast to String; JSONObject.NULL values fall to
            // the last branch and are stored as they are.
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object value = jsonObject.get(key);
                if (value instanceof JSONObject) {
                    pack.put(key, fromJson((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    pack.put(key, JsonArray.fromJson((JSONArray) value));
                } else {
                    pack.put(key, value);
                }
            }
            return pack;
        } catch (JSONException | NullPointerException e) {
            throw new InvalidJsonException(e);
        }
    }

    public final String getString(String key, String defaultValue) {
        Object o = this.get(key);
        if (o == null) {
            return defaultValue;
        }
        // A non-string value triggers a warning but is still returned as text, so Integer 5 gives
        // "5". There is no warning when the key equals the Constants.decode result and the value
        // renders as "0".
        if (!(o instanceof String) &&
                !(key.equals(Constants.decode("")) && o.toString().equals("0"))) {
            SeldaNixLogger.warn("attempt to use getString on non-string value. key=" + key + " string.valueOf(value): " + o);
        }
        return String.valueOf(o);
    }

    public final int getInt(String key, int defaultValue) {
        Object o = this.get(key);
        if (o == null) {
            return defaultValue;
        }
        // "42" parses to 42, and a non-numeric string throws NumberFormatException. Other values
        // must be Integer, since a Long fails the cast.
        if (o instanceof String) {
            return Integer.parseInt((String) o);
        }
        return (Integer) o;
    }

    /**
     * An absent key gives 0. Any Number goes through longValue, so a Double 3.9 gives 3.
     */
    public final long getLong(String key) {
        Object o = this.get(key);
        if (o == null) {
            return 0;
        }
        if (o instanceof String) {
            return Long.parseLong((String) o);
        }
        return ((Number) o).longValue();
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Object o = this.get(key);
        if (o == null) {
            return defaultValue;
        }
        // Only "true", in any case, parses to true, so "yes" gives false, not the default.
        if (o instanceof String) {
            return Boolean.parseBoolean((String) o);
        }
        return (Boolean) o;
    }

    public final Pack getPack(String key, Pack defaultValue) {
        Object pack = this.get(key);
        if (pack == null) {
            return defaultValue;
        }

        // An empty string counts as absent and gets the default.
        if (pack instanceof String && ((String) pack).length() == 0) {
            return defaultValue;
        }

        try {
            // Any other type throws ClassCastException, which is caught below, so the method
            // returns null rather than the default.
            return (Pack) pack;
        } catch (Exception e) {
            SeldaNixLogger.error("getPack raised ClassCastException. key is " + key + " value is " + pack);
            return null;
        }
    }

    public final JsonArray getListPack(String key) {
        Object listPack = this.get(key);
        // There is no default here: absence and a wrong type both give null.
        if (listPack == null) {
            return null;
        }
        try {
            return (JsonArray) listPack;
        } catch (Exception e) {
            SeldaNixLogger.error("getListPack raised ClassCastException. key is " + key + " value is " + listPack);
            return null;
        }
    }

    public final void putInt(String key, int value) {
        this.put(key, value);
    }

    public final void putLong(String key, long value) {
        this.put(key, value);
    }

    public final void putBoolean(String key, boolean value) {
        this.put(key, value);
    }

    /**
     * Converts this pack into a JSONObject, converting nested packs and lists too
     */
    public final JSONObject toJson() {
        JSONObject object = new JSONObject();
        Set<String> keys = this.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            Object val = this.get(key);
            // A JSONException for one key is logged and that key is skipped, so the rest of the
            // pack still converts.
            try {
                if (val instanceof Pack) {
                    Pack packVal = (Pack) val;
                    object.put(key, packVal.toJson());
                } else if (val instanceof JsonArray) {
                    object.put(key, ((JsonArray) val).toJson());
                } else {
                    object.put(key, val);
                }
            } catch (JSONException e) {
                SeldaNixLogger.warn(null, "Error rendering json string from pack");
            }
        }
        return object;
    }
}
