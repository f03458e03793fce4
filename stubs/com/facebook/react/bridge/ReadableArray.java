package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for React Native (a JavaScript host): a JavaScript array handed to a native method.
 */
public class ReadableArray {
    private final JSONArray array;

    public ReadableArray(JSONArray array) {
        this.array = array;
    }

    public int size() {
        return array.length();
    }

    public ReadableMap getMap(int index) {
        Object value = array.opt(index);
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("Item " + index + " holds " + value + ", not a map");
        }
        return new ReadableMap((JSONObject) value);
    }
}
