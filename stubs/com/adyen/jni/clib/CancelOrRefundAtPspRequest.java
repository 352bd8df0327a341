/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a cancel (or refund) at the PSP of an earlier transaction, named by its PSP reference or by its tender
 * reference on a terminal.
 */
package com.adyen.jni.clib;

public class CancelOrRefundAtPspRequest {

    final String merchantAccount;
    final String merchantReference;
    final String tenderReference;
    final String terminalId;
    final String pspReference;

    public CancelOrRefundAtPspRequest(String merchantAccount, String merchantReference, String tenderReference,
            String terminalId) {
        this(merchantAccount, merchantReference, tenderReference, terminalId, null);
    }

    public CancelOrRefundAtPspRequest(String merchantAccount, String merchantReference, String pspReference) {
        this(merchantAccount, merchantReference, null, null, pspReference);
    }

    private CancelOrRefundAtPspRequest(String merchantAccount, String merchantReference, String tenderReference,
            String terminalId, String pspReference) {
        this.merchantAccount = merchantAccount;
        this.merchantReference = merchantReference;
        this.tenderReference = tenderReference;
        this.terminalId = terminalId;
        this.pspReference = pspReference;
    }
}
