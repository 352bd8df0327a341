/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: the payment server (PSP) and the
 * card the PED reads, shared by the stand-in AdyenPos and AdyenPed.
 *
 * Settings come from standin.properties beside this file on the class path; a system property of the same
 * name overrides each (so a test can pick another card). The PSP keeps, in memory, each transaction it
 * approved and the balance of each gift card.
 */
package com.adyen.jni.clib;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

final class StandIn {

    /** How long the library takes to answer a request. */
    static final long CALLBACK_DELAY_MS = 100;

    private static final Properties FILE = new Properties();
    private static final AtomicLong REFERENCES = new AtomicLong(System.currentTimeMillis() % 100000000000L * 10);
    private static final Map<String, Approved> APPROVED = new HashMap<>();
    private static final Map<String, Long> GIFT_BALANCES = new HashMap<>();

    static {
        try (InputStream in = StandIn.class.getResourceAsStream("standin.properties")) {
            FILE.load(in);
        } catch (IOException | NullPointerException e) {
            throw new ExceptionInInitializerError("standin.properties is missing: " + e);
        }
    }

    /** A transaction the PSP approved. */
    static final class Approved {
        final String merchantAccount;
        final String tenderReference;
        final String terminalId;
        final String currency;
        final long amount;
        final String giftCard;
        final long giftDelta;
        long refunded;
        boolean cancelled;

        Approved(Transaction tx, long amount, String giftCard, long giftDelta) {
            merchantAccount = tx.merchantAccount;
            tenderReference = tx.tenderReference;
            terminalId = tx.terminalId;
            currency = tx.currency;
            this.amount = amount;
            this.giftCard = giftCard;
            this.giftDelta = giftDelta;
        }
    }

    private StandIn() {
    }

    static String setting(String key) {
        return System.getProperty(key, FILE.getProperty(key, ""));
    }

    /** Runs the callback on a background thread after the library's delay, as the library does. */
    static void later(Runnable callback) {
        Thread thread = new Thread(() -> {
            pause(CALLBACK_DELAY_MS);
            callback.run();
        }, "adyen-standin");
        thread.setDaemon(true);
        thread.start();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String newReference() {
        return String.format("%016d", REFERENCES.incrementAndGet());
    }

    static String authCode(String pspReference) {
        return String.format("%06d", Math.floorMod(pspReference.hashCode(), 1000000));
    }

    static BigDecimal major(long minor, String currency) {
        return BigDecimal.valueOf(minor, Currency.getInstance(currency).getDefaultFractionDigits());
    }

    static boolean posAuthorised(RegisterPosRequest request) {
        return setting("psp.merchant.account").equals(request.merchantAccount)
                && setting("psp.username").equals(request.username)
                && setting("psp.password").equals(request.password);
    }

    /** Records an approved transaction under a new PSP reference, which it returns. */
    static synchronized String approve(Transaction tx, long amount, String giftCard, long giftDelta) {
        String pspReference = newReference();
        APPROVED.put(pspReference, new Approved(tx, amount, giftCard, giftDelta));
        if (giftCard != null) {
            GIFT_BALANCES.merge(giftCard, giftDelta, Long::sum);
        }
        return pspReference;
    }

    static synchronized CancelOrRefundAtPspResult cancelOrRefund(CancelOrRefundAtPspRequest request) {
        Approved found = APPROVED.get(request.pspReference);
        for (Approved approved : APPROVED.values()) {
            if (approved.tenderReference.equals(request.tenderReference) && approved.terminalId.equals(request.terminalId)) {
                found = approved;
            }
        }
        String refusal = found == null ? "unknown transaction"
                : found.cancelled ? "transaction already cancelled"
                : !found.merchantAccount.equals(request.merchantAccount) ? "other merchant account"
                : null;
        if (refusal != null) {
            return new CancelOrRefundAtPspResult(AdyenResult.failed(LibraryResult.REFUSED, refusal), null);
        }
        found.cancelled = true;
        if (found.giftCard != null) {
            GIFT_BALANCES.merge(found.giftCard, -found.giftDelta, Long::sum);
        }
        return new CancelOrRefundAtPspResult(AdyenResult.ok(), newReference());
    }

    static synchronized RefundAtPspResult refund(RefundAtPspRequest request) {
        Approved found = APPROVED.get(request.pspReference);
        String refusal = found == null ? "unknown transaction"
                : found.cancelled ? "transaction cancelled"
                : !found.merchantAccount.equals(request.merchantAccount) || !found.currency.equals(request.currency)
                        ? "other merchant account or currency"
                : request.amount <= 0 || request.amount > found.amount - found.refunded ? "amount exceeds what is left to refund"
                : null;
        if (refusal != null) {
            return new RefundAtPspResult(AdyenResult.failed(LibraryResult.REFUSED, refusal), null);
        }
        found.refunded += request.amount;
        return new RefundAtPspResult(AdyenResult.ok(), newReference());
    }

    /** The gift card's balance in minor units, or null when the card is not active. */
    static synchronized Long giftBalance(String card) {
        return GIFT_BALANCES.get(card);
    }
}
