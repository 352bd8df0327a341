/*
 * Shows the current sale on the terminal's line display as a receipt built from products, optional
 * tenders and totals. buildRequest fills a template of lines, tax, total and subtotal: product
 * rows come first, then, when tenders and a total exist, a separator and header row, then tender
 * rows, and finally the tax total and grand total. sendRequestGetResponse builds and encodes the
 * document, then calls showScreen up to five times, waiting for callbacks after each OK and
 * pausing two seconds whenever the terminal reports it is busy.
 */
package valrorel.eft.adyen.lineitem;

import com.adyen.jni.clib.AdyenResult;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.ScreenResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.adyen.AdyenPosLink;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.xml.XMLElement;

public class LineItemAddCommand extends LineItemCommand {

	private List<EPSProduct> products = null;
	/**
	 * Defaults to an empty list for the constructors without tenders; a null passed to the
	 * four-argument constructor makes buildRequest fail with a RuntimeException.
	 */
	private List<EPSTender> tenders = new ArrayList<EPSTender>();

	/**
	 * The delegated constructor stores this fresh mutable list, so the single product can then be
	 * added to it.
	 */
	public LineItemAddCommand(EPSProduct product, BigDecimal totalValue, BigDecimal totalTax) {
		this(new ArrayList<EPSProduct>(), totalValue, totalTax);
		products.add(product);
	}

	public LineItemAddCommand(List<EPSProduct> products, BigDecimal totalValue, BigDecimal totalTax) {
		this.products = products;
		this.totalValue = totalValue;
		this.totalTax = totalTax;
	}

	public LineItemAddCommand(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal totalValue, BigDecimal totalTax) {
		this.products = products;
		this.tenders = tenders;
		this.totalValue = totalValue;
		this.totalTax = totalTax;
	}

