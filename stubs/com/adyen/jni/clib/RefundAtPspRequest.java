/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a refund at the PSP of (part of) an earlier payment, named by its PSP reference.
 */
package com.adyen.jni.clib;

public class RefundAtPspRequest {

    final String merchantAccount;
    final String currency;
    final long amount;
    final String merchantReference;
    final String pspReference;

    public RefundAtPspRequest(String merchantAccount, String currency, long amount, String merchantReference,
            String pspReference) {
        this.merchantAccount = merchantAccount;
        this.currency = currency;
        this.amount = amount;
        this.merchantReference = merchantReference;
        this.pspReference = pspReference;
    }
}
