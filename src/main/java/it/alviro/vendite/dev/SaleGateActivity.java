/*
 * Owner screen for the sales authorisation signed on the PC. It asks the gateway for the current
 * licence status, shows the expiry and the renewal window, and lets the owner send a renewal
 * request. The renew button starts disabled and is enabled only by a successful status response
 * whose renewal_window_open is true. Sending a request disables it again and then reloads the
 * status.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class SaleGateActivity extends BaseActivity {
    private TextView status;
    private Button renew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppProfile.isOwner()) { finish(); return; }
        LinearLayout root = Ui.screen(this, "Autorizzazione vendite · Owner");
        Ui.text(this, root, "Le vendite reali sono firmate dal PC Owner. Puoi richiedere il rinnovo nelle 72 ore precedenti la scadenza e fino a 24 ore dopo. La conferma avviene soltanto su Windows.", 14);
        status = Ui.text(this, root, "Consultazione autorizzazione...", 15);
        Ui.button(this, root, "Aggiorna stato", view -> load());
        renew = Ui.button(this, root, "Richiedi rinnovo al PC", view -> request());
        renew.setEnabled(false);
        Ui.button(this, root, "Torna alla Home", view -> {
            // Returns to AccessActivity with CLEAR_TOP, which drops any activities above it in the
            // back stack if it is already there, instead of stacking a new Home.
            Intent home = new Intent(this, AccessActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        });
        load();
    }

    /**
     * Converts epoch seconds to milliseconds and formats them in Rome time. Zero or negative,
     * which is also what optLong gives for a missing field, shows as unknown.
     */
    private String when(long epochSeconds) {
        if (epochSeconds <= 0L) return "sconosciuta";
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        return format.format(new Date(epochSeconds * 1000L));
    }

    private void load() {
        GatewayClient.post(this, "/sale/license/status", new JSONObject(), (json, error) -> {
            // Skips updating the views if the activity is already finishing or destroyed when the
            // response arrives.
            if (isFinishing() || isDestroyed()) return;
            if (error != null || json == null) {
                status.setText("PC non disponibile: " + error);
                // Any failure keeps renewal disabled.
                renew.setEnabled(false);
                return;
            }
            boolean active = json.optBoolean("enabled", false);
            boolean windowOpen = json.optBoolean("renewal_window_open", false);
            status.setText("Vendite: " + (active ? "AUTORIZZATE" : "BLOCCATE")
                    + "\nScadenza: " + when(json.optLong("expires_at"))
                    + "\nApertura finestra: " + when(json.optLong("window_opens_at"))
                    + "\nChiusura finestra: " + when(json.optLong("window_closes_at"))
                    + "\nRichiesta pendente: " + (json.optBoolean("pending_request") ? "Sì" : "No")
                    + "\nOgni rinnovo richiede firma e conferma sul PC.");
            renew.setEnabled(windowOpen);
        });
    }

    private void request() {
        if (!renew.isEnabled()) return;
        new AlertDialog.Builder(this)
                .setTitle("Richiesta rinnovo")
                .setMessage("Inviare al PC Owner una richiesta di rinnovo? Le vendite non verranno abilitate finché il titolare non approverà localmente su Windows.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Invia richiesta", (dialog, which) -> {
                    // Disabled before sending so the request cannot be sent twice; the load that
                    // follows either outcome sets the button again from the PC's answer.
                    renew.setEnabled(false);
                    GatewayClient.post(this, "/sale/license/request", new JSONObject(), (json, error) -> {
                        if (error != null || json == null) {
                            status.setText("Rinnovo non richiesto: " + error);
                        } else {
                            status.setText("Richiesta ricevuta dal PC. Apri ALVIRO Windows → Strumenti → Rinnova autorizzazione vendite Owner.");
                        }
                        load();
                    });
                }).show();
    }
}
