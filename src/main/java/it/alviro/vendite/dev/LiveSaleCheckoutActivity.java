/*
 * Owner checkout for a real sale. Each copy is identified by a scanned or typed QR, given a price,
 * and checked through GatewayClient /sale/preflight before it joins an in-memory cart of at most
 * 15 items. Saving builds one request with a random sale ID, stores it in SharedPreferences, and
 * only then posts it to /sale/commit; every retry resends that same stored request. The draft is
 * removed only after a reply confirms the commit for that ID, or by the user after a 409 conflict.
 * While a request runs, the working flag blocks preflight, commit and scanning, and a pending
 * draft freezes the cart.
 */
package it.alviro.vendite.dev;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Vendita reale Owner, confermata dal PC in un'unica transazione atomica.
public final class LiveSaleCheckoutActivity extends BaseActivity {
    /**
     * Request code matched in onRequestPermissionsResult so scanning resumes after the camera
     * permission prompt.
     */
    private static final int CAMERA_REQUEST = 6402;
    private static final String PREFS = "alviro_owner_real_sale_v1";
    /**
     * Key of the serialized commit request. While it is present, a sale may already have reached
     * the server and must be retried with the same ID.
     */
    private static final String PENDING = "pending_sale_payload";
    private static final String LAST = "last_receipt";
    /**
     * Payment methods cycled by the method button. methodIndex wraps with modulo, so altro at
     * index 4 goes back to contanti.
     */
    private static final String[] METHODS = {"contanti", "paypal", "satispay",
            "bonifico", "altro"};
    /**
     * Cart entries, each holding kind, db_guid, local_id, the expected_version from preflight, a
     * two-decimal unit_price string and an empty code.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private EditText qr, price, event; private TextView status, cart;
    private Button methodButton; private CheckBox received;
    /**
     * pending mirrors the PENDING preference. confirmedConflict is true only when the last commit
     * error mentioned HTTP 409, and it is the only state that allows discarding the draft.
     */
    private int methodIndex = 0; private JSONObject pending = null;
    /**
     * working is set while a gateway request is in flight and cleared in its callback, so other
     * actions are refused or ignored until then.
     */
    private boolean working = false, confirmedConflict = false;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Non-owner profiles leave before any view is built.
        if (!AppProfile.isOwner()) {
            Ui.msg(this, "Funzione riservata alla ALVIRO Owner.");
            finish(); return;
        }
        LinearLayout page = Ui.screen(this, "Vendita reale · Owner");
        Ui.text(this, page, "Le copie vengono scaricate dal database soltanto con una transazione atomica confermata dal PC. Verifica il pagamento prima del salvataggio.", 14);
        qr = Ui.edit(this, page, "QR ALVIRO della scheda");
        qr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        price = Ui.edit(this, page, "Prezzo di vendita della copia (€)");
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.button(this, page, "Scansiona QR", v -> scan());
        Ui.button(this, page, "Aggiungi al carrello e verifica disponibilità", v -> preflight());
        cart = Ui.text(this, page, "Carrello vuoto.", 14);
        Ui.button(this, page, "Svuota carrello non inviato", v -> {
            // Once a request has been sent the cart is frozen, since clearing it would not change
            // the stored request.
            if (pending != null) { show("Richiesta già inviata: conserva il codice vendita."); return; }
            items.clear(); displayCart(); });
        methodButton = Ui.button(this, page, "Metodo pagamento: " + METHODS[methodIndex], v -> {
            methodIndex = (methodIndex + 1) % METHODS.length;
            methodButton.setText("Metodo pagamento: " + METHODS[methodIndex]); });
        event = Ui.edit(this, page, "Luogo / evento (facoltativo)");
        received = new CheckBox(this); received.setText("Ho verificato di aver ricevuto il pagamento");
        page.addView(received);
        Ui.button(this, page, "SALVA VENDITA E AGGIORNA GIACENZA", v -> confirmBeforeSave());
        Ui.button(this, page, "Riprova la richiesta pendente con lo stesso ID", v -> submitPending());
        Ui.button(this, page, "Annulla bozza rifiutata (solo conflitto certo)", v -> {
            // The draft may be discarded only after a 409 reply. Any other outcome may still have
            // committed on the server, so the ID is kept.
            if (!confirmedConflict) { show("Esito non certo: non eliminare l'ID vendita."); return; }
            // commit() writes synchronously, so the draft is gone from storage before the
            // in-memory state is reset.
            prefs().edit().remove(PENDING).commit(); pending = null; confirmedConflict = false;
            items.clear(); displayCart(); show("Bozza rifiutata eliminata; nessuna vendita salvata."); });
        Ui.button(this, page, "Mostra ultima ricevuta confermata", v ->
                show(prefs().getString(LAST, "").isEmpty() ? "Nessuna ricevuta locale."
                        : prefs().getString(LAST, "")));
        status = Ui.text(this, page, "Nessuna vendita salvata.", 14);
        // Reloads a draft left by an earlier run, so the same sale ID is reused.
        restorePending();
    }
    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }
    private void show(String value) { if (status != null) status.setText(value); }
    private void displayCart() {
        if (cart == null) return;
        if (items.isEmpty()) { cart.setText("Carrello vuoto."); return; }
        // Prices are summed as BigDecimal and entries whose price does not parse are skipped. For
        // 5.00 and 12.50 the footer reads Totale € 17.50.
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO; StringBuilder text = new StringBuilder();
        for (JSONObject item : items) {
            text.append(item.optString("kind")).append(" / ")
                    .append(item.optInt("local_id"))
                    .append(" · € ").append(item.optString("unit_price")).append("\n");
            try { sum = sum.add(new java.math.BigDecimal(item.optString("unit_price"))); }
            catch (Exception ignored) {}
        }
        cart.setText(text + "Totale € " + sum.setScale(2, java.math.RoundingMode.HALF_UP));
    }
    @Override protected void onResume() { super.onResume(); Ui.refreshOwnerMode(this);
        // In the TEST profile the status line is overwritten on every resume. The save paths
        // refuse to send on their own.
        if (status != null && AppProfile.isTest(this)) show("TEST: nessun salvataggio reale autorizzato."); }

    /**
     * Normalizes a typed amount to a two-decimal plain string, reading a comma as the decimal
     * point, so "12,5" gives "12.50". It throws for negatives, for values above 1000000, for zero
     * when zero is not allowed, and for amounts that would need rounding such as "1.234" (through
     * RoundingMode.UNNECESSARY).
     */
    private String euro(String raw, boolean zeroAllowed) throws Exception {
        java.math.BigDecimal value = new java.math.BigDecimal(raw.trim().replace(',', '.'));
        if (value.signum() < 0 || (!zeroAllowed && value.signum() == 0) ||
                value.compareTo(new java.math.BigDecimal("1000000")) > 0)
            throw new IllegalArgumentException("Prezzo fuori intervallo");
        return value.setScale(2, java.math.RoundingMode.UNNECESSARY).toPlainString();
    }
    /**
     * Validates one QR and price and asks the server whether that copy is available. On success it
     * appends the copy to the cart with the version the server reported.
     */
    private void preflight() {
        if (working || pending != null) { show("Concludi la richiesta pendente prima di aggiungere altre copie."); return; }
        if (AppProfile.isTest(this)) { show("Passa in OPERATIVA per verificare il magazzino."); return; }
        if (items.size() >= 15) { show("Massimo 15 copie per vendita."); return; }
        QrPayload qrValue;
        String cleanPrice;
        try {
            qrValue = QrPayload.parse(Ui.str(qr)); cleanPrice = euro(Ui.str(price), true);
            // A copy counts as a duplicate when kind, db_guid and local_id all match an entry
            // already in the cart.
            for (JSONObject item : items) if (item.optString("kind").equals(qrValue.kind)
                    && item.optString("db_guid").equals(qrValue.dbGuid.toString())
                    && item.optInt("local_id") == qrValue.localId)
                throw new IllegalArgumentException("QR già nel carrello");
        } catch (Exception e) { show("QR o importo non validi / ripetuti."); return; }
        // working is set before the call. It is cleared first thing in the callback, or in the
        // catch below if building the request fails.
        working = true; show("Verifica server della scheda in corso...");
        try {
            JSONObject item = new JSONObject().put("kind", qrValue.kind)
                    .put("db_guid", qrValue.dbGuid.toString()).put("local_id", qrValue.localId);
            // Only the new copy is sent, so the first returned item is the one to check.
            GatewayClient.post(this, "/sale/preflight", new JSONObject()
                            .put("environment", "operativa").put("items", new JSONArray().put(item)),
                    (result, error) -> {
                working = false;
                if (error != null || result == null) { show("Verifica non riuscita: " + error); return; }
                JSONArray returned = result.optJSONArray("items");
                JSONObject entry = returned == null ? null : returned.optJSONObject(0);
                // Both the overall all_available flag and the item's own available flag must be
                // true. A missing entry is reported as UNKNOWN.
                if (entry == null || !result.optBoolean("all_available")
                        || !entry.optBoolean("available")) {
                    show("Scheda non disponibile: " + (entry == null ? "UNKNOWN"
                            : entry.optString("reason"))); return; }
                try {
                    // expected_version is read with getLong, so a reply without it falls into the
                    // catch and the copy is not added.
                    items.add(new JSONObject().put("kind", qrValue.kind)
                            .put("db_guid", qrValue.dbGuid.toString())
                            .put("local_id", qrValue.localId)
                            .put("expected_version", entry.getLong("expected_version"))
                            .put("unit_price", cleanPrice).put("code", ""));
                    qr.setText(""); price.setText(""); displayCart();
                    show("Scheda aggiunta; disponibilità da ricontrollare al salvataggio.");
                }
                catch (Exception e) { show("Risposta del server non valida."); }
            });
        } catch (Exception e) { working = false; show("Richiesta non valida."); }
    }
    /**
     * When a draft exists, the cart and the payment checkbox are not checked again, because the
     * stored request is what will be resent.
     */
    private void confirmBeforeSave() {
        if (working) { show("Operazione precedente ancora in corso."); return; }
        if (AppProfile.isTest(this)) { show("TEST: nessuna vendita reale possibile."); return; }
        if (pending == null && items.isEmpty()) { show("Aggiungi prima almeno una copia."); return; }
        if (pending == null && !received.isChecked()) { show("Conferma la ricezione del pagamento."); return; }
        new AlertDialog.Builder(this).setTitle("Conferma vendita reale")
                .setMessage("Assicurati di aver ricevuto il pagamento prima di salvare")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Pagamento ricevuto · SALVA", (d, w) -> {
                    // A new draft is created only when none exists, so repeated confirmations
                    // resend the same sale ID.
                    if (pending == null) createPending(); submitPending();
                }).show();
    }
    /**
     * Builds the commit request from the cart with a fresh random UUID and writes it to
     * preferences with commit() before anything is sent. An interrupted send can then be retried
     * with that ID after a restart. If storing fails, pending stays null.
     */
    private void createPending() {
        try {
            JSONArray sent = new JSONArray(); java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            for (JSONObject item : items) { sent.put(item);
                total = total.add(new java.math.BigDecimal(item.getString("unit_price"))); }
            // A cart whose prices are all 0.00 is refused here, even though preflight accepts zero
            // prices.
            if (total.signum() <= 0) throw new IllegalArgumentException("Totale nullo");
            String label = Ui.str(event).trim();
            // The event label may be at most 120 characters after trimming.
            if (label.length() > 120) throw new IllegalArgumentException("Evento troppo lungo");
            // setScale(2) without a rounding mode is exact here, because every unit_price already
            // has two decimals.
            JSONObject value = new JSONObject().put("environment", "operativa").put("sale",
                    new JSONObject().put("id", UUID.randomUUID().toString())
                            .put("payment_method", METHODS[methodIndex]).put("payment_confirmed", true)
                            .put("event_label", label)
                            .put("total_paid", total.setScale(2).toPlainString()).put("items", sent));
            if (!prefs().edit().putString(PENDING, value.toString()).commit())
                throw new IllegalStateException("Bozza non salvata");
            pending = value; confirmedConflict = false;
        } catch (Exception e) { show("Impossibile salvare la richiesta; nessun invio."); }
    }
    private void restorePending() {
        // A missing draft reads as the empty string and leaves pending null.
        String raw = prefs().getString(PENDING, ""); if (raw.isEmpty()) return;
        try { pending = new JSONObject(raw);
            show("RICHIESTA PENDENTE: " + pending.getJSONObject("sale").getString("id")
                    + ". Riutilizza lo stesso ID. Non creare una seconda vendita."); }
        catch (Exception e) { show("Bozza non leggibile: NON procedere; verifica sul PC."); }
    }
    /**
     * Sends the stored request unchanged to /sale/commit and clears the draft only when the reply
     * is verified.
     */
    private void submitPending() {
        if (working) return; if (AppProfile.isTest(this)) { show("Non inviare da TEST."); return; }
        JSONObject request = pending;
        if (request == null) { show("Nessuna richiesta pendente."); return; }
        working = true; show("Commit atomico sul PC in corso. Non chiudere l'app.");
        GatewayClient.post(this, "/sale/commit", request, (result, error) -> {
            working = false;
            if (error != null || result == null) {
                // A 409 is detected from the error text. Any other failure resets the flag, so
                // only the latest error counts.
                confirmedConflict = error != null && error.contains("(HTTP 409)");
                show("ESITO DA VERIFICARE: " + error
                    + ". La richiesta è conservata. Riprova con lo stesso ID, non ricreare la vendita.");
                return; }
            String saleId = request.optJSONObject("sale") == null ? ""
                    : request.optJSONObject("sale").optString("id");
            // The reply must report stock_updated true, state committed and the same sale_id.
            // Otherwise the draft is kept for a retry.
            if (!result.optBoolean("stock_updated", false) || !"committed".equals(result.optString("state"))
                    || !saleId.equals(result.optString("sale_id"))) {
                show("Ricevuta non verificabile. Mantieni il codice e controlla sul PC.");
                return; }
            String receipt = "VENDITA CONFERMATA: " + saleId + " · Totale € "
                    + result.optString("total") + " · " + result.optInt("item_count")
                    + " copie scaricate.";
            // Ricevuta e rimozione della bozza nello stesso commit: una seconda
            // conferma non può creare una nuova vendita.
            if (!prefs().edit().putString(LAST, receipt).remove(PENDING).commit()) {
                show("Vendita confermata, ma ricevuta locale non salvata: " + saleId);
                return;
            }
            // In-memory state is reset only after storage is updated, so a failed write leaves the
            // draft in place for a retry with the same ID.
            pending = null; items.clear(); received.setChecked(false); confirmedConflict = false;
            displayCart(); show(receipt); });
    }

    private void scan() {
        // Scanning is ignored while a request runs or a draft exists, matching the cart lock in
        // preflight.
        if (working || pending != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Scanning resumes from onRequestPermissionsResult once the camera is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST); return;
        }
        IntentIntegrator integrator = new IntentIntegrator(this); integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(AlviroQrCaptureActivity.class); integrator.setOrientationLocked(false);
        integrator.setPrompt("Inquadra il QR ALVIRO della scheda"); integrator.initiateScan();
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == CAMERA_REQUEST) { if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) scan();
            else show("Fotocamera non autorizzata."); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go on to super.
        IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data);
        // Only QR_CODE content fills the field. Other formats and a cancelled scan leave it
        // unchanged.
        if (scan != null) { if (scan.getContents() != null && IntentIntegrator.QR_CODE.equals(scan.getFormatName())) qr.setText(scan.getContents());
            else if (scan.getContents() != null) show("Formato errato: inquadra il QR quadrato ALVIRO.");
            else show("Scansione annullata."); return; }
        super.onActivityResult(request, result, data);
    }
}
