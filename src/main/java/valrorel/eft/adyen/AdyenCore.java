/*
 * Builds the link to the Adyen library from the host's properties and passes each host job to it:
 * card payment, cashback, refunds, reversals, cancel and the gift card jobs. Most jobs add the
 * fixed tender options and a new, empty additional data map. The constructor decrypts the Adyen
 * password, sets the PED type and builds the link, in that order. A line item manager exists only
 * when that PED type supports line items; the session methods queue commands to it or do nothing.
 * Card payments may first ask the host for a card type and an installment count, and return null
 * when either menu ends the payment.
 */
package valrorel.eft.adyen;

import com.adyen.jni.clib.Environment;
import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import valrorel.eft.adyen.gift.AdyenGift;
import valrorel.eft.adyen.lineitem.LineItemManager;
import valrorel.eft.adyen.lineitem.LineItemUpdate;
import valrorel.eft.adyen.lineitem.SessionFinishCommand;
import valrorel.eft.adyen.lineitem.SessionStartCommand;
import valrorel.eft.common.encryption.EncryptorUtils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSTender;

/**
 * The Adyen core that the EPS host loads: it starts the library, the POS and the PED, and offers the host one
 * method per job.
 */
public class AdyenCore {

    // the stages of the start, in the order AdyenPosLink works through them
    public enum InitStage {
        INIT_LIBRARY,
        INIT_POS,
        /**
         * AdyenException carries one of these stages as its type. A password that cannot be
         * decrypted is reported as INIT_POS, although the constructor fails before the link is
         * even built.
         */
        INIT_PED,
        INIT_COMPLETED
    }

    // the open line display session; 0 when there is none
    public static int activeTransaction = 0;

    private static final EPSLogger log = EPSLogger.getEPSLogger(AdyenCore.class);

    // the POS prints the receipts and sees the card's data before a payment goes on
    private static final Transaction.TenderOption[] TENDER_OPTIONS = {
        Transaction.TenderOption.ReceiptHandler, Transaction.TenderOption.GetAdditionalData };

    private final EPSHost epsHost;
    private final AdyenPosLink adyenPosLink;
    /**
     * Stays null when the PED type has no line item support, so every session method and
     * exitLibrary test for null first.
     */
    private LineItemManager lineItemManager = null;

    /**
     * Read once in the constructor. With the defaults, card type selection is off, both timeouts
     * are 30 000, and a maximum of 0 keeps the installments menu hidden, since doPayment shows it
     * only above 1.
     */
    private final boolean cardTypeSelection;
    private final int cardTypeTimeout;
    private final int maxInstallments;
    private final int minInstallmentPayment;
    private final int installmentsTimeout;

    public AdyenCore(EPSHost epsHost, EPSProperties props) throws AdyenException {
        this.epsHost = epsHost;
        cardTypeSelection = props.getBoolean("card.type.selection", false);
        cardTypeTimeout = props.getInteger("card.type.timeout", 30 * 1000);
        maxInstallments = props.getInteger("installments.maximum", 0);
        minInstallmentPayment = props.getInteger("installments.minimum.payment", 0);
        installmentsTimeout = props.getInteger("installments.timeout", 30 * 1000);

        log.info("Starting " + Main.DESCRIPTION);
        byte[] adyenPassword;
        // The keystore path falls back to Main.KEYSTORE_FILENAME, and the two names are the
        // properties that hold the cipher text and its IV. Any exception, such as a blank IV,
        // becomes an AdyenException at INIT_POS.
        try {
            adyenPassword = EncryptorUtils.decrypt(props.getProperty("keystore", Main.KEYSTORE_FILENAME), props,
                    "adyen.password", "adyen.password.iv");
        } catch (Exception e) {
            log.error("Cannot decrypt adyen.password", e);
            throw new AdyenException("Cannot decrypt adyen.password: " + e.getMessage(), InitStage.INIT_POS);
        }

        // The type must be set before the link is built, because currentPedType is read below to
        // decide on the line item manager. An unset ped.type is passed as an empty string.
        AdyenPed.SetType(props.getProperty("ped.type", ""));
        // The environment name defaults to TEST and is upper-cased with Locale.ENGLISH, so the
        // result does not depend on the default locale. Enum valueOf throws
        // IllegalArgumentException, not AdyenException, for a name it does not know.
        adyenPosLink = new AdyenPosLink(InitStage.INIT_LIBRARY,
                Environment.valueOf(props.getProperty("adyen.environment", "TEST").toUpperCase(Locale.ENGLISH)),
                epsHost,
                props.getProperty("pos.name"),
                props.getProperty("pos.id"),
                props.getProperty("app.name"),
                props.getProperty("adyen.merchant.account"),
                props.getProperty("adyen.username"),
                adyenPassword,
                props.getProperty("ped.address"),
                props.getProperty("ped.name"),
                props,
                props.getProperty("store.id", ""));

        if (AdyenPed.currentPedType.pedLineItemSupported()) {
            lineItemManager = new LineItemManager(epsHost, adyenPosLink, props);
        }
        log.info("AdyenCore started");
    }

