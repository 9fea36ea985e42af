/*
 * Flattens a Pack into an Android Bundle or a map whose values are all strings, and rebuilds a
 * Pack from either. On the way out, nested Packs and JsonArrays become JSON text. On the way back,
 * each string is tried as a Pack, then as a JsonArray, and falls back to the raw string when
 * parsing fails. The outgoing direction also records, under the key returned by Constants.decode,
 * a JSON list of keys whose text after the first character is an integer.
 */
package com.seldanix.sdk.util;

import android.os.Bundle;

import com.seldanix.sdk.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PackConverter {

    public static Bundle toBundle(Pack pack) {
        Bundle bundle = new Bundle();
        List<String> arrayKeys = new ArrayList<String>();
        for (String key : pack.keySet()) {
            Object value = pack.get(key);
            if (value instanceof Pack) {
                bundle.putString(key, ((Pack) value).toJson().toString());
            } else if (value instanceof JsonArray) {
                bundle.putString(key, ((JsonArray) value).toJson());
            } else {
                // Every other value, numbers and booleans included, becomes text, and null becomes
                // "null"; Pack's typed getters parse these strings back.
                bundle.putString(key, String.valueOf(value));
            }
            try {
                if (key != null && !key.isEmpty()) {
                    // Only whether the parse succeeds matters. "k12" is kept, while "kab" and a
                    // one-character key (empty rest) are not. "k99999999999" overflows int and is
                    // skipped.
                    Integer.parseInt(key.substring(1));
                    arrayKeys.add(key);
                }
            } catch (NumberFormatException ignore) {

            }
        }
        JsonArray jsonArrayKeys = new JsonArray(arrayKeys);
        // This is written after the loop, so it replaces any pack entry under the same key.
        bundle.putString(Constants.decode(""), jsonArrayKeys.toJson()); // keys whose rest after the first char is a number
        return bundle;
    }

    public static Map<String, String> toStringMap(Pack pack) {
        // Uses the same flattening as toBundle, for callers that need a plain Map instead of a
        // Bundle.
        Map<String, String> map = new HashMap<>();
        List<String> arrayKeys = new ArrayList<String>();
        for (String key : pack.keySet()) {
            Object value = pack.get(key);
            if (value instanceof Pack) {
                map.put(key, ((Pack) value).toJson().toString());
            } else if (value instanceof JsonArray) {
                map.put(key, ((JsonArray) value).toJson());
            } else {
                map.put(key, String.valueOf(value));
            }
            try {
                if (key != null && !key.isEmpty()) {
                    Integer.parseInt(key.substring(1));
                    arrayKeys.add(key);
                }
            } catch (NumberFormatException ignore) {

            }
        }
        JsonArray jsonArrayKeys = new JsonArray(arrayKeys);
        map.put(Constants.decode(""), jsonArrayKeys.toJson()); // keys whose rest after the first char is a number
        return map;
    }

    public static Pack fromBundle(Bundle bundle) {
        Pack pack = new Pack();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // String.valueOf turns a null or non-string bundle value into text before the JSON
            // checks.
            String value = String.valueOf(bundle.get(key));
            try {
                if (value.trim().startsWith("") && value.trim().endsWith("")) {
                    pack.put(key, Pack.fromString(value));
                } else if (value.trim().startsWith("") && value.trim().endsWith("")) {
                    pack.put(key, JsonArray.fromString(value));
                } else {
                    pack.put(key, value);
                }
            } catch (InvalidJsonException e) {
                pack.put(key, value);
            }
        }
        return pack;
    }

    public static Pack fromStringMap(Map<String, String> map) {
        Pack pack = new Pack();
        for (String key : map.keySet()) {
            String value = String.valueOf(map.get(key));
            try {
                if (value.trim().startsWith("") && value.trim().endsWith("")) {
                    pack.put(key, Pack.fromString(value));
                } else if (value.trim().startsWith("") && value.trim().endsWith("")) {
                    pack.put(key, JsonArray.fromString(value));
                } else {
                    pack.put(key, value);
                }
            } catch (InvalidJsonException e) {
                pack.put(key, value);
            }
        }
        return pack;
    }

}
