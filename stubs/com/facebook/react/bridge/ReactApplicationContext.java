/*
 * Unlike React Native, where the bridge delivers calls from JavaScript, this stub's callMethod
 * picks a @ReactMethod by its name and argument count, and converts only JSON objects, arrays,
 * numbers and booleans, so a Callback or Promise parameter gets no converted argument.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for React Native (a JavaScript host): the application's React context, holding the
 * native modules by their JavaScript names. callMethod plays the JavaScript side: it calls a
 * module's @ReactMethod with JSON arguments, objects and arrays handed in as ReadableMap and
 * ReadableArray, and returns what the method returns.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        modules.put(module.getName(), module);
    }

    public Object callMethod(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = toJava(args.isNull(i) ? null : args.get(i), types[i]);
                }
                try {
                    return method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName
                + " taking " + args.length() + " arguments");
    }

    private static Object toJava(Object value, Class<?> type) throws JSONException {
        if (type == ReadableMap.class) {
            return value == null ? null : new ReadableMap((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return value == null ? null : new ReadableArray((JSONArray) value);
        } else if (type == int.class) {
            return ((Number) value).intValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class) {
            return (Boolean) value;
        }
        return type.cast(value);
    }
}
