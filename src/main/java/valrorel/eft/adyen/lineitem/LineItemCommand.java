/*
 * Adds running-total and tax fields and makes initialiseXML public.
 */
package valrorel.eft.adyen.lineitem;

import java.math.BigDecimal;

public abstract class LineItemCommand extends AdyenCommand {

	protected BigDecimal totalValue;
	protected BigDecimal totalTax;

	@Override
	public void initialiseXML() {
		super.initialiseXML();
	}

}
