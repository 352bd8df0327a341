/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * a tender already taken in the basket, for the PED's line display.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSTender {

    private final String id;
    private final BigDecimal value;

    public EPSTender(String id, BigDecimal value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public BigDecimal getValue() {
        return value;
    }
}
