package it.alviro.vendite.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consignment overview: the lots the user gave (mandante) and received (mandatario). Each lot
 * opens the return screen for that lot; returns themselves are handled by
 * ConsignmentReturnsActivity.
 */
public final class ConsignmentActivity extends BaseActivity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Same guard as ConsignmentReturnsActivity: the assistant profile never opens this screen.
        if (AppProfile.isAssistant()) { Ui.msg(this, "Conto Vendita non disponibile per il profilo Assistente alle vendite."); finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        load();
    }

    /** Rebuilds the screen; the callback writes only to the views of the build that started it. */
    private void load() {
        LinearLayout root = Ui.screen(this, "Conto Vendita");
        Ui.text(this, root, "Lotti ceduti in conto vendita (sei il mandante) e lotti ricevuti (sei il mandatario). Apri un lotto per consultarne gli oggetti restituibili.", 14);
        // Reading stays available in TEST, as in ConsignmentReturnsActivity; writes are refused there.
        if (AppProfile.isTest(this)) Ui.text(this, root, "Modalità TEST: sola consultazione. I resi reali richiedono ALVIRO Owner in OPERATIVA.", 13);
        Ui.button(this, root, "Le mie restituzioni", v -> startActivity(new Intent(this, ConsignmentReturnsActivity.class)));
        Ui.button(this, root, "Aggiorna l'elenco", v -> load());
        TextView message = Ui.text(this, root, "Caricamento dei lotti autorizzati…", 14);
        ConsignmentClient.read(this, "pt_cv_lotti_miei", new JSONObject(), (res, err) -> {
            if (isFinishing() || isDestroyed()) return;
            if (err != null) { message.setText("Lotti non disponibili: " + err); return; }
            JSONArray given = res == null ? null : res.optJSONArray("ceduti");
            JSONArray received = res == null ? null : res.optJSONArray("ricevuti");
            if (given == null || received == null) { message.setText("Risposta lotti non valida."); return; }
            message.setText("Lotti ceduti: " + given.length() + " · lotti ricevuti: " + received.length());
            list(root, "LOTTI CEDUTI · mandante", given);
            list(root, "LOTTI RICEVUTI · mandatario", received);
        });
    }

    private void list(LinearLayout root, String title, JSONArray lots) {
        Ui.text(this, root, title, 17);
        if (lots.length() == 0) { Ui.text(this, root, "Nessun lotto.", 14); return; }
        for (int i = 0; i < lots.length(); i++) {
            JSONObject lot = lots.optJSONObject(i); if (lot == null) continue;
            String id = lot.optString("id", "");
            // "oggetti" may be a count or the list of objects, as in pt_cv_lotto.
            JSONArray objects = lot.optJSONArray("oggetti");
            int count = objects != null ? objects.length() : lot.optInt("oggetti", 0);
            String name = lot.optString("titolo", lot.optString("descrizione", "Lotto"));
            String who = lot.optString("controparte", "");
            String summary = name + (who.isEmpty() ? "" : " — " + who) + " — " + count + " oggetti — " + lot.optString("stato", "");
            // Only a canonical UUID becomes a button; ConsignmentReturnsActivity checks the same shape.
            if (!validId(id)) { Ui.text(this, root, summary, 14); continue; }
            Ui.button(this, root, summary, v -> startActivity(new Intent(this, ConsignmentReturnsActivity.class).putExtra("pt_cv_lotto_id", id)));
        }
    }

    private static boolean validId(String value) {
        try { return UUID.fromString(value).toString().equalsIgnoreCase(value); } catch (Exception e) { return false; }
    }
}
