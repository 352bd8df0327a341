/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * a Dynamic Currency Conversion offer: the card's currency, the rate (times 10000) and the converted
 * amount in the card currency's minor units.
 */
package com.adyen.jni.clib;

public class DccData {

    private final String dccConvertedCurrency;
    private final long dccExchangeRate;
    private final long dccConvertedAmount;

    DccData(String dccConvertedCurrency, long dccExchangeRate, long dccConvertedAmount) {
        this.dccConvertedCurrency = dccConvertedCurrency;
        this.dccExchangeRate = dccExchangeRate;
        this.dccConvertedAmount = dccConvertedAmount;
    }

    public String getDccConvertedCurrency() {
        return dccConvertedCurrency;
    }

    public long getDccExchangeRate() {
        return dccExchangeRate;
    }

    public long getDccConvertedAmount() {
        return dccConvertedAmount;
    }

    @Override
    public String toString() {
        return "DccData[" + dccConvertedCurrency + ", rate=" + dccExchangeRate + ", amount=" + dccConvertedAmount + "]";
    }
}
