/*
 * Builds the start dashboard, whose tiles depend on the profile role and, for the owner, on the
 * TEST/OPERATIVA mode read from AppProfile. onCreate builds the screen through show(), which
 * records the mode it drew with; onResume compares that record with the current mode and recreates
 * the activity when they differ. For the owner, notifyUpdate first shows a one-time notice when an
 * install flag is set, then asks UpdateClient for the latest release and prompts at most once per
 * release code, with a button leading to UpdatesActivity.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

public final class AccessActivity extends BaseActivity {
    /**
     * Mode that show() drew the tiles for; it stays null until show() runs, so onResume cannot
     * trigger a recreate before the screen exists.
     */
    private String displayedMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show();
        // Update notices run only for the owner profile, and only after show() has built the
        // dashboard, so the dialogs appear over it.
        if (AppProfile.isOwner()) notifyUpdate();
    }

    private void notifyUpdate() {
        SharedPreferences prefs = getSharedPreferences("pt_android_update_notice_v1", MODE_PRIVATE);
        // The flag is cleared before the dialog is built, so the completion notice appears only
        // once each time the flag is set to true.
        if (prefs.getBoolean("new_installation_complete", false)) {
            prefs.edit().putBoolean("new_installation_complete", false).apply();
            new AlertDialog.Builder(this)
                    .setTitle("Aggiornamento ALVIRO completato")
                    .setMessage("Nuova versione installata. L\'app è pronta. Non è stato necessario riavviare il telefono.")
                    .setPositiveButton("OK", null).show();
        }
        UpdateClient.check(this, (release, error) -> {
            // The check answers asynchronously and the activity may already be closing; showing an
            // AlertDialog then would fail. An error or a missing release simply skips the prompt.
            if (isFinishing() || isDestroyed() || release == null || error != null) return;
            // Notify each release only once
            int last = prefs.getInt("notified_code", -1);
            // With notified_code 12, a release whose code is 12 returns here, while code 13 passes
            // and stores 13 before the dialog shows, so tapping "Più tardi" still counts as
            // notified. The default of -1 lets any code of 0 or more prompt the first time.
            if (last >= release.code) return;
            prefs.edit().putInt("notified_code", release.code).apply();
            new AlertDialog.Builder(this)
                    .setTitle("Aggiornamento disponibile")
                    .setMessage("ALVIRO " + release.name + " è disponibile sul server. Vuoi scaricare l\'aggiornamento ora?")
                    .setNegativeButton("Più tardi", null)
                    .setPositiveButton("Aggiorna", (d, w) -> open(UpdatesActivity.class))
                    .show();
        });
    }

    private void open(Class<?> target) {
        startActivity(new Intent(this, target));
    }

    private void show() {
        // Recording the mode here lets onResume detect a change made while another screen was on
        // top.
        displayedMode = AppProfile.mode(this);
        LinearLayout s = Ui.screen(this, "Accesso iniziale · Area " + AppProfile.displayName());
        Ui.text(this, s, "Seleziona una funzione", 18).setSingleLine(true);

        Ui.button(this, s, "Account ALVIRO (email e invito)", v -> open(IdentityActivity.class));

        if (AppProfile.isOwner()) {
            // For most owner tiles, the boolean argument to dashboardTile is test or !test, so
            // TEST-only tiles and OPERATIVA-only tiles always receive opposite values, and the
            // subtitle names the mode where the tile applies.
            boolean test = AppProfile.isTest(this);
            LinearLayout row = Ui.cardRow(this, s);
            // Vendita leads to SaleActivity (local simulation) in TEST and to
            // LiveSaleCheckoutActivity in OPERATIVA.
            Ui.dashboardTile(this, row, "Vendita", test ? "Simulazione locale" : "Vendita reale · Owner", true, v -> open(test ? SaleActivity.class : LiveSaleCheckoutActivity.class));
            Ui.dashboardTile(this, row, "Scambio", test ? "Scambio di prova" : "Solo in TEST", test, v -> open(SaleActivity.class));

            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Verifica QR", test ? "Solo in OPERATIVA" : "Disponibilità · sola lettura", !test, v -> open(LiveSalePreflightActivity.class));
            Ui.dashboardTile(this, row, "Ricevute", test ? "Solo in OPERATIVA" : "Ultima ricevuta confermata", !test, v -> open(ReceiptActivity.class));

            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Inventario", test ? "QR e stato schede" : "Solo in TEST", test, v -> open(InventoryActivity.class));
            Ui.dashboardTile(this, row, "Sconti", test ? "Calcola un prezzo" : "Solo in TEST", test, v -> open(DiscountsActivity.class));

            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Storico", test ? "Simulazioni" : "Solo in TEST", test, v -> open(SalesHistoryActivity.class));
            Ui.dashboardTile(this, row, "Evento", test ? "Luogo di prova" : "Solo in TEST", test, v -> open(EventActivity.class));
            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Agenda", "Eventi delle collezioni", true, v -> open(AgendaActivity.class));
            Ui.dashboardTile(this, row, "Autorizzazione", "Scadenza e rinnovo vendite", true, v -> open(SaleGateActivity.class));

            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Impostazioni", "Associazione PC e account", true, v -> open(SettingsActivity.class));
            Ui.dashboardTile(this, row, "Aggiornamenti", "Versione Android", true, v -> open(UpdatesActivity.class));
        } else if (AppProfile.isAssistant()) {
            LinearLayout row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Vendita", "Simulazione", true, v -> open(SaleActivity.class));
            Ui.dashboardTile(this, row, "Scambio", "Simulazione", true, v -> open(SaleActivity.class));
            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Sconti", "Calcolo", true, v -> open(DiscountsActivity.class));
            Ui.dashboardTile(this, row, "Evento", "Sessione locale", true, v -> open(EventActivity.class));
            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Storico", "Prove locali", true, v -> open(SalesHistoryActivity.class));
            Ui.dashboardTile(this, row, "Impostazioni", "Versione Assistente", true, v -> open(SettingsActivity.class));
        } else {
            LinearLayout row = Ui.cardRow(this, s);
            // Consumer placeholder tiles get false and a listener that does nothing.
            Ui.dashboardTile(this, row, "Catalogo", "In preparazione", false, v -> {});
            Ui.dashboardTile(this, row, "Informazioni", "Accesso pubblico futuro", false, v -> {});
            row = Ui.cardRow(this, s);
            Ui.dashboardTile(this, row, "Impostazioni", "Versione Consumer", true, v -> open(SettingsActivity.class));
            Ui.dashboardTile(this, row, "Guida", "Come utilizzare l\'app", true, v -> open(HelpActivity.class));
        }

        // This support row is added after the role-specific rows in all three branches.
        LinearLayout support = Ui.cardRow(this, s);
        Ui.dashboardTile(this, support, "Guida", "Istruzioni", true, v -> open(HelpActivity.class));
        Ui.dashboardTile(this, support, "Menu completo", "Tutte le funzioni", true, v -> open(MainActivity.class));

        Ui.text(this, s, "TEST: simulazioni isolate. OPERATIVA: registrazione reale soltanto dopo autorizzazione Owner sul PC e conferma dell\'avvenuto pagamento.", 13);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuild the dashboard if the mode changed elsewhere
        if (displayedMode != null && !displayedMode.equals(AppProfile.mode(this)) && !isFinishing()) recreate();
    }
}
