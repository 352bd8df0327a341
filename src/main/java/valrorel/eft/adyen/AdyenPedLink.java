/*
 * Connects a card terminal (PED), driven through the native clib PED library, to the EPS host and
 * the POS link. The base AdyenPed class calls back into this class as a tender, special tender or
 * gift card operation moves on. Each callback stores its object in a result field, drives host
 * displays, printing and operator prompts, and for some steps confirms to the PED at once. Other
 * results wait for the POS side, which reads them through getters or passes a PedCallbackResult
 * key to handleConfirmations, which confirms and then clears that field. Errors go through
 * callExceptionHandler to the POS link, which also clears the inherited waitForCallback flag.
 */
package valrorel.eft.adyen;

import com.adyen.jni.clib.AdditionalData;
import com.adyen.jni.clib.AdyenResult;
import com.adyen.jni.clib.AdyenUtil;
import com.adyen.jni.clib.DccData;
import com.adyen.jni.clib.ExceptionInfo;
import com.adyen.jni.clib.GiftCard;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.PedInfo;
import com.adyen.jni.clib.PedResult;
import com.adyen.jni.clib.PspResult;
import com.adyen.jni.clib.Receipts;
import com.adyen.jni.clib.ScreenResult;
import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction;
import com.adyen.jni.clib.TransactionException;

import java.awt.Point;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.opi.messages.OPIParser;

/**
 * The AdyenPedLink is extended from PED link
 *
 */
public class AdyenPedLink extends com.adyen.jni.clib.AdyenPed {

    protected static final EPSLogger logger = EPSLogger.getEPSLogger(AdyenPedLink.class);

    private static final String TENDER_FILE = "./adyen_tender.obj";
    private static final String SPECIALTENDER_FILE = "./adyen_stender.obj";
    /**
     * One handler instance does all result logging and runs the checkResult and checkFinalResult
     * checks used before confirmations, so every callback logs in the same format.
     */
    private AdyenResultHandler resultHandler = new AdyenResultHandler();

    private final EPSHost epsHost;
    private final AdyenPosLink adyenPos;
    private final EPSProperties globalProperties;

    /**
     * Only read by recovery(), which logs it; no shown code sets it to true.
     */
    private boolean recoveryMode = false;
    private boolean recoveryCancelMode = false;

    /**
     * When false, each receipt callback drops every receipt set but the last one before printing.
     */
    private boolean printAllReceiptSets = false;
    /**
     * When true, shopper receipts are filtered and handed to the POS link through
     * setCombineReceipt instead of being printed here; merchant receipts are still printed.
     */
    private boolean combineReceipt = false;
    private boolean logSignature = false;
    private boolean electronicSignature = false;
    /**
     * Comma-separated 1-based line numbers dropped from the combined shopper receipt, for example
     * "1,3" removes the first and third lines.
     */
    private String combineReceiptSupressLines;
    /**
     * Comma-separated substrings; any combined shopper receipt line that contains one of them is
     * dropped.
     */
    private String combineReceiptSupressTexts;
    /**
     * When true, merchant receipts are sent to the host with the "Merchant" attribute so they can
     * be told apart from shopper receipts.
     */
    private boolean tagMerchantReceipts;

    /**
     * Passed as the timeout of the CardInserted host event in the tender additional data callback.
     */
    private int cardInsertedResponseTimeout;
    /**
     * Passed as the timeout of the signature check request sent to the host.
     */
    private int cardSignatureResponseTimeout;

    /**
     * The tender last delivered to any tender callback; cleared only by clearAllCallbackResults.
     */
    private Tender currentTender = null;

    // Callback results
    private PedInfo resultPedStateChange;
    /**
     * Set true each time pedStateChangeCallback stores a non-null state and reset only by
     * clearResultPedStateChangeRefreshed, so a caller who clears it can tell a fresh state from
     * one already seen.
     */
    private boolean resultPedStateChangeRefreshed;
    private AdyenResult resultShowScreen;
    /**
     * Screen id from the last showScreenCallback, stored together with its AdyenResult and
     * ScreenResult.
     */
    private int resultScreenId;
    private ScreenResult resultScreenResult;
    /**
     * Shared by createTenderCallback and createSpecialTenderCallback; getResultCreateSpecialTender
     * returns this same field, so it holds whichever create callback came last.
     */
    private AdyenResult resultCreateTender;
    private Tender resultTenderProgress;
    private Tender resultTenderAdditionalData;
    private Tender resultTenderDcc;
    private Tender resultTenderPrintReceipt;
    private Tender resultTenderCheckSignature;
    private Tender resultTenderFinal;
    private AdyenResult resultLoadCard;
    private AdyenResult resultBalanceInquiry;
    private GiftCard resultBalanceAcquired;
    private ExceptionInfo resultPedException;
    private GiftCard resultGiftCardProgress;
    private GiftCard resultGiftCardAdditionalData;
    private GiftCard resultGiftCardFinal;
    /**
     * The special tender last delivered to its progress or final callback; cleared by
     * clearAllCallbackResults.
     */
    private SpecialTender currentSpecialTender = null;
    private SpecialTender resultSpecialTenderFinal = null;
    private SpecialTender resultSpecialTenderProgress = null;
    private SpecialTender resultSpecialTenderPrintReceipt = null;

    /** showVoidOnReceipt is intended to render "voided" transactions on a receipt */
    private boolean showVoidOnReceipt = false;

    /**
     * Gives callers the key that handleConfirmations uses to confirm or cancel a stored gift card
     * balance.
     */
    public final PedCallbackResult balanceAcquiredCallbackResult = PedCallbackResult.resultBalanceAcquired;

    /**
     * Construct instance of the PedLink
     *
     * @param epsHost EPSHost
     * @param adyenPos AdyenPosLink instance
     * @param pedIpAndPort Address of the PED
     * @param pedName Name of the PED Device
     * @param globalProperties Global properties
     * @param epsTerminalId Terminal Id
     */
    public AdyenPedLink(EPSHost epsHost, AdyenPosLink adyenPos, String pedIpAndPort, String pedName,
            EPSProperties globalProperties, String epsTerminalId) {
        // The base class receives the PED address, device name and terminal id; the settings below
        // are read once here and never reread.
        super(pedIpAndPort, pedName, epsTerminalId);

        this.epsHost = epsHost;
        this.adyenPos = adyenPos;
        this.globalProperties = globalProperties;

        // The default is 1200 when the property is missing; the unit is whatever
        // DeviceEvent.setTimeout expects.
        this.cardInsertedResponseTimeout = globalProperties.getInteger("card.inserted.response.timeout", 1200);
        this.cardSignatureResponseTimeout = globalProperties.getInteger("card.signature.response.timeout", 300);
        this.logSignature = globalProperties.getBoolean("log.signature", false);
        this.electronicSignature = globalProperties.getBoolean("electronic.signature", false);
        this.printAllReceiptSets = globalProperties.getBoolean("print.all.receiptSets", false);
        this.combineReceipt = globalProperties.getBoolean("combine.receipt", false);
        // The empty default splits into one empty entry, which the filter loops skip, so no lines
        // are removed.
        combineReceiptSupressLines = globalProperties.getProperty("combine.receipt.suppress.lines", "");
        combineReceiptSupressTexts = globalProperties.getProperty("combine.receipt.suppress.strings", "");
        tagMerchantReceipts = globalProperties.getBoolean("identify.merchant.receipts", false);
    }

    /**
     * Callback called to retrieve additional data on a card transaction</p> The PED will resume this operation by
     * responding with a call to {@link #confirmAdditionalDataCardOperation}<br>
     *
     * @param card
     */
    @Override
    public void additionalDataCallback(GiftCard card) {
        // Only stores and logs the card; the PED waits until handleConfirmations is called with
        // resultGiftCardAdditionalData, which checks and confirms it.
        logger.debug("GCCALLBACK additionalDataCallback start");
        resultGiftCardAdditionalData = card;
        handleCallbackResult(card, "GiftCard additional data", true, false);

        // Releases the POS-side wait so the waiting caller can read the stored card and decide on
        // the confirmation.
        adyenPos.setWaitForCallback(false, "additionalDataCallback");

        logger.debug("GCCALLBACK additionalDataCallback end");
    }

