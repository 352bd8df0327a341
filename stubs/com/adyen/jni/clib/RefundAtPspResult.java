/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the PSP's answer to a refund: its result and the new PSP reference.
 */
package com.adyen.jni.clib;

public class RefundAtPspResult {

    private final AdyenResult adyenResult;
    private final String pspReference;

    RefundAtPspResult(AdyenResult adyenResult, String pspReference) {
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
        return "RefundAtPspResult[" + adyenResult + ", pspReference=" + pspReference + "]";
    }
}
