/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): field access by name, found
 * on the object's class or any superclass, annotation checks and instantiation.
 */
package com.mhdt.toolkit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class Reflect {

    /**
     * The named field made accessible, or null when no class in the hierarchy declares it.
     */
    public static Field getField(Object object, String name) {
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public static Object getValue(Object object, String name) throws IllegalAccessException, NoSuchFieldException {
        Field field = getField(object, name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        return field.get(object);
    }

    /**
     * The field's value, or null when the object is null or has no such field.
     */
    public static Object getInject(Object object, String name) {
        if (object == null || getField(object, name) == null) {
            return null;
        }
        try {
            return getValue(object, name);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasAnnotation(Class<?> cls, Class<? extends Annotation> annotation) {
        return cls.isAnnotationPresent(annotation);
    }

    @SuppressWarnings("deprecation")
    public static <T> T newInstance(Class<T> cls) throws InstantiationException, IllegalAccessException {
        return cls.newInstance();
    }
}
