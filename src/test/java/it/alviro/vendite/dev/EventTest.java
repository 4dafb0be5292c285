/*
 * Saves the local event label and checks that it persists into new screen instances and onto the
 * sale screen, is trimmed, and obeys a 120-character limit; empty input clears it.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the local event label, its limit, and the sale screen showing it. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private static void save(EventActivity screen, String label) {
        Screens.type(screen, "Nome fiera", label);
        Screens.tap(screen, "Salva evento locale");
    }

    @Test public void labelIsSavedShownAgainAndLimitedTo120() {
        EventActivity screen = Screens.open(EventActivity.class);
        assertTrue(Screens.text(screen).contains("Nessun evento selezionato."));
        // Surrounding spaces are trimmed both in the shown label and in the field's text.
        save(screen, "  Fiera di Lucca  ");
        assertTrue(Screens.text(screen).contains("Evento di prova: Fiera di Lucca\n"));
        assertEquals("Fiera di Lucca", ((EditText) Screens.find(screen, "Nome fiera")).getText().toString());
        assertTrue(Screens.text(Screens.open(EventActivity.class)).contains("Evento di prova: Fiera di Lucca\n"));
        assertTrue(Screens.text(Screens.open(SaleActivity.class)).contains("Luogo / evento di prova: Fiera di Lucca\n"));

        // 121 characters trigger a toast and nothing is saved, so a fresh screen still shows the
        // previous label.
        save(screen, "x".repeat(121));
        assertEquals("Il nome non può superare 120 caratteri.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.text(Screens.open(EventActivity.class)).contains("Evento di prova: Fiera di Lucca\n"));
        // Exactly 120 is accepted; a total of one toast shows that this save raised none.
        save(screen, "y".repeat(120));
        assertTrue(Screens.text(screen).contains("Evento di prova: " + "y".repeat(120) + "\n"));
        assertEquals(1, ShadowToast.shownToastCount());
        // An empty label clears the event, and the sale screen falls back to its no-event text.
        save(screen, "");
        assertTrue(Screens.text(screen).contains("Nessun evento selezionato."));
        assertTrue(Screens.text(Screens.open(SaleActivity.class)).contains("Luogo / evento: nessuno (configura dalla Home)."));
    }
}
