/*
 * Stand-in for the maker's com.mhdt toolkit (no registry serves it): value and type checks.
 */
package com.mhdt.degist;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.List;

public class Validate {

    /**
     * Null, or a character sequence of length 0.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
    }

    public static boolean isEnum(Object value) {
        return value instanceof Enum;
    }

    public static boolean isList(Class<?> cls) {
        return List.class.isAssignableFrom(cls);
    }

    public static boolean isArray(Class<?> cls) {
        return cls.isArray();
    }

    public static boolean hasAnnotation(AnnotatedElement element, Class<? extends Annotation> annotation) {
        return element.isAnnotationPresent(annotation);
    }
}
