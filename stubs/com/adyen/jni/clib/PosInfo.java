/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the outcome of a POS registration.
 */
package com.adyen.jni.clib;

public class PosInfo {

    private final String posId;
    private final AdyenResult adyenResult;

    PosInfo(String posId, AdyenResult adyenResult) {
        this.posId = posId;
        this.adyenResult = adyenResult;
    }

    public AdyenResult getAdyenResult() {
        return adyenResult;
    }

    @Override
    public String toString() {
        return "PosInfo[posId=" + posId + ", " + adyenResult + "]";
    }
}
