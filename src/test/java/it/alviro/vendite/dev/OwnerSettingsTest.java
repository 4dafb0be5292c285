package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.alviro.stubs.DeviceKeystore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 10 for the Owner: the TEST / OPERATIVA switch from Settings, and Segnala sent to the paired PC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class OwnerSettingsTest {
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    @Test public void modeSwitchAsksFirstThenRebuildsScreensAndTheme() {
        DeviceKeystore.install();
        ActivityController<AccessActivity> home = Robolectric.buildActivity(AccessActivity.class).setup();
        assertTrue(Screens.text(home.get()).contains("Verifica QR\nSolo in OPERATIVA"));
        home.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(R.style.AlviroMonoTheme, settings.get().getThemeResId());
        Screens.tap(settings.get(), "Passa a modalità OPERATIVA");
        assertEquals("Passare alla modalità OPERATIVA? I dati non vengono trasferiti tra TEST e OPERATIVA.", shadowOf(dialog()).getMessage());
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);                              // changes her mind
        assertTrue(AppProfile.isTest(settings.get()));
        Screens.tap(settings.get(), "Passa a modalità OPERATIVA");
        Screens.answer(AlertDialog.BUTTON_POSITIVE);

        SettingsActivity rebuilt = settings.get();
        String shown = Screens.text(rebuilt);
        assertTrue(shown, shown.contains("OWNER · OPERATIVA · VENDITE SOLO SE AUTORIZZATE DAL PC\n"));
        assertTrue(shown.contains("Modalità selezionata: OPERATIVA\n") && shown.contains("Passa a modalità TEST"));
        assertFalse(shown.contains("Configurazione inventario di collaudo"));
        assertEquals(R.style.AlviroColorTheme, rebuilt.getThemeResId());
        home.restart().resume();                                                  // back to the start screen
        Screens.idle();
        assertTrue(Screens.text(home.get()).contains("Verifica QR\nDisponibilità · sola lettura"));
        assertEquals(R.style.AlviroColorTheme, home.get().getThemeResId());
    }

    @Test public void reportWaitsOnThePhoneUntilThePairedPcAcceptsIt() {
        SettingsActivity settings = Screens.open(SettingsActivity.class);
        Screens.tap(settings, "Segnala");
        AlertDialog form = dialog();
        EditText text = (EditText) ((LinearLayout) shadowOf(form).getView()).getChildAt(2);
        text.setText("   ");                                                      // only spaces: nothing to send
        assertFalse(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("Il totale è sbagliato. ".repeat(174));                     // the longest report, 4000 characters
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Segnalazione salvata", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, Feedback.pending(settings));                               // no PC yet: kept

        PairedPc.pairAndApprove(settings);
        HelpActivity next = Screens.open(HelpActivity.class);                       // any screen sends on resume
        Screens.waitFor(() -> "Segnalazione ricevuta dal PC. In coda: 0".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Feedback.pending(next));
    }
}
