/*
 * Drives the Help and Settings screens in both roles and checks the text each one shows and where
 * each button leads. The first test runs in the default Assistant role. It confirms that
 * Owner-only rows and the offline guide link are absent, and that the navigation buttons start the
 * expected activity or close the current one. The second test swaps in the OwnerRole shadow. It
 * opens the guide dialog and reads its body, which is rendered as plain text.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6 and 7: Help and Settings as the Assistant sees them; the Owner's offline guide. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
    /**
     * Help and Settings are each opened fresh. Every button's result is read from the last started
     * intent, or from isFinishing() for the back buttons.
     */
    @Test public void assistantHelpAndSettings() {
        HelpActivity help = Screens.open(HelpActivity.class);
        String shown = Screens.text(help);
        assertTrue(shown, shown.contains("Guida ALVIRO\nProfilo: Assistente alle vendite\nAssistente: simulazioni"));
        // The link to the full offline guide belongs to the Owner profile, so the Assistant must
        // not see it.
        assertFalse(shown.contains("Leggi la guida Android"));
        Screens.tap(help, "Apri Impostazioni");
        assertEquals(SettingsActivity.class.getName(), Screens.started(help).getComponent().getClassName());
        Screens.tap(help, "Torna alla Home");
        assertTrue(help.isFinishing());

        SettingsActivity settings = Screens.open(SettingsActivity.class);
        shown = Screens.text(settings);
        assertTrue(shown, shown.contains("Profilo installato: Assistente alle vendite\nAccount ALVIRO"));
        assertTrue(shown.contains("Il profilo di distribuzione è fisso"));
        // Each label is passed as the assertion message, so a failure names the Owner row that
        // leaked into the Assistant's settings.
        for (String ownerRow : new String[] {"Passa a modalità", "Verifica autorizzazione", "Associa ALVIRO", "ID utente", "Gateway privato", "inventario di collaudo"})
            assertFalse(ownerRow, shown.contains(ownerRow));
        Screens.tap(settings, "Account ALVIRO");
        assertEquals(IdentityActivity.class.getName(), Screens.started(settings).getComponent().getClassName());
        Screens.tap(settings, "Aggiornamenti Android");
        assertEquals(UpdatesActivity.class.getName(), Screens.started(settings).getComponent().getClassName());
        Screens.tap(settings, "Torna alla schermata precedente");
        assertTrue(settings.isFinishing());
    }

    /**
     * The OwnerRole shadow applies only to classes in the instrumented package, which is why that
     * package is listed.
     */
    @Test @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
    public void ownerReadsTheOfflineGuide() {
        HelpActivity help = Screens.open(HelpActivity.class);
        assertTrue(Screens.text(help).contains("Profilo: Owner\nPRIMO ACCESSO"));
        Screens.tap(help, "Leggi la guida Android completa (offline)");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ALVIRO · Guida Android Owner", shadowOf(dialog).getTitle().toString());
        // The guide is a TextView inside the dialog's ScrollView: child 0 of that view holds the
        // whole text.
        String guide = ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
        assertTrue(guide, guide.startsWith("\nGuida ALVIRO Android · Owner\n\n\nPrimo accesso\n1. Avvia ALVIRO sul PC."));
        assertTrue(guide.contains("\n\nVendite\nIn OPERATIVA") && guide.contains("Scansiona QR usa la fotocamera"));
        // Markdown heading and bold marks must be gone from the rendered guide.
        assertFalse(guide.contains("#") || guide.contains("**"));
    }
}
