/*
 * Runs an item-by-item inventory pass over a test sandbox. The user picks a collection and a
 * starting status, then either starts a server session through InventoryClient or a local offline
 * simulation with a random session id. Each item goes through three screens: the QR screen (showQr
 * and onQr), the producer barcode screen (showBarcode) and the status screen (showStatus), and
 * their shared state lives in the activity's fields. In server mode a confirmation is first
 * written to the encrypted "pending_server" slot and then sent. That slot is cleared only after
 * the server answers and the event has been added to the local "events" log. Offline mode appends
 * to the same log directly, and entries are kept apart by session_id.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Inventario di collaudo: QR ALVIRO e codice a barre del produttore opzionale. */
public final class InventoryActivity extends BaseActivity {

    /**
     * KINDS and KEYS are parallel by index: the spinner position picks the label from KINDS and
     * the key sent to the server from KEYS.
     */
    private static final String[] KINDS = {"Fumetti", "Libri", "Musica", "Video", "Giochi"};
    private static final String[] KEYS  = {"comics", "books", "music", "movies", "games"};
    /**
     * Index 0 maps to status list id 3 and index 1 to id 4 throughout the activity.
     */
    private static final String[] STATES = {"In collezione", "In vendita"};

    /**
     * Holds a KEYS value, compared with the kind parsed from each QR and with the kind in lookup
     * replies.
     */
    private String kind;
    private String sessionId;
    /**
     * Empty in offline mode; in server mode it is the db_guid returned by /inventory/start, which
     * every QR and server reply must match.
     */
    private String sessionGuid;
    /**
     * Kept so the QR field is refilled when showQr rebuilds the screen, including after an invalid
     * QR.
     */
    private String lastQrInput = "";
    private boolean serverMode;
    private String bearer;
    /**
     * Blocks a second confirm while one is on the network; it is set in sendPending and cleared
     * first thing in its callback, on success or error.
     */
    private boolean requestInFlight;
    private String inFlightOperationId;
    /**
     * Set only by onQr once a QR has passed its checks; the barcode and status screens read it and
     * assume it is non-null.
     */
    private QrPayload item;
    /**
     * The lookup reply in server mode and null offline, so null here also chooses the unverified
     * displays.
     */
    private JSONObject resolvedItem;
    private String producerCode;
    /**
     * producerCode null together with skippedCode true means the user chose to continue without a
     * code; the request then sends JSON null and skip flag true.
     */
    private boolean skippedCode;
    /**
     * Both statuses default to 3, the id the code treats as "In collezione".
     */
    private int initialStatus = 3;
    private int finalStatus = 3;
    /**
     * Remembers which scan was launched so onActivityResult can route the result to the QR or
     * barcode path.
     */
    private String scanType = "qr";

