/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a special tender: a gift card transaction ("redeem", "load" or "balanceInquiry") with its special options.
 */
package com.adyen.jni.clib;

public class SpecialTender extends Transaction {

    final String transactionType;
    final String paymentMethodType;
    final boolean handleReceipt;
    final SpecialOptions specialOptions;

    private SpecialTender(SpecialTenderBuilder builder) {
        super(builder.merchantAccount, builder.merchantReference, builder.currency, builder.amount);
        transactionType = builder.transactionType;
        paymentMethodType = builder.paymentMethodType;
        handleReceipt = builder.handleReceipt;
        specialOptions = builder.specialOptions == null ? new SpecialOptions() : builder.specialOptions;
    }

    public static class SpecialTenderBuilder {

        private final String merchantAccount;
        private final String merchantReference;
        private final String transactionType;
        private final String paymentMethodType;
        private final String currency;
        private final long amount;
        private boolean handleReceipt;
        private SpecialOptions specialOptions;

        public SpecialTenderBuilder(String merchantAccount, String merchantReference, String transactionType,
                String paymentMethodType, String currency, long amount) {
            this.merchantAccount = merchantAccount;
            this.merchantReference = merchantReference;
            this.transactionType = transactionType;
            this.paymentMethodType = paymentMethodType;
            this.currency = currency;
            this.amount = amount;
        }

        /** The POS prints the receipts (specialTenderPrintReceiptCallback). */
        public SpecialTenderBuilder handleReceipt(boolean handleReceipt) {
            this.handleReceipt = handleReceipt;
            return this;
        }

        public SpecialTenderBuilder specialOptions(SpecialOptions specialOptions) {
            this.specialOptions = specialOptions;
            return this;
        }

        public SpecialTender build() {
            return new SpecialTender(this);
        }
    }
}
