/*
 * Shows a read-only list of sale simulations saved on this install. After the base setup and a
 * sandbox-profile check, it reads the encrypted "events" JSON array from SecureStore and lists the
 * entries flagged test_only, last stored first. It then adds buttons to start a new simulation or
 * go back. Any read, decrypt or parse failure is reported as an unreadable archive, and nothing is
 * written back.
 */
package it.alviro.vendite.dev;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storico locale delle simulazioni Android.
 *
 * Mostra solo le simulazioni salvate in questa installazione Android.
 */
public final class SalesHistoryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        // When the profile does not allow the sandbox, nothing is rendered here.
        if (!AppProfile.allowSalesSandbox(this)) return;
        render();
    }

    private void render() {
        LinearLayout root = Ui.screen(this, "Storico vendite");
        Ui.text(this, root, "Solo simulazioni salvate su questo HONOR X8. Le vendite effettive di CLZ Vendite non sono disponibili nell'Alpha.", 14);
        try {
            // A missing key yields "[]", so an empty store shows a zero count. SecureStore.get
            // throws on unencrypted or undecryptable data, which lands in the catch below.
            JSONArray events = new JSONArray(SecureStore.get(this, "pt_sales_sandbox", "events", "[]"));
            // The count includes every entry, even those skipped below for lacking test_only.
            Ui.text(this, root, "Simulazioni locali: " + events.length(), 17);
            if (events.length() == 0) Ui.text(this, root, "Nessuna simulazione salvata.", 15);
            // Walks the array backwards so the last stored entry is displayed first.
            for (int i = events.length() - 1; i >= 0; i--) {
                JSONObject e = events.optJSONObject(i);
                // Non-object entries and entries without test_only set to true are skipped
                // silently.
                if (e == null || !e.optBoolean("test_only", false)) continue;
                // A missing created_at falls back to 0 and is formatted as epoch zero rather than
                // rejected.
                String when = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
                        .format(new Date(e.optLong("created_at", 0)));
                // For example, item_count 3, payment_method "card" and total "12.50" give "<date>
                // · 3 oggetti", then "card · EUR 12.50". The event line is added only when
                // event_label is non-empty.
                String txt = when + " · " + e.optInt("item_count", 0) + " oggetti\n"
                        + e.optString("payment_method") + " · EUR " + e.optString("total")
                        + (e.optString("event_label").isEmpty() ? "" : "\nEvento: " + e.optString("event_label"))
                        + "\nSOLO TEST · nessuna sincronizzazione";
                Ui.text(this, root, txt, 15);
            }
        } catch (Exception e) {
            // Catches both parse errors and SecureStore's exceptions, so a damaged store still
            // shows the buttons below.
            Ui.text(this, root, "Archivio locale di prova illeggibile; dati non modificati.", 15);
        }
        Ui.button(this, root, "Nuova simulazione vendita", v -> startActivity(new Intent(this, SaleActivity.class)));
        Ui.button(this, root, "Torna alla Home", v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ui.refreshOwnerMode(this);
    }
}
