package com.sybemex.forecastsdk.utils;

/** Checks of the SDK's own invariants: a failed check throws with the given message. */
public class Assert {

    /**
     * Unchecked, so a broken invariant surfaces without any throws clause at the callers.
     */
    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * The message is built before the check runs, even when the object is present.
     */
    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }
}