    /**
     * Without card type selection the card type stays UNKNOWN and is passed on as such. With
     * selection on, any result other than credit or debit, such as a timeout or a cancel, ends the
     * payment with null before the PED is used.
     */
    public Tender doPayment(EPSRequest request, String merchantReference) {
        AdyenCardType cardType = AdyenCardType.CARD_TYPE_UNKNOWN;
        if (cardTypeSelection) {
            cardType = AdyenCardType.getCardType(epsHost, request, cardTypeTimeout);
            if (cardType != AdyenCardType.CARD_TYPE_CREDIT && cardType != AdyenCardType.CARD_TYPE_DEBIT) {
                log.info("payment ended by card type selection " + cardType);
                return null;
            }
        }
        Map<String, String> additionalData = new HashMap<String, String>();
        if (maxInstallments > 1) {
            // The minor unit digits of the request currency let the menu show per-installment
            // amounts: GBP has 2, so a 25.00 payment split in two reads 12.50.
            int dp = Currency.getInstance(request.getCurrency()).getDefaultFractionDigits();
            AdyenInstallments selected = AdyenInstallments.getInstallments(epsHost, request, maxInstallments,
                    minInstallmentPayment, installmentsTimeout, dp);
            // Once a count is chosen, it is read back with the no-argument getInstallments() and
            // sent as the "installments" entry. UNKNOWN goes on without the entry, and any other
            // result ends the payment with null.
            if (selected == AdyenInstallments.INSTALLMENTS_SELECTED) {
                additionalData.put("installments", String.valueOf(AdyenInstallments.getInstallments()));
            } else if (selected != AdyenInstallments.INSTALLMENTS_UNKNOWN) {
                log.info("payment ended by installments selection " + selected);
                return null;
            }
        }
        return adyenPosLink.doPayment(request, TENDER_OPTIONS, merchantReference, additionalData, null, cardType);
    }

    /**
     * Skips both menus and always sends an unknown card type, whatever card.type.selection says.
     */
    public Tender doPaymentWithCashback(EPSRequest request, String merchantReference) {
        return adyenPosLink.doPaymentWithCashback(request, TENDER_OPTIONS, merchantReference,
                new HashMap<String, String>(), null, AdyenCardType.CARD_TYPE_UNKNOWN);
    }

    public Tender doRefund(EPSRequest request, String merchantReference) {
        return adyenPosLink.doRefund(request, TENDER_OPTIONS, merchantReference, new HashMap<String, String>(), null);
    }

    // refund at the PSP of the payment with that PSP reference
    public Tender doTokenizedRefund(EPSRequest request, String merchantReference, String pspReference) {
        return adyenPosLink.doTokenizedRefund(request, merchantReference, pspReference);
    }

    // reversal of an earlier payment, named by its PSP reference or else by its tender reference on this PED
    public Tender doReversal(EPSRequest request, String merchantReference, String tenderReference, String pspReference) {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know. The
        // terminal ID is read from the current PED at call time.
        return adyenPosLink.doReversal(request, merchantReference, tenderReference,
                Currency.getInstance(request.getCurrency()), request.getValue(), pspReference, getTerminalId());
    }