	@Override
	public void buildRequest() {

		try {

			log.debug("Building request");

			log.debug("processing " + products.size() + " items");

			super.initialiseXML();

			// Children of receipt are created in the order lines, tax, total, subtotal; subtotal
			// is left empty.
			XMLElement receipt = addElement(requestRoot, "receipt");
			XMLElement lines = addElement(receipt, "lines");

			XMLElement tax = addElement(receipt, "tax");
			XMLElement taxtotal = addElement(tax, "taxtotal");

			XMLElement total = addElement(receipt, "total");
			addElement(receipt, "subtotal");

			log.debug("template created");

			BigDecimal dtaxtotal = new BigDecimal(0);

			log.debug("adding items");
			boolean bProcessingTax = false;

			for (int i = 0; i < products.size(); i++) {

				log.debug("processing item " + (i + 1));

				EPSProduct product = products.get(i);

				XMLElement lineitem = addElement(lines, "lineitem");
				XMLElement description = addElement(lineitem, "description");
				description.setText(product.getDescription());
				XMLElement count = addElement(lineitem, "count");

				// Truncate trailing decimal places with zero value
				BigDecimal dQty = product.getQuantity();
				// Worked cases: any zero prints "0"; 3 with scale 0 prints "3"; 2.00 strips to
				// scale 0 and prints "2"; 1.50 keeps scale 1 after stripping, so it prints "1.50"
				// unchanged.
				String sQty;
				if (dQty.signum() == 0) {
					sQty = "0";
				} else if (dQty.scale() <= 0) {
					sQty = dQty.toString();
				} else if (dQty.stripTrailingZeros().scale() <= 0) {
					sQty = dQty.toBigIntegerExact().toString();
				} else {
					sQty = dQty.toString();
				}

				count.setText(sQty);
				XMLElement amount = addElement(lineitem, "amount");
				XMLElement currency = addElement(amount, "currency");
				currency.setText(currencySymbol);
				XMLElement value = addElement(amount, "value");
				value.setText(product.getValue().toString());
			}

			// Add "----------------------------" header
			boolean bShowingTenders = false;

			log.debug("adding tenders");

			// This loop only finds out whether at least one tender exists.
			for (int i = 0; i < tenders.size(); i++) {

				bShowingTenders = true;

			}

			// The separator and header rows appear only when there is a tender and a total value.
			if (bShowingTenders && this.totalValue != null) {
				String header = Text.translate("TXT_PAYMENTS_TITLE");
				// An empty translation becomes one space, so the separator below becomes an empty
				// string; a header of 8 characters gives 7 dashes.
				if (header.length() < 1) {
					header = " ";
				}

				log.debug("adding tenders headers");
				XMLElement tenderbreaklineitem = addElement(lines, "lineitem");
				XMLElement tenderbreakdescription = addElement(tenderbreaklineitem, "description");
				tenderbreakdescription.setText("------------------------------".substring(0, header.length() - 1));
				XMLElement tenderbreakcount = addElement(tenderbreaklineitem, "count");
				// An empty count keeps these rows the same shape as product rows.
				String sQty = "";
				tenderbreakcount.setText(sQty);

				log.debug("adding tenders header");
				XMLElement tenderheaderlineitem = addElement(lines, "lineitem");
				XMLElement tenderheaderdescription = addElement(tenderheaderlineitem, "description");
				tenderheaderdescription.setText(header);
				XMLElement tenderheadercount = addElement(tenderheaderlineitem, "count");
				tenderheadercount.setText(sQty);

			}

			// Tender rows come after all product rows and the header rows, and use the tender id
			// as the description with an empty count.
			for (int i = 0; i < tenders.size(); i++) {

				log.debug("processing tender " + (i + 1));

				EPSTender tender = tenders.get(i);

				XMLElement lineitem = addElement(lines, "lineitem");
				XMLElement description = addElement(lineitem, "description");
				description.setText(tender.getId());
				XMLElement count = addElement(lineitem, "count");

				String sQty = "";

				count.setText(sQty);
				XMLElement amount = addElement(lineitem, "amount");
				XMLElement currency = addElement(amount, "currency");
				currency.setText(currencySymbol);
				XMLElement value = addElement(amount, "value");
				value.setText(tender.getValue().toString());

			}

			if (bProcessingTax) {
				for (int i = 0; i < products.size(); i++) {

					log.debug("processing tax for item " + i + 1);
					EPSProduct product = products.get(i);

					if (product.getTaxCode() != null) {
						XMLElement taxitem = addElement(tax, "taxitem");
						XMLElement taxdescription = addElement(taxitem, "description");
						taxdescription.setText(product.getTaxCode().getRate().toPlainString());
						XMLElement taxamount = addElement(taxitem, "amount");
						XMLElement taxcurrency = addElement(taxamount, "currency");
						XMLElement taxvalue = addElement(taxamount, "value");

						taxcurrency.setText(currencySymbol);
						taxvalue.setText(product.getTaxCode().getRate().toString());

						dtaxtotal.add(product.getTaxCode().getRate());
					}
				}
			}

			log.debug("items added");
			// Unlike the line items, the tax amount gets its value element before its currency
			// element.
			XMLElement taxdescription = addElement(taxtotal, "description");
			taxdescription.setText(Text.translate("TXT_TAX"));
			XMLElement taxamount = addElement(taxtotal, "amount");
			XMLElement taxvalue = addElement(taxamount, "value");
			XMLElement taxcurrency = addElement(taxamount, "currency");
			taxcurrency.setText(currencySymbol);

			// A null total prints "0.00" rather than leaving the element empty.
			if (totalTax != null) {
				taxvalue.setText(totalTax.toString());
			} else {
				taxvalue.setText("0.00");
			}

			XMLElement description = addElement(total, "description");
			description.setText("Your total amount");
			XMLElement amount = addElement(total, "amount");
			XMLElement currency = addElement(amount, "currency");
			currency.setText(currencySymbol);
			XMLElement value = addElement(amount, "value");

			if (totalValue != null) {
				value.setText(totalValue.toString());
			} else {
				value.setText("0.00");
			}

			log.debug("data populated");

		} catch (Exception e) {

			log.error(e.getMessage(), e);
			throw new RuntimeException("Error building line display request", e);

		}

	}

