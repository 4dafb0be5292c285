/*
 * Settings screen that pairs the device with the inventory test sandbox. It shows whether a bearer
 * is stored, sends a pairing code to /pair through InventoryClient, and stores the returned bearer
 * in SecureStore. After a confirmation dialog it can also clear that bearer. After each successful
 * change, render rebuilds the whole page from the stored state.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

// Associazione con il sandbox di inventario di collaudo.
public final class InventoryConnectionActivity extends BaseActivity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When the owner sandbox is not allowed, render is skipped and no controls are built.
        if (!AppProfile.allowOwnerSandbox(this)) return;
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        Ui.refreshOwnerMode(this);
    }

    private void render() {
        LinearLayout page = Ui.screen(this, "Impostazioni · Inventario di collaudo");
        // Pairing status comes only from whether a non-empty bearer is stored. This is why
        // disconnecting by writing an empty string shows the page as not paired.
        boolean connected = !SecureStore.get(this, "pt_inventory_auth",
                "bearer", "").isEmpty();
        Ui.text(this, page, connected ? "Sandbox inventario: credenziale di collaudo memorizzata."
                : "Sandbox inventario: non associato", 14);
        Ui.text(this, page, "Questa connessione è distinta dal gateway Tailscale di catalogo e AI. Non consente operazioni sulle vendite di produzione.", 14);
        EditText code = Ui.edit(this, page, "Codice di associazione sandbox dal PC");
        Ui.button(this, page, "Collega al sandbox inventario", v -> {
            String value = Ui.str(code);
            if (value.isEmpty()) { Ui.msg(this, "Inserisci il codice del sandbox."); return; }
            try {
                // No bearer is passed because none exists yet. The outer catch handles a
                // JSONException thrown by put.
                InventoryClient.post(this, "/pair",
                        new JSONObject().put("code", value), null, (result, error) -> {
                    // The reply arrives asynchronously, so it is dropped once the activity is
                    // finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    if (error != null) { Ui.msg(this, "Associazione sandbox non riuscita: " + error); return; }
                    String bearer = result == null ? "" : result.optString("bearer", "");
                    // A bearer shorter than 32 characters, including a missing one read as empty,
                    // is rejected before anything is stored.
                    if (bearer.length() < 32) { Ui.msg(this, "Risposta sandbox non valida."); return; }
                    try {
                        if (!SecureStore.put(this, "pt_inventory_auth",
                                "bearer", bearer)) throw new IllegalStateException("Credenziale non memorizzata");
                        render();
                    } catch (Exception e) { Ui.msg(this, "Impossibile salvare il collegamento sandbox."); }
                });
            } catch (Exception e) { Ui.msg(this, "Codice sandbox non valido."); }
        });
        Ui.button(this, page, "Disconnetti sandbox inventario", v ->
                new AlertDialog.Builder(this).setTitle("Disconnetti sandbox")
                        .setMessage("Eliminare solo la credenziale locale di collaudo? I dati del server non verranno modificati.")
                        .setPositiveButton("Disconnetti", (dialog, which) -> {
                            // Disconnecting overwrites the bearer with an empty string instead of
                            // deleting it. The page redraws only if the write succeeds.
                            if (SecureStore.put(this, "pt_inventory_auth",
                                    "bearer", "")) render();
                            else Ui.msg(this, "Credenziale locale non modificata.");
                        }).setNegativeButton("Annulla", null).show());
        Ui.button(this, page, "Indietro", v -> finish());
    }
}
