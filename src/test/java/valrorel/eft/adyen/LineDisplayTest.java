package valrorel.eft.adyen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

/** The basket on an MX925: what the stand-in PED shows is printed on standard output. */
class LineDisplayTest {

    /**
     * Counts occurrences by splitting on the quoted literal. The limit -1 keeps trailing empty
     * pieces, so "x idle screen" splits into two pieces and counts 1. Pattern.quote keeps
     * characters such as ':' from acting as regex syntax.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Polls every 50 ms until at least idleScreens idle screens have been printed or 20 s pass. It
     * does not fail on timeout; the count assertions after the run report a missing screen
     * instead.
     */
    private static void waitFor(ByteArrayOutputStream shown, int idleScreens) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (count(shown.toString(StandardCharsets.UTF_8), "idle screen") < idleScreens && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    void sessionItemsTenderAndTotalsReachThePed() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
        AdyenCore core = CoreFixture.start(new RecordingHost(), "ped.type=MX925");
        try {
            core.startSession("INV-1");
            // The quantity "1.000" must appear as "x1 " on the screen. The trailing space in the
            // expected texts keeps "x1" from matching a longer count.
            core.updateLineItems(Arrays.asList(
                    new EPSProduct("Coffee", new BigDecimal("2"), new BigDecimal("3.00"), null),
                    new EPSProduct("Cake", new BigDecimal("1.000"), new BigDecimal("2.50"), null)),
                    Collections.singletonList(new EPSTender("Cash", new BigDecimal("5.00"))),
                    new BigDecimal("8.50"), new BigDecimal("0.85"));
            core.finishSession();
            // Waits for the second idle screen, which the finish brings, so the update below is
            // sent only after the session has closed.
            waitFor(shown, 2);
            // once the session is finished, an update is dropped
            core.updateLineItems(Collections.singletonList(new EPSProduct("Tea", BigDecimal.ONE, BigDecimal.ONE, null)),
                    Collections.<EPSTender>emptyList(), BigDecimal.ONE, null);
            core.finishSession();
            waitFor(shown, 3);
        } finally {
            // This is restored in finally so that a failing step never leaves standard output
            // captured for later tests.
            System.setOut(out);
            core.exitLibrary();
        }

        String text = shown.toString(StandardCharsets.UTF_8);
        // Exactly one basket screen shows that the Tea update sent after the finish never reached
        // the PED.
        assertEquals(1, count(text, "basket screen:"), text);
        // Only the basket screen is searched, so a word printed elsewhere cannot satisfy the
        // checks.
        String basket = text.substring(text.indexOf("basket screen:"));
        for (String expected : new String[] {"Coffee", "x2 ", "\u00a33.00", "Cake", "x1 ", "\u00a32.50", "Payments", "Cash",
            "\u00a35.00", "Tax", "\u00a30.85", "Your total amount", "\u00a38.50"}) {
            assertTrue(basket.contains(expected), expected + " in " + basket);
        }
        // Items come before payments, and payments come before tax, on the screen.
        assertTrue(basket.indexOf("Coffee") < basket.indexOf("Cash") && basket.indexOf("Cash") < basket.indexOf("Tax"), basket);
        assertEquals(3, count(text, "idle screen"), text);
        assertEquals(0, AdyenCore.activeTransaction);
        // Any worker thread named LineItemManager must end within 5 s of exitLibrary, or the test
        // fails.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LineItemManager")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), "the line display worker ends with the library");
            }
        }
    }
}
