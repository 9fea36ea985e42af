package com.seldanix.sdk.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of values with typed getters and JSON conversion
 */
public final class JsonArray extends ArrayList<Object> {

    public JsonArray() {
    }

    /**
     * Copies the given strings as the initial elements.
     */
    public JsonArray(List<String> values) {
        super(values);
    }

    public static JsonArray fromString(String jsonStr) throws InvalidJsonException {
        try {
            return fromJson(new JSONArray(jsonStr));
        } catch (JSONException | NullPointerException e) {
            throw new InvalidJsonException(e);
        }
    }

    /**
     * Nested objects become Pack and nested arrays become JsonArray, recursively, so the typed
     * getters work at any depth.
     */
    public static JsonArray fromJson(JSONArray jsonArray) throws InvalidJsonException {
        try {
            JsonArray array = new JsonArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);
                if (value instanceof JSONObject) {
                    array.add(Pack.fromJson((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    array.add(fromJson((JSONArray) value));
                } else {
                    array.add(value);
                }
            }
            return array;
        } catch (JSONException e) {
            throw new InvalidJsonException(e);
        }
    }

    /**
     * Casts directly. An element of another type throws ClassCastException, and an index out of
     * range throws IndexOutOfBoundsException.
     */
    public final Pack getPack(int index) {
        return (Pack) get(index);
    }

    public final String getString(int index) {
        return (String) get(index);
    }

    /**
     * Renders this list as JSON text, converting nested packs and lists too
     */
    public final String toJson() {
        return toJsonArray().toString();
    }

    private JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        for (Object value : this) {
            if (value instanceof Pack) {
                // Nested lists go through toJsonArray rather than toJson, which returns text, so
                // they stay arrays in the output.
                array.put(((Pack) value).toJson());
            } else if (value instanceof JsonArray) {
                array.put(((JsonArray) value).toJsonArray());
            } else {
                array.put(value);
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return toJson();
    }
}