    /**
     * Callback called to retrieve additional data on a transaction.</p> The PED will resume this operation by responding
     * with a call to {@link #confirmAdditionalData}<br>
     *
     * @param tender
     *            tender
     */
    @Override
    public void additionalDataCallback(Tender tender) {

        // Asks the host about the card in a CardInserted event, may change the amount for tax-free
        // shopping, then either cancels the tender or confirms the additional data to the PED in
        // the same call.
        logger.debug("additionalDataCallback start (Java)");

        // Both fields point to the same tender, so later reads of currentTender see any amount
        // change made below.
        resultTenderAdditionalData = tender;
        currentTender = tender;
        // Set only on host timeout or cancel; it makes the code skip the confirmation, because the
        // tender has already been cancelled.
        boolean operationCancelled = false;
        if (null != tender) {
            DeviceEvent deviceEvent = new DeviceEvent("CardInserted");
            Map<String, String> additionalData = tender.getAdditionalData();
            boolean setTaxFree = false;
            if (additionalData != null && !additionalData.isEmpty()) {

                // The card sent to the host is built only from the PED's additional data; missing
                // holder name, summary, month and issuer country become empty strings.
                EPSCard card = new EPSCard();
                card.setCardholder(additionalData.get("cardHolderName") == null ? "" : additionalData
                        .get("cardHolderName"));
                // The PAN is masked, for example bin "411111" and summary "1234" give
                // "411111******1234".
                card.setPan(additionalData.get("cardBin")
                        + "******"
                        + (additionalData.get("cardSummary") == null ? "" : additionalData.get("cardSummary")));
                // The expiry is YYMM: year "2027" and month "03" give "2703". expiryYear must be
                // present and hold at least two characters for substring(2) to work.
                card.setExpiryYYMM(additionalData.get("expiryYear").substring(2)
                        + (additionalData.get("expiryMonth") == null ? "" : additionalData.get("expiryMonth")));
                card.setAttribute("CardIssuerCountryId",
                        additionalData.get("cardIssuerCountryId") == null ? "" : additionalData
                                .get("cardIssuerCountryId"));
                deviceEvent.setCard(card);
                deviceEvent.setTimeout(cardInsertedResponseTimeout);

                // The host answer decides the path: success can ask for tax-free shopping, while
                // timeout and cancel stop the tender.
                DeviceResponse deviceResponse = epsHost.deviceEvent(deviceEvent);
                if (deviceResponse.isSuccessful()) {
                    logger.info("Card inserted device response is successful");
                    Properties p = deviceResponse.getDeviceProperties();
                    // Tax-free shopping is only turned on when the device properties hold
                    // TAXFREE_SHOPPING equal to "true" in any letter case.
                    String requested = (p != null ? p.getProperty("TAXFREE_SHOPPING") : null);
                    if ("true".equalsIgnoreCase(requested)) {
                        logger.info("TaxFreeShopping detected");
                        setTaxFree = true;
                        EPSRequest epsRequest = deviceResponse.getModifiedRequest();
                        if (epsRequest != null) {
                            BigDecimal newAmount = deviceResponse.getModifiedRequest().getValue();
                            // A null or zero amount keeps the tax-free flag but leaves the tender
                            // amount unchanged.
                            if (newAmount != null && newAmount.compareTo(BigDecimal.ZERO) != 0) {
                                // The decimal amount becomes minor units using the tender
                                // currency: 12.50 in EUR with 2 fraction digits scales to 1250.
                                // parseLong fails if the value has more decimals than the currency
                                // allows, for example 12.505 gives "1250.5".
                                Currency currency = Currency.getInstance(tender.getCurrency());
                                int dp = currency.getDefaultFractionDigits();
                                tender.setAdjustAmount(Long.parseLong(newAmount.scaleByPowerOfTen(dp).toPlainString()));
                                tender.setAdjustCurrency(tender.getCurrency());
                            }
                        }
                    }
                } else if (deviceResponse.isTimeout()) {
                    logger.warn("Timeout detected - cancelling");
                    // Cancels on the PED using this terminal's id and the tender reference, and
                    // marks the operation so the confirmation below is skipped.
                    cancelTender(getTerminalId(), currentTender.getTenderReference());
                    operationCancelled = true;
                    logger.info("Timeout detected - cancelled");
                } else if (deviceResponse.isCancelled()) {
                    logger.warn("Cancel detected - cancelling");
                    cancelTender(getTerminalId(), currentTender.getTenderReference());
                    operationCancelled = true;
                    logger.info("Cancel detected - cancelled");
                }
            } else {
                // With no additional data the host is not asked, and the tender is still confirmed
                // below without tax-free data.
                logger.warn("No addtional data available [" + additionalData + "]");
            }

            logger.debug("TENDER: " + getString(tender));
            // A host response that is neither successful, timed out nor cancelled also reaches
            // this point and is confirmed as is.
            if (!operationCancelled) {

                LibraryResult libraryResult = null;
                // The tax-free path sends taxfree.indicator=true as extra additional data; both
                // paths pass true as the second argument of confirmAdditionalData.
                if (setTaxFree) {
                    logger.debug("Confirming additional data with taxfree set.");
                    AdditionalData taxFreeData = new AdditionalData();
                    taxFreeData.put("taxfree.indicator", "true");
                    libraryResult = confirmAdditionalData(tender, true, taxFreeData);
                } else {
                    logger.debug("Confirming additional data without taxfree set.");
                    libraryResult = confirmAdditionalData(tender, true);
                }
                // libraryResult is only logged here; a failed confirmation does not call the
                // exception handler.
                logger.debug("ConfirmAdditionalData result = " + libraryResult.name());
            }
        } else {
            logger.debug("TENDER: NULL");
        }
        logger.debug("additionalDataCallback end");
    }

    /**
     * Callback called when the current balance for a gift card is available
     *
     * @param card
     */
    @Override
    public void balanceAcquiredCallback(GiftCard card) {
        // Stores the card with its balance and releases the POS wait; confirming or cancelling the
        // load happens later through handleConfirmations with resultBalanceAcquired.
        logger.debug("GCCALLBACK balanceAcquiredCallback start");
        resultBalanceAcquired = card;
        handleCallbackResult(card, "GiftCard balance acquired", true, false);

        adyenPos.setWaitForCallback(false, "balanceAcquiredCallback");

        logger.debug("GCCALLBACK balanceAcquiredCallback end");
    }

    /**
     * Callback called when a balance inquiry for a gift card is invoked
     *
     * @param result
     *            result
     */
    @Override
    public void balanceInquiryCallback(AdyenResult result) {
        // Only stores and logs the result; unlike the GiftCard callbacks it does not clear the
        // POS-side wait flag.
        logger.debug("GCCALLBACK balanceInquiryCallback start");
        resultBalanceInquiry = result;
        resultHandler.logAdyenResult(result, "GiftCard balance inquiry");

        logger.debug("GCCALLBACK balanceInquiryCallback end");
    }

    /**
     * Resets every tender and gift card result, the PED exception, the POS link's cancel and
     * refund results and both current tender references. The PED state, show screen and create
     * tender results stay as they are.
     */
    public void clearAllCallbackResults() {
        logger.debug("clearAllCallbackResults start");
        clearTenderCallbackResults();
        clearGiftCallbackResults();
        resultPedException = null;

        adyenPos.setResultCancelOrRefund(null);
        adyenPos.setResultRefund(null);
        currentTender = null;
        currentSpecialTender = null;

        logger.debug("clearAllCallbackResults end");
    }

    /**
     * Resets only the gift card results; tender results and the current tender references stay as
     * they are.
     */
    public void clearGiftCallbackResults() {
        logger.debug("clearGiftCallbackResults start");
        resultGiftCardAdditionalData = null;
        resultLoadCard = null;
        resultBalanceInquiry = null;
        resultBalanceAcquired = null;
        resultGiftCardProgress = null;
        resultGiftCardAdditionalData = null;
        resultGiftCardFinal = null;

        logger.debug("clearGiftCallbackResults end");
    }

    /**
     * Drops the stored PED state; the refreshed flag is reset separately.
     */
    public void clearResultPedStateChange() {
        logger.debug("clearResultPedStateChange");
        resultPedStateChange = null;
    }

    public void clearResultPedStateChangeRefreshed() {
        resultPedStateChangeRefreshed = false;
    }

    /**
     * Resets the tender and special tender callback results, but leaves currentTender and
     * currentSpecialTender in place.
     */
    public void clearTenderCallbackResults() {
        logger.debug("clearTenderCallbackResults start");
        resultTenderAdditionalData = null;
        resultTenderCheckSignature = null;
        resultTenderDcc = null;
        resultTenderFinal = null;
        resultTenderPrintReceipt = null;

        resultSpecialTenderPrintReceipt = null;
        resultSpecialTenderProgress = null;
        resultSpecialTenderFinal = null;

        resultTenderProgress = null;

        logger.debug("clearTenderCallbackResults end");
    }

    @Override
    public void createSpecialTenderCallback(AdyenResult result) {
        // Handles the result of creating a special tender: an unfinished tender on the PED goes to
        // recovery(), and any library or PED error goes to the exception handler.
        logger.debug("createSpecialTenderCallback start");
        resultCreateTender = result;

        logger.debug("Create Special tender callback received (Java)");
        // Check are we in recovery mode?
        logger.debug("PedResult: " + result.getPedResult());
        // UnfinishedTender means the PED still holds an earlier tender; recovery() always reports
        // an error for it.
        if (result.getPedResult() == PedResult.UnfinishedTender) {
            recovery();
            logger.debug("createSpecialTenderCallback recovery");
        } else {

            logger.debug("no recovery required, PedResult:" + result.getPedResult().name());
            // No recovery... Process as normal...
            if (result.getLibraryResult() == LibraryResult.OK) {
                // A library OK together with a PED OK reports nothing, and the operation goes on
                // through the later callbacks. Any other PED result is an error.
                if (result.getPedResult() != PedResult.OK) {
                    callExceptionHandler("createSpecialTender threw an error on the PED[" + result.getPedResult()
                            + "], with message[" + result.getErrorMessage() + "]", result);
                }
            } else {
                // Any library result other than OK is reported, whatever the PED result is.
                callExceptionHandler("createSpecialTender threw an error in the Library[" + result.getLibraryResult()
                        + "], with message[" + result.getErrorMessage() + "]", result);
            }
        }

        logger.debug("createSpecialTenderCallback end");
    }

