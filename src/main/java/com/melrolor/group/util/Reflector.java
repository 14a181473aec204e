/*
 * Static wrappers over Java reflection that load classes by name, build instances and call public
 * methods, turning every Throwable into a null result.
 */
package com.melrolor.group.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers; each returns null when the class or method is absent
 */
public class Reflector {

    public static Object createInstance(String className) {
        try {
            // Needs a public no-argument constructor; Class.newInstance can also rethrow a checked
            // exception from that constructor, which is caught below.
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeGetInstance(String className) {
        try {
            // Calls a public static no-argument getInstance; a non-static one fails on the null
            // receiver and yields null.
            return Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * getMethod finds public methods only, inherited ones included; void methods also return null,
     * so null alone does not show whether the call failed.
     */
    public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invokeOnNewInstance(String className, String name, Class[] types, Object[] args) {
        // A null from createInstance makes invokeMethod fail inside its try, which it also turns
        // into null.
        return invokeMethod(createInstance(className), name, types, args);
    }
}
