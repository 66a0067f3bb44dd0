package com.alratia.lagusunda.terlengkap;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object a, Object b) {
        // When a is non-null, a.equals(b) decides, so the rules of a's class apply.
        return (a == null) ? b == null : a.equals(b);
    }
}
