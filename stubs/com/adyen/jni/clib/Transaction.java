/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * what a card tender, a special (gift card) tender and a card operation have in common. The PED stand-in
 * fills the references, state, result and receipts as the transaction goes on.
 */
package com.adyen.jni.clib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Transaction {

    public enum TenderState {
        INITIAL, TENDER_CREATED, SPECIAL_TENDER_STARTED, CARD_INSERTED, CARD_SWIPED, CARD_MKE, CARD_REMOVED,
        WAIT_FOR_APP_SELECTION, APPLICATION_SELECTED, PROVIDE_CARD_DETAILS, CARD_DETAILS_PROVIDED, WAIT_FOR_MKE,
        ADDITIONAL_DATA_AVAILABLE, WAIT_FOR_AMOUNT_ADJUSTMENT, ASK_DCC, DCC_ACCEPTED, DCC_REJECTED,
        ASK_GRATUITY, GRATUITY_ENTERED, WAIT_FOR_PIN, PIN_DIGIT_ENTERED, PIN_ENTERED, PROCESSING_TENDER,
        REFERRAL, REFERRAL_CHECKED, ASK_SIGNATURE, CHECK_SIGNATURE, SIGNATURE_CHECKED, PRINT_RECEIPT,
        RECEIPT_PRINTED, BALANCE_QUERY_STARTED, BALANCE_QUERY_ACQUIRED, BALANCE_QUERY_COMPLETED, LOAD_STARTED,
        LOAD_COMPLETED, ACKNOWLEDGED, APPROVED, DECLINED, CANCELLED, ERROR, UNDEFINED
    }

    /** What the POS asks the library to do for a tender. */
    public enum TenderOption {
        /** The POS prints the receipts (tenderPrintReceiptCallback). */
        ReceiptHandler,
        /** The POS sees the card's data before the payment goes on (additionalDataCallback). */
        GetAdditionalData
    }

    String merchantAccount;
    String merchantReference;
    String currency;
    long amount;
    String terminalId;
    String tenderReference;
    String pspReference;
    String authCode;
    String refusalReason;
    String adjustCurrency;
    long adjustAmount;
    TenderState tenderState = TenderState.INITIAL;
    AdyenResult adyenResult;
    AdyenPed tenderPed;
    boolean completed;
    Map<String, String> additionalData = new HashMap<>();
    List<Receipts.ReceiptSet> receiptSets;

    Transaction(String merchantAccount, String merchantReference, String currency, long amount) {
        this.merchantAccount = merchantAccount;
        this.merchantReference = merchantReference;
        this.currency = currency;
        this.amount = amount;
    }

    public String getMerchantAccount() { return merchantAccount; }
    public String getMerchantReference() { return merchantReference; }
    public String getCurrency() { return currency; }
    public long getAmount() { return amount; }
    public String getTerminalId() { return terminalId; }
    public String getTenderReference() { return tenderReference; }
    public String getRequestReference() { return null; }
    public String getOrderReference() { return null; }
    public String getOriginalReference() { return null; }
    public String getShopperReference() { return null; }
    public String getShopperEmail() { return null; }
    public String getPspReference() { return pspReference; }
    public void setPspReference(String pspReference) { this.pspReference = pspReference; }
    public String getAuthCode() { return authCode; }
    public String getRefusalReason() { return refusalReason; }
    public String getAdjustCurrency() { return adjustCurrency; }
    public long getAdjustAmount() { return adjustAmount; }
    public TenderState getTenderState() { return tenderState; }
    public AdyenResult getAdyenResult() { return adyenResult; }
    public void setAdyenResult(AdyenResult adyenResult) { this.adyenResult = adyenResult; }
    public AdyenPed getTenderPed() { return tenderPed; }
    public Map<String, String> getAdditionalData() { return additionalData; }
    public List<Receipts.ReceiptSet> getReceiptSets() { return receiptSets; }

    /** True once the transaction has reached its final state. */
    public boolean isCompleted() {
        return completed;
    }
}
