package com.aldenor.orpheodroidutils;

import android.util.Log;

/**
 * Loads the classes that resources name (R.string.intent_* and class_*), so an app can swap a
 * screen or a strategy without code.
 */
public class ClassUtils {

    private static final String LOG_TAG = ClassUtils.class.getSimpleName();

    /**
     * Null when the name is empty or no such class can be loaded.
     */
    public static Class<?> getClassFromClassName(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            Log.w(LOG_TAG, "No class " + className);
            return null;
        }
    }

    /**
     * A new instance through the no-argument constructor, or null when the class is missing or
     * cannot be built that way.
     */
    public static Object newInstanceFromClassName(String className) {
        Class<?> c = getClassFromClassName(className);
        if (c == null) {
            return null;
        }
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(LOG_TAG, "Cannot instantiate " + className, e);
            return null;
        }
    }
}
