/*
 * Runs the card jobs end to end on one core, started once and shared by the whole class; its exit
 * is checked for OK after the last test. Since the core and host outlive each test, every test's
 * system properties and recorded host lists are cleared, and the card event handler is reset to a
 * plain answer. The tests cover approvals, declines, signatures, currency conversion, tax free
 * amounts, cancels, cashback, refunds and reversals. The start failure, combined receipt and menu
 * tests build their own cores from other settings, and each exits the core it started.
 */
package valrorel.eft.adyen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adyen.jni.clib.LibraryResult;
import com.adyen.jni.clib.Tender;
import com.adyen.jni.clib.Transaction.TenderState;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;

/** The card jobs, through AdyenCore on a recording host and the stand-in library, PED and PSP. */
class AdyenCoreTest {

    private static RecordingHost host;
    private static AdyenCore core;

    @BeforeAll
    static void start() throws Exception {
        host = new RecordingHost();
        core = CoreFixture.start(host);
    }

    @AfterAll
    static void stop() {
        assertEquals(LibraryResult.OK, core.exitLibrary());
    }

    /**
     * The host outlives each test, so its lists are emptied here. Index lookups such as
     * events.get(0) and size checks then see only the current test.
     */
    @AfterEach
    void reset() {
        System.clearProperty("card.verification");
        System.clearProperty("card.present.ms");
        host.displays.clear();
        host.printed.clear();
        host.questions.clear();
        host.events.clear();
        host.answers.clear();
        host.onEvent = e -> RecordingHost.answer(null);
    }

    private static Tender pay(String amount, String currency) {
        // The merchant reference is "REF-" plus the amount, so two payments of the same amount in
        // one test would share a reference.
        return core.doPayment(CoreFixture.request(amount, currency), "REF-" + amount);
    }

    @Test
    void paymentIsApprovedWithCardEventReceiptsAndMessages() {
        Tender tender = pay("12.50", "GBP");

        assertEquals(TenderState.APPROVED, tender.getTenderState());
        // 12.50 GBP is sent as 1250 minor units; two receipts are printed, the merchant copy and
        // the customer copy.
        assertEquals(1250L, tender.getAmount());
        assertNotNull(tender.getPspReference());
        assertEquals(6, tender.getAuthCode().length());
        DeviceEvent event = host.events.get(0);
        assertEquals("CardInserted", event.getName());
        assertEquals("411111******1111", event.getCard().getPan());
        assertEquals("3012", event.getCard().getExpiryYYMM());
        assertEquals("GB", event.getCard().getAttribute("CardIssuerCountryId"));
        assertEquals(2, host.printed.size());
        String receipts = host.printedText();
        assertTrue(receipts.contains("MERCHANT COPY") && receipts.contains("CUSTOMER COPY"), receipts);
        assertTrue(receipts.contains("GBP 12.50") && receipts.contains("Auth code " + tender.getAuthCode()), receipts);
        assertTrue(host.displays.containsAll(Arrays.asList("TXT_INSERT_CARD", "TXT_PROCESSING_PAYMENT", "TXT_ENTER_PIN",
                "TXT_PIN_ENTERED", "TXT_TRN_APPROVED")), host.displays.toString());
    }

    @Test
    void paymentAboveWhatTheCardMaySpendIsDeclined() {
        Tender tender = pay("600.00", "GBP");

        assertEquals(TenderState.DECLINED, tender.getTenderState());
        assertEquals("Not enough balance", tender.getRefusalReason());
        assertTrue(host.displays.contains("TXT_TRN_DECLINED"));
        assertTrue(host.printedText().contains("DECLINED"));
    }

