/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * a basket line, for the PED's line display.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSProduct {

    private final String description;
    private final BigDecimal quantity;
    private final BigDecimal value;
    private final EPSTaxCode taxCode;

    public EPSProduct(String description, BigDecimal quantity, BigDecimal value, EPSTaxCode taxCode) {
        this.description = description;
        this.quantity = quantity;
        this.value = value;
        this.taxCode = taxCode;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getValue() {
        return value;
    }

    /** May be null. */
    public EPSTaxCode getTaxCode() {
        return taxCode;
    }
}
