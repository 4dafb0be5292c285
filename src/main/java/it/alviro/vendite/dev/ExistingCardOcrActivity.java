/*
 * Runs OCR on photos of an existing catalogue record in at most two rounds through the paired PC,
 * lets the user tick and correct the recognised values, stores them as a local draft and can then
 * write them to the PC through a prepare request followed by a commit request. onCreate checks the
 * identity passed in the intent, restores saved state and picks a screen. The normal path is
 * showCapture, startCapture, onActivityResult, then sendFirst; a retry answer leads to
 * promptSecond, startCapture(true) and sendSecond, and every path ends in showFinal. Saving there
 * writes a draft under draftKey, and approval runs preparePublish, confirmPrepared and
 * commitPrepared in that order. pendingNetwork blocks overlapping requests, generation discards
 * outdated lookup callbacks, and the retry token, responses and outcome are kept across recreation
 * by onSaveInstanceState.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class ExistingCardOcrActivity extends BaseActivity {
    /**
     * Whitelist for the kind extra; validKind accepts only an exact, case-sensitive match with one
     * of these five values.
     */
    private static final String[] KINDS = {"comics", "books", "music", "movies", "games"};
    private String kind;
    private String dbGuid;
    private String title;
    private String barcode;
    private String releaseId;
    private int localId;
    /**
     * Edition version taken from the intent. Outside the test profile it must be at least 1, it is
     * sent with the draft, prepare and commit requests, and a successful commit replaces it with
     * the receipt's row_version.
     */
    private long expectedVersion = 0;
    private NewCardPhotos initialPhotos;
    /**
     * Holds only the single second-attempt photo: startCapture(true) clears it first, sendSecond
     * requires exactly one path, and showFinal clears it again.
     */
    private NewCardPhotos retryPhotos;
    /**
     * First lookup answer, kept so that a recreated activity can rebuild the retry prompt with its
     * quality hint; stays null when the PC reports a collection mismatch.
     */
    private JSONObject firstResponse;
    /**
     * Never null after any assignment here; showFinal reads the gerenza fields and identifiers
     * from it.
     */
    private JSONObject photoSkill = new JSONObject();
    /**
     * Non-empty only between a retry_required answer and the second send; both onCreate and
     * sendSecond require exactly 48 characters before using it.
     */
    private String retryToken = "";
    /**
     * A non-empty value means the OCR procedure has ended, so onCreate goes straight to the final
     * screen on recreation.
     */
    private String outcome = "";
    /**
     * Tells onActivityResult which photo set the camera result belongs to; set before the camera
     * starts and reset as soon as the result arrives.
     */
    private boolean capturingRetry = false;
    /**
     * True while a lookup, prepare or commit request is in flight; start buttons and guards return
     * early while it is set.
     */
    private boolean pendingNetwork = false;
    // Bumped on each request and on destroy so that stale callbacks are ignored.
    private int generation = 0;

    private boolean validKind(String value) {
        for (String candidate : KINDS) if (candidate.equals(value)) return true;
        return false;
    }

    /**
     * Key for the stored draft, for example "comics|<guid>|42". dbGuid is rewritten in canonical
     * lowercase form in onCreate, so differently cased inputs for the same record reach the same
     * draft.
     */
    private String draftKey() {
        return kind + "|" + dbGuid + "|" + localId;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an owner profile with a configured gateway may use this screen; otherwise the
        // activity ends before any extra is read.
        if (!AppProfile.isOwner() || !GatewayClient.isConfigured(this)) {
            Ui.msg(this, "Owner associato al PC necessario."); finish(); return;
        }
        kind = getIntent().getStringExtra("pt_existing_kind");
        dbGuid = getIntent().getStringExtra("pt_existing_db_guid");
        title = getIntent().getStringExtra("pt_existing_title");
        barcode = getIntent().getStringExtra("pt_existing_barcode");
        releaseId = getIntent().getStringExtra("pt_existing_release_id");
        localId = getIntent().getIntExtra("pt_existing_local_id", 0);
        expectedVersion = getIntent().getLongExtra("pt_existing_version", 0L);
        // The test profile skips the version requirement; elsewhere a record that was never
        // verified on the PC (version 0) is refused.
        if (!AppProfile.isTest(this) && expectedVersion < 1) {
            Ui.msg(this, "La scheda deve prima essere verificata sul PC."); finish(); return;
        }
        // Missing optional extras become empty strings, so later isEmpty calls and string
        // concatenation cannot fail on null.
        if (title == null) title = "";
        if (barcode == null) barcode = "";
        if (releaseId == null) releaseId = "";
        // The regex only checks for 36 hex or hyphen characters, not where the hyphens sit; the
        // UUID parse below checks the layout and normalises the value, and a failure ends the
        // activity.
        if (!validKind(kind) || localId == 0 || dbGuid == null || !dbGuid.matches("[0-9a-fA-F-]{36}")) {
            Ui.msg(this, "Identità della scheda esistente non valida."); finish(); return;
        }
        try { dbGuid = UUID.fromString(dbGuid).toString(); }
        catch (Exception ignored) { Ui.msg(this, "Identità database non valida"); finish(); return; }

        initialPhotos = new NewCardPhotos(this);
        retryPhotos = new NewCardPhotos(this);
        initialPhotos.setMarketplaceRetention(false);
        retryPhotos.setMarketplaceRetention(false);
        // Restores photo paths, pending capture paths and the progress flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            initialPhotos.restore(savedInstanceState.getStringArrayList("initial_paths"),
                    savedInstanceState.getString("initial_pending"));
            retryPhotos.restore(savedInstanceState.getStringArrayList("retry_paths"),
                    savedInstanceState.getString("retry_pending"));
            retryToken = savedInstanceState.getString("retry_token", "");
            // commitPrepared overwrites expectedVersion with the receipt's row_version, so after a
            // successful commit a recreated activity that still carries the older intent version
            // finishes here instead of continuing with a stale version.
            if (savedInstanceState.containsKey("expected_version")
                    && savedInstanceState.getLong("expected_version", 0L) != expectedVersion
                    && !AppProfile.isTest(this)) {
                Ui.msg(this, "Versione Edizione variata: nuova verifica QR richiesta."); finish(); return;
            }
            capturingRetry = savedInstanceState.getBoolean("capturing_retry", false);
            outcome = savedInstanceState.getString("outcome", "");
            // A corrupt saved JSON resets both responses to their empty states rather than ending
            // the activity.
            try {
                String saved = savedInstanceState.getString("first_result", "");
                if (!saved.isEmpty()) firstResponse = new JSONObject(saved);
                saved = savedInstanceState.getString("photo_skill", "");
                if (!saved.isEmpty()) photoSkill = new JSONObject(saved);
            } catch (Exception ignored) { firstResponse = null; photoSkill = new JSONObject(); }
        }
        // Screen choice on (re)creation, in priority order: finished procedure, camera still open
        // for the retry, retry prompt still pending, otherwise the capture screen.
        if (!outcome.isEmpty()) {
            showFinal("Procedura OCR precedente conclusa; controlla i dati disponibili.");
        } else if (capturingRetry) {
            LinearLayout l = Ui.screen(this, "Ultima fotografia OCR");
            Ui.text(this, l, "È in corso la cattura del secondo tentativo. Attendi il ritorno della fotocamera; nessuna nuova ricerca viene avviata automaticamente.", 15);
            Ui.button(this, l, "Annulla e concludi", v -> {
                capturingRetry = false;
                retryPhotos.discardPending();
                showFinal("Seconda fotografia annullata.");
            });
        } else if (retryToken.length() == 48 && firstResponse != null) {
            JSONObject skill = firstResponse.optJSONObject("photo_skill");
            JSONObject retry = skill == null ? null : skill.optJSONObject("ocr_retry");
            promptSecond(retry == null ? null : retry.optJSONObject("quality"));
        } else {
            showCapture();
        }
    }

    /**
     * Saves everything onCreate needs to resume the same step; the photo sets store file paths,
     * not image data.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (initialPhotos != null) {
            outState.putStringArrayList("initial_paths", initialPhotos.paths());
            outState.putString("initial_pending", initialPhotos.pendingPath());
        }
        if (retryPhotos != null) {
            outState.putStringArrayList("retry_paths", retryPhotos.paths());
            outState.putString("retry_pending", retryPhotos.pendingPath());
        }
        outState.putString("retry_token", retryToken);
        outState.putLong("expected_version", expectedVersion);
        outState.putBoolean("capturing_retry", capturingRetry);
        outState.putString("outcome", outcome);
        // Responses of 50000 characters or more are skipped, so after recreation they come back as
        // null or an empty object.
        if (firstResponse != null && firstResponse.toString().length() < 50000)
            outState.putString("first_result", firstResponse.toString());
        if (photoSkill != null && photoSkill.toString().length() < 50000)
            outState.putString("photo_skill", photoSkill.toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Incrementing generation makes any outstanding lookup callback return without touching the
     * UI. Photo files are cleared only when the activity is finishing, because a configuration
     * change restores them from the saved paths.
     */
    @Override protected void onDestroy() {
        generation++;
        if (isFinishing()) {
            if (initialPhotos != null) initialPhotos.clear();
            if (retryPhotos != null) retryPhotos.clear();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the whole screen from initialPhotos; it is called again after every photo is added
     * or removed so counts and indices stay current.
     */
    private void showCapture() {
        LinearLayout l = Ui.screen(this, "OCR — Edizione esistente");
        Ui.setBackAction(this, v -> finish());
        Ui.text(this, l, (title.isEmpty() ? "Scheda " + localId : title) + " · " + kind + " · " + localId, 17);
        Ui.text(this, l, "Identità database verificata sul PC: " + dbGuid, 12);
        if (!AppProfile.isTest(this))
            Ui.text(this, l, "Versione attesa dell'Edizione: " + expectedVersion, 13);
        Ui.text(this, l, "Analisi su Windows: al massimo due tentativi. Le fotografie sono solo temporanee e NON vengono archiviate per la vendita. Nessuna modifica automatica alla scheda esistente.", 14);
        int count = initialPhotos.count();
        Ui.text(this, l, "Foto iniziali: " + count + " di 5", 15);
        // Each photo gets a thumbnail (when one can be produced) and its own delete button;
        // removeIndex is a final copy because the lambda cannot capture the loop variable.
        for (int index = 0; index < count; index++) {
            Bitmap thumbnail = initialPhotos.thumbnail(index);
            if (thumbnail != null) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(thumbnail);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                l.addView(iv, new LinearLayout.LayoutParams(MATCH_PARENT, 120));
            }
            final int removeIndex = index;
            // After a removal the screen is rebuilt, so buttons are renumbered; with three photos,
            // deleting photo 1 leaves photos labelled 1 and 2.
            Ui.button(this, l, "Elimina foto " + (index + 1), v -> { initialPhotos.remove(removeIndex); showCapture(); });
        }
        // The capture button disappears once NewCardPhotos.MAX_COUNT photos are held.
        if (count < NewCardPhotos.MAX_COUNT) Ui.button(this, l, "Fotografa l'oggetto o la porzione tipografica", v -> startCapture(false));
        // Sending needs at least one photo and no request in flight; sendFirst checks the same
        // conditions again.
        Ui.button(this, l, "Invia a Windows per OCR (tentativo 1)", v -> sendFirst()).setEnabled(count > 0 && !pendingNetwork);
        Ui.button(this, l, "Apri dati OCR convalidati per questa Edizione", v -> showSavedDraft());
        Ui.button(this, l, "Torna alla scheda", v -> finish());
    }

    /**
     * Sets capturingRetry before launching the camera so the result is routed to the matching
     * photo set.
     */
    private void startCapture(boolean retry) {
        if (pendingNetwork) return;
        capturingRetry = retry;
        try {
            NewCardPhotos target = retry ? retryPhotos : initialPhotos;
            // A retry always starts from an empty set, which keeps the second attempt to exactly
            // one photo as sendSecond requires.
            if (retry) target.clear();
            startActivityForResult(target.captureIntent(), NewCardPhotos.CAPTURE_REQUEST);
        } catch (Exception e) {
            (retry ? retryPhotos : initialPhotos).discardPending();
            if (retry) showFinal("La seconda foto non è stata acquisita.");
            else Ui.msg(this, "Fotocamera non disponibile: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Results with other request codes go to the superclass unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != NewCardPhotos.CAPTURE_REQUEST) { super.onActivityResult(requestCode, resultCode, data); return; }
        // The flag is read first and then cleared, so a later result cannot be routed to the retry
        // set by mistake.
        boolean retry = capturingRetry;
        NewCardPhotos target = retry ? retryPhotos : initialPhotos;
        capturingRetry = false;
        if (resultCode == RESULT_OK) {
            try {
                // finishCapture can throw; the pending file is then discarded. On the retry path
                // success sends immediately, while any failure or cancellation goes to showFinal
                // and closes the procedure.
                target.finishCapture();
                if (retry) sendSecond(); else showCapture();
            } catch (Exception e) {
                target.discardPending();
                if (retry) showFinal("Seconda fotografia non leggibile.");
                else { Ui.msg(this, "Fotografia non utilizzabile: " + e.getMessage()); showCapture(); }
            }
        } else {
            target.discardPending();
            if (retry) showFinal("Nuovo scatto annullato: procedura OCR chiusa.");
            else showCapture();
        }
    }

    /**
     * Resets every result of an earlier attempt before the new request, so a failed first attempt
     * leaves no old token or outcome behind.
     */
    private void sendFirst() {
        if (initialPhotos.count() == 0 || pendingNetwork) return;
        retryToken = "";
        outcome = "";
        firstResponse = null;
        photoSkill = new JSONObject();
        pendingNetwork = true;
        // The callback compares this value with the current generation and ignores itself once
        // another request or onDestroy has bumped it.
        final int expected = ++generation;
        LinearLayout l = Ui.screen(this, "OCR Windows · analisi iniziale");
        Ui.text(this, l, "Analisi delle fotografie sul PC Owner associato.", 15);
        CatalogClient.lookupWithPhotos(this, kind, barcode, releaseId, initialPhotos.paths(), false,
                (result, error) -> {
                    if (expected != generation || isFinishing() || isDestroyed()) return;
                    pendingNetwork = false;
                    if (error != null || result == null) {
                        Ui.msg(this, "Analisi Windows non disponibile: " + (error == null ? "nessuna risposta" : error));
                        showCapture();
                        return;
                    }
                    // A collection mismatch ends the procedure at once with its own outcome and
                    // leaves firstResponse null, so no retry can be offered.
                    if ("confirmation_required".equals(result.optString("category_status"))) {
                        photoSkill = result.optJSONObject("photo_skill");
                        if (photoSkill == null) photoSkill = new JSONObject();
                        outcome = "incongruenza_collezione";
                        showFinal("Il PC segnala una collezione incompatibile con il QR. L'identità della scheda non è stata cambiata.");
                        return;
                    }
                    firstResponse = result;
                    photoSkill = result.optJSONObject("photo_skill");
                    if (photoSkill == null) photoSkill = new JSONObject();
                    JSONObject retry = photoSkill.optJSONObject("ocr_retry");
                    // Only a retry_required status with a token leads to the second photo; the
                    // token is kept for sendSecond.
                    if (retry != null && "retry_required".equals(retry.optString("status"))) {
                        retryToken = retry.optString("token", "");
                        promptSecond(retry.optJSONObject("quality"));
                    } else {
                        // Without an ocr_retry object the outcome is "verifica_manual_required";
                        // otherwise it is the status string exactly as received.
                        outcome = retry == null ? "verifica_manual_required" : retry.optString("status", "");
                        showFinal("Analisi iniziale conclusa.");
                    }
                });
    }

    /**
     * Falls back to generic Italian texts for reason and area when the PC sent no quality object
     * or left those keys out.
     */
    private void promptSecond(JSONObject quality) {
        String reason = quality == null ? "Fotografia parzialmente leggibile" : quality.optString("reason", "Fotografia parzialmente leggibile");
        String area = quality == null ? "testo dell'oggetto" : quality.optString("area", "testo dell'oggetto");
        // The dialog cannot be dismissed by back or an outside tap; the two capture buttons both
        // call startCapture(true), and the neutral button ends the procedure without a second
        // photo.
        new AlertDialog.Builder(this)
                .setTitle("Seconda fotografia OCR (2 di 2)")
                .setMessage("ALVIRO Windows: " + reason + "\nZona: " + area + "\nDopo il prossimo scatto non saranno richieste altre fotografie.")
                .setPositiveButton("Scatta dettaglio", (d, w) -> startCapture(true))
                .setNegativeButton("Riprendi tutto", (d, w) -> startCapture(true))
                .setNeutralButton("Concludi ora", (d, w) -> showFinal("Nuova fotografia rifiutata dall'utente; dati disponibili da controllare."))
                .setCancelable(false).show();
    }

    /**
     * Precondition for the last attempt: no request in flight, a 48-character token and exactly
     * one retry photo; anything else ends the procedure.
     */
    private void sendSecond() {
        if (pendingNetwork || retryToken.length() != 48 || retryPhotos.count() != 1) {
            showFinal("La seconda acquisizione non è verificabile."); return;
        }
        pendingNetwork = true;
        final int expected = ++generation;
        LinearLayout l = Ui.screen(this, "OCR Windows · ultimo tentativo");
        Ui.text(this, l, "Analizzo il secondo scatto; il PC non potrà richiederne un terzo.", 15);
        // Same lookup as the first attempt, with the retry photo and the token added.
        CatalogClient.lookupWithPhotos(this, kind, barcode, releaseId, retryPhotos.paths(), false, retryToken,
                (result, error) -> {
                    if (expected != generation || isFinishing() || isDestroyed()) return;
                    pendingNetwork = false;
                    // The token is cleared whatever the answer, so it is used at most once.
                    retryToken = "";
                    if (error != null || result == null) {
                        outcome = "interrotto";
                        showFinal("Secondo tentativo non completato: verifica i soli dati del primo.");
                        return;
                    }
                    JSONObject skill = result.optJSONObject("photo_skill");
                    JSONObject retry = skill == null ? null : skill.optJSONObject("ocr_retry");
                    // Only final_failed or final_complete are accepted as a final answer; any
                    // other status ends with outcome "interrotto".
                    if (retry == null || (!"final_failed".equals(retry.optString("status"))
                            && !"final_complete".equals(retry.optString("status")))) {
                        outcome = "interrotto";
                        showFinal("Secondo esito non valido: nessuna modifica effettuata.");
                        return;
                    }
                    // photoSkill is replaced only by a valid final answer, so after an interrupted
                    // second attempt showFinal still offers the first attempt's fields.
                    photoSkill = skill;
                    outcome = retry.optString("status");
                    JSONObject quality = retry.optJSONObject("quality");
                    showFinal(quality == null ? "Analisi definitiva terminata" : quality.optString("reason", "Analisi terminata"));
                });
    }

    /**
     * Clears the retry token and retry photo, so after this screen no further attempt can be made;
     * initial photos stay until the activity finishes.
     */
    private void showFinal(String reason) {
        retryToken = "";
        if (retryPhotos != null) retryPhotos.clear();
        LinearLayout l = Ui.screen(this, "OCR concluso · dati da validare");
        Ui.setBackAction(this, v -> finish());
        Ui.text(this, l, reason, 16);
        Ui.text(this, l, "Procedura OCR conclusa. Convalida solo i dati verificati sull'Edizione fisica. Salva prima la bozza, poi approva separatamente l'eventuale registrazione su Windows.", 14);
        // Conflicting values are only listed as text and are never turned into selectable fields.
        JSONObject comics = photoSkill.optJSONObject("comics_gerenza");
        if (comics != null && comics.optJSONArray("field_conflicts") != null
                && comics.optJSONArray("field_conflicts").length() > 0) {
            Ui.text(this, l, "Valori discordanti ESCLUSI: " + comics.optJSONArray("field_conflicts"), 13);
        }
        // LinkedHashMap keeps the fields in display order, which is also the order they are read
        // when saving.
        final LinkedHashMap<String, CheckBox> checks = new LinkedHashMap<>();
        final LinkedHashMap<String, EditText> edits = new LinkedHashMap<>();
        if (comics != null) {
            JSONObject fields = comics.optJSONObject("fields");
            if (fields != null) {
                Iterator<String> it = fields.keys();
                while (it.hasNext()) {
                    String field = it.next();
                    String value = fields.optString(field, "");
                    // Empty OCR values are skipped, so a field that was not recognised never gets
                    // a checkbox.
                    if (value.isEmpty()) continue;
                    addField(l, "gerenza." + field, value, checks, edits);
                }
            }
        }
        JSONObject identifiers = photoSkill.optJSONObject("identifiers");
        if (identifiers != null) {
            // Takes at most 10 entries from each of the two identifier arrays; each field name is
            // its prefix plus the value, for example "sid." followed by the code.
            for (String key : new String[]{"ocr_identifiers_unverified", "sid_codes_unverified"}) {
                JSONArray array = identifiers.optJSONArray(key);
                if (array == null) continue;
                for (int index = 0; index < Math.min(10, array.length()); index++) {
                    String value = array.optString(index, "");
                    if (!value.isEmpty()) addField(l, (key.startsWith("sid") ? "sid." : "identificativo.") + value, value, checks, edits);
                }
            }
        }
        // checks is empty only when no gerenza field and no identifier produced a row.
        if (checks.isEmpty()) Ui.text(this, l, "Nessun dato bibliografico leggibile da convalidare. La scheda esistente rimane invariata.", 14);
        Ui.button(this, l, "Salva SOLO i campi verificati (bozza cifrata)", v -> {
            try {
                JSONObject confirmed = new JSONObject();
                for (String field : checks.keySet()) {
                    if (!checks.get(field).isChecked()) continue;
                    String value = Ui.str(edits.get(field)).trim();
                    // Only ticked fields are read; each trimmed value must have 1 to 112
                    // characters and no newline, and one invalid ticked field aborts the whole
                    // save with nothing stored.
                    if (value.isEmpty() || value.length() > 112 || value.indexOf('\n') >= 0)
                        throw new IllegalArgumentException("Campo non valido: " + field);
                    confirmed.put(field, value);
                }
                // Draft bound to this record's identity and version; reviewed=true is what
                // showSavedDraft requires, and production_writes records that nothing was written
                // to the PC.
                JSONObject draft = new JSONObject()
                        .put("kind", kind).put("db_guid", dbGuid).put("local_id", localId)
                        .put("barcode_at_review", barcode).put("confirmed_fields", confirmed)
                        .put("expected_version", expectedVersion)
                        .put("ocr_outcome", outcome.isEmpty() ? "conclusa" : outcome).put("reviewed", true)
                        .put("production_writes", false).put("reviewed_at", System.currentTimeMillis());
                // A false return from SecureStore.put is turned into an exception so that the user
                // sees the save failed.
                if (!SecureStore.put(this, "pt_existing_ocr_review", draftKey(), draft.toString()))
                    throw new IllegalStateException("Bozza non conservata");
                new AlertDialog.Builder(this).setTitle("Revisione OCR registrata")
                        .setMessage(confirmed.length() + " campo/i confermato/i.\nBozza locale cifrata: Edizione e giacenze NON modificate.")
                        .setPositiveButton("Chiudi", (d, w) -> finish())
                        .setNeutralButton("Approva e salva nell'Edizione", (d, w) -> {
                            // Approval is refused in the test profile and when no field was
                            // ticked, before any request is built.
                            if (AppProfile.isTest(this)) { Ui.msg(this, "In TEST la bozza non può modificare il database."); return; }
                            if (confirmed.length() == 0) { Ui.msg(this, "Seleziona almeno un dato verificato."); return; }
                            preparePublish(confirmed);
                        }).show();
            } catch (Exception ex) { Ui.msg(this, "Convalida non registrata: " + ex.getMessage()); }
        });
        Ui.button(this, l, "Chiudi senza conservare dati", v -> finish());
    }

    /**
     * Repeats the owner, version and gateway checks from onCreate and refuses while another
     * request is in flight.
     */
    private void preparePublish(JSONObject confirmed) {
        if (pendingNetwork || AppProfile.isTest(this) || expectedVersion < 1
                || !GatewayClient.isConfigured(this)) {
            Ui.msg(this, "Salvataggio disponibile solo ad Owner OPERATIVA con Edizione verificata.");
            return;
        }
        try {
            JSONObject request = new JSONObject()
                    .put("environment", "operativa").put("kind", kind).put("db_guid", dbGuid)
                    .put("local_id", localId).put("expected_version", expectedVersion)
                    .put("fields", confirmed);
            // The flag is set only after the request JSON was built; the catch block resets it if
            // posting throws.
            pendingNetwork = true;
            GatewayClient.post(this, "/edition/ocr/prepare", request, (result, error) -> {
                if (isFinishing() || isDestroyed()) return;
                pendingNetwork = false;
                if (error != null || result == null) {
                    new AlertDialog.Builder(this).setTitle("Salvataggio OCR non disponibile")
                            .setMessage((error == null ? "Nessuna risposta" : error)
                                    + "\nLa bozza cifrata resta conservata; nessuna modifica applicata.")
                            .setPositiveButton("Chiudi", null).show();
                    return;
                }
                // Any native conflict outside the three listed gerenza fields stops the flow with
                // the draft kept; conflicts on those three fields continue to confirmPrepared.
                JSONObject protectedConflicts = result.optJSONObject("native_conflicts");
                if (protectedConflicts != null && protectedConflicts.length() > 0) {
                    Iterator<String> keys = protectedConflicts.keys();
                    while (keys.hasNext()) {
                        String field = keys.next();
                        if (!"gerenza.responsible_director".equals(field)
                                && !"gerenza.printer".equals(field)
                                && !"gerenza.tribunal_registration".equals(field)) {
                            new AlertDialog.Builder(this).setTitle("Valore originale da verificare")
                                    .setMessage("Il valore CLZ già presente non può essere sostituito via OCR: " + field)
                                    .setPositiveButton("Conserva bozza", null).show();
                            return;
                        }
                    }
                }
                confirmPrepared(confirmed, result);
            });
        } catch (Exception e) {
            pendingNetwork = false;
            Ui.msg(this, "Impossibile preparare il salvataggio OCR.");
        }
    }

    /**
     * The preview token returned by prepare must be 40 to 80 characters long; otherwise nothing is
     * committed.
     */
    private void confirmPrepared(JSONObject confirmed, JSONObject result) {
        String token = result.optString("preview_token", "");
        if (token.length() < 40 || token.length() > 80) {
            Ui.msg(this, "Anteprima del PC non valida.");
            return;
        }
        JSONObject conflicts = result.optJSONObject("conflicts");
        JSONArray additions = result.optJSONArray("additions");
        int conflictCount = conflicts == null ? 0 : conflicts.length();
        int additionCount = additions == null ? 0 : additions.length();
        // Without conflicts one confirmation is enough, and the commit is sent with an empty
        // replacement list.
        if (conflictCount == 0) {
            new AlertDialog.Builder(this).setTitle("Approva e salva nell'Edizione")
                    .setMessage("Dati esaminati: " + confirmed.length()
                            + "\nNuove informazioni: " + additionCount
                            + "\nConfermi il salvataggio transazionale sul PC?\n"
                            + "Direttore responsabile, tipografia e registrazione al tribunale saranno registrati nei campi nativi della Edizione; gli altri dati resteranno supplementari. Tutti con provenienza OCR.")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Approva e salva", (dialog, which) -> commitPrepared(token, new JSONArray()))
                    .show();
            return;
        }
        // Conflict keys are collected and sorted so the list has a stable alphabetical order; all
        // selections start unticked.
        final String[] fields = new String[conflictCount];
        final boolean[] selected = new boolean[conflictCount];
        Iterator<String> keys = conflicts.keys();
        int index = 0;
        while (keys.hasNext()) fields[index++] = keys.next();
        Arrays.sort(fields);
        String[] labels = new String[conflictCount];
        for (int i = 0; i < conflictCount; i++) {
            // Each label shows the stored value from the conflicts object and the new value from
            // the draft; optString yields an empty string where a key is missing.
            labels[i] = fields[i]
                    + "\nEsistente: " + conflicts.optString(fields[i])
                    + "\nNuovo: " + confirmed.optString(fields[i]);
        }
        // The instruction stands under the title: a dialog with a message never shows its list.
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 24);
        head.setPadding(pad, pad, pad, 0);
        Ui.text(this, head, "Sostituzioni da approvare singolarmente", 20);
        Ui.text(this, head, "Seleziona OGNI valore che vuoi sostituire. La sostituzione "
                + "dei tre campi nativi della gerenza richiede questa approvazione separata.", 14);
        // The callback writes each tick into selected, which the positive button reads afterwards.
        new AlertDialog.Builder(this).setCustomTitle(head)
                .setMultiChoiceItems(labels, selected, (dialog, which, checked) -> selected[which] = checked)
                .setNegativeButton("Annulla e mantieni bozza", null)
                .setPositiveButton("Approva sostituzioni", (dialog, which) -> {
                    JSONArray approved = new JSONArray();
                    // Replacements are all or nothing: one unticked conflict aborts without
                    // sending, so keeping an existing value means unticking that field in the
                    // draft and saving again.
                    for (int i = 0; i < fields.length; i++) {
                        if (!selected[i]) {
                            Ui.msg(this, "Una sostituzione non approvata: rivedi la bozza ed escludi il campo.");
                            return;
                        }
                        approved.put(fields[i]);
                    }
                    // A second confirmation shows the count and the expected version before the
                    // commit is sent.
                    new AlertDialog.Builder(this).setTitle("Conferma finale Edizione")
                            .setMessage("Stai approvando " + approved.length()
                                    + " sostituzioni supplementari. Versione attesa: "
                                    + expectedVersion + ". Procedere?")
                            .setNegativeButton("Annulla", null)
                            .setPositiveButton("Salva nell'Edizione", (d, w) -> commitPrepared(token, approved)).show();
                }).show();
    }

    /**
     * Returns silently while a request is in flight or in the test profile; each call sends a new
     * random request_id.
     */
    private void commitPrepared(String token, JSONArray approvedReplacements) {
        if (pendingNetwork || AppProfile.isTest(this)) return;
        try {
            JSONObject request = new JSONObject()
                    .put("environment", "operativa").put("approval", true)
                    .put("preview_token", token)
                    .put("request_id", UUID.randomUUID().toString())
                    .put("replace_fields", approvedReplacements);
            pendingNetwork = true;
            GatewayClient.post(this, "/edition/ocr/commit", request, (result, error) -> {
                if (isFinishing() || isDestroyed()) return;
                pendingNetwork = false;
                // A transport error leaves the outcome unknown, because the PC may already have
                // committed; the draft is kept and the dialog asks the user to check the record
                // first.
                if (error != null || result == null) {
                    new AlertDialog.Builder(this).setTitle("Esito del salvataggio da verificare")
                            .setMessage((error == null ? "PC non raggiungibile" : error)
                                    + "\nLa bozza resta sul telefono. Prima di ripetere, "
                                    + "consulta l'Edizione sul PC: il server può aver già "
                                    + "completato la transazione.")
                            .setPositiveButton("Chiudi", null).show();
                    return;
                }
                String status = result.optString("status");
                // Only committed or unchanged count as a valid receipt; any other status changes
                // nothing locally.
                if (!"committed".equals(status) && !"unchanged".equals(status)) {
                    Ui.msg(this, "Ricevuta di salvataggio non verificabile.");
                    return;
                }
                // The receipt's row_version becomes the new expected version; without it the old
                // value is kept.
                expectedVersion = result.optLong("row_version", expectedVersion);
                try {
                    // Adds the receipt to the stored draft and marks it synced; errors are ignored
                    // because the PC has already accepted the change.
                    String old = SecureStore.get(this, "pt_existing_ocr_review", draftKey(), "");
                    JSONObject draft = old.isEmpty() ? new JSONObject() : new JSONObject(old);
                    draft.put("server_receipt", result).put("synced", true);
                    SecureStore.put(this, "pt_existing_ocr_review", draftKey(), draft.toString());
                } catch (Exception ignored) {}
                // Counts fall back to 0 when the receipt lacks saved_fields or
                // native_gerenza_fields.
                new AlertDialog.Builder(this).setTitle("Edizione aggiornata sul PC")
                        .setMessage("Esito: " + result.optString("status")
                                + "\nVersione Edizione: " + expectedVersion
                                + "\nCampi registrati: "
                                + (result.optJSONArray("saved_fields") == null ? 0 : result.optJSONArray("saved_fields").length())
                                + "\nProvenienza: OCR convalidato dal titolare. "
                                + "Campi nativi della gerenza aggiornati: "
                                + (result.optJSONArray("native_gerenza_fields") == null
                                        ? 0 : result.optJSONArray("native_gerenza_fields").length())
                                + ". Tutti gli aggiornamenti sono stati approvati.")
                        .setPositiveButton("Chiudi", (d, w) -> finish()).show();
            });
        } catch (Exception e) {
            pendingNetwork = false;
            Ui.msg(this, "Richiesta finale non valida.");
        }
    }

    /**
     * Adds a checkbox and a prefilled editor for one value and registers both under the same field
     * name; the checkbox starts unticked, so nothing is saved unless the user confirms it.
     */
    private void addField(LinearLayout parent, String field, String value,
            LinkedHashMap<String, CheckBox> checks, LinkedHashMap<String, EditText> edits) {
        CheckBox check = new CheckBox(this);
        check.setText("Ho verificato: " + field);
        check.setChecked(false);
        parent.addView(check);
        EditText edit = Ui.edit(this, parent, field + " — correggi se necessario");
        edit.setText(value);
        checks.put(field, check);
        edits.put(field, edit);
    }

    /**
     * Shows the stored draft read-only after checking that kind, dbGuid and localId match this
     * record and that it was marked reviewed; a mismatch is thrown as SecurityException and
     * reported as a message.
     */
    private void showSavedDraft() {
        try {
            String raw = SecureStore.get(this, "pt_existing_ocr_review", draftKey(), "");
            if (raw.isEmpty()) { Ui.msg(this, "Nessuna bozza OCR per questa Edizione."); return; }
            JSONObject draft = new JSONObject(raw);
            if (!kind.equals(draft.optString("kind")) || !dbGuid.equals(draft.optString("db_guid"))
                    || localId != draft.optInt("local_id") || !draft.optBoolean("reviewed", false))
                throw new SecurityException("Identità della bozza non corrispondente");
            // A draft without confirmed_fields throws NullPointerException here, which the catch
            // block reports like any other read failure.
            new AlertDialog.Builder(this).setTitle("Bozza OCR locale — sola lettura")
                    .setMessage("Informazioni confermate:\n" + draft.optJSONObject("confirmed_fields").toString(2)
                            + "\n\nNessuna scrittura nel database produttivo.")
                    .setPositiveButton("Chiudi", null).show();
        } catch (Exception e) { Ui.msg(this, "Bozza OCR non disponibile: " + e.getMessage()); }
    }
}
