/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the payment server's (PSP) result of a request.
 */
package com.adyen.jni.clib;

public enum PspResult {
    OK,
    Failed;

    public int getOrdinalInClib() {
        return ordinal();
    }
}