    @Test
    void signatureIsShownInvertedAndTheOperatorDecides() {
        // card.verification makes the PED ask for a signature. The second payment is preceded by a
        // queued "n" answer, which the test expects to decline it with the signature reason.
        System.setProperty("card.verification", "signature");

        Tender approved = pay("20.00", "GBP");
        host.answers.add(RecordingHost.answer("n"));
        Tender declined = pay("21.00", "GBP");

        assertEquals(TenderState.APPROVED, approved.getTenderState());
        assertEquals(TenderState.DECLINED, declined.getTenderState());
        assertEquals("Signature declined", declined.getRefusalReason());
        DeviceRequest question = host.questions.get(0);
        assertEquals(3, question.getAction());
        assertEquals("TXT_SIGNATURE_OK", question.getText());
        Point[] points = question.getSignature();
        // The signature is expected to hold one point per character of the signed name.
        assertEquals("J SMITH".length(), points.length);
        // inverted vertically: the lowest point of the PED's signature is at the top
        assertEquals(0.0, Arrays.stream(points).mapToDouble(Point::getY).min().getAsDouble());
        assertTrue(host.displays.contains("TXT_GET_SIGNATURE"));
        assertTrue(host.printedText().contains("Cardholder signature"));
    }

    @Test
    void paymentInAnotherCurrencyIsOfferedDcc() {
        Tender tender = pay("10.00", "USD");

        assertEquals(TenderState.APPROVED, tender.getTenderState());
        assertEquals("GBP", tender.getDccData().getDccConvertedCurrency());
        // The converted amount in the offer is 10.00 × 1.165 = 11.65.
        assertTrue(host.displays.contains("Pay in GBP at rate 1.165: GBP 11.65"), host.displays.toString());
    }

    @Test
    void taxFreeShoppingChargesTheAmountTheTillSends() {
        // The till amount sits in a one-element array so the handler lambda can read later
        // changes; a plain local variable would have to be effectively final. The handler answers
        // the card event with TAXFREE_SHOPPING and a changed request.
        String[] tillAmount = {"8.00"};
        host.onEvent = e -> {
            DeviceResponse response = RecordingHost.answer(null);
            Properties p = new Properties();
            p.setProperty("TAXFREE_SHOPPING", "true");
            response.setDeviceProperties(p);
            response.setModifiedRequest(CoreFixture.request(tillAmount[0], "GBP"));
            return response;
        };

        Tender tender = pay("10.00", "GBP");

        assertEquals(TenderState.APPROVED, tender.getTenderState());
        // The charged amount follows the till: 8.00 becomes 800, and "7" becomes 700.
        assertEquals(800L, tender.getAdjustAmount());
        assertEquals("true", tender.getAdditionalData().get("taxfree.indicator"));
        assertTrue(host.printedText().contains("GBP 8.00"), host.printedText());

        // whole amounts from the till
        tillAmount[0] = "7";
        tender = pay("10", "GBP");
        assertEquals(TenderState.APPROVED, tender.getTenderState());
        assertEquals(700L, tender.getAdjustAmount());

        // a zero from the till adjusts nothing
        tillAmount[0] = "0.00";
        tender = pay("10.00", "GBP");
        assertEquals(TenderState.APPROVED, tender.getTenderState());
        // A zero from the till leaves the tender with no adjust currency.
        assertNull(tender.getAdjustCurrency());
    }

    @Test
    void tillCancellingTheCardEventCancelsThePayment() {
        // The handler answers the card event with CANCELLED, so the payment is expected to end as
        // cancelled, with no receipt printed.
        host.onEvent = e -> new DeviceResponse(DeviceResponse.Status.CANCELLED, null);

        Tender tender = pay("11.00", "GBP");

        assertEquals(TenderState.CANCELLED, tender.getTenderState());
        assertTrue(host.printed.isEmpty());
    }

