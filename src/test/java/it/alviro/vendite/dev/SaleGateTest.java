package it.alviro.vendite.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 14: the sales authorisation; the PC's licence server always refuses (release build). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class SaleGateTest {
    @Test public void refusesStatusShowsBlockedAndRenewalIsRefused() {
        SaleGateActivity gate = Screens.open(SaleGateActivity.class);
        Screens.waitForText(gate, "PC non disponibile: Associa prima il PC tramite QR HTTPS");
        assertFalse(Screens.find(gate, "Richiedi rinnovo al PC").isEnabled());
        PairedPc.pairAndApprove(gate);
        List<String> shown = new ArrayList<>();
        TextView status = Screens.find(gate, "PC non disponibile");
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        Screens.tap(gate, "Aggiorna stato");
        Screens.waitForText(gate, "Vendite: BLOCCATE\nScadenza: ");
        assertTrue(status.getText().toString().contains("Richiesta pendente: No"));
        assertFalse(status.getText().toString().contains("sconosciuta"));

        Screens.tap(gate, "Richiedi rinnovo al PC");                               // open window, but she cancels
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Screens.find(gate, "Richiedi rinnovo al PC").isEnabled());
        Screens.tap(gate, "Richiedi rinnovo al PC");
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> shown.contains("Rinnovo non richiesto: Rinnovo rifiutato: il server licenze non "
                + "rilascia l'autorizzazione vendite (HTTP 403)") && shown.get(shown.size() - 1).startsWith("Vendite: BLOCCATE"));
        assertTrue(shown.get(shown.size() - 1).contains("Richiesta pendente: No"));
    }
}
