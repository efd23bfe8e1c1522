package com.teltator.cleaner.utils;

import java.lang.reflect.Method;

/**
 * Reflective access to hidden platform methods.
 */
public class ReflectUtil {

    /**
     * The declared method, made accessible; throws when the class or method does not exist.
     */
    public static Method getMethod(String className, String name, Class<?>... parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        Method method = Class.forName(className).getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }
}
