/*
 * Stand-in for Google Play services' Preconditions (play-services is not served here): only the
 * member that this project calls.
 */
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
