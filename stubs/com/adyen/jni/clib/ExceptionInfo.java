/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * an exception reported during a transaction.
 */
package com.adyen.jni.clib;

public class ExceptionInfo {

    private final Transaction.TenderState tenderState;
    private final AdyenResult adyenResult;

    public ExceptionInfo(Transaction.TenderState tenderState, AdyenResult adyenResult) {
        this.tenderState = tenderState;
        this.adyenResult = adyenResult;
    }

    public AdyenResult getAdyenResult() {
        return adyenResult;
    }

    @Override
    public String toString() {
        return "ExceptionInfo[state=" + tenderState + ", " + adyenResult + "]";
    }
}