    /**
     * Callback result set after an attempt to create a tender.</p> The call will return {@link AdyenResult} that
     * indicates the success</br> of the operation.</p>
     *
     * @param result
     *            result
     */
    @Override
    public void createTenderCallback(AdyenResult result) {
        // Same flow as createSpecialTenderCallback, except that HTTP 500 and NOT_AUTHORISED
        // results also mark the POS link for reconnection before the error is reported.
        logger.debug("createTenderCallback start");
        resultCreateTender = result;

        logger.debug("Create tender callback received (Java)");
        // Check are we in recovery mode?
        logger.debug("PedResult: " + result.getPedResult());
        // UnfinishedTender is handled before the library result is looked at.
        if (result.getPedResult() == PedResult.UnfinishedTender) {
            recovery();
            logger.debug("pedStateChangeCallback recovery");
        } else {

            logger.debug("no recovery required, PedResult:" + result.getPedResult().name());
            // No recovery... Process as normal...
            if (result.getLibraryResult() == LibraryResult.OK) {
                if (result.getPedResult() != PedResult.OK) {
                    callExceptionHandler("createTender threw an error on the PED[" + result.getPedResult()
                            + "], with message[" + result.getErrorMessage() + "]", result);
                }
            } else if (LibraryResult.HTTP_ERROR_500 == result.getLibraryResult()) {
                // An HTTP 500 from the library asks the POS link to reconnect, and the tender is
                // still reported as failed.
                logger.info("******** HTTP ERROR 500 caught *******");
                adyenPos.setReconnect(true);
                callExceptionHandler("createTender threw an error on the PED[" + result.getPedResult()
                        + "], with message[" + result.getErrorMessage() + "]", result);
            } else if (LibraryResult.NOT_AUTHORISED == result.getLibraryResult()) {
                // NOT_AUTHORISED (HTTP 401) is handled the same way as HTTP 500: reconnect is
                // flagged and the error is reported.
                logger.info("******** HTTP ERROR 401 caught *******");
                adyenPos.setReconnect(true);
                callExceptionHandler("createTender threw an error on the PED[" + result.getPedResult()
                        + "], with message[" + result.getErrorMessage() + "]", result);
            } else {
                // Any other library failure is reported without a reconnect request.
                callExceptionHandler("createTender threw an error in the Library[" + result.getLibraryResult()
                        + "], with message[" + result.getErrorMessage() + "]", result);
            }
        }
        logger.debug("createTenderCallback end");
    }

    /**
     * Callback called when the card operation has been completed.</br> This call will be accompanied by an instance
     * of the {@link GiftCard} and {@link AdyenResult}.
     *
     * @param card
     *            gift card
     */
    @Override
    public void finalCallback(GiftCard card) {
        // Stores the final gift card result and logs its tender state as well (last flag true);
        // checkFinalResult runs later through handleConfirmations with resultGiftCardFinal.
        logger.debug("GCCALLBACK finalCallback start");
        resultGiftCardFinal = card;

        handleCallbackResult(card, "GiftCard final", true, true);

        adyenPos.setWaitForCallback(false, "finalCallback");

        logger.debug("GCCALLBACK finalCallback end");
    }

    @Override
    public void finalCallback(SpecialTender tender) {
        // Shows approved or declined on the host, then clears both the inherited wait flag and the
        // POS-side wait so the waiting caller can read resultSpecialTenderFinal.
        logger.debug("finalCallback start (Java)");

        resultSpecialTenderFinal = tender;
        currentSpecialTender = tender;
        if (tender != null) {
            logger.debug("TENDER: " + getString(tender));

            // Only APPROVED, DECLINED and CANCELLED give a display message; CANCELLED is shown as
            // declined, and other states show nothing.
            if (tender.getTenderState() == Transaction.TenderState.APPROVED)
                epsHost.display("TXT_TRN_APPROVED");
            else
                if (tender.getTenderState() == Transaction.TenderState.DECLINED
                        || tender.getTenderState() == Transaction.TenderState.CANCELLED) {
                    epsHost.display("TXT_TRN_DECLINED");
                }
        } else {
            logger.debug("TENDER: NULL");
        }

        logger.debug("finalCallBack SpecialTender RESET WAIT");
        // The inherited flag is cleared before the result is logged and before the POS link is
        // released, so both waits end on the same callback.
        waitForCallback = false;

        handleCallbackResult(tender, "final Callback", true, false);

        adyenPos.setWaitForCallback(false, "finalCallback");

        logger.debug("finalCallback end");
    }

    /**
     * Callback called when the tender operation has been completed.</br> This call will be accompanied by an instance
     * of the {@link Tender} and {@link AdyenResult}.
     *
     * @param tender
     *            tender
     */
    @Override
    public void finalCallback(Tender tender) {
        // Same flow as the special tender final callback, for tenders; the result stays in
        // resultTenderFinal until clearTenderCallbackResults or setResultTenderFinal replaces it.
        logger.debug("finalCallback start (Java)");

        resultTenderFinal = tender;
        currentTender = tender;
        if (tender != null) {
            logger.debug("TENDER: " + getString(tender));

            // Only APPROVED, DECLINED and CANCELLED give a display message; CANCELLED is shown as
            // declined.
            if (tender.getTenderState() == Transaction.TenderState.APPROVED)
                epsHost.display("TXT_TRN_APPROVED");
            else
                if (tender.getTenderState() == Transaction.TenderState.DECLINED
                        || tender.getTenderState() == Transaction.TenderState.CANCELLED) {
                    epsHost.display("TXT_TRN_DECLINED");
                }
        } else {
            logger.debug("TENDER: NULL");
        }

        logger.debug("finalCallBack Tender RESET WAIT");
        waitForCallback = false;

        handleCallbackResult(tender, "final Callback", true, false);

        adyenPos.setWaitForCallback(false, "finalCallback");

        logger.debug("finalCallback end");
    }

    /**
     * Returns the stored reference, which may be null, and logs its tender reference when there is
     * one.
     */
    public SpecialTender getCurrentSpecialTender() {
        logger.info("Retrieve current special tender");
        if (currentSpecialTender != null) {
            logger.info("SpecialTender reference " + currentSpecialTender.getTenderReference());
        }
        return currentSpecialTender;
    }

    public Tender getCurrentTender() {
        logger.info("Retrieve current tender");
        if (currentTender != null) {
            logger.info("Tender reference " + currentTender.getTenderReference());
        }
        return currentTender;
    }

    public GiftCard getResultBalanceAcquired() {
        return resultBalanceAcquired;
    }

    public AdyenResult getResultBalanceInquiry() {
        return resultBalanceInquiry;
    }

    /**
     * Returns the field shared with createTenderCallback, so after a normal tender this holds the
     * tender create result.
     */
    public AdyenResult getResultCreateSpecialTender() {
        return resultCreateTender;
    }

    public GiftCard getResultGiftCardAdditionalData() {
        return resultGiftCardAdditionalData;
    }

    public GiftCard getResultGiftCardFinal() {
        return resultGiftCardFinal;
    }

    public AdyenResult getResultLoadCard() {
        return resultLoadCard;
    }

    public ExceptionInfo getResultPedException() {
        return resultPedException;
    }

    public PedInfo getResultPedStateChange() {
        return resultPedStateChange;
    }

    public boolean getResultPedStateChangeRefreshed() {
        return resultPedStateChangeRefreshed;
    }

    public ScreenResult getResultScreenResult() {
        return resultScreenResult;
    }

    public AdyenResult getResultShowScreen() {
        return resultShowScreen;
    }

    public SpecialTender getResultSpecialTenderFinal() {
        return resultSpecialTenderFinal;
    }

    public SpecialTender getResultSpecialTenderPrintReceipt() {
        return resultSpecialTenderPrintReceipt;
    }

    public SpecialTender getResultSpecialTenderProgress() {
        return resultSpecialTenderProgress;
    }

    public Tender getResultTenderFinal() {
        return resultTenderFinal;
    }

    public boolean isShowVoidOnReceipt() {
        return showVoidOnReceipt;
    }

    /**
     * Callback called when a loadCardHolder operation for a gift card is invoked
     *
     * @param result
     *            result
     */
    @Override
    public void loadCardCallback(AdyenResult result) {
        // Only stores and logs the load result; the POS-side wait is not cleared here.
        logger.debug("GCCALLBACK loadCardCallback start");
        resultLoadCard = result;
        resultHandler.logAdyenResult(result, "GiftCard load card");

        logger.debug("GCCALLBACK loadCardCallback end");
    }

    @Override
    public void pedExceptionCallback(ExceptionInfo exception) {
        // Stores the exception and logs its error message, so exception must not be null. Only the
        // inherited wait flag is cleared; the POS-side wait flag is left as it is.
        logger.debug("pedExceptionCallback start");

        resultPedException = exception;
        AdyenResult result = exception.getAdyenResult();
        logger.error(result.getErrorMessage());

        waitForCallback = false;
        logger.debug("pedExceptionCallback end");
    }

