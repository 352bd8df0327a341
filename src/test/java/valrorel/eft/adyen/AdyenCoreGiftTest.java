/*
 * Runs the gift card jobs end to end. Each test starts a new core, after setting the card number
 * the PED is to read in the system property giftcard.number. The tests chain loads, redemptions,
 * balance inquiries and reversals on one card, then check tender states, balances in minor units,
 * display texts and printed receipts. The card number is cleared and the core exited after every
 * test.
 */
package valrorel.eft.adyen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Transaction.TenderState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valrorel.eft.adyen.gift.AdyenGift.GiftLoadType;

/** The gift card jobs, through AdyenCore on a recording host and the stand-in library, PED and PSP. */
class AdyenCoreGiftTest {

    /**
     * JUnit 5 by default makes a new test instance per test, so each test records into a new host.
     */
    private final RecordingHost host = new RecordingHost();
    private AdyenCore core;

    @AfterEach
    void stop() {
        System.clearProperty("giftcard.number");
        // Exits only the core started last; a test that starts a second core exits the first
        // itself, as the currency test does.
        core.exitLibrary();
    }

    /** A new core, and a new gift card for the PED to read. */
    private void start(String card, String... overrides) throws Exception {
        // Set before the core is built, so the PED reads this card from the start.
        System.setProperty("giftcard.number", card);
        core = CoreFixture.start(host, overrides);
    }

    private SpecialTender load(String amount, GiftLoadType type) {
        return core.doGiftLoad(CoreFixture.request(amount, "GBP"), "GL", type);
    }

    private SpecialTender redeem(String amount) {
        // A null eVoucher makes the job use the card the PED reads instead of a named voucher.
        return core.doGiftPayment(CoreFixture.request(amount, "GBP"), "GP", null);
    }

    private String balance() {
        // The balance comes back as a string in minor units, for example "5000" after a 50.00
        // load.
        return core.doGiftBalanceInquiry(CoreFixture.request("0", "GBP"), "GB", null).getAdditionalData().get("balance");
    }

    @Test
    void loadRedeemPartlyAndBalance() throws Exception {
        start("6006000000000001");

        // Balances, traced: inquiry before any load is declined; load 50.00 gives 5000; redeem
        // 30.00 leaves 2000; a second 30.00 is approved for only the 2000 left; 5.00 on an empty
        // card is declined; balance is "0".
        assertEquals(TenderState.DECLINED, core.doGiftBalanceInquiry(CoreFixture.request("0", "GBP"), "GB", null).getTenderState());
        SpecialTender loaded = load("50.00", GiftLoadType.LOADTYPE_ACTIVATE);
        SpecialTender redeemed = redeem("30.00");
        SpecialTender partly = redeem("30.00");
        SpecialTender empty = redeem("5.00");

        assertEquals(TenderState.APPROVED, loaded.getTenderState());
        assertEquals("5000", loaded.getAdditionalData().get("balance"));
        assertEquals(TenderState.APPROVED, redeemed.getTenderState());
        assertEquals("2000", redeemed.getAdditionalData().get("balance"));
        assertEquals(TenderState.APPROVED, partly.getTenderState());
        assertEquals("2000", partly.getAdditionalData().get("authorisedAmount"));
        assertEquals(TenderState.DECLINED, empty.getTenderState());
        assertEquals("0", balance());
        assertTrue(host.displays.contains("TXT_SWIPE_CARD"));
        assertTrue(host.printedText().contains("redeem                         GBP 20.00"), host.printedText());
    }

    @Test
    void reloadNeedsAnActiveCardAndPartialRedeemNeedsTheSetting() throws Exception {
        // With partial tenders off, a redemption above the balance is declined in full rather than
        // approved in part. Reload is declined until the card is issued; then 10.00 plus 5.00
        // gives 1500, and a 20.00 redemption leaves it unchanged.
        start("6006000000000002", "allow.gift.partial.tender=false");

        assertEquals(TenderState.DECLINED, load("10.00", GiftLoadType.LOADTYPE_RELOAD).getTenderState());
        assertEquals(TenderState.APPROVED, load("10.00", GiftLoadType.LOADTYPE_ISSUE).getTenderState());
        assertEquals(TenderState.APPROVED, load("5.00", GiftLoadType.LOADTYPE_RELOAD).getTenderState());
        SpecialTender tooMuch = redeem("20.00");

        assertEquals(TenderState.DECLINED, tooMuch.getTenderState());
        assertEquals("Insufficient balance", tooMuch.getRefusalReason());
        assertEquals("1500", balance());
    }