    // cancels the running transaction; may be called from another thread while it waits
    public LibraryResult doCancel() {
        return adyenPosLink.doCancel();
    }

    public SpecialTender doGiftPayment(EPSRequest request, String merchantReference, String eVoucher) {
        return adyenPosLink.doGiftPayment(request, TENDER_OPTIONS, merchantReference, new HashMap<String, String>(),
                null, eVoucher);
    }

    public SpecialTender doGiftBalanceInquiry(EPSRequest request, String merchantReference, String eVoucher) {
        return adyenPosLink.doGiftBalanceInquiry(request, TENDER_OPTIONS, merchantReference,
                new HashMap<String, String>(), null, eVoucher);
    }

    public SpecialTender doGiftLoad(EPSRequest request, String merchantReference, AdyenGift.GiftLoadType loadType) {
        return adyenPosLink.doGiftLoad(request, TENDER_OPTIONS, merchantReference, new HashMap<String, String>(),
                null, loadType);
    }

    public SpecialTender doGiftReversal(EPSRequest request, String merchantReference, String tenderReference,
            String pspReference) {
        // Passes the same values as doReversal, but in a different order: currency and amount come
        // before the tender and PSP references.
        return adyenPosLink.doGiftReversal(request, merchantReference, Currency.getInstance(request.getCurrency()),
                request.getValue(), tenderReference, pspReference, getTerminalId());
    }

    public SpecialTender doGiftAddReversal(EPSRequest request, String merchantReference, String eVoucher) {
        // The void flag is taken from the link's setting for this job only. The finally block
        // clears it, even when the job throws, so later gift receipts never print VOID lines.
        adyenPosLink.getAdyenPed().setShowVoidOnReceipt(adyenPosLink.isAddReversalByVoid());
        try {
            return adyenPosLink.doGiftAddReversal(request, TENDER_OPTIONS, merchantReference,
                    new HashMap<String, String>(), null, eVoucher);
        } finally {
            adyenPosLink.getAdyenPed().setShowVoidOnReceipt(false);
        }
    }

    public SpecialTender doGiftActivateReversal(EPSRequest request, String merchantReference, String eVoucher) {
        // Same pattern as doGiftAddReversal, but it uses the link's own setting for activate
        // reversals.
        adyenPosLink.getAdyenPed().setShowVoidOnReceipt(adyenPosLink.isActivateReversalByVoid());
        try {
            return adyenPosLink.doGiftActivateReversal(request, TENDER_OPTIONS, merchantReference,
                    new HashMap<String, String>(), null, eVoucher);
        } finally {
            adyenPosLink.getAdyenPed().setShowVoidOnReceipt(false);
        }
    }

    // the customer receipt lines kept for the host when combine.receipt is set
    public String[] getCombineReceipt() {
        return adyenPosLink.getCombineReceipt();
    }

    /**
     * The session command is queued to the manager rather than sent to the PED here. With no
     * manager, nothing is queued and activeTransaction is left unchanged.
     */
    public void startSession(String invoiceNumber) {
        if (lineItemManager == null) {
            log.debug("no line display on this PED");
            return;
        }
        activeTransaction = 1;
        lineItemManager.queue(new SessionStartCommand(invoiceNumber));
    }

    public void updateLineItems(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal runningTotal,
            BigDecimal runningTotalTax) {
        // Without a line display, updates are dropped silently. finishSession below does the same.
        if (lineItemManager != null) {
            lineItemManager.queue(new LineItemUpdate(products, tenders, runningTotal, runningTotalTax));
        }
    }

    public void finishSession() {
        if (lineItemManager != null) {
            lineItemManager.queue(new SessionFinishCommand());
        }
    }

    /**
     * The manager was built on adyenPosLink, so it is stopped before the link exits the library.
     * The library's result is returned to the caller.
     */
    public LibraryResult exitLibrary() {
        if (lineItemManager != null) {
            lineItemManager.stop();
        }
        return adyenPosLink.exitLibrary();
    }

    private String getTerminalId() {
        return adyenPosLink.getAdyenPed().getTerminalId();
    }
}
