/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the PED's result of a request.
 */
package com.adyen.jni.clib;

public enum PedResult {
    OK,
    Unknown,
    Pending,
    UnfinishedTender,
    MerchantDeclinedSignature;

    public int getOrdinalInClib() {
        return ordinal();
    }
}
