/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * whether the PED showed a screen.
 */
package com.adyen.jni.clib;

public enum ScreenResult {
    SHOWN,
    NOT_SHOWN;

    public int getOrdinalInClib() {
        return ordinal();
    }
}
