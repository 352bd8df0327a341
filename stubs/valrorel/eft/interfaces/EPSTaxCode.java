/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * a product's tax code.
 */
package valrorel.eft.interfaces;

import java.math.BigDecimal;

public class EPSTaxCode {

    private final BigDecimal rate;

    public EPSTaxCode(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