	/**
	 * Returns RESULT_UNKNOWN when encoding or showScreen throws, INTERNAL_FAIL_GENERIC for any
	 * other exception, and otherwise the last showScreen result.
	 */
	public LibraryResult sendRequestGetResponse(AdyenPosLink adyenPosLink, EPSProperties props, EPSHost epsHost) {

		LibraryResult libraryResult = null;

		try {

			log.info("Updating Line Display");

			buildRequest();

			// The readable XML is logged before it is Base64-encoded.
			String op = "\n" + super.ToPlainText(requestDoc.getRootElement());

			log.debug(op);

			log.debug("Sending request");

			String encoded = "";

			try {

				encoded = super.encodeXML(requestDoc);

			} catch (IOException e1) {
				log.error(e1.getMessage());
				libraryResult = LibraryResult.RESULT_UNKNOWN;
				return libraryResult;
			}

			// attempt is raised before each send, so showScreen is called at most five times
			// (attempts 1 to 5).
			boolean failedBusy = true;
			int attempt = 1;
			int maxattempts = 5;

			failedBusy = true;
			while (attempt <= maxattempts && failedBusy) {

				try {

					failedBusy = false;
					attempt += 1;

					// Earlier callback results are cleared so the values read after waiting belong
					// to this showScreen call.
					adyenPosLink.getAdyenPed().setResultScreenResult(null);
					adyenPosLink.getAdyenPed().setResultShowScreen(null);

					libraryResult = adyenPosLink.getAdyenPed().showScreen(screenName, encoded);

				} catch (Exception e) {
					log.error(e.getMessage());
					libraryResult = LibraryResult.RESULT_UNKNOWN;
					return libraryResult;
				}

				log.debug("checking screen result");

				if (libraryResult == LibraryResult.OK) {
					log.debug("result ok - waiting for screen callbacks");

					// Waits up to "screen.update.timeout" ms (default 5000); if the wait fails,
					// that is only logged and the possibly null results are still read.
					boolean sleepSuccess = adyenPosLink.sleepForScreenCallbackResult(props.getInteger("screen.update.timeout", 5000));
					if (sleepSuccess == false) {
						log.warn("sleep unsuccessful");
					}

					log.debug("screen callbacks complete");

					ScreenResult sr = adyenPosLink.getAdyenPed().getResultScreenResult();
					AdyenResult ar = adyenPosLink.getAdyenPed().getResultShowScreen();

					if (sr != null) {
						log.debug("screenupdate sr " + sr.getOrdinalInClib());
					}
					if (ar != null && ar.getLibraryResult() != null) {
						log.debug("screenupdate ar " + ar.getLibraryResult().getOrdinalInClib());
					}
					if (ar != null && ar.getErrorMessage() != null) {
						log.debug("screenupdate ar msg " + ar.getErrorMessage());
					}

					// Retry while the PED reports it cannot show the screen yet
					if (ar != null && ar.getLibraryResult() != null && ar.getLibraryResult().getOrdinalInClib() == 34) {
						log.info("screenupdate AdyenResult " + ar.getLibraryResult().getOrdinalInClib());
						failedBusy = true;
						// An interrupt during this pause reaches the outer catch and ends with
						// INTERNAL_FAIL_GENERIC.
						Thread.sleep(2000);
					} else if (ar != null && ar.getErrorMessage() != null && ar.getErrorMessage().contains("active transaction")) {
						log.info("detected transaction still in progress - retrying");
						failedBusy = true;
						Thread.sleep(2000);
					} else {
						return libraryResult;
					}

				} else {
					// A non-OK showScreen result is not retried; it is returned after the warning
					// below.
					break;
				}

			}

			// Reached after that break or after five busy attempts, in which case the last result
			// is OK.
			log.debug("LineItemAddCommand - ped not ready for line item update");
			log.warn("Ped not ready for sale lines.");
			return libraryResult;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			libraryResult = LibraryResult.INTERNAL_FAIL_GENERIC;
			return libraryResult;
		}

	}

}