    /**
     * Callback result after the PED slot state has changed. This can happen when the user inserts or ejects a card</br>
     * or when a card operation or tender operation is no longer ready to continue.
     *
     * @param updatedPedInfo
     *            updatedPedInfo
     */
    @Override
    public void pedStateChangeCallback(PedInfo updatedPedInfo) {

        // Keeps the latest non-null PED state and marks it refreshed; a null update is logged and
        // leaves the previous state and flag as they were.
        logger.debug("pedStateChangeCallback start");

        if (updatedPedInfo != null) {
            resultPedStateChange = updatedPedInfo;
            resultPedStateChangeRefreshed = true;
        } else {
            logger.error("updatedPedInfo is null");
        }
        // Logs whichever state is stored, so after a null update the older state is logged again.
        if (null != resultPedStateChange) {
            logger.debug("PED state: " + resultPedStateChange.getPedState());
            logger.debug("PED is ready to perform a tender: " + resultPedStateChange.isReadyForTender());
        }

        logger.debug("pedStateChangeCallback end");
    }

    /**
     * Callback result after the gift card operation has changed state
     *
     * @param giftCard
     */
    @Override
    public void progressCallback(GiftCard giftCard) {
        // Stores and logs the gift card progress; the progress is not confirmed to the PED here.
        logger.debug("GCCALLBACK progressCallback giftcard start");

        resultGiftCardProgress = giftCard;
        handleCallbackResult(giftCard, "GiftCard progress", true, false);

        logger.debug("GCCALLBACK progressCallback giftcard end");
    }

