package com.facebook.react.bridge;

import org.json.JSONObject;

/**
 * Stand-in for React Native (a JavaScript host): a JavaScript object handed to a native method.
 * A getter throws when its key is missing or holds another type.
 */
public class ReadableMap {
    private final JSONObject map;

    public ReadableMap(JSONObject map) {
        this.map = map;
    }

    public boolean hasKey(String name) {
        return map.has(name);
    }

    public String getString(String name) {
        return map.isNull(name) && map.has(name) ? null : value(name, String.class);
    }

    public int getInt(String name) {
        return value(name, Number.class).intValue();
    }

    public boolean getBoolean(String name) {
        return value(name, Boolean.class);
    }

    private <T> T value(String name, Class<T> type) {
        Object value = map.opt(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Key " + name + " holds " + value + ", not a "
                    + type.getSimpleName());
        }
        return type.cast(value);
    }
}