    @Test
    void cancelFromAnotherThreadEndsTheWaitingPayment() throws Exception {
        // A long card wait keeps the payment running, so the cancel lands while it is still in
        // progress. The payment runs on the common pool, and the polls below share one 5 second
        // deadline.
        System.setProperty("card.present.ms", "20000");
        CompletableFuture<Tender> payment = CompletableFuture.supplyAsync(() -> pay("13.00", "GBP"));
        long deadline = System.currentTimeMillis() + 5000;
        while (!host.displays.contains("TXT_INSERT_CARD") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // the till's cancel is refused until the PED has created the tender
        LibraryResult cancel = core.doCancel();
        while (cancel != LibraryResult.OK && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            cancel = core.doCancel();
        }

        assertEquals(LibraryResult.OK, cancel);

        // Waits at most 10 seconds for the payment. No card event is expected, since the cancel
        // came before any card was read.
        Tender tender = payment.get(10, TimeUnit.SECONDS);
        assertEquals(TenderState.CANCELLED, tender.getTenderState());
        assertTrue(host.events.isEmpty());
    }

    @Test
    void paymentWithCashbackAndRefundOnThePed() {
        Tender cashback = core.doPaymentWithCashback(CoreFixture.request("40.00", "GBP"), "CB1");
        Tender refund = core.doRefund(CoreFixture.request("5.00", "GBP"), "RF1");

        assertEquals(TenderState.APPROVED, cashback.getTenderState());
        assertEquals(Tender.TenderType.GOODS_SERVICES_WITH_CASHBACK, cashback.getTenderType());
        assertEquals(TenderState.APPROVED, refund.getTenderState());
        assertEquals(Tender.TenderType.REFUND, refund.getTenderType());
        assertTrue(host.displays.contains("TXT_PROCESSING_REFUND"));
    }

    @Test
    void refundAtThePspUpToWhatIsLeft() {
        Tender payment = pay("30.00", "GBP");

        // Of the 30.00 paid, 10 is refunded. A further 25.00 is above the 20.00 left, and an
        // unknown reference finds nothing; both return null rather than a declined tender.
        Tender first = core.doTokenizedRefund(CoreFixture.request("10", "GBP"), "TR1", payment.getPspReference());
        Tender tooMuch = core.doTokenizedRefund(CoreFixture.request("25.00", "GBP"), "TR2", payment.getPspReference());
        Tender unknown = core.doTokenizedRefund(CoreFixture.request("1.00", "GBP"), "TR3", "9999");

        assertEquals(TenderState.APPROVED, first.getTenderState());
        assertNotEquals(payment.getPspReference(), first.getPspReference());
        assertNull(tooMuch);
        assertNull(unknown);
        assertTrue(host.displays.contains("TXT_TRN_DECLINED"));
    }

    @Test
    void reversalByPspOrTenderReferenceOnlyOnce() {
        Tender byPsp = pay("14.00", "GBP");
        Tender byTender = pay("15.00", "GBP");

        Tender reversed = core.doReversal(CoreFixture.request("14.00", "GBP"), "RV1", null, byPsp.getPspReference());
        Tender again = core.doReversal(CoreFixture.request("14.00", "GBP"), "RV2", null, byPsp.getPspReference());
        // This reversal finds the payment by its tender reference alone, with a null PSP
        // reference.
        Tender reversedByTender = core.doReversal(CoreFixture.request("15.00", "GBP"), "RV3", byTender.getTenderReference(), null);
        Tender unknown = core.doReversal(CoreFixture.request("1.00", "GBP"), "RV4", null, "12345");

        assertEquals(TenderState.APPROVED, reversed.getTenderState());
        assertNull(again);
        assertEquals(TenderState.APPROVED, reversedByTender.getTenderState());
        assertNull(unknown);
    }

    @Test
    void failedStartReportsTheStage() throws Exception {
        // Each failed start uses one bad setting, and the stage in the exception shows how far the
        // start got. A wrong user fails at POS registration with NOT_AUTHORISED, a blank PED
        // address fails at the PED, and a blank IV fails during password decryption.
        AdyenException wrongPassword = failedStart("adyen.username=someone@Company.Valrorel");
        assertEquals(AdyenCore.InitStage.INIT_POS, wrongPassword.getExceptionType());
        assertTrue(wrongPassword.getMessage().contains("NOT_AUTHORISED"), wrongPassword.getMessage());

        assertEquals(AdyenCore.InitStage.INIT_PED, failedStart("ped.address=").getExceptionType());
        assertEquals(AdyenCore.InitStage.INIT_POS, failedStart("adyen.password.iv=").getExceptionType());

        // the library's registration answer comes after the timeout
        assertEquals(AdyenCore.InitStage.INIT_POS, failedStart("register.pos.timeout=0").getExceptionType());
        assertEquals(AdyenCore.InitStage.INIT_PED, failedStart("register.ped.timeout=0").getExceptionType());
    }

    private static AdyenException failedStart(String setting) {
        // The constructor itself must throw, so no core is left to exit.
        return assertThrows(AdyenException.class, () -> new AdyenCore(host, CoreFixture.settings(setting)));
    }

    @Test
    void combinedReceiptKeepsTheCustomerCopyForTheHost() throws Exception {
        RecordingHost combineHost = new RecordingHost();
        // A separate core, with receipt combining on, suppressing two lines and one string from
        // the customer copy.
        AdyenCore combining = CoreFixture.start(combineHost, "combine.receipt=true", "combine.receipt.suppress.lines=2",
                "combine.receipt.suppress.strings=Please retain");
        try {
            Tender tender = combining.doPayment(CoreFixture.request("9.00", "GBP"), "CR1");

            assertEquals(TenderState.APPROVED, tender.getTenderState());
            // Only the merchant copy is printed. The customer copy goes to the host, starting with
            // its heading, without the Terminal line or the suppressed string.
            assertEquals(1, combineHost.printed.size());
            assertTrue(combineHost.printedText().contains("MERCHANT COPY"));
            String combined = String.join("\n", combining.getCombineReceipt());
            assertTrue(combined.startsWith("CUSTOMER COPY"), combined);
            assertTrue(combined.contains("GBP 9.00"), combined);
            assertFalse(combined.contains("Terminal"), combined);
            assertFalse(combined.contains("Please retain"), combined);
        } finally {
            combining.exitLibrary();
        }
    }

    @Test
    void cardTypeAndInstallmentMenusComeBeforeThePayment() throws Exception {
        RecordingHost menuHost = new RecordingHost();
        // With at most 3 installments of at least 10.00, a 25.00 payment lists only one and two
        // installments, because 25.00 / 3 = 8.33 is below the minimum.
        AdyenCore menus = CoreFixture.start(menuHost, "card.type.selection=true", "installments.maximum=3",
                "installments.minimum.payment=10");
        try {
            // Two answers are queued, one for the card type menu and one for the installments
            // menu, in the order they are asked.
            menuHost.answers.add(RecordingHost.answer("2"));
            menuHost.answers.add(RecordingHost.answer("2"));
            Tender tender = menus.doPayment(CoreFixture.request("25.00", "GBP"), "MN1");

            assertEquals(TenderState.APPROVED, tender.getTenderState());
            assertEquals("2", tender.getAdditionalData().get("installments"));
            assertEquals("TXT_SELECT_CARD_TYPE", menuHost.questions.get(0).getText());
            assertEquals(Arrays.asList("1.  1 * 25.00", "2.  2 * 12.50"), Arrays.asList(menuHost.questions.get(1).getLabels()));

            // A timeout at the card type menu, or a cancel at the installments menu after a card
            // type, returns null. Only the first payment reached the card, so one event is
            // recorded.
            menuHost.answers.add(new DeviceResponse(DeviceResponse.Status.TIMEOUT, null));
            assertNull(menus.doPayment(CoreFixture.request("25.00", "GBP"), "MN2"));
            menuHost.answers.add(RecordingHost.answer("1"));
            menuHost.answers.add(new DeviceResponse(DeviceResponse.Status.CANCELLED, null));
            assertNull(menus.doPayment(CoreFixture.request("25.00", "GBP"), "MN3"));
            assertEquals(1, menuHost.events.size());
        } finally {
            menus.exitLibrary();
        }
    }
}
