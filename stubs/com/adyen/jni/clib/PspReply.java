/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * what the PSP's answers to a cancel or a refund
 * have in common: their result and the new PSP reference.
 */
package com.adyen.jni.clib;

abstract class PspReply {

    private final AdyenResult adyenResult;
    private final String pspReference;

    PspReply(AdyenResult adyenResult, String pspReference) {
        this.adyenResult = adyenResult;
        this.pspReference = pspReference;
    }

    public AdyenResult getAdyenResult() {
        return adyenResult;
    }

    public String getPspReference() {
        return pspReference;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + adyenResult + ", pspReference=" + pspReference + "]";
    }
}