    private Spinner collection;
    private Spinner statusFilter;
    private EditText qrField;
    private EditText barcodeField;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // When the sandbox is not allowed, the activity keeps no screen of its own and returns
        // right after super.onCreate.
        if (!AppProfile.allowOwnerSandbox(this)) return;
        try {
            // If the stored credential cannot be read, the empty token that results disables the
            // server start button built in showStart.
            bearer = SecureStore.get(this, "pt_inventory_auth", "bearer", "");
        } catch (Exception e) {
            bearer = "";
            Ui.msg(this, "Credenziale cifrata illeggibile");
        }
        showStart();
    }
    @Override
    protected void onResume() { super.onResume(); Ui.refreshOwnerMode(this); }

    /**
     * An unknown key falls back to index 0, so labels default to the first collection rather than
     * failing.
     */
    private int indexForKind(String kind) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(kind)) return i;
        return 0;
    }

    /**
     * Throws outside the test profile. A stored log that cannot be parsed raises instead of
     * yielding an empty array, so callers that append and write back cannot wipe it.
     */
    private JSONArray getEvents() {
        if (!AppProfile.isTest(this)) throw new SecurityException("Inventario consentito solo in TEST Owner");
        try {
            return new JSONArray(SecureStore.get(this, "sandbox_inventory", "events", "[]"));
        } catch (JSONException e) {
            // Non sovrascrivere un registro cifrato non leggibile con un array vuoto.
            throw new IllegalStateException("Coda inventario non valida: non sovrascrivere", e);
        }
    }

    /**
     * An empty string means nothing is pending; any non-empty value blocks new sessions and
     * leaving the status screen.
     */
    private String pendingJson() {
        if (!AppProfile.isTest(this)) throw new SecurityException("Inventario consentito solo in TEST Owner");
        return SecureStore.get(this, "sandbox_inventory", "pending_server", "");
    }


    private void message(String text) {
        new AlertDialog.Builder(this)
            .setTitle("ALVIRO - collaudo")
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Rebuilds the whole start screen each call; the reload button calls it again after re-reading
     * the credential.
     */
    private void showStart() {
        LinearLayout root = Ui.screen(this, "Inventario QR");
        Ui.text(this, root,
            "Il QR ALVIRO identifica la scheda. Il codice a barre del produttore si acquisisce nella schermata successiva.",
            14);
        Ui.text(this, root, "Collegamento: solo sandbox di collaudo PCRSBLU, senza scritture nel database di produzione.", 13);
        Ui.text(this, root, bearer != null && !bearer.isEmpty()
            ? "Titolare: collegamento alpha memorizzato (puo' scadere)"
            : "Titolare: dispositivo non collegato al sandbox", 14);
        Ui.text(this, root, "Le credenziali del sandbox si gestiscono soltanto in Impostazioni.", 13);
        Ui.button(this, root, "Apri Impostazioni inventario",
            v -> startActivity(new Intent(this, InventoryConnectionActivity.class)));
        Ui.button(this, root, "Ricarica stato collegamento di collaudo", v -> {
            try {
                bearer = SecureStore.get(this, "pt_inventory_auth", "bearer", "");
                showStart();
            } catch (Exception e) { message("Collegamento locale illeggibile"); }
        });

        // While a confirmation is pending, a retry button is offered here so the stored request
        // can be resent before anything else.
        if (!pendingJson().isEmpty()) {
            Ui.text(this, root, "È presente una conferma inventario in sospeso. Ritentare prima di avviare un'altra sessione.", 15);
            Ui.button(this, root, "Ritenta salvataggio in sospeso", v -> retryPending());
        }

        Ui.text(this, root, "Scegli la collezione da inventariare", 17);
        collection = Ui.spinner(this, root, KINDS);
        Ui.text(this, root, "Filtro iniziale dello stato", 17);
        statusFilter = Ui.spinner(this, root, STATES);

        Button start = Ui.button(this, root, "Avvia inventario sul server di collaudo", v -> {
            // Checked again at tap time because the pending slot may have been filled after the
            // screen was drawn.
            if (!pendingJson().isEmpty()) { message("Risolvi prima la conferma in sospeso"); return; }
            kind = KEYS[collection.getSelectedItemPosition()];
            // Spinner position 0 gives 3, any other position gives 4, matching STATES.
            initialStatus = statusFilter.getSelectedItemPosition() == 0 ? 3 : 4;
            try {
                InventoryClient.post(this, "/inventory/start", new JSONObject()
                    .put("kind", kind).put("filter_list_id", initialStatus), bearer, (j, e) -> {
                    if (e != null) { message("Avvio non riuscito: " + e); return; }
                    // The session is adopted only if both session_id and db_guid are non-empty;
                    // otherwise serverMode stays unchanged and the start screen remains.
                    sessionId = j.optString("session_id", "");
                    sessionGuid = j.optString("db_guid", "");
                    if (sessionId.isEmpty() || sessionGuid.isEmpty()) { message("Risposta sessione incompleta"); return; }
                    serverMode = true; lastQrInput = ""; showQr();
                });
            } catch (Exception e) { message("Errore avvio: " + e.getMessage()); }
        });
        // The button is drawn but disabled without a stored token; the click handler itself does
        // not check the token.
        start.setEnabled(bearer != null && !bearer.isEmpty());

        Ui.button(this, root, "Avvia simulazione locale offline", v -> {
            if (!pendingJson().isEmpty()) { message("Risolvi prima il salvataggio in sospeso"); return; }
            kind = KEYS[collection.getSelectedItemPosition()];
            initialStatus = statusFilter.getSelectedItemPosition() == 0 ? 3 : 4;
            // The offline session gets a fresh UUID and an empty guid, so its events never match a
            // server session's id.
            sessionId = UUID.randomUUID().toString();
            sessionGuid = "";
            serverMode = false; lastQrInput = ""; showQr();
        });
    }

    private void showQr() {
        LinearLayout root = Ui.screen(this, "Inventario: acquisisci QR");
        Ui.setBackAction(this, v -> showStart());
        Ui.text(this, root, (serverMode ? "SERVER DI COLLAUDO" : "SIMULAZIONE LOCALE")
            + " · " + KINDS[indexForKind(kind)] + " · "
            + (initialStatus == 3 ? STATES[0] : STATES[1]), 14);
        // Counts log entries whose session_id equals the current one, so items confirmed earlier
        // in this session are included after every redraw.
        int count = 0;
        for (int i = 0; i < getEvents().length(); i++) {
            JSONObject e = getEvents().optJSONObject(i);
            if (e != null && sessionId.equals(e.optString("session_id"))) count++;
        }
        Ui.text(this, root, "Oggetti confermati nella sessione: " + count, 15);
        qrField = Ui.edit(this, root, "QR ALVIRO o scansione fotocamera");
        qrField.setText(lastQrInput);
        // The filtered list needs the server, so it is offered only in server mode.
        if (serverMode) {
            Ui.button(this, root, "Visualizza lista filtrata", v -> showFilteredList(0));
        }
        Ui.button(this, root, "Scansiona QR", v -> scan("qr"));
        Ui.button(this, root, "Conferma QR inserito", v -> onQr(Ui.str(qrField)));
        Ui.button(this, root, "Torna ai filtri", v -> showStart());
    }

    /**
     * The offset is the number of items already skipped, and the page label assumes 50 items per
     * page: offset 100 shows "pagina 3".
     */
    private void showFilteredList(int offset) {
        if (!serverMode) { message("La lista completa richiede la connessione al server"); return; }
        LinearLayout root = Ui.screen(this, "Lista filtrata - Inventario");
        Ui.setBackAction(this, v -> showQr());
        Ui.text(this, root, KINDS[indexForKind(kind)] + " - "
            + (initialStatus == 3 ? STATES[0] : STATES[1]), 15);
        TextView status = Ui.text(this, root, "Caricamento della lista in corso...", 14);
        Ui.button(this, root, "Torna alla scansione QR", v -> showQr());
        try {
            InventoryClient.post(this, "/inventory/items", new JSONObject()
                .put("session_id", sessionId).put("offset", offset), bearer, (j, e) -> {
                    if (e != null) { status.setText("Lista non disponibile: " + e); return; }
                    // The reply must repeat both the current session id and db_guid; any mismatch
                    // stops the display without listing items.
                    if (!sessionId.equals(j.optString("session_id"))
                        || !sessionGuid.equals(j.optString("db_guid"))) {
                        status.setText("Risposta lista incoerente, visualizzazione bloccata");
                        return;
                    }
                    JSONArray items = j.optJSONArray("items");
                    if (items == null) { status.setText("Nessun elemento ricevuto"); return; }
                    int total = j.optInt("total", 0);
                    status.setText("Oggetti nel filtro: " + total + " - pagina "
                        + ((offset / 50) + 1));
                    if (items.length() == 0)
                        Ui.text(this, root, "Nessun oggetto in questa pagina", 14);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject x = items.optJSONObject(i);
                        if (x == null) continue;
                        String title = x.optString("title", "Senza titolo");
                        String state = x.optBoolean("inventoried", false)
                            ? "Inventariato" : "Da inventariare";
                        Ui.text(this, root, state + " - " + x.optInt("local_id", -1)
                            + " - " + title, 14);
                    }
                    // More items are offered while shown plus skipped is below total: with total
                    // 120, offset 100 and 20 items, 120 is not below 120, so no button appears.
                    // The next call starts at offset plus items received.
                    if (items.length() + offset < total)
                        Ui.button(this, root, "Mostra altri oggetti",
                            v -> showFilteredList(offset + items.length()));
                });
        } catch (Exception ex) {
            status.setText("Errore lista: " + ex.getMessage());
        }
    }

    /**
     * An item counts as already done when an entry with the same session id and the same QR string
     * exists.
     */
    private boolean alreadyRecorded(String qr) {
        JSONArray all = getEvents();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e != null && sessionId.equals(e.optString("session_id"))
                && qr.equals(e.optString("qr"))) return true;
        }
        return false;
    }

    private void onQr(String raw) {
        // Saved before parsing so a rejected QR stays in the field for correction.
        lastQrInput = raw;
        try {
            // Any exception from parsing or from building the JSON ends in the "QR non valido"
            // dialog.
            QrPayload payload = QrPayload.parse(raw);
            String qr = payload.canonicalIdentity();
            // Checks run in order: collection kind, duplicate in this session, then, in server
            // mode only, the database guid and a server lookup.
            if (!kind.equals(payload.kind)) { message("QR di un'altra collezione"); return; }
            if (alreadyRecorded(qr)) { message("Oggetto già inventariato nella sessione"); return; }
            if (serverMode) {
                if (!sessionGuid.equals(payload.dbGuid.toString())) {
                    message("Il QR non appartiene al database autorizzato"); return;
                }
                InventoryClient.post(this, "/inventory/lookup", new JSONObject()
                        .put("qr", qr).put("session_id", sessionId), bearer, (j, e) -> {
                        if (e != null) { message("QR non riconosciuto nella lista filtrata: " + e); return; }
                        // The lookup reply must agree with the QR on kind, local_id and db_guid.
                        // Only then are the item fields reset and the barcode screen shown, so a
                        // stale code from the previous item is never carried over.
                        if (!kind.equals(j.optString("kind", "")) || j.optInt("local_id", -1) != payload.localId
                            || !sessionGuid.equals(j.optString("db_guid", ""))) {
                            message("Identità scheda incoerente, operazione bloccata"); return;
                        }
                        item = payload; resolvedItem = j; producerCode = null; skippedCode = false; showBarcode();
                    });
            } else { item = payload; resolvedItem = null; producerCode = null; skippedCode = false; showBarcode(); }
        } catch (Exception e) { message("QR non valido: " + e.getMessage()); }
    }

    private void showBarcode() {
        LinearLayout root = Ui.screen(this, "Codice a barre del produttore");
        Ui.setBackAction(this, v -> showQr());
        // A verified title from the server is shown first; otherwise the QR's own title is marked
        // unverified, or a generic label is shown if it is empty.
        Ui.text(this, root, resolvedItem != null
            ? resolvedItem.optString("title", "Scheda " + item.localId)
            : (!item.title.isEmpty() ? item.title + " (da QR; non verificato)"
               : "Scheda non verificata sul server"), 17);
        if (resolvedItem == null) {
            // Only non-empty parts are joined. Creator "A", empty publisher and year "1999" give
            // "A | 1999"; with an empty creator the text starts with " | ".
            String metadata = (item.creator.isEmpty() ? "" : item.creator)
                + (item.publisher.isEmpty() ? "" : " | " + item.publisher)
                + (item.year.isEmpty() ? "" : " | " + item.year)
                + (item.firstEditionDate.isEmpty() ? "" : " (" + item.firstEditionDate + ")")
                + (item.country.isEmpty() ? "" : " | " + item.country)
                + (item.discogsReleaseId.isEmpty() ? "" : " | Discogs #" + item.discogsReleaseId);
            if (!metadata.isEmpty())
                Ui.text(this, root, "Metadati stampati nel QR (non verificati): " + metadata, 13);
        }
        Ui.text(this, root, item.kind + " · " + item.localId, 13);
        if (resolvedItem != null) {
            // isNull is checked first so an explicit JSON null is reported as not present.
            String stored = resolvedItem.isNull("producer_code")
                ? "non presente" : resolvedItem.optString("producer_code", "non presente");
            Ui.text(this, root, "Codice già registrato: " + stored, 14);
        }
        Ui.text(this, root, "Scansiona il codice presente fisicamente sull'oggetto. Il codice precedente non viene sostituito senza conferma.", 14);
        barcodeField = Ui.edit(this, root, "EAN / UPC / ISBN / barcode produttore");
        if (producerCode != null) barcodeField.setText(producerCode);
        Ui.button(this, root, "Scansiona codice a barre", v -> scan("barcode"));
        // The OCR review is offered only when the server-verified item still matches the session's
        // kind, guid and local id.
        if (serverMode && resolvedItem != null && item != null && kind.equals(item.kind)
            && sessionGuid.equals(item.dbGuid.toString())
            && item.localId == resolvedItem.optInt("local_id", -1)) {
            Ui.button(this, root, "OCR / Revisione Edizione esistente (2 tentativi)", v -> {
                // The test profile is checked again at tap time; outside it the tap does nothing.
                if (!AppProfile.isTest(this)) return;
                Intent ocr = new Intent(this, ExistingCardOcrActivity.class);
                ocr.putExtra("pt_existing_kind", kind);
                ocr.putExtra("pt_existing_db_guid", sessionGuid);
                ocr.putExtra("pt_existing_local_id", item.localId);
                ocr.putExtra("pt_existing_title", resolvedItem.optString("title", "Scheda " + item.localId));
                ocr.putExtra("pt_existing_barcode",
                    resolvedItem.isNull("producer_code") ? "" : resolvedItem.optString("producer_code", ""));
                ocr.putExtra("pt_existing_release_id",
                    resolvedItem.optString("discogs_release_id", ""));
                startActivity(ocr);
            });
        }
        Ui.button(this, root, "Usa codice acquisito", v -> {
            String code = Ui.str(barcodeField);
            // An empty field is rejected here so that skipping the code is always an explicit
            // choice.
            if (code.isEmpty()) { Ui.msg(this, "Acquisisci il codice o scegli Prosegui senza codice"); return; }
            // Codes longer than 80 characters are refused before they can enter a request.
            if (code.length() > 80) { Ui.msg(this, "Codice troppo lungo"); return; }
            producerCode = code; skippedCode = false; showStatus();
        });
        Ui.button(this, root, "Prosegui senza codice", v -> {
            producerCode = null; skippedCode = true; showStatus();
        });
    }

    private void showStatus() {
        LinearLayout root = Ui.screen(this, "Conferma stato dell'oggetto");
        // Going back is refused while a send is running or a request is stored, so the pending
        // item cannot be abandoned from this screen.
        Ui.setBackAction(this, v -> {
            if (requestInFlight || !pendingJson().isEmpty()) {
                message("Salvataggio in corso o in sospeso: non abbandonare la conferma.");
                return;
            }
            showBarcode();
        });
        Ui.text(this, root, resolvedItem != null
            ? resolvedItem.optString("title", "Scheda " + item.localId)
            : "Scheda " + item.localId, 17);
        Ui.text(this, root, skippedCode ? "Codice del produttore: invariato" : "Codice acquisito: " + producerCode, 14);
        Ui.text(this, root, "Conferma lo stato originale oppure scegli il nuovo stato.", 14);
        RadioGroup states = new RadioGroup(this);
        RadioButton collezione = new RadioButton(this);
        collezione.setId(R.id.inventory_state_collection);
        collezione.setText(STATES[0]);
        RadioButton vendita = new RadioButton(this);
        vendita.setId(R.id.inventory_state_sale);
        vendita.setText(STATES[1]);
        states.addView(collezione);
        states.addView(vendita);
        // The server's current status wins over the session filter when known; only 4 selects "In
        // vendita", and any other value selects "In collezione".
        int current = resolvedItem != null
            ? resolvedItem.optInt("current_status_list_id", initialStatus)
            : initialStatus;
        states.check(current == 4 ? R.id.inventory_state_sale : R.id.inventory_state_collection);
        root.addView(states);

        Ui.button(this, root, "Salva e prossimo", v -> {
            finalStatus = states.getCheckedRadioButtonId() == R.id.inventory_state_sale ? 4 : 3;
            // Offline saves skip the replacement prompt and the in-flight check and write straight
            // to the log.
            if (!serverMode) { persistSandbox(); return; }
            if (requestInFlight) { Ui.msg(this, "Salvataggio già in corso"); return; }
            String currentCode = resolvedItem.isNull("producer_code") ? "" : resolvedItem.optString("producer_code", "");
            // Confirmation is asked only when a code was scanned, a different non-empty code is
            // already stored, and the two differ. Skipping the code or an empty stored code sends
            // with replace set to false.
            if (!skippedCode && !currentCode.isEmpty() && !currentCode.equals(producerCode)) {
                new AlertDialog.Builder(this)
                    .setTitle("Codice a barre già presente")
                    .setMessage("Il codice salvato è diverso da quello scansionato. Vuoi sostituirlo?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Conferma sostituzione",
                        (d, w) -> persistServer(true)).show();
            } else persistServer(false);
        });
        Ui.button(this, root, "Torna all'acquisizione codice", v -> {
            // Returning to the code screen is refused while a stored request has not been
            // resolved.
            if (!pendingJson().isEmpty()) { message("Ritenta prima l'operazione pendente"); return; }
            showBarcode();
        });
    }

    private void persistServer(boolean replace) {
        // Does nothing unless a verified server item is loaded and no send is running.
        if (item == null || resolvedItem == null || !serverMode || requestInFlight) return;
        // A stored request is resent as it is, with its event_id, and never replaced.
        if (!pendingJson().isEmpty()) { retryPending(); return; }
        try {
            // A fresh event_id is made only for a new request; resends reuse the one saved in the
            // pending slot.
            String operationId = UUID.randomUUID().toString();
            JSONObject request = new JSONObject();
            request.put("event_id", operationId);
            request.put("session_id", sessionId);
            request.put("local_id", item.localId);
            // getLong throws if row_version is missing, so no request is stored or sent without
            // the version check.
            request.put("expected_version", resolvedItem.getLong("row_version"));
            request.put("producer_code", skippedCode ? JSONObject.NULL : producerCode);
            request.put("skip_code", skippedCode);
            request.put("new_status_list_id", finalStatus);
            request.put("confirm_replace", replace);
            // The QR string is rebuilt from kind, guid and local id and stored next to the
            // request; sendPending copies it into the log entry.
            String qrPayload = "alviro://inventory/v1/" + item.kind + "/"
                + item.dbGuid + "/" + item.localId;
            JSONObject pending = new JSONObject().put("request", request).put("qr", qrPayload);
            // Persistenza prima della rete: la richiesta resta disponibile per un nuovo tentativo con lo stesso ID.
            if (!SecureStore.put(this, "sandbox_inventory",
                "pending_server", pending.toString())) {
                // If the encrypted write fails, nothing is sent, so every request that reaches the
                // network has a stored copy.
                throw new IllegalStateException("Coda cifrata non disponibile");
            }
            inFlightOperationId = operationId;
            sendPending(pending);
        } catch (Exception e) { message("Operazione non inviata: " + e.getMessage()); }
    }

    private void retryPending() {
        try {
            String raw = pendingJson();
            // With nothing stored, the start screen is rebuilt, which also removes the retry
            // button.
            if (raw.isEmpty()) { showStart(); return; }
            // Without a token the stored request is kept untouched and not sent.
            if (bearer == null || bearer.isEmpty()) {
                message("Riconnetti prima il titolare al sandbox");
                return;
            }
            sendPending(new JSONObject(raw));
        } catch (Exception e) {
            message("Impossibile leggere conferma pendente: " + e.getMessage());
        }
    }

    /**
     * Sends a stored request unchanged and, on success, logs it locally before clearing the
     * pending slot; retries and first attempts share this path.
     */
    private void sendPending(JSONObject pending) {
        if (requestInFlight) return;
        JSONObject request = pending.optJSONObject("request");
        if (request == null) { message("Coda pendente incompleta: nessuna scrittura"); return; }
        requestInFlight = true;
        InventoryClient.post(this, "/inventory/confirm", request, bearer, (j, e) -> {
            requestInFlight = false;
            // On a network or server error the pending slot is left as it is, so a later retry
            // sends the same event_id.
            if (e != null) {
                message("Salvataggio non confermato: " + e
                    + "\nLa richiesta cifrata resta conservata, con lo stesso ID. Usa 'Ritenta salvataggio in sospeso'.");
                return;
            }
            try {
                // The log entry is built from the stored request, not from current screen state,
                // so a retry from the start screen logs the right item.
                JSONObject done = new JSONObject()
                    .put("session_id", request.optString("session_id"))
                    .put("qr", pending.optString("qr"))
                    .put("op_id", request.optString("event_id"))
                    .put("server_receipt", j);
                JSONArray all = getEvents();
                boolean already = false;
                // Entries are matched by op_id, so a retry after a failed local write does not add
                // the same confirmation twice.
                for (int i = 0; i < all.length(); i++) {
                    JSONObject old = all.optJSONObject(i);
                    if (old != null && request.optString("event_id").equals(old.optString("op_id"))) {
                        already = true;
                        break;
                    }
                }
                if (!already) {
                    all.put(done);
                    if (!SecureStore.put(this, "sandbox_inventory",
                        "events", all.toString())) throw new IllegalStateException("Registro locale non salvato");
                }
                // Solo dopo la registrazione locale la richiesta in sospeso può essere svuotata.
                if (!SecureStore.put(this, "sandbox_inventory",
                    "pending_server", "")) {
                    throw new IllegalStateException("Conferma pendente non cancellata");
                }
                Ui.msg(this, "Inventario confermato nel database isolato");
                // The QR screen is shown for the next item only if the confirmed request belongs
                // to the current session and item; otherwise, as after a retry from the start
                // screen, the start screen is shown.
                if (sessionId != null && sessionId.equals(request.optString("session_id"))
                    && item != null
                    && item.localId == request.optInt("local_id", -1)) {
                    item = null; producerCode = null; resolvedItem = null; lastQrInput = "";
                    showQr();
                } else showStart();
            } catch (Exception ex) {
                message("Server ha risposto, ma conferma locale incompleta: " + ex.getMessage()
                    + ". Ritenta con lo stesso ID per riconciliare.");
            }
        });
    }

    /**
     * Offline saving has no pending stage: the entry is built, checked for duplicates and appended
     * to the log in one step.
     */
    private void persistSandbox() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("op_id", UUID.randomUUID().toString());
            obj.put("session_id", sessionId);
            String qr = "alviro://inventory/v1/" + item.kind + "/" + item.dbGuid + "/" + item.localId;
            // Checked before the entry is filled, so a duplicate changes nothing and the current
            // screen stays.
            if (alreadyRecorded(qr)) { message("Già inventariato in questa sessione"); return; }
            obj.put("qr", qr);
            obj.put("kind", item.kind);
            obj.put("db_guid", item.dbGuid.toString());
            obj.put("local_id", item.localId);
            obj.put("initial_status_list_id", initialStatus);
            obj.put("new_status_list_id", finalStatus);
            obj.put("producer_code", skippedCode ? JSONObject.NULL : producerCode);
            obj.put("skipped_code", skippedCode);
            // Offline entries carry the device clock time; server entries keep the server reply
            // instead.
            obj.put("device_timestamp_ms", System.currentTimeMillis());
            JSONArray all = getEvents(); all.put(obj);
            // If the write fails, the item stays loaded so the user can try again.
            if (!SecureStore.put(this, "sandbox_inventory", "events", all.toString())) {
                throw new IllegalStateException("Coda locale non salvata");
            }
            Ui.msg(this, "Salvato solo nella simulazione locale");
            item = null; producerCode = null; resolvedItem = null; lastQrInput = ""; showQr();
        } catch (Exception e) { message("Salvataggio locale non riuscito: " + e.getMessage()); }
    }

    private void scan(String type) {
        scanType = type;
        // QR scans use the app's own capture activity and accept only QR codes; barcode scans
        // accept the library's one-dimensional formats.
        IntentIntegrator ii = new IntentIntegrator(this);
        ii.setOrientationLocked(false);
        if ("qr".equals(type)) {
            ii.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            ii.setCaptureActivity(AlviroQrCaptureActivity.class);
        }
        else ii.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        ii.setPrompt("ALVIRO - " + ("qr".equals(type)
            ? "Scansiona QR dell'oggetto" : "Scansiona codice del produttore"));
        ii.initiateScan();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // parseActivityResult returns null for results that are not scans, and those go to the
        // superclass.
        IntentResult r = IntentIntegrator.parseActivityResult(req, res, data);
        if (r != null) {
            if (r.getContents() != null) {
                // A QR scan that returned another format is rejected, so a product barcode is
                // never parsed as an item QR.
                if ("qr".equals(scanType) && !IntentIntegrator.QR_CODE.equals(r.getFormatName())) {
                    Ui.msg(this, "Atteso QR ALVIRO, non codice a barre.");
                    return;
                }
                // A barcode result only fills the field and producerCode; the user must still
                // press "Usa codice acquisito", which re-reads and checks the field.
                if ("qr".equals(scanType)) onQr(r.getContents());
                else { producerCode = r.getContents(); if (barcodeField != null) barcodeField.setText(producerCode); }
            } else Ui.msg(this, "Scansione annullata");
            return;
        }
        super.onActivityResult(req, res, data);
    }
}
