package com.alipay.mychain.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reaches constructors and fields that are not public. Failures are thrown as the JDK gives
 * them; where the JDK does not open a package, setAccessible throws.
 */
public class ReflectionUtil {

    /**
     * A new instance made by the no-argument constructor, whatever its access.
     */
    public static <T> T newInstance(Class<T> clazz) throws ReflectiveOperationException {
        // This throws NoSuchMethodException when the class has no no-argument constructor.
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        // An exception thrown by the constructor comes wrapped in InvocationTargetException.
        return constructor.newInstance();
    }

    /**
     * Sets a field declared by the object's own class, whatever its access.
     */
    public static void setFieldValue(Object obj, String fieldName, Object value)
            throws ReflectiveOperationException {
        Field field = getDeclaredField(obj, fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /**
     * A field declared by the object's own class; the caller makes it accessible.
     */
    public static Field getDeclaredField(Object obj, String fieldName) throws NoSuchFieldException {
        // Only the object's own class is searched, so a field inherited from a superclass gives
        // NoSuchFieldException.
        return obj.getClass().getDeclaredField(fieldName);
    }
}
