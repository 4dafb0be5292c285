/*
 * Builds the settings screen from the installed profile and current mode. Owner installs get a
 * mode switch, a gateway verification button, pairing and ownership details; other profiles get a
 * fixed-profile notice. displayedMode records the mode each screen was built for, and onResume
 * rebuilds only when AppProfile.mode now differs. The owner check posts the current mode to the
 * gateway and shows a dialog summarizing what the response grants.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class SettingsActivity extends BaseActivity {
    /**
     * Mode the current screen was built for; it stays null until show() first runs.
     */
    private String displayedMode;

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only when the mode changed while away, for example after a switch confirmed
        // elsewhere, and never for a closing screen.
        if (!isFinishing() && displayedMode != null && !displayedMode.equals(AppProfile.mode(this))) {
            show();
        }
    }

    private void changeMode(String target) {
        // Non-owners and requests for the current mode are ignored. target only gates the call and
        // is not passed on, so the switch itself is handled by Ui.
        if (!AppProfile.isOwner() || target.equals(AppProfile.mode(this))) return;
        Ui.requestOwnerModeSwitch(this);
    }


    private void verifyOwnerServerRole() {
        if (!AppProfile.isOwner()) return;
        // Captured before the request, so the reply is checked against the mode in effect when it
        // was sent.
        final String requestedEnv = AppProfile.mode(this);
        try {
            JSONObject body = new JSONObject().put("environment", requestedEnv);
            GatewayClient.post(this, "/auth/context", body, (res, err) -> {
                // The reply can arrive after the screen closed; no dialog is shown then.
                if (isFinishing() || isDestroyed()) return;
                // Verification needs no error, server_authorized true, role exactly OWNER and the
                // same environment echoed back.
                boolean ok = err == null && res != null && res.optBoolean("server_authorized", false);
                ok = ok && "OWNER".equals(res.optString("role")) && requestedEnv.equals(res.optString("environment"));
                // Real writes also need operative mode, production_writes and a capabilities array
                // whose JSON text contains the quoted token. ["read","sale_commit"] matches, while
                // ["sale_commit_x"] does not because the closing quote is required.
                boolean writes = ok && AppProfile.OPERATIVE.equals(requestedEnv) && res.optBoolean("production_writes", false)
                    && res.optJSONArray("capabilities") != null
                    && res.optJSONArray("capabilities").toString().contains("\"sale_commit\"");
                // This picks one of three messages: verified with writes, verified without writes,
                // or not verified.
                String info = ok
                    ? (writes
                        ? "Dispositivo Owner verificato sul PC. Vendite reali ABILITATE dal gateway. Salva soltanto dopo aver ricevuto e verificato il pagamento."
                        : "Dispositivo Owner riconosciuto dal gateway. In TEST o con GATE disattivo non sono consentite scritture reali.")
                    : "Profilo Owner NON verificato sul gateway. Serve associazione e autorizzazione sul PC titolare. Nessun permesso operativo è stato concesso.";
                new AlertDialog.Builder(this)
                    .setTitle(ok ? "Verifica Owner riuscita" : "Verifica Owner non disponibile")
                    .setMessage(info)
                    .setPositiveButton("OK", null)
                    .show();
            });
        } catch (Exception e) {
            // Reached if building the request body or starting the post throws synchronously.
            Ui.msg(this, "Verifica non avviata: parametri non validi");
        }
    }

    private void show() {
        // Recorded before building, so onResume compares against the mode actually shown.
        displayedMode = AppProfile.mode(this);
        LinearLayout root = Ui.screen(this, "Impostazioni");

        Ui.text(this, root, "Profilo installato: " + AppProfile.displayName(), 17);
        Ui.button(this, root, "Account ALVIRO (login, sessione, logout)", v -> startActivity(new Intent(this, IdentityActivity.class)));

        if (AppProfile.isOwner()) {
            Ui.text(this, root, "Ambiente di lavoro Owner", 19);
            Ui.text(this, root, "Modalità selezionata: " + (AppProfile.isTest(this) ? "TEST" : "OPERATIVA"), 17);
            Ui.text(this, root, "Il cambio di modalità non trasferisce dati tra ambiente di prova e operativo. L'accesso alle scritture reali deve essere autorizzato dal server.", 14);
            // Only the button for the opposite mode is offered.
            if (AppProfile.isTest(this)) {
                Ui.button(this, root, "Passa a modalità OPERATIVA", v -> changeMode(AppProfile.OPERATIVE));
            } else {
                Ui.button(this, root, "Passa a modalità TEST", v -> changeMode(AppProfile.TEST));
            }

            Ui.text(this, root, "Connessioni e associazioni", 19);
            Ui.text(this, root, GatewayClient.isConfigured(this)
                ? "Gateway privato pcgateway.example: associato. Ruolo server da verificare."
                : "Gateway privato pcgateway.example: da associare. Ruolo server NON verificato.", 14);
            Ui.button(this, root, "Verifica autorizzazione Owner sul PC", v -> verifyOwnerServerRole());
            Ui.button(this, root, "Associa ALVIRO Android al PC (QR)", v -> startActivity(new Intent(this, PairPcActivity.class)));
            JSONObject owner = GatewayClient.getOwnerBinding(this);
            // A missing owner_user_id becomes empty, so the substring below still works.
            String ownerId = owner == null ? "" : owner.optString("owner_user_id", "");
            Ui.text(this, root, owner == null
                ? "ID utente: non ancora verificato · Database: non associato"
                : "ID utente ALVIRO: " + ownerId.substring(0, Math.min(12, ownerId.length())) + "… · Database: " + owner.optString("database_id") + " · PC associati: " + GatewayClient.countPairedPc(this), 14);

            // Inventory test configuration is reachable only in TEST mode.
            if (AppProfile.isTest(this)) {
                Ui.button(this, root, "Configurazione inventario di collaudo", v -> startActivity(new Intent(this, InventoryConnectionActivity.class)));
            }
        } else {
            // Non-owner profiles get no mode or gateway controls here.
            Ui.text(this, root, "Il profilo di distribuzione è fisso: non è possibile trasformare questa app in Owner dalle Impostazioni.", 14);
        }

        Ui.text(this, root, "Software", 19);
        Ui.button(this, root, "Aggiornamenti Android", v -> startActivity(new Intent(this, UpdatesActivity.class)));
        Ui.text(this, root, "Le tre app hanno identificativi distinti. La distribuzione dei pacchetti e le autorizzazioni del server richiedono un GATE dedicato.", 14);

        Ui.text(this, root, "Sicurezza", 19);
        Ui.text(this, root, "In TEST le simulazioni sono isolate. In OPERATIVA la vendita reale richiede ruolo Owner verificato, GATE server attivo e pagamento confermato. Gli scambi non sono ancora autorizzati.", 14);

        Ui.button(this, root, "Torna alla schermata precedente", v -> finish());
    }
}