    @Override
    public void progressCallback(SpecialTender tender) {

        // Turns special tender progress states into host display messages or log lines and records
        // the shopper's DCC choice in the tender's additional data.
        logger.debug("progressCallback SpecialTender start (Java)");

        resultSpecialTenderProgress = tender;
        currentSpecialTender = tender;
        if (tender != null) {
            logger.debug("SPECIALTENDER: " + getString(tender));
        } else {
            logger.debug("SPECIALTENDER: NULL");
        }

        // status.info holds extra detail for the current state, such as the selected application,
        // the fallback marker or the count of PIN digits, and is removed after use.
        String statusInfoKey = "status.info";
        if (tender != null) {
            // Assumes the tender's additional data map is not null.
            String info = tender.getAdditionalData().get(statusInfoKey);
            switch (tender.getTenderState()) {
            case APPLICATION_SELECTED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    logger.info("application selected by shopper: " + info);
                }
                break;

            case PROCESSING_TENDER:
                epsHost.display("TXT_PROCESSING");
                break;

            case CARD_SWIPED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    // Logs true only when the status info is exactly "fallback".
                    logger.debug("fallback indicator: " + info.equals("fallback"));
                }
                break;

            case CARD_INSERTED:
                // Card is inserted ... give feedback to ui
                logger.warn("to do");
                epsHost.display("TXT_PROCESSING_PAYMENT");
                break;
            case DCC_ACCEPTED:
                logger.info("dcc accepted");
                // The DCC choice is kept in additional data under dccAccepted as "true" or
                // "false", so later reads of the tender can see it.
                tender.getAdditionalData().put("dccAccepted", "true");
                break;
            case WAIT_FOR_PIN:
                epsHost.display("TXT_ENTER_PIN");
                break;
            case PIN_ENTERED:
                epsHost.display("TXT_PIN_ENTERED");
                break;
            case PIN_DIGIT_ENTERED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    // The status info must be numeric here; any other text makes parseInt throw.
                    logger.debug("pin digits entered: " + Integer.parseInt(info));
                }
                break;
            case ASK_SIGNATURE:
                epsHost.display("TXT_GET_SIGNATURE");
                break;
            case DCC_REJECTED:
                logger.info("dcc rejected");
                tender.getAdditionalData().put("dccAccepted", "false");
                break;
            default:
                break;
            }
            // Removing the key after the switch keeps a stale status from being read with the next
            // state.
            tender.getAdditionalData().remove(statusInfoKey);
        } else {
            logger.error("Tender is null in the tenderProgressCallback");
        }
        logger.debug("progressCallback tender end");
    }

    @Override
    public void progressCallback(Tender tender) {

        // Same handling as the special tender progress callback, except that CARD_INSERTED shows a
        // payment or refund message depending on the tender type.
        logger.debug("progressCallback tender start (Java)");

        resultTenderProgress = tender;
        currentTender = tender;
        if (tender != null) {
            logger.debug("TENDER: " + getString(tender));
        } else {
            logger.debug("TENDER: NULL");
        }

        String statusInfoKey = "status.info";
        if (tender != null) {
            String info = tender.getAdditionalData().get(statusInfoKey);
            switch (tender.getTenderState()) {
            case APPLICATION_SELECTED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    logger.info("application selected by shopper: " + info);
                }
                break;

            case PROCESSING_TENDER:
                epsHost.display("TXT_PROCESSING");
                break;

            case CARD_SWIPED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    logger.debug("fallback indicator: " + info.equals("fallback"));
                }
                break;

            case CARD_INSERTED:
                // Card is inserted ... give feedback to ui
                Tender.TenderType tenderType = tender.getTenderType();
                // Sales with or without cashback show the payment message and both refund types
                // show the refund message; any other type shows nothing.
                if (tenderType == Tender.TenderType.GOODS_SERVICES
                        || tenderType == Tender.TenderType.GOODS_SERVICES_WITH_CASHBACK) {
                    epsHost.display("TXT_PROCESSING_PAYMENT");
                } else if (tenderType == Tender.TenderType.REFUND || tenderType == Tender.TenderType.REFUND_PSP) {
                    epsHost.display("TXT_PROCESSING_REFUND");
                }
                break;
            case DCC_ACCEPTED:
                logger.info("dcc accepted");
                tender.getAdditionalData().put("dccAccepted", "true");
                break;
            case WAIT_FOR_PIN:
                epsHost.display("TXT_ENTER_PIN");
                break;
            case PIN_ENTERED:
                epsHost.display("TXT_PIN_ENTERED");
                break;
            case PIN_DIGIT_ENTERED:
                if (!AdyenUtil.isEmptyOrNull(info)) {
                    logger.debug("pin digits entered: " + Integer.parseInt(info));
                }
                break;
            case ASK_SIGNATURE:
                epsHost.display("TXT_GET_SIGNATURE");
                break;
            case DCC_REJECTED:
                logger.info("dcc rejected");
                tender.getAdditionalData().put("dccAccepted", "false");
                break;
            default:
                break;
            }
            // Removing the key after the switch keeps a stale status from being read with the next
            // state.
            tender.getAdditionalData().remove(statusInfoKey);
        } else {
            logger.error("Tender is null in the tenderProgressCallback");
        }
        logger.debug("progressCallback tender end");
    }

    public void setResultBalanceAcquired(GiftCard resultBalanceAcquired) {
        this.resultBalanceAcquired = resultBalanceAcquired;
    }

    public void setResultBalanceInquiry(AdyenResult resultBalanceInquiry) {
        this.resultBalanceInquiry = resultBalanceInquiry;
    }

    public void setResultGiftCardAdditionalData(GiftCard resultGiftCardAdditionalData) {
        this.resultGiftCardAdditionalData = resultGiftCardAdditionalData;
    }

    public void setResultGiftCardFinal(GiftCard resultGiftCardFinal) {
        this.resultGiftCardFinal = resultGiftCardFinal;
    }

    public void setResultLoadCard(AdyenResult resultLoadCard) {
        this.resultLoadCard = resultLoadCard;
    }

    public void setResultScreenResult(ScreenResult resultScreenResult) {
        this.resultScreenResult = resultScreenResult;
    }

    public void setResultShowScreen(AdyenResult resultShowScreen) {
        this.resultShowScreen = resultShowScreen;
    }

    public void setResultTenderFinal(Tender resultTenderFinal) {
        this.resultTenderFinal = resultTenderFinal;
    }

    /**
     * @param showVoidOnReceipt
     *            the showVoidOnReceipt to set
     */
    public void setShowVoidOnReceipt(boolean showVoidOnReceipt) {
        // When true, isVoiding makes every receipt callback wrap the receipt lines in the
        // configured void header and footer.
        this.showVoidOnReceipt = showVoidOnReceipt;
    }

    /**
     * Callback result set after a show screen request has been handled.</p> The call will return a filled {@link
     * ScreenResult} and the {@link AdyenResult} of the operation.
     *
     * @param result
     *            result
     * @param screenId
     *            screenId
     * @param screenResult
     *            screenResult
     */
    public void showScreenCallback(AdyenResult result, int screenId, ScreenResult screenResult) {
        // Stores the screen result, then logs it; a null result only gives a warning.
        logger.debug("showScreenCallback start");

        // An earlier result that was not cleared is overwritten anyway; the warning is the only
        // sign of it.
        if (resultShowScreen != null) {
            logger.warn("resultShowScreen already set - not processed");
        }
        resultShowScreen = result;
        resultScreenId = screenId;
        resultScreenResult = screenResult;

        handleCallbackResult(result, "Show screen");

        logger.debug("showScreenCallback end");
    }

    @Override
    public void specialTenderPrintReceiptCallback(SpecialTender tender) {
        // Prints special tender receipts: merchant copies are always printed, and shopper copies
        // are printed or handed to the POS link as a combined receipt. Unlike the tender version,
        // nothing is confirmed to the PED afterwards.
        logger.debug("specialTenderPrintReceiptCallback start (Java)");

        resultSpecialTenderPrintReceipt = tender;
        boolean printingSuccess = true;

        // The list the tender returns is changed in place when sets are dropped; receipts are
        // assumed to be present on the tender itself.
        List<Receipts.ReceiptSet> receiptSets = tender.getReceiptSets();
        if (receiptSets != null) {
            // With three sets [A, B, C] and printAllReceiptSets off, A and B are removed and only
            // C is printed.
            if (!printAllReceiptSets) {
                //Just take the last
                while (receiptSets.size() > 1)
                    receiptSets.remove(0);
            }

            logger.info("Printing receipts (" + receiptSets.size() + ")");

            for (Receipts.ReceiptSet receiptSet : receiptSets) {
                // The merchant receipt of each set is printed before its shopper receipt.
                Receipts.Receipt receipt = receiptSet.getMerchantReceipt();

                if (null != receipt) {
                    String printString = AdyenPrint.PrettyPrint(receipt);
                    if (printString != null && !printString.trim().isEmpty()) {
                        logger.debug(printString);

                        // The pretty-printed receipt is split into one printer line per newline;
                        // trailing empty lines are dropped by String.split.
                        String[] rawReceipts = SplitReceipts(printString);
                        List<String> filteredReceipt = new ArrayList<String>();
                        for (String rawReceipt : rawReceipts) {
                            if (null != rawReceipt) {
                                filteredReceipt.add(rawReceipt);
                            }
                        }

                        // When the void flag is on, the configured void header and footer lines go
                        // around the receipt body.
                        boolean isVoid = isVoiding();
                        if (isVoid) {
                            //Bring on the void lines
                            filteredReceipt = addVoidLines(filteredReceipt);
                        }

                        String[] lines = filteredReceipt.toArray(new String[0]);
                        // Merchant receipts are flagged as merchant so epsHostPrint can tag them.
                        printingSuccess = epsHostPrint(epsHost, lines, true);
                        // A failed print leaves the receipt set loop, so the shopper receipt and
                        // any later sets are skipped.
                        if (false == printingSuccess) {
                            break;
                        }
                    }
                }

                // The shopper receipt is handled after the merchant receipt of the same set.
                receipt = receiptSet.getShopperReceipt();

                if (null != receipt) {
                    String printString = AdyenPrint.PrettyPrint(receipt);
                    if (printString != null && !printString.trim().isEmpty()) {
                        // In combine mode this receipt is not printed and printingSuccess is left
                        // unchanged; only the last set's filtered lines remain with the POS link.
                        if (combineReceipt) {
                            logger.info("Original customer receipt...");
                            logger.info(printString);
                            logger.info("Formatting for combine receipt...");

                            // Lines are numbered from 1 for the suppression settings, in the order
                            // of this split.
                            String[] allLines = printString.split("\\n");

                            // Entries are trimmed before parsing, so "1, 3" works; a non-numeric
                            // entry makes Integer.valueOf throw. Entries past the last line are
                            // ignored.
                            for (String lineNum : combineReceiptSupressLines.split(",")) {
                                if (lineNum == null || lineNum.isEmpty())
                                    continue;
                                int i = Integer.valueOf(lineNum.trim()) - 1;
                                if (i < allLines.length) {
                                    allLines[i] = null;
                                }
                            }
                            // Text entries are matched as they stand, without trimming, and a line
                            // is dropped if it contains any of them.
                            for (String string : combineReceiptSupressTexts.split(",")) {
                                if (string == null || string.isEmpty())
                                    continue;
                                for (int i = 0; i < allLines.length; i++) {
                                    if (allLines[i] == null)
                                        continue;
                                    if (allLines[i].contains(string)) {
                                        allLines[i] = null;
                                    }
                                }
                            }

                            // Lines set to null by either rule are removed here, so the remaining
                            // lines keep their order.
                            List<String> filteredReceipt = new ArrayList<String>();
                            for (String rawReceipt : allLines) {
                                if (null != rawReceipt) {
                                    filteredReceipt.add(rawReceipt);
                                }
                            }

                            boolean isVoid = isVoiding();
                            if (isVoid) {
                                //Bring on the void lines
                                filteredReceipt = addVoidLines(filteredReceipt);
                            }

                            // The filtered shopper receipt goes to the POS link, which prints it
                            // together with its own receipt.
                            adyenPos.setCombineReceipt(filteredReceipt.toArray(new String[0]));
                            for (String line : filteredReceipt) {
                                logger.info(line);
                            }
                        } else {
                            //Split all lines and just use them...
                            String[] rawReceipts = SplitReceipts(printString);
                            // Without combining, every line of the shopper receipt is printed.
                            List<String> filteredReceipt = new ArrayList<String>();
                            for (String rawReceipt : rawReceipts) {
                                if (null != rawReceipt) {
                                    filteredReceipt.add(rawReceipt);
                                }
                            }

                            boolean isVoid = isVoiding();
                            if (isVoid) {
                                //Bring on the void lines
                                filteredReceipt = addVoidLines(filteredReceipt);
                            }

                            String[] lines = filteredReceipt.toArray(new String[0]);
                            // Shopper receipts are never tagged as merchant receipts.
                            printingSuccess = epsHostPrint(epsHost, lines, false);
                            if (false == printingSuccess) {
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // A tender with no receipt sets prints nothing.
            logger.error("No receipts to print.");
        }

        logger.debug("specialTenderPrintReceiptCallback end");
    }

    /**
     * Print using the configured print type
     *
     * @param host
     *            host to print on
     * @param lines
     *            lines
     * @param merchantReceipt
     *            merchantReceipt is true, otherwise false
     * @return true if the result of the call is successful
     */
    protected boolean epsHostPrint(EPSHost host, String[] lines, boolean merchantReceipt) {
        // Sends the lines to the host as one print request and returns whether the host reported
        // success.
        String[] attributes = null;
        
        // The "Merchant" attribute is added only when tagging is enabled and the lines are a
        // merchant receipt; otherwise the attributes stay null.
        if(tagMerchantReceipts && merchantReceipt) {
            attributes = new String[] { "Merchant" };
        }

        DeviceRequest request = new DeviceRequest();
        request.setAction(30);
        request.setText(lines, attributes);
        // Printing goes through the host's generic device access call; the response's success flag
        // is the only result used.
        DeviceResponse result = host.deviceAccess(request);
        return result.isSuccessful();
    }

    /**
     * Callback result set when a check signature operation must be processed</br> The call has a associated {@link
     * Tender}
     *
     * @param tender
     *            tender
     */
    @Override
    public void tenderCheckSignatureCallback(Tender tender) {

        // Asks the operator on the host whether the signature is acceptable, optionally showing
        // the captured signature, then confirms that decision to the PED.
        logger.debug("tenderCheckSignatureCallback start (Java)");

        resultTenderCheckSignature = tender;
        currentTender = tender;
        if (tender != null) {
            logger.debug("TENDER: " + getString(tender));
        } else {
            logger.debug("TENDER: NULL");
        }

        // Defaults used when the tender or its additional data lacks the signature entries; they
        // are also what gets logged.
        String signatureData = "not set";
        String signatureMimeType = "not set";
        String signatureRetriesAvailable = "not set";

        // Any exception while reading the signature entries is logged and the defaults are kept.
        try {
            if (null != tender && null != tender.getAdditionalData()) {
                if (tender.getAdditionalData().containsKey("signature.data"))
                    signatureData = tender.getAdditionalData().get("signature.data");

                if (tender.getAdditionalData().containsKey("signature.mimetype"))
                    signatureMimeType = tender.getAdditionalData().get("signature.mimetype");

                if (tender.getAdditionalData().containsKey("signature.retries.available"))
                    signatureRetriesAvailable = tender.getAdditionalData().get("signature.retries.available");
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // The raw signature data is logged only when log.signature is enabled; the MIME type and
        // retry count are always logged.
        if (logSignature) {
            logger.info("v1 " + signatureData);
        }

        logger.info("mimetype " + signatureMimeType);
        logger.info("retries available " + signatureRetriesAvailable);
        

        // The signature is declined unless the operator explicitly accepts it below.
        com.adyen.jni.clib.AdyenPed.AttendantAction attendantResult = com.adyen.jni.clib.AdyenPed.AttendantAction.ATTENDANT_ACTION_DECLINED;

        DeviceRequest sigCheck = new DeviceRequest(3, "TXT_SIGNATURE_OK");

        // The signature image is attached only with electronic.signature enabled; without
        // signature entries, the "not set" default is passed to the decoder.
        if (null != signatureData && electronicSignature) { //if we have signatureData

            Point[] points = null;
            Point[] invertedPoints = null;
            try {
                // Any failure while decoding or flipping is caught below, and the request is sent
                // without a signature image.
                points = OPIParser.decodeSignature(signatureData);

                //get maxY
                double maxY = 0;
                // maxY is the highest y of all points, starting from 0.
                for (Point point : points) {
                    if (point.getY() > maxY) {
                        maxY = point.getY();
                    }
                }

                // invert the signature vertically
                invertedPoints = new Point[points.length];
                // Each point is mirrored across the horizontal axis: with maxY 50, a point at y=10
                // moves to y=40.
                for (int x = 0; x < points.length; x++) {
                    // The inverted array holds the same Point objects, so the decoded points are
                    // flipped in place as well.
                    invertedPoints[x] = points[x];
                    invertedPoints[x].setLocation(points[x].getX(), maxY - points[x].getY());
                }

                sigCheck.setSignature(invertedPoints);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        // The configured signature timeout bounds how long the host waits for the operator.
        sigCheck.setTimeout(cardSignatureResponseTimeout);
        DeviceResponse response = epsHost.deviceAccess(sigCheck);
        // Only an explicit true from the operator approves; false or no input keeps the decline.
        if (response.getOperatorInputBoolean()) {
            // user accepted the signature
            attendantResult = com.adyen.jni.clib.AdyenPed.AttendantAction.ATTENDANT_ACTION_APPROVED;
        }

        // Check signature using the attendant's input.
        LibraryResult libResult = confirmCheckSignature(tender, attendantResult);
        // A failed confirmation is reported using the tender's own result, or, when there is no
        // tender, a new result built from the library result with MerchantDeclinedSignature and
        // PSP Failed codes.
        if (libResult != LibraryResult.OK) {
            AdyenResult result = tender != null ? tender.getAdyenResult() : new AdyenResult(
                    libResult.getOrdinalInClib(),
                    PedResult.MerchantDeclinedSignature.getOrdinalInClib(),
                    PspResult.Failed.getOrdinalInClib(), "");
            result.setLibraryResult(libResult);
            callExceptionHandler("signature confirmation failed[" + libResult + "]", result);
        }

        logger.debug("tenderCheckSignatureCallback end");
    }

    /**
     * Callback result set when a tender callback operation (Dynamic Currency Conversion) must be processed
     *
     * @param tender
     */
    @Override
    public void tenderDccCallback(Tender tender) {
        // Offers Dynamic Currency Conversion to the shopper by showing the converted amount and
        // rate on the host; nothing is confirmed to the PED here.
        logger.debug("tenderDccCallback start (Java)");

        resultTenderDcc = tender;
        currentTender = tender;
        // The tender and its DCC data must both be present; the converted currency must be a valid
        // ISO code for Currency.getInstance.
        DccData dcc = tender.getDccData();
        logger.debug("DCC data = " + getString(tender));

        // The converted currency's fraction digits turn minor units into a display amount.
        Currency currency = Currency.getInstance(dcc.getDccConvertedCurrency());
        int dp = currency.getDefaultFractionDigits();

        // The rate is shown divided by 10^4 and the amount by 10^dp, for example rate 11234 gives
        // 1.1234 and 1999 in USD gives 19.99. Division by a power of ten is always exact, so
        // BigDecimal.divide cannot throw here.
        epsHost.display(MessageFormat.format(Text.translate("TXT_DCC_OFFER"), dcc.getDccConvertedCurrency(), new BigDecimal(dcc.getDccExchangeRate()).divide(BigDecimal.TEN.pow(4)).toString(), BigDecimal.valueOf(dcc.getDccConvertedAmount()).divide(BigDecimal.TEN.pow(dp)).toString()));

        logger.debug("tenderDccCallback end");
    }

    @Override
    public void tenderPrintReceiptCallback(Tender tender) {

        // Prints tender receipts the same way as the special tender version, then confirms to the
        // PED whether printing succeeded.
        logger.debug("tenderPrintReceiptCallback start (Java)");

        resultTenderPrintReceipt = tender;
        boolean printingSuccess = true;

        // Receipts are assumed to be present on the tender; a null list skips printing and the
        // confirmation below.
        List<Receipts.ReceiptSet> receiptSets = tender.getReceiptSets();
        if (receiptSets != null) {
            // With printAllReceiptSets off, only the last receipt set is kept, by removing sets
            // from the front of the list.
            if (!printAllReceiptSets) {
                //Just take the last
                while (receiptSets.size() > 1)
                    receiptSets.remove(0);
            }

            logger.info("Printing receipts (" + receiptSets.size() + ")");

            for (Receipts.ReceiptSet receiptSet : receiptSets) {
                Receipts.Receipt receipt = receiptSet.getMerchantReceipt();

                if (null != receipt) {
                    // A blank or null pretty-printed receipt is skipped without changing
                    // printingSuccess.
                    String printString = AdyenPrint.PrettyPrint(receipt);
                    if (printString != null && !printString.trim().isEmpty()) {

                        logger.debug(printString);

                        String[] rawReceipts = SplitReceipts(printString);
                        List<String> filteredReceipt = new ArrayList<String>();
                        for (String rawReceipt : rawReceipts) {
                            if (null != rawReceipt) {
                                filteredReceipt.add(rawReceipt);
                            }
                        }

                        // When the void flag is on, the configured void header and footer lines go
                        // around the receipt body.
                        boolean isVoid = isVoiding();
                        if (isVoid) {
                            //Bring on the void lines
                            filteredReceipt = addVoidLines(filteredReceipt);
                        }

                        String[] lines = filteredReceipt.toArray(new String[0]);
                        // A failed merchant print leaves the set loop, so the confirmation below
                        // reports the failure.
                        printingSuccess = epsHostPrint(epsHost, lines, true);
                        if (false == printingSuccess) {
                            break;
                        }
                    }
                }

                receipt = receiptSet.getShopperReceipt();

                if (null != receipt) {
                    String printString = AdyenPrint.PrettyPrint(receipt);
                    if (printString != null && !printString.trim().isEmpty()) {

                        // In combine mode the shopper copy is handed to the POS link instead of
                        // printed, so it cannot turn printingSuccess false.
                        if (combineReceipt) {
                            logger.info("Original customer receipt...");
                            logger.info(printString);
                            logger.info("Formatting for combine receipt...");

                            String[] allLines = printString.split("\\n");

                            // Line numbers are 1-based and trimmed; numbers past the last line are
                            // ignored.
                            for (String lineNum : combineReceiptSupressLines.split(",")) {
                                if (lineNum == null || lineNum.isEmpty())
                                    continue;
                                int i = Integer.valueOf(lineNum.trim()) - 1;
                                if (i < allLines.length) {
                                    allLines[i] = null;
                                }
                            }
                            // Any line containing one of the configured substrings is removed.
                            for (String string : combineReceiptSupressTexts.split(",")) {
                                if (string == null || string.isEmpty())
                                    continue;
                                for (int i = 0; i < allLines.length; i++) {
                                    if (allLines[i] == null)
                                        continue;
                                    if (allLines[i].contains(string)) {
                                        allLines[i] = null;
                                    }
                                }
                            }

                            List<String> filteredReceipt = new ArrayList<String>();
                            for (String rawReceipt : allLines) {
                                if (null != rawReceipt) {
                                    filteredReceipt.add(rawReceipt);
                                }
                            }

                            boolean isVoid = isVoiding();
                            if (isVoid) {
                                //Bring on the void lines
                                filteredReceipt = addVoidLines(filteredReceipt);
                            }

                            // The filtered shopper receipt goes to the POS link, which prints it
                            // together with its own receipt.
                            adyenPos.setCombineReceipt(filteredReceipt.toArray(new String[0]));
                            for (String line : filteredReceipt) {
                                logger.info(line);
                            }
                        } else {
                            //Split all lines and just use them...
                            String[] rawReceipts = SplitReceipts(printString);
                            List<String> filteredReceipt = new ArrayList<String>();
                            for (String rawReceipt : rawReceipts) {
                                if (null != rawReceipt) {
                                    filteredReceipt.add(rawReceipt);
                                }
                            }

                            boolean isVoid = isVoiding();
                            if (isVoid) {
                                //Bring on the void lines
                                filteredReceipt = addVoidLines(filteredReceipt);
                            }

                            String[] lines = filteredReceipt.toArray(new String[0]);
                            // Shopper receipts are sent untagged.
                            printingSuccess = epsHostPrint(epsHost, lines, false);
                            if (false == printingSuccess) {
                                break;
                            }
                        }
                    }
                }
            }

            // Confirms with the printing outcome of the last print attempt, which is true when
            // nothing was printed or all prints succeeded.
            LibraryResult libResult = confirmPrintReceipt(tender, printingSuccess);
            if (libResult != LibraryResult.OK) {
                // The tender's own result carries the failing library result to the core exception
                // handler.
                AdyenResult result = tender.getAdyenResult();
                result.setLibraryResult(libResult);
                callExceptionHandler("print receipt confirmation failed[" + libResult + "]", result);
            }
        }

        else {
            logger.error("No receipts to print.");
        }

        logger.debug("tenderPrintReceiptCallback end");
    }

    /**
     * Confirms a stored gift card or receipt result chosen by key; cancelOperation only affects
     * the balance case, where true cancels the load. Keys not listed here do nothing.
     */
    void handleConfirmations(PedCallbackResult pedCallbackResult, boolean cancelOperation) throws TransactionException {
        switch (pedCallbackResult) {

        // gift card
        case resultGiftCardAdditionalData:
            // Each consumed result is cleared after handling, so repeating the same key would pass
            // null to the handler.
            handleConfirmAdditionalData(resultGiftCardAdditionalData);
            resultGiftCardAdditionalData = null;
            break;
        case resultBalanceAcquired:
            // The balance result decides between confirming and cancelling the card operation.
            handleConfirmLoad(resultBalanceAcquired, cancelOperation);
            resultBalanceAcquired = null;
            break;

        case resultTenderPrintReceipt:
            // Printing is confirmed as successful without printing anything here.
            handleConfirmPrintReceipt(resultTenderPrintReceipt);
            resultTenderPrintReceipt = null;
            break;

        case resultGiftCardFinal:
            // The final result is checked but not cleared, so getResultGiftCardFinal still returns
            // it afterwards.
            resultHandler.checkFinalResult(this, resultGiftCardFinal);
            break;

        default:
            break;
        }
    }

    /**
     * Returns a new list of configured void header lines, the given receipt lines and configured
     * void footer lines; the input list is not changed.
     */
    private ArrayList<String> addVoidLines(final List<String> filteredReceipt) {
        final int RECEIPT_LINE_LENGTH = 80;
        ArrayList<String> header = new ArrayList<String>();
        ArrayList<String> footer = new ArrayList<String>();
        ArrayList<String> linesReturn = new ArrayList<String>();
        // An 80-space string used to pad each header and footer line before cutting it.
        StringBuilder outputBuffer = new StringBuilder(RECEIPT_LINE_LENGTH);

        for (int i = 0; i < RECEIPT_LINE_LENGTH; i++) {
            outputBuffer.append(" ");
        }

        logger.debug("orig receipt:\n" + filteredReceipt);

        // load the header
        int headerCnt = 1;
        boolean headerPresent = true;
        logger.debug("loading void header");
        // Header lines are read from void.header.1 up to void.header.10 and stop at the first
        // missing or empty key, so a gap ends the header.
        while (headerPresent && headerCnt <= 10) {
            String tmpval = globalProperties.getProperty("void.header." + headerCnt);
            if (null != tmpval && tmpval.length() > 0) {
                // pad with spaces before cutting to line length
                tmpval = tmpval + outputBuffer.toString();
                header.add(tmpval.substring(0, RECEIPT_LINE_LENGTH - 1));
                headerCnt++;
            } else {
                headerPresent = false;
            }
        }

        // load the footer
        int footerCnt = 1;
        boolean footerPresent = true;
        logger.debug("loading void footer");
        // Footer lines follow the same rules, from void.footer.1 to void.footer.10.
        while (footerPresent && footerCnt <= 10) {
            String tmpval = globalProperties.getProperty("void.footer." + footerCnt);
            if (null != tmpval && tmpval.length() > 0) {
                // pad with spaces before cutting to line length
                tmpval = tmpval + outputBuffer.toString();
                footer.add(tmpval.substring(0, RECEIPT_LINE_LENGTH - 1));
                footerCnt++;
            } else {
                footerPresent = false;
            }
        }

        // write the void HEADER
        if (!header.isEmpty()) {
            logger.debug("adding header " + header);
            linesReturn.addAll(header);
        }

        // write the receipt, delivered into this method.
        for (String s1 : filteredReceipt) {
            linesReturn.add(s1);
        }

        // write the void FOOTER
        if (!footer.isEmpty()) {
            logger.debug("adding footer " + footer);
            linesReturn.addAll(footer);
        }

        logger.debug("modified receipt:\n" + linesReturn);

        // With no header or footer configured, the result holds the receipt lines unchanged.
        return linesReturn;
    }

    /**
     * Every error in this class is passed to the POS link as an ExceptionInfo with an UNDEFINED
     * tender state, after which the inherited wait flag is cleared.
     */
    private void callExceptionHandler(String errorMessage, AdyenResult result) {
        ExceptionInfo exceptionInfo = new ExceptionInfo(Transaction.TenderState.UNDEFINED, result);
        logger.debug("call core exception handler: " + errorMessage);
        adyenPos.coreExceptionHandler(exceptionInfo);
        logger.debug("callExceptionHandler RESET WAIT");
        // Clearing the wait after the handler returns ends any wait for a callback that will not
        // come.
        waitForCallback = false;
    }

    /**
     * Builds a multi-line log dump of a special tender, one key per line padded to 36 characters;
     * the shopper reference and email go through Utils.maskString first.
     */
    private String getString(SpecialTender tender) {
        int keyLength = 36;
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Tender [\n");
        sb.append(AdyenUtil.fixedLength("terminalId", keyLength, ' ', false)).append(": ")
        .append(tender.getTerminalId()).append("\n");

        sb.append(AdyenUtil.fixedLength("merchantAccount", keyLength, ' ', false)).append(": ")
        .append(tender.getMerchantAccount()).append("\n");

        sb.append(AdyenUtil.fixedLength("merchantReference", keyLength, ' ', false)).append(": ")
        .append(tender.getMerchantReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("tenderReference", keyLength, ' ', false)).append(": ")
        .append(tender.getTenderReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("requestReference", keyLength, ' ', false)).append(": ")
        .append(tender.getRequestReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("pspReference", keyLength, ' ', false)).append(": ")
        .append(tender.getPspReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("orderReference", keyLength, ' ', false)).append(": ")
        .append(tender.getOrderReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("originalReference", keyLength, ' ', false)).append(": ")
        .append(tender.getOriginalReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("currency", keyLength, ' ', false)).append(": ").append(tender.getCurrency())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("adjustCurrency", keyLength, ' ', false)).append(": ")
        .append(tender.getAdjustCurrency()).append("\n");

        sb.append(AdyenUtil.fixedLength("amount", keyLength, ' ', false)).append(": ").append(tender.getAmount())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("adjustamount", keyLength, ' ', false)).append(": ")
        .append(tender.getAdjustAmount()).append("\n");

        // Shopper identifiers are passed through maskString before they reach the log.
        sb.append(AdyenUtil.fixedLength("shopperReference", keyLength, ' ', false)).append(": ")
        .append(Utils.maskString(tender.getShopperReference(), '*', 0)).append("\n");

        sb.append(AdyenUtil.fixedLength("shopperEmail", keyLength, ' ', false)).append(": ")
        .append(Utils.maskString(tender.getShopperEmail(), '*', 0)).append("\n");

        sb.append(AdyenUtil.fixedLength("tenderState", keyLength, ' ', false)).append(": ")
        .append(tender.getTenderState()).append("\n");

        sb.append(AdyenUtil.fixedLength("authCode", keyLength, ' ', false)).append(": ").append(tender.getAuthCode())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("refusalReason", keyLength, ' ', false)).append(": ")
        .append(tender.getRefusalReason()).append("\n");

        sb.append("]");
        return sb.toString();
    }

    /**
     * Same dump as for special tenders, plus tender type, gratuity, recurring contract and DCC
     * data.
     */
    private String getString(Tender tender) {
        int keyLength = 36;
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Tender [\n");
        sb.append(AdyenUtil.fixedLength("terminalId", keyLength, ' ', false)).append(": ")
        .append(tender.getTerminalId()).append("\n");

        sb.append(AdyenUtil.fixedLength("merchantAccount", keyLength, ' ', false)).append(": ")
        .append(tender.getMerchantAccount()).append("\n");

        sb.append(AdyenUtil.fixedLength("merchantReference", keyLength, ' ', false)).append(": ")
        .append(tender.getMerchantReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("tenderReference", keyLength, ' ', false)).append(": ")
        .append(tender.getTenderReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("requestReference", keyLength, ' ', false)).append(": ")
        .append(tender.getRequestReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("pspReference", keyLength, ' ', false)).append(": ")
        .append(tender.getPspReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("orderReference", keyLength, ' ', false)).append(": ")
        .append(tender.getOrderReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("originalReference", keyLength, ' ', false)).append(": ")
        .append(tender.getOriginalReference()).append("\n");

        sb.append(AdyenUtil.fixedLength("tenderType", keyLength, ' ', false)).append(": ")
        .append(tender.getTenderType()).append("\n");

        sb.append(AdyenUtil.fixedLength("currency", keyLength, ' ', false)).append(": ").append(tender.getCurrency())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("adjustCurrency", keyLength, ' ', false)).append(": ")
        .append(tender.getAdjustCurrency()).append("\n");

        sb.append(AdyenUtil.fixedLength("amount", keyLength, ' ', false)).append(": ").append(tender.getAmount())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("adjustamount", keyLength, ' ', false)).append(": ")
        .append(tender.getAdjustAmount()).append("\n");

        sb.append(AdyenUtil.fixedLength("gratuityAmount", keyLength, ' ', false)).append(": ")
        .append(tender.getGratuityAmount()).append("\n");

        sb.append(AdyenUtil.fixedLength("shopperReference", keyLength, ' ', false)).append(": ")
        .append(Utils.maskString(tender.getShopperReference(), '*', 0)).append("\n");

        sb.append(AdyenUtil.fixedLength("shopperEmail", keyLength, ' ', false)).append(": ")
        .append(Utils.maskString(tender.getShopperEmail(), '*', 0)).append("\n");

        sb.append(AdyenUtil.fixedLength("recurringContractDetail", keyLength, ' ', false)).append(": ")
        .append(tender.getRecurringContractDetail()).append("\n");

        sb.append(AdyenUtil.fixedLength("DccData", keyLength, ' ', false)).append(": ").append(tender.getDccData())
        .append("\n");

        sb.append(AdyenUtil.fixedLength("tenderState", keyLength, ' ', false)).append(": ")
        .append(tender.getTenderState()).append("\n");

        sb.append(AdyenUtil.fixedLength("authCode", keyLength, ' ', false)).append(": ").append(tender.getAuthCode())
        .append("\n");
        sb.append(AdyenUtil.fixedLength("refusalReason", keyLength, ' ', false)).append(": ")
        .append(tender.getRefusalReason()).append("\n");

        sb.append("]");
        return sb.toString();
    }

    /**
     * Handles a operation result. </br> logs the result, or a warning when there is none
     *
     * @param result
     * @param operationName
     */
    private void handleCallbackResult(AdyenResult result, String operationName) {
        // A null result is logged as a warning, not treated as an error.
        if (result == null) {
            logger.warn(operationName + " operation has returned null result");
            return;
        }
        resultHandler.logAdyenResult(result, operationName);
    }

    /**
     * Handles a operation result. </br> logs the result, the transaction result and the tender state as requested
     *
     * @param transaction
     * @param operationName
     * @param logTransactionResult
     * @param logTenderStatus
     */
    private void handleCallbackResult(Transaction transaction, String operationName, boolean logTransactionResult,
            boolean logTenderStatus) {
        // A null transaction gives only a warning; the flags choose whether the transaction result
        // and tender state are also logged.
        if (transaction == null) {
            logger.warn(operationName + " operation has returned null result");
            return;
        }
        resultHandler.logAdyenResult(transaction.getAdyenResult(), operationName);
        if (logTransactionResult) {
            resultHandler.logTransactionResult(transaction, operationName);
        }
        if (logTenderStatus) {
            resultHandler.logTenderState(transaction);
        }
    }

    // ************************************** //
    // **************** HANDLE **************** //
    // ************************************** //

    private void handleConfirmAdditionalData(GiftCard giftCard) throws TransactionException {
        // check psp result
        resultHandler.checkResult(this, giftCard);

        // Runs only if checkResult above returned without throwing; the library result is only
        // logged, so a failed confirmation does not throw here.
        LibraryResult libResult = confirmAdditionalDataCardOperation(giftCard, true);
        // log library result continue
        resultHandler.logLibraryResult(libResult, "GiftCard confirm additional data");
    }

    /**
     * Checks the tender, confirms its additional data with the tender marked unchanged, and then
     * checks the library result.
     */
    private void handleConfirmAdditionalData(Tender tender) throws TransactionException {
        // check psp result
        resultHandler.checkResult(this, tender);

        // Set additional data ( false = leave tender unchanged )
        boolean tenderAdjusted = false; // Leave tender unchanged

        // Confirm the additional data
        LibraryResult libResult = confirmAdditionalData(tender, tenderAdjusted);
        // Unlike the gift card version, the library result is checked as well as logged.
        resultHandler.checkResult(this, libResult);
        // log library result
        resultHandler.logLibraryResult(libResult, "Tender confirm additional data");
    }

    /**
     * Handles tender and special tender results by key; progress and DCC results are only checked,
     * while additional data, signature and receipt results are also confirmed to the PED.
     */
    private void handleConfirmations(PedCallbackResult pedCallbackResult) throws TransactionException {
        switch (pedCallbackResult) {

        case resultTenderPrintReceipt:
            handleConfirmPrintReceipt(resultTenderPrintReceipt);
            resultTenderPrintReceipt = null;
            break;

        // special tender (gift card pan)
        case resultSpecialTenderProgress:
            // check psp result
            resultHandler.checkResult(this, resultSpecialTenderProgress);
            // Progress results are cleared after the check, so the next progress callback starts
            // from a fresh field.
            resultSpecialTenderProgress = null;
            break;

        // tender (chip card)
        case resultTenderProgress:
            // check psp result
            resultHandler.checkResult(this, resultTenderProgress);
            resultTenderProgress = null;
            break;
        case resultTenderAdditionalData:
            // This confirms with the tender marked unchanged, while additionalDataCallback
            // confirms with the adjustment flag set.
            handleConfirmAdditionalData(resultTenderAdditionalData);
            resultTenderAdditionalData = null;
            break;
        case resultTenderCheckSignature:
            // The stored signature is approved without asking the operator.
            handleConfirmCheckSignature(resultTenderCheckSignature);
            resultTenderCheckSignature = null;
            break;
        case resultTenderDcc:
            // check psp result
            resultHandler.checkResult(this, resultTenderDcc);
            resultTenderDcc = null;
            break;

        case resultTenderFinal:
            // Final results are checked but kept, so getResultTenderFinal and
            // getResultSpecialTenderFinal still return them.
            resultHandler.checkFinalResult(this, resultTenderFinal);
            break;
        case resultSpecialTenderFinal:
            resultHandler.checkFinalResult(this, resultSpecialTenderFinal);
            break;
        default:
            break;
        }
    }

    /**
     * Always approves the signature; the library result is only logged.
     */
    private void handleConfirmCheckSignature(Tender tender) {
        LibraryResult libResult = confirmCheckSignature(tender,
                com.adyen.jni.clib.AdyenPed.AttendantAction.ATTENDANT_ACTION_APPROVED);
        // log library result
        resultHandler.logLibraryResult(libResult, "Tender confirm check signature");
    }

    /**
     * Checks the card first; if that throws, neither the cancel nor the confirm call is made.
     */
    private void handleConfirmLoad(GiftCard giftCard, boolean cancelLoad) throws TransactionException {
        // check psp result
        resultHandler.checkResult(this, giftCard);

        // Cancelling uses this terminal's id and the card's tender reference.
        if (cancelLoad) {
            LibraryResult libResult = cancelCardOperation(getTerminalId(), giftCard.getTenderReference());
            // log library result continue
            resultHandler.logLibraryResult(libResult, "GiftCard cancel loadCard");
        } else {
            // Confirming the load passes false as the second argument, while the additional data
            // confirmation passes true.
            LibraryResult libResult = confirmAdditionalDataCardOperation(giftCard, false);
            // log library result continue
            resultHandler.logLibraryResult(libResult, "GiftCard confirm loadCard");
        }
    }

    /**
     * Reports the receipt as printed (true) whatever happened on the host, then checks and logs
     * the library result.
     */
    private void handleConfirmPrintReceipt(Tender tender) throws TransactionException {
        // Confirm the printing of the receipt
        LibraryResult libResult = confirmPrintReceipt(tender, true);
        // check library result
        resultHandler.checkResult(this, libResult);
        // log library result
        resultHandler.logLibraryResult(libResult, "Tender confirm print receipt");
    }

    /**
     * The void state comes only from showVoidOnReceipt.
     */
    private boolean isVoiding() {
        return isShowVoidOnReceipt();
    }

    // Recovery of unfinished tenders is disabled; an error is reported instead.
    private void recovery() {
        // Logs the recovery state, then reports an error so the POS side ends the operation.
        logger.info("UNFINISHED TENDER PROCESSING");
        
        logger.info("recoveryMode: "+recoveryMode);
        logger.info("RECOVERY MODE IS DISABLED");
        // The result carries LibraryResult.OK with an empty message; the error text travels only
        // in the log line written by callExceptionHandler.
        callExceptionHandler("recovery during a recovery operation is not possible",
                new AdyenResult(LibraryResult.OK, ""));
    }
    
    
    /**
     * Splits on newline only; trailing empty strings are dropped by String.split.
     */
    private String[] SplitReceipts(String printString) {
        return printString.split("\n");
    }

    //======================================================
    public static enum PedCallbackResult {
        /** Represents resultPedStateChange */
        resultPedStateChange,
        /** Represents resultShowScreen */
        resultShowScreen,
        /** Represents resultCreateTender */
        resultCreateTender,
        /** Represents resultTenderProgress */
        resultTenderProgress,
        /** Represents resultTenderAdditionalData */
        resultTenderAdditionalData,
        /** Represents resultTenderDcc */
        resultTenderDcc,
        /** Represents resultTenderPrintReceipt */
        resultTenderPrintReceipt,
        /** Represents resultTenderCheckSignature */
        resultTenderCheckSignature,
        /** Represents resultTenderFinal */
        resultTenderFinal,
        /** Represents resultLoadCard */
        resultLoadCard,
        /** Represents resultBalanceInquiry */
        resultBalanceInquiry,
        /** Represents resultBalanceAcquired */
        resultBalanceAcquired,
        /** Represents resultPedException */
        resultPedException,
        /** Represents resultGiftCardProgress */
        resultGiftCardProgress,
        /** Represents resultGiftCardAdditionalData */
        resultGiftCardAdditionalData,
        /** Represents resultGiftCardFinal */
        resultGiftCardFinal,
        /** Represents resultTxStoreReports */
        resultTxStoreReports,

        /** Represents resultSpecialTenderFinal */
        resultSpecialTenderFinal,
        /** Represents resultSpecialTenderProgress */
        resultSpecialTenderProgress,
        /** Represents resultCreateSpecialTender */
        resultCreateSpecialTender,
        /** Represents resultSpecialTenderPrintReceipt */
        resultSpecialTenderPrintReceipt,

    }
}
