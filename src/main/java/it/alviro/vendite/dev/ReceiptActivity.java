/*
 * Read-only Owner screen that shows the last confirmed sale receipt kept in local preferences and
 * links to the live checkout; anyone who is not the owner is closed out immediately.
 */
package it.alviro.vendite.dev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

public final class ReceiptActivity extends BaseActivity {
    private static final String PREFS = "alviro_owner_real_sale_v1";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (!AppProfile.isOwner()) { finish(); return; }
        LinearLayout root = Ui.screen(this, "Ricevute · vendite Owner");
        Ui.text(this, root, "Consultazione sola lettura dell'ultima vendita confermata da ALVIRO Windows. Questa pagina non registra vendite e non scarica giacenze.", 15);
        SharedPreferences store = getSharedPreferences(PREFS, MODE_PRIVATE);
        String receipt = store.getString("last_receipt", "");
        // An empty or missing receipt shows a placeholder message instead.
        Ui.text(this, root, receipt.isEmpty() ? "Nessuna ricevuta locale confermata." : receipt, 16);
        // A non-empty pending_sale_payload means a sale request is still open, so the screen warns
        // against starting a second one.
        if (!store.getString("pending_sale_payload", "").isEmpty()) {
            Ui.text(this, root, "ATTENZIONE: una richiesta di vendita è pendente. Non crearne un'altra; controlla la stessa richiesta nella schermata Vendita reale e sul PC Owner.", 15);
        }
        Ui.button(this, root, "Apri vendita reale (se autorizzata)", view -> startActivity(new Intent(this, LiveSaleCheckoutActivity.class)));
        Ui.button(this, root, "Torna alla Home", view -> finish());
    }
}
