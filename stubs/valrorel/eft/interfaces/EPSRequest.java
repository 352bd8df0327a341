/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * a payment request from the till, filled by the host.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSRequest {

    private final BigDecimal value;
    private final String currency;
    private final boolean customerNotPresent;
    private int actionQualifier;

    public EPSRequest(BigDecimal value, String currency, boolean customerNotPresent) {
        this.value = value;
        this.currency = currency;
        this.customerNotPresent = customerNotPresent;
    }

    public BigDecimal getValue() {
        return value;
    }

    /** ISO 4217 code. */
    public String getCurrency() {
        return currency;
    }

    public boolean isCustomerNotPresent() {
        return customerNotPresent;
    }

    public int getActionQualifier() {
        return actionQualifier;
    }

    public void setActionQualifier(int actionQualifier) {
        this.actionQualifier = actionQualifier;
    }
}
