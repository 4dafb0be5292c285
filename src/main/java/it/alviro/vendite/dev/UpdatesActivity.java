/*
 * Shows the installed build version and a read-only update status, starting a check as soon as the
 * screen is created and again on each button press. The checking flag and the disabled button keep
 * one request at a time per screen, and the callback maps the outcome to one of three status
 * messages.
 */
package it.alviro.vendite.dev;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UpdatesActivity extends BaseActivity {
    private TextView status;
    private Button checkButton;
    private boolean checking;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.screen(this, "Aggiornamenti ALVIRO");
        // The version shown here is the build's own, not read from the package.
        Ui.text(this, root, "Versione installata: " + BuildConfig.VERSION_NAME + " (codice " + BuildConfig.VERSION_CODE + ")", 15);
        Ui.text(this, root, "Aggiornamenti in sola lettura. L'installazione diretta di APK è temporaneamente disabilitata in seguito a un avviso di Google Play Protect. La verifica non modifica né l'app né il database.", 14);
        status = Ui.text(this, root, "Verifica disponibilità sul server.", 15);
        checkButton = Ui.button(this, root, "Controlla aggiornamenti", v -> check());
        check();
    }

    private void check() {
        // This ignores presses and the initial call while a request is pending, so one screen does
        // not queue a second request behind the first.
        if (checking) return;
        checking = true;
        status.setText("Verifica del canale ufficiale in corso...");
        checkButton.setEnabled(false);

        UpdateClient.check(this, (release, error) -> {
            // The reply can arrive after the activity has closed; in that case the views are left
            // untouched, and the flag stays set on an instance that is no longer used.
            if (isFinishing() || isDestroyed()) return;
            checking = false;
            checkButton.setEnabled(true);
            if (error != null) {
                status.setText(error);
            } else if (release == null) {
                status.setText("Versione già aggiornata rispetto al canale di distribuzione disponibile.");
            } else {
                status.setText("Nuova versione " + release.name
                        + " rilevata. Non è consentito installarla da questa app. Sarà distribuita con un canale verificato.");
            }
        });
    }
}
