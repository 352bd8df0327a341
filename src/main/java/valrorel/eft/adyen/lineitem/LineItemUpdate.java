/*
 * Holds the state the line display should show: products, tenders and running totals.
 * LineItemManager keeps only the newest pending instance and passes its fields to
 * LineItemAddCommand. The lists are stored as given, not copied.
 */
package valrorel.eft.adyen.lineitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

public class LineItemUpdate {

	public List<EPSProduct> products;
	public List<EPSTender> tenders;
	public BigDecimal runningTotal;
	public BigDecimal runningTotalTax;

	/**
	 * Starts with an empty tender list, so the display shows no payments section.
	 */
	public LineItemUpdate(List<EPSProduct> products, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		this.products = products;
		tenders = new ArrayList<EPSTender>();
		this.runningTotal = runningTotal;
		this.runningTotalTax = runningTotalTax;

	}

	public LineItemUpdate(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		this.products = products;
		this.tenders = tenders;
		this.runningTotal = runningTotal;
		this.runningTotalTax = runningTotalTax;

	}
}