    @Test
    void giftTendersTakeTheCurrencyOfTheCoreStartedLast() throws Exception {
        start("6006000000000006");
        balance();
        core.exitLibrary();
        // The second core is set to EUR, while the request still says GBP. The test expects the
        // load tender in EUR, so the tender currency follows the setting of the latest core, not
        // the request.
        start("6006000000000006", "currency.default=EUR");

        assertEquals("EUR", load("5.00", GiftLoadType.LOADTYPE_ACTIVATE).getCurrency());
    }

    @Test
    void eVoucherIsRedeemedByItsNumber() throws Exception {
        start("EV-0003");
        load("25.00", GiftLoadType.LOADTYPE_ACTIVATE);
        // After the voucher is loaded, the PED is switched to another card, so the payment can
        // succeed only through the voucher number. 25.00 minus 10.00 leaves 1500, while the card
        // read by the PED, never loaded, is declined.
        System.setProperty("giftcard.number", "6006000000000003");

        SpecialTender voucher = core.doGiftPayment(CoreFixture.request("10.00", "GBP"), "EV", "EV-0003");
        SpecialTender voucherBalance = core.doGiftBalanceInquiry(CoreFixture.request("0", "GBP"), "EB", "EV-0003");

        assertEquals(TenderState.APPROVED, voucher.getTenderState());
        assertEquals("1500", voucherBalance.getAdditionalData().get("balance"));
        assertTrue(host.displays.contains("TXT_PROCESSING"));
        assertEquals(TenderState.DECLINED, redeem("1.00").getTenderState());
    }

    @Test
    void giftReversalGivesTheRedeemedAmountBackOnce() throws Exception {
        start("6006000000000004");
        // The till sends "20" and "15" without decimals; the reversal is still expected to come
        // back as 1500 minor units.
        load("20", GiftLoadType.LOADTYPE_ACTIVATE); // whole amounts from the till
        SpecialTender redeemed = redeem("15");

        SpecialTender reversed = core.doGiftReversal(CoreFixture.request("15", "GBP"), "GR", null, redeemed.getPspReference());
        SpecialTender again = core.doGiftReversal(CoreFixture.request("15.00", "GBP"), "GR2", null, redeemed.getPspReference());

        assertNotEquals(redeemed.getPspReference(), reversed.getPspReference());
        assertEquals(1500L, reversed.getAmount());
        // A second reversal of the same PSP reference returns null rather than a declined tender,
        // and the balance is back to 20 - 15 + 15 = 2000.
        assertNull(again);
        assertEquals("2000", balance());
    }

    @Test
    void addAndActivateReversalPrintVoidLinesWhenByVoid() throws Exception {
        // The override makes add reversals print VOID lines. The activate reversal has no such
        // setting, so only the first captured receipt should hold them.
        start("6006000000000005", "override.svs.addreversal.redemptionType=addReversal&VOID");
        load("20.00", GiftLoadType.LOADTYPE_ACTIVATE);

        // The printed list is cleared before each job, so each captured text holds only that job's
        // receipts. The final redemption checks that the void flag was reset.
        host.printed.clear();
        assertEquals(TenderState.APPROVED, core.doGiftAddReversal(CoreFixture.request("5.00", "GBP"), "AR", null).getTenderState());
        String addReversal = host.printedText();
        host.printed.clear();
        assertEquals(TenderState.APPROVED, core.doGiftActivateReversal(CoreFixture.request("5.00", "GBP"), "AC", null).getTenderState());
        String activateReversal = host.printedText();
        host.printed.clear();
        redeem("1.00");

        assertTrue(addReversal.startsWith("*** VOID ***"), addReversal);
        assertTrue(addReversal.trim().endsWith("*** VOID ***"), addReversal);
        assertFalse(activateReversal.contains("VOID"), activateReversal);
        assertFalse(host.printedText().contains("VOID"));
    }
}
