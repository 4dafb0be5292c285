/*
 * Types a price and a percentage into the calculator and reads back the two result lines, or
 * "error" or "none" from the message shown. The checks cover rounding to cents, comma decimals,
 * bounds and malformed input, and Home closing the screen.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the discount calculator. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {
    /**
     * Returns the text from "Sconto: EUR " to the end of the "Prezzo finale" line. Without a
     * result it returns "error" if the invalid-input message shows, else "none".
     */
    private static String calc(DiscountsActivity screen, String price, String percent) {
        Screens.type(screen, "Prezzo iniziale", price);
        Screens.type(screen, "Sconto percentuale", percent);
        Screens.tap(screen, "Calcola prezzo scontato");
        String shown = Screens.text(screen);
        int at = shown.indexOf("Sconto: EUR ");
        return at >= 0 ? shown.substring(at, shown.indexOf('\n', shown.indexOf("Prezzo finale", at)))
                : shown.contains("Prezzo o percentuale non validi.") ? "error" : "none";
    }

    @Test public void computesRoundedDiscountAndRejectsBadInput() {
        DiscountsActivity screen = Screens.open(DiscountsActivity.class);
        assertTrue(Screens.text(screen).contains("Inserisci un importo e una percentuale."));
        // 15% of 19.99 is 2.9985, rounded to 3.00, which leaves 16.99.
        assertEquals("Sconto: EUR 3.00\nPrezzo finale: EUR 16.99", calc(screen, "19.99", "15"));
        // 12.5% of 0.05 is 0.00625, shown as 0.01, which leaves 0.04; commas are accepted as
        // decimal separators.
        assertEquals("Sconto: EUR 0.01\nPrezzo finale: EUR 0.04", calc(screen, "0,05", "12,5"));
        assertEquals("Sconto: EUR 1000000.00\nPrezzo finale: EUR 0.00", calc(screen, "1000000", "100"));
        assertEquals("Sconto: EUR 0.00\nPrezzo finale: EUR 10.00", calc(screen, "10", "0"));
        // Rejected inputs: empty, non-numeric, negative, a percentage above 100, a price above one
        // million, and a number with two dots.
        for (String[] bad : new String[][] {{"", "10"}, {"abc", "10"}, {"10", ""}, {"-1", "10"}, {"10", "100.01"},
                {"10", "-5"}, {"1000000.01", "1"}, {"1.2.3", "5"}}) {
            assertEquals(bad[0] + " / " + bad[1], "error", calc(screen, bad[0], bad[1]));
        }
        Screens.tap(screen, "Torna alla Home");
        assertTrue(screen.isFinishing());
    }
}
