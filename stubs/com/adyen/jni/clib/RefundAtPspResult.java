/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the PSP's answer to a refund.
 */
package com.adyen.jni.clib;

public class RefundAtPspResult extends PspReply {

    RefundAtPspResult(AdyenResult adyenResult, String pspReference) {
        super(adyenResult, pspReference);
    }
}
