/*
 * Returns the part of a class's runtime name after the last dot and rejects null; a nested class
 * keeps its Outer$Inner form.
 */
package com.raltelin.up.ua.common.util;

/**
 * A set of common utility methods.
 * 
 */
public final class ClassUtil {
    public static String getSimpleName(Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException();
        }
        final String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
