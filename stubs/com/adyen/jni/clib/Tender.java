/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a card tender: payment, payment with cashback or refund on the PED.
 */
package com.adyen.jni.clib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tender extends Transaction {

    public enum TenderType {
        GOODS_SERVICES,
        GOODS_SERVICES_WITH_CASHBACK,
        REFUND,
        REFUND_PSP
    }

    private final TenderType tenderType;
    private final List<TenderOption> tenderOptions;
    DccData dccData;

    /** An empty tender, for results the POS makes itself. */
    public Tender() {
        this(null, null, null, null, 0L, new TenderOption[0]);
    }

    public Tender(String merchantAccount, String merchantReference, TenderType tenderType, String currency,
            long amount, TenderOption[] tenderOptions) {
        super(merchantAccount, merchantReference, currency, amount);
        this.tenderType = tenderType;
        this.tenderOptions = Arrays.asList(tenderOptions);
    }

    public TenderType getTenderType() { return tenderType; }
    boolean hasOption(TenderOption option) { return tenderOptions.contains(option); }
    public void setTenderState(TenderState tenderState) { this.tenderState = tenderState; }
    public void setAdjustAmount(long adjustAmount) { this.adjustAmount = adjustAmount; }
    public void setAdjustCurrency(String adjustCurrency) { this.adjustCurrency = adjustCurrency; }
    public long getGratuityAmount() { return 0L; }
    public String getRecurringContractDetail() { return null; }
    public DccData getDccData() { return dccData; }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData == null ? new HashMap<>() : additionalData;
    }
}
