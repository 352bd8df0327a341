/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the PSP's answer to a cancel or refund.
 */
package com.adyen.jni.clib;

public class CancelOrRefundAtPspResult extends PspReply {

    CancelOrRefundAtPspResult(AdyenResult adyenResult, String pspReference) {
        super(adyenResult, pspReference);
    }
}
