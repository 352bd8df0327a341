/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: the payment terminal (PED).
 *
 * No device is driven: the PED reads the card of standin.properties and asks the stand-in PSP (StandIn).
 * Each request returns a LibraryResult at once; the transaction then runs on a background (daemon) thread and
 * reports through the callbacks that the subclass overrides, waiting where the POS must confirm. The shopper
 * takes card.present.ms to present the card, so the POS is waiting before the final callback comes.
 * The line display is printed on standard output.
 */
package com.adyen.jni.clib;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AdyenPed {

    public enum PedState {
        StateUndetected,
        StateReadyForTransaction,
        StateInTransaction;

        public String getNameInClib() {
            return "PED_STATE_" + name();
        }
    }

    public enum AttendantAction {
        ATTENDANT_ACTION_APPROVED,
        ATTENDANT_ACTION_DECLINED
    }

    /** How long the PED waits for the POS to confirm a step. */
    static final long CONFIRM_TIMEOUT_MS = 300 * 1000;

    /** Kept for the POS, which sets it while it waits for this PED. */
    public volatile boolean waitForCallback;

    private final String address;
    private final String name;
    private final String storeId;
    private volatile PedInfo pedInfo = new PedInfo(null, PedState.StateUndetected, null);
    private volatile Session session;
    private int screenId;

    protected AdyenPed(String pedIpAndPort, String pedName, String epsTerminalId) {
        address = pedIpAndPort;
        name = pedName;
        storeId = epsTerminalId;
    }

    public PedInfo getPedInfo() {
        return pedInfo;
    }

    public String getTerminalId() {
        return pedInfo.getTerminalId();
    }

    /** Registration by the POS: the PED, found at its address, becomes ready. */
    PedInfo register() {
        if (AdyenUtil.isEmptyOrNull(address) || AdyenUtil.isEmptyOrNull(name)) {
            return new PedInfo(null, PedState.StateUndetected,
                    AdyenResult.failed(LibraryResult.TIMEOUT, "no PED named '" + name + "' at '" + address + "'"));
        }
        setState(PedState.StateReadyForTransaction);
        return pedInfo;
    }

    private void setState(PedState state) {
        pedInfo = new PedInfo(name, state, AdyenResult.ok());
        pedStateChangeCallback(pedInfo);
    }

    public LibraryResult refreshPEDstate(int attempts) {
        if (getTerminalId() == null) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> pedStateChangeCallback(pedInfo));
        return LibraryResult.OK;
    }

    public LibraryResult createTender(Tender tender, AdditionalData additionalData) {
        return start(tender);
    }

    public LibraryResult createSpecialTender(SpecialTender tender, AdditionalData additionalData) {
        return start(tender);
    }

    public LibraryResult cancelTender(String terminalId, String tenderReference) {
        Session s = session;
        if (s == null || !s.tx.terminalId.equals(terminalId)
                || (tenderReference != null && !tenderReference.equals(s.tx.tenderReference))) {
            return LibraryResult.REFUSED;
        }
        s.cancelled = true;
        s.answers.offer(Boolean.FALSE);
        return LibraryResult.OK;
    }

    public LibraryResult cancelCardOperation(String terminalId, String tenderReference) {
        return cancelTender(terminalId, tenderReference);
    }

    /** tenderAdjusted: charge the tender's adjusted amount. */
    public LibraryResult confirmAdditionalData(Tender tender, boolean tenderAdjusted) {
        return answer(tender, tenderAdjusted);
    }

    public LibraryResult confirmAdditionalData(Tender tender, boolean tenderAdjusted, AdditionalData additionalData) {
        if (tender != null && additionalData != null) {
            tender.additionalData.putAll(additionalData);
        }
        return answer(tender, tenderAdjusted);
    }

    public LibraryResult confirmAdditionalDataCardOperation(GiftCard card, boolean confirmed) {
        return answer(card, confirmed);
    }

    public LibraryResult confirmCheckSignature(Tender tender, AttendantAction action) {
        return answer(tender, action);
    }

    public LibraryResult confirmPrintReceipt(Tender tender, boolean printed) {
        return answer(tender, printed);
    }

    private LibraryResult answer(Transaction tx, Object value) {
        Session s = session;
        if (s == null || s.tx != tx) {
            return LibraryResult.REFUSED;
        }
        s.answers.offer(value);
        return LibraryResult.OK;
    }

    /** Shows a screen; the line display's data is base64 XML of line items, tax total and total. */
    public LibraryResult showScreen(String screenName, String data) {
        if (getTerminalId() == null) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        StandIn.later(() -> {
            if (session != null) {
                showScreenCallback(AdyenResult.failed(LibraryResult.PED_BUSY, "PED busy with an active transaction"),
                        screenId, ScreenResult.NOT_SHOWN);
                return;
            }
            try {
                System.out.println("[PED " + name + "] " + (AdyenUtil.isEmptyOrNull(data) ? "idle screen"
                        : screenName + " screen:" + lineDisplay(data)));
                showScreenCallback(AdyenResult.ok(), ++screenId, ScreenResult.SHOWN);
            } catch (Exception e) {
                showScreenCallback(AdyenResult.failed(LibraryResult.INTERNAL_FAIL_GENERIC, "unreadable screen: " + e),
                        screenId, ScreenResult.NOT_SHOWN);
            }
        });
        return LibraryResult.OK;
    }

    private static String lineDisplay(String data) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(Base64.getDecoder().decode(data))).getDocumentElement();
        StringBuilder sb = new StringBuilder();
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getTagName().matches("lineitem|taxtotal|total")) {
                String count = child(e, "count");
                sb.append("\n  ").append(AdyenUtil.fixedLength(child(e, "description"), 30, ' ', false))
                        .append(AdyenUtil.fixedLength(count.isEmpty() ? "" : "x" + count, 6, ' ', false))
                        .append(AdyenUtil.fixedLength(child(e, "currency") + child(e, "value"), 12, ' ', true));
            }
        }
        return sb.toString();
    }

    /** The text of the element's first descendant of that name, or "". */
    private static String child(Element e, String tag) {
        NodeList found = e.getElementsByTagName(tag);
        Node node = found.getLength() == 0 ? null : found.item(0);
        return node == null ? "" : node.getTextContent();
    }

    private synchronized LibraryResult start(Transaction tx) {
        if (getTerminalId() == null) {
            return LibraryResult.INTERNAL_FAIL_GENERIC;
        }
        if (session != null) {
            return LibraryResult.PED_BUSY;
        }
        tx.terminalId = getTerminalId();
        tx.tenderReference = StandIn.newReference();
        tx.tenderPed = this;
        tx.adyenResult = AdyenResult.ok();
        tx.tenderState = Transaction.TenderState.TENDER_CREATED;
        Session s = new Session(tx);
        session = s;
        Thread thread = new Thread(() -> run(s), "adyen-standin-ped");
        thread.setDaemon(true);
        thread.start();
        return LibraryResult.OK;
    }

    private void run(Session s) {
        try {
            StandIn.pause(StandIn.CALLBACK_DELAY_MS);
            if (s.tx instanceof Tender) {
                createTenderCallback(AdyenResult.ok());
            } else {
                createSpecialTenderCallback(AdyenResult.ok());
            }
            setState(PedState.StateInTransaction);
            progress(s, Transaction.TenderState.TENDER_CREATED);
            s.pause(Long.parseLong(StandIn.setting("card.present.ms")));
            if (s.tx instanceof Tender) {
                runTender(s, (Tender) s.tx);
            } else {
                runSpecialTender(s, (SpecialTender) s.tx);
            }
        } catch (Cancelled c) {
            finish(s, Transaction.TenderState.CANCELLED);
        } catch (RuntimeException e) {
            s.tx.refusalReason = "PED error: " + e;
            finish(s, Transaction.TenderState.ERROR);
        }
    }

    private void runTender(Session s, Tender t) {
        String card = StandIn.setting("card.number");
        progress(s, Transaction.TenderState.CARD_INSERTED);
        long charged = t.amount;
        if (t.hasOption(Transaction.TenderOption.GetAdditionalData)) {
            t.additionalData.put("cardHolderName", StandIn.setting("card.holder"));
            t.additionalData.put("cardBin", card.substring(0, 6));
            t.additionalData.put("cardSummary", card.substring(card.length() - 4));
            t.additionalData.put("expiryYear", StandIn.setting("card.expiry.year"));
            t.additionalData.put("expiryMonth", StandIn.setting("card.expiry.month"));
            t.additionalData.put("cardIssuerCountryId", StandIn.setting("card.issuer.country"));
            t.tenderState = Transaction.TenderState.ADDITIONAL_DATA_AVAILABLE;
            additionalDataCallback(t);
            if (Boolean.TRUE.equals(s.await()) && t.adjustAmount > 0) {
                charged = t.adjustAmount;
            }
        }
        boolean payment = t.getTenderType() == Tender.TenderType.GOODS_SERVICES
                || t.getTenderType() == Tender.TenderType.GOODS_SERVICES_WITH_CASHBACK;
        String cardCurrency = StandIn.setting("card.currency");
        if (payment && !cardCurrency.isEmpty() && !cardCurrency.equals(t.currency)) {
            BigDecimal rate = new BigDecimal(StandIn.setting("card.dcc.rate"));
            BigDecimal converted = StandIn.major(charged, t.currency).multiply(rate)
                    .setScale(Currency.getInstance(cardCurrency).getDefaultFractionDigits(), RoundingMode.HALF_UP);
            t.dccData = new DccData(cardCurrency, rate.movePointRight(4).longValue(), converted.unscaledValue().longValue());
            t.tenderState = Transaction.TenderState.ASK_DCC;
            tenderDccCallback(t);
            progress(s, Transaction.TenderState.DCC_ACCEPTED);
        }
        boolean signature = "signature".equalsIgnoreCase(StandIn.setting("card.verification"));
        if (!signature) {
            progress(s, Transaction.TenderState.WAIT_FOR_PIN);
            progress(s, Transaction.TenderState.PIN_ENTERED);
        }
        progress(s, Transaction.TenderState.PROCESSING_TENDER);
        String refusal = payment && StandIn.major(charged, t.currency).compareTo(new BigDecimal(StandIn.setting("card.limit"))) > 0
                ? "Not enough balance" : null;
        if (refusal == null && signature) {
            progress(s, Transaction.TenderState.ASK_SIGNATURE);
            t.additionalData.put("signature.data", signatureOf(StandIn.setting("card.holder")));
            t.additionalData.put("signature.mimetype", "text/x-points");
            t.tenderState = Transaction.TenderState.CHECK_SIGNATURE;
            tenderCheckSignatureCallback(t);
            if (s.await() != AttendantAction.ATTENDANT_ACTION_APPROVED) {
                refusal = "Signature declined";
            }
        }
        conclude(t, charged, refusal, null, 0);
        if (t.hasOption(Transaction.TenderOption.ReceiptHandler)) {
            t.receiptSets = receipts(t, card, t.getTenderType().name(), charged, null, signature);
            t.tenderState = Transaction.TenderState.PRINT_RECEIPT;
            tenderPrintReceiptCallback(t);
            s.await();
        }
        finish(s, refusal == null ? Transaction.TenderState.APPROVED : Transaction.TenderState.DECLINED);
    }

    private void runSpecialTender(Session s, SpecialTender t) {
        String keyed = t.specialOptions.get("cardNumber");
        String card = AdyenUtil.isEmptyOrNull(keyed) ? StandIn.setting("giftcard.number") : keyed;
        progress(s, Transaction.TenderState.SPECIAL_TENDER_STARTED);
        progress(s, "Keyed".equals(t.specialOptions.get("forceEntryMode"))
                ? Transaction.TenderState.CARD_MKE : Transaction.TenderState.CARD_SWIPED);
        progress(s, Transaction.TenderState.PROCESSING_TENDER);
        Long balance = StandIn.giftBalance(card);
        long delta = 0;
        String refusal = null;
        if ("load".equals(t.transactionType)) {
            boolean activate = String.valueOf(t.specialOptions.get("loadType")).contains("activate");
            refusal = balance == null && !activate ? "Card not active" : null;
            delta = t.amount;
        } else if ("redeem".equals(t.transactionType)) {
            boolean partial = "true".equals(t.specialOptions.get("allowPartialAuthorisation"));
            refusal = balance == null ? "Card not active"
                    : balance < t.amount && !(partial && balance > 0) ? "Insufficient balance" : null;
            delta = balance == null ? 0 : -Math.min(balance, t.amount);
        } else if ("balanceInquiry".equals(t.transactionType)) {
            refusal = balance == null ? "Card not active" : null;
        } else {
            refusal = "Unsupported transaction type " + t.transactionType;
        }
        conclude(t, Math.abs(delta), refusal, card, delta);
        Long after = StandIn.giftBalance(card);
        if (refusal == null) {
            t.additionalData.put("authorisedAmount", String.valueOf(Math.abs(delta)));
        }
        if (after != null) {
            t.additionalData.put("balance", String.valueOf(after));
        }
        if (t.handleReceipt) {
            t.receiptSets = receipts(t, card, t.transactionType, Math.abs(delta), after, false);
            specialTenderPrintReceiptCallback(t);
        }
        finish(s, refusal == null ? Transaction.TenderState.APPROVED : Transaction.TenderState.DECLINED);
    }

    /** The PSP's answer: an approval is recorded under a new PSP reference with an auth code. */
    private static void conclude(Transaction tx, long amount, String refusal, String giftCard, long giftDelta) {
        if (refusal == null) {
            tx.pspReference = StandIn.approve(tx, amount, giftCard, giftDelta);
            tx.authCode = StandIn.authCode(tx.pspReference);
        } else {
            tx.pspReference = StandIn.newReference();
            tx.refusalReason = refusal;
        }
    }

    private void progress(Session s, Transaction.TenderState state) {
        s.check();
        s.tx.tenderState = state;
        if (s.tx instanceof Tender) {
            progressCallback((Tender) s.tx);
        } else {
            progressCallback((SpecialTender) s.tx);
        }
        s.check();
    }

    private void finish(Session s, Transaction.TenderState state) {
        s.tx.tenderState = state;
        s.tx.completed = true;
        session = null;
        setState(PedState.StateReadyForTransaction);
        if (s.tx instanceof Tender) {
            finalCallback((Tender) s.tx);
        } else {
            finalCallback((SpecialTender) s.tx);
        }
    }

    private List<Receipts.ReceiptSet> receipts(Transaction t, String card, String kind, long amount, Long balance,
            boolean signature) {
        List<Receipts.ReceiptSet> sets = new ArrayList<>();
        sets.add(new Receipts.ReceiptSet(receipt(t, card, kind, amount, balance, "MERCHANT COPY", signature),
                receipt(t, card, kind, amount, balance, "CUSTOMER COPY", false)));
        return sets;
    }

    private Receipts.Receipt receipt(Transaction t, String card, String kind, long amount, Long balance, String copy,
            boolean signature) {
        Receipts.Receipt r = new Receipts.Receipt();
        r.header.add(new Receipts.ReceiptLine(copy, ""));
        r.header.add(new Receipts.ReceiptLine("Terminal", t.terminalId));
        if (!AdyenUtil.isEmptyOrNull(storeId)) {
            r.header.add(new Receipts.ReceiptLine("Store", storeId));
        }
        r.content.add(new Receipts.ReceiptLine("Reference", t.merchantReference));
        r.content.add(new Receipts.ReceiptLine("Tender", t.tenderReference));
        r.content.add(new Receipts.ReceiptLine("Card", "**** " + card.substring(Math.max(0, card.length() - 4))));
        r.content.add(new Receipts.ReceiptLine(kind, t.currency + " " + StandIn.major(amount, t.currency).toPlainString()));
        if (balance != null) {
            r.content.add(new Receipts.ReceiptLine("Balance", t.currency + " " + StandIn.major(balance, t.currency).toPlainString()));
        }
        r.content.add(new Receipts.ReceiptLine(t.refusalReason == null ? "APPROVED" : "DECLINED",
                t.refusalReason == null ? "Auth code " + t.authCode : t.refusalReason));
        r.content.add(new Receipts.ReceiptLine("PSP reference", t.pspReference));
        if (signature) {
            r.footer.add(new Receipts.ReceiptLine("", ""));
            r.footer.add(new Receipts.ReceiptLine("Cardholder signature", "____________________"));
        }
        r.footer.add(new Receipts.ReceiptLine("Please retain receipt", ""));
        return r;
    }

    /** A signature drawn from the holder's name, in the OPIParser encoding: "x,y;x,y;...". */
    private static String signatureOf(String holder) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < holder.length(); i++) {
            sb.append(i == 0 ? "" : ";").append(10 + 12 * i).append(',').append(20 + holder.charAt(i) % 17 * 3);
        }
        return sb.toString();
    }

    /** A transaction on this PED, with the POS's answers to its questions. */
    private static final class Session {
        final Transaction tx;
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        volatile boolean cancelled;

        Session(Transaction tx) {
            this.tx = tx;
        }

        void check() {
            if (cancelled) {
                throw new Cancelled();
            }
        }

        void pause(long ms) {
            poll(ms);
            check();
        }

        /** The POS's answer; a cancel, or no answer in time, cancels the transaction. */
        Object await() {
            Object answer = poll(CONFIRM_TIMEOUT_MS);
            check();
            if (answer == null) {
                throw new Cancelled();
            }
            return answer;
        }

        private Object poll(long ms) {
            try {
                return answers.poll(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Cancelled();
            }
        }
    }

    private static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public abstract void pedStateChangeCallback(PedInfo pedInfo);

    public abstract void createTenderCallback(AdyenResult result);

    public abstract void createSpecialTenderCallback(AdyenResult result);

    public abstract void progressCallback(Tender tender);

    public abstract void progressCallback(SpecialTender tender);

    public abstract void progressCallback(GiftCard card);

    public abstract void additionalDataCallback(Tender tender);

    public abstract void additionalDataCallback(GiftCard card);

    public abstract void tenderDccCallback(Tender tender);

    public abstract void tenderCheckSignatureCallback(Tender tender);

    public abstract void tenderPrintReceiptCallback(Tender tender);

    public abstract void specialTenderPrintReceiptCallback(SpecialTender tender);

    public abstract void finalCallback(Tender tender);

    public abstract void finalCallback(SpecialTender tender);

    public abstract void finalCallback(GiftCard card);

    public abstract void balanceAcquiredCallback(GiftCard card);

    public abstract void balanceInquiryCallback(AdyenResult result);

    public abstract void loadCardCallback(AdyenResult result);

    public abstract void pedExceptionCallback(ExceptionInfo exception);

    public abstract void showScreenCallback(AdyenResult result, int screenId, ScreenResult screenResult);
}
