/*
 * Guides the user through building one new collection card across a series of screens: choose a
 * collection kind, enter or scan a code and take up to five photos, search catalogs, pick a
 * candidate, confirm the catalog fields, enter personal data, then keep a local draft through
 * SecureStore and optionally send it to the isolated server database. Every screen is rebuilt in
 * place with Ui.screen, and the activity fields carry the search results, the chosen candidate,
 * the approved fields and the OCR retry state from one screen to the next. Asynchronous callbacks
 * compare a captured catalogSearchGeneration with the current value and do nothing once the user
 * has moved on. A photo search may ask for exactly one extra OCR photo, which goes through a
 * second NewCardPhotos instance that shares the camera request code with the first.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Each show... method replaces the whole screen content, so there is no view back stack. Moving
 * back is done by calling another show method through Ui.setBackAction, and that method rebuilds
 * its widgets from the fields below.
 */
public final class NewCardActivity extends BaseActivity {
    /**
     * LABELS and KINDS are parallel arrays. A spinner position or a dialog choice indexes both, so
     * index 2 is the label "Musica" and the kind "music"; reordering one array without the other
     * would attach the wrong kind to a label.
     */
    private static final String[] LABELS = {"Fumetti", "Libri", "Musica", "Video", "Giochi"};
    private static final String[] KINDS = {"comics", "books", "music", "movies", "games"};

    /**
     * kind stays null until a collection is chosen, and onCreate uses it to decide which screen to
     * restore. barcode and discogsId hold copies of the text inputs, because the inputs are
     * recreated on every screen and their text would otherwise be lost.
     */
    private String kind, barcode = "", discogsId = "";
    /**
     * These widgets belong to whichever screen is currently built, so a reference can point to a
     * view from an earlier screen until that screen is rebuilt.
     */
    private Spinner collection, status;
    private EditText barcodeInput, discogsInput, titleInput, creatorInput, publisherInput, editionInput,
            formatInput, yearInput, mediaConditionInput, sleeveConditionInput, purchaseInput, notesInput;
    private CheckBox addToDiscogs;
    /**
     * candidate is the proposal being edited, either a search result or an empty object for manual
     * entry. catalogFields holds only the fields the user confirmed in showEditorial or read back
     * from a resumed draft.
     */
    private JSONObject candidate = new JSONObject();
    private JSONObject catalogFields = new JSONObject();
    /**
     * These hold pieces of the latest search response. Each search handler replaces a missing
     * array or object with an empty one, so the screens can read them without null checks.
     */
    private JSONArray candidates = new JSONArray();
    private JSONObject sourceReview = new JSONObject();
    private JSONObject photoSkill = new JSONObject();
    private JSONArray specialistStates = new JSONArray();
    private JSONArray specialistDirectory = new JSONArray();
    /**
     * cloudReviewInProgress keeps a second cloud review request from starting while one is
     * pending. approvedCatalog turns true only after confirmation in showEditorial or on resume,
     * and it gates proposed(), offerVisualPrice and saveSandbox.
     */
    private boolean aiReviewInProgress = false, cloudReviewInProgress = false, approvedCatalog = false;
    /**
     * editorialFromSearch decides where the back action of the editorial screen goes: to the
     * results when true, otherwise to the code screen.
     */
    private boolean editorialFromSearch = false;
    /**
     * Each new screen or search increments this counter, and every callback captures the value it
     * started with. When the two differ, the response belongs to a screen the user has left and is
     * ignored.
     */
    private int catalogSearchGeneration = 0;
    /**
     * latestDraft is the draft last saved or resumed, and showCompleted and sendToSandbox read it.
     * personalInProgress keeps the personal form values while the user goes back to the editorial
     * screen and returns.
     */
    private JSONObject latestDraft, personalInProgress = new JSONObject();
    /**
     * photoManager holds the search photos, at most NewCardPhotos.MAX_COUNT of them.
     * retryPhotoManager holds only the single extra OCR photo and is cleared whenever the retry
     * ends.
     */
    private NewCardPhotos photoManager;
    private NewCardPhotos retryPhotoManager;
    /**
     * ocrRetryToken comes from the server's retry request and is sent with the second photo;
     * startOcrRetryCamera refuses any token whose length is not 48. ocrRetryReleaseId repeats the
     * release id of the first search for the retry.
     */
    private String ocrRetryToken = "", ocrRetryReleaseId = "";
    /**
     * When this is true, the next camera result belongs to the OCR retry and not to the normal
     * photo flow.
     */
    private boolean retryCameraPending = false;
    /**
     * The full first OCR response is kept so that its candidates can still be used if the retry
     * returns none.
     */
    private JSONObject firstOcrResponse = null;
    /**
     * The value is empty while no OCR closure has happened. After showOcrFinal it is "fallimento",
     * "completo" or "interrotto", and showChoices displays it.
     */
    private String ocrFinalStatus = "";
    /**
     * Maps keys such as "gerenza.publisher", "identifier.<code>" or "sid.<code>" to values, but
     * only for the items the user ticked in showOcrFinal. It is stored in the draft as
     * ocr_user_validated_fields.
     */
    private JSONObject userValidatedOcr = new JSONObject();
    /**
     * This is the photo count at the time of the last fetchCatalog call. A later change to the
     * photos does not affect it, and it gates the photo summary in showChoices and the visual
     * price button.
     */
    private int lastSearchPhotoCount = 0;
    private String lastPhotoRequestId = "";
    /**
     * This is a three-state consent value: null means not yet asked, and openCamera then shows the
     * consent dialog before any capture. It is saved as -1, 0 or 1.
     */
    private Boolean retainForListings = null;

    /**
     * The approved value wins only when the catalog has been approved and actually contains the
     * field. For example, after approval with catalogFields lacking "format", the format is still
     * taken from candidate, and an absent field in both gives "".
     */
    private String proposed(String field) {
        JSONObject source = approvedCatalog && catalogFields.has(field) ? catalogFields : candidate;
        return source.optString(field, "");
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // When the sandbox is not allowed, onCreate returns without building a screen or creating
        // the photo managers. Several methods check photoManager for null to cover this case.
        if (!AppProfile.allowOwnerSandbox(this)) return;
        photoManager = new NewCardPhotos(this);
        retryPhotoManager = new NewCardPhotos(this);
        // The keys mirror onSaveInstanceState. The consent comes back as -1, 0 or 1 and is turned
        // back into null, false or true.
        if (state != null) {
            kind = state.getString("pt_kind");
            barcode = state.getString("pt_barcode", "");
            discogsId = state.getString("pt_discogs", "");
            int consent = state.getInt("pt_listing_consent", -1);
            retainForListings = consent < 0 ? null : consent == 1;
            // An unknown consent, stored as null, sets marketplace retention to false.
            photoManager.setMarketplaceRetention(Boolean.TRUE.equals(retainForListings));
            photoManager.restore(state.getStringArrayList("pt_photos"), state.getString("pt_pending_camera"));
            ocrRetryToken = state.getString("pt_retry_token", "");
            ocrRetryReleaseId = state.getString("pt_retry_release", "");
            retryCameraPending = state.getBoolean("pt_retry_camera", false);
            retryPhotoManager.restore(state.getStringArrayList("pt_retry_photos"), state.getString("pt_retry_pending"));
            ocrFinalStatus = state.getString("pt_ocr_final", "");
            // Malformed saved JSON falls back to an empty validation or to no first response, so
            // recreation does not fail over damaged state.
            try { userValidatedOcr = new JSONObject(state.getString("pt_ocr_validated", "{}")); }
            catch (Exception ignored) { userValidatedOcr = new JSONObject(); }
            try { String savedOcr = state.getString("pt_first_ocr_result", ""); if (!savedOcr.isEmpty()) firstOcrResponse = new JSONObject(savedOcr); }
            catch (Exception ignored) { firstOcrResponse = null; }
            // Without a kind there is no card in progress, so the chooser is shown; otherwise the
            // code screen is rebuilt with the restored barcode and photos.
            if (kind != null && !kind.isEmpty()) showCode(); else showChoose();
        } else showChoose();
    }

    @Override protected void onResume() {
        super.onResume();
        Ui.refreshOwnerMode(this);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The barcode input may hold text typed after the field was last copied, so it is read
        // again here. The kind check skips the chooser screen, where no card is in progress.
        if (barcodeInput != null && kind != null) barcode = Ui.str(barcodeInput);
        out.putString("pt_kind", kind);
        out.putString("pt_barcode", barcode);
        out.putString("pt_discogs", discogsId);
        // Bundle has no nullable boolean, so the consent is written as -1 for null, 1 for true and
        // 0 for false.
        out.putInt("pt_listing_consent", retainForListings == null ? -1 : (retainForListings ? 1 : 0));
        if (photoManager != null) {
            out.putStringArrayList("pt_photos", photoManager.paths());
            out.putString("pt_pending_camera", photoManager.pendingPath());
        }
        out.putString("pt_retry_token", ocrRetryToken);
        out.putString("pt_retry_release", ocrRetryReleaseId);
        out.putString("pt_ocr_final", ocrFinalStatus);
        out.putString("pt_ocr_validated", userValidatedOcr.toString());
        // Saved state is kept small, so a first OCR response whose text reaches 45000 characters
        // is not saved. After recreation, the retry then has no saved first candidates to fall
        // back on.
        if (firstOcrResponse != null && firstOcrResponse.toString().length() < 45000) out.putString("pt_first_ocr_result", firstOcrResponse.toString());
        out.putBoolean("pt_retry_camera", retryCameraPending);
        if (retryPhotoManager != null) { out.putStringArrayList("pt_retry_photos", retryPhotoManager.paths()); out.putString("pt_retry_pending", retryPhotoManager.pendingPath()); }
        super.onSaveInstanceState(out);
    }

    @Override protected void onDestroy() {
        // Photos are cleared only when the activity is really finishing. On a configuration change
        // the files stay, because their paths were saved in the state bundle.
        if (isFinishing() && photoManager != null) photoManager.clear();
        if (isFinishing() && retryPhotoManager != null) retryPhotoManager.clear();
        super.onDestroy();
    }

    /**
     * Shows the chooser. Continua starts a fresh card by resetting every piece of per-card state,
     * including both photo sets and the OCR retry state.
     */
    private void showChoose() {
        LinearLayout root = Ui.screen(this, "Crea scheda nuova");
        Ui.text(this, root, "A quale collezione appartiene l'oggetto?", 19);
        collection = Ui.spinner(this, root, LABELS);
        Ui.button(this, root, "Continua", v -> {
            // The spinner position indexes KINDS in the same order as LABELS.
            kind = KINDS[collection.getSelectedItemPosition()];
            latestDraft = null;
            approvedCatalog = false;
            candidate = new JSONObject();
            catalogFields = new JSONObject();
            editorialFromSearch = false;
            personalInProgress = new JSONObject();
            if (photoManager != null) photoManager.clear();
            lastSearchPhotoCount = 0;
            retainForListings = null;
            retryCameraPending = false;
            ocrRetryToken = "";
            firstOcrResponse = null;
            ocrFinalStatus = "";
            userValidatedOcr = new JSONObject();
            if (retryPhotoManager != null) retryPhotoManager.clear();
            barcode = "";
            discogsId = "";
            showCode();
        });
        Button resume = Ui.button(this, root, "Riapri ultima bozza salvata", v -> resumeLatest());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resume.getLayoutParams();
        // The 18dp top margin becomes pixels, rounded to nearest; for example 18 × 3 + 0.5 = 54.5,
        // which becomes 54 pixels at density 3.
        params.topMargin = (int) (18 * getResources().getDisplayMetrics().density + .5f);
        resume.setLayoutParams(params);
    }

    private void showCode() {
        // The generation is incremented so that any search still in flight from an earlier visit
        // is ignored once the user is back on this screen.
        catalogSearchGeneration++;
        LinearLayout root = Ui.screen(this, "Informazioni sull'oggetto");
        Ui.setBackAction(this, v -> showChoose());
        // indexKind falls back to index 0, so an unknown kind is shown as the first label.
        Ui.text(this, root, "Collezione: " + LABELS[indexKind(kind)], 16);
        barcodeInput = Ui.edit(this, root, "Codice a barre EAN / UPC / ISBN");
        barcodeInput.setText(barcode);
        Ui.button(this, root, "Scansiona codice a barre", v -> scan());
        Ui.button(this, root, "Carica foto per la ricerca", v -> openCamera());
        // photoManager is null only when onCreate returned early, and the count is then shown as
        // 0.
        int captured = photoManager == null ? 0 : photoManager.count();
        Ui.text(this, root, "Fotografie acquisite: " + captured + " / 5", 15);
        // The retention note appears only once photos exist and consent was given.
        if (captured > 0 && Boolean.TRUE.equals(retainForListings)) Ui.text(this, root,
                "Foto per gli annunci: originali ottimizzati conservati TEMPORANEAMENTE nella cache privata Android. Nessun caricamento sull host in questa ALPHA.", 12);
        if ("comics".equals(kind)) Ui.text(this, root,
                "Per identificare l'Edizione fotografa anche la gerenza (gerenza o pagina editoriale): editore, data, direttore responsabile, tipografia, registrazione, periodicita e prezzo.", 13);
        if (captured > 0) Ui.button(this, root, "Rivedi / elimina fotografie", v -> showPhotoReview());
        // The GCD form is offered only for comics and books, which matches the guard in
        // showGcdForm.
        if ("comics".equals(kind) || "books".equals(kind)) {
            Ui.button(this, root, "GCD: cerca dati dell'Edizione", v -> {
                barcode = Ui.str(barcodeInput);
                showGcdForm();
            });
        }
        Ui.button(this, root, "Cerca sul WEB", v -> {
            barcode = Ui.str(barcodeInput);
            // A web search needs a barcode or at least one photo; with neither, no request is
            // sent.
            if (barcode.isEmpty() && captured == 0) { Ui.msg(this, "Acquisisci almeno un codice a barre o una fotografia."); return; }
            // A general web search drops any Discogs release id from an earlier lookup.
            discogsId = "";
            fetchCatalog(null);
        });
        if ("music".equals(kind)) {
            Ui.text(this, root, "Musica: se la ricerca per codice a barre non è soddisfacente, inserisci l'ID della release Discogs.", 14);
            discogsInput = Ui.edit(this, root, "ID Discogs della release");
            discogsInput.setText(discogsId);
            Ui.button(this, root, "Cerca tramite ID Discogs", v -> {
                String id = Ui.str(discogsInput);
                // The id must have 1 to 12 digits with no leading zero; for example "249504"
                // passes, while "0123" and "12a" are rejected.
                if (!id.matches("[1-9][0-9]{0,11}")) { Ui.msg(this, "ID Discogs non valido"); return; }
                discogsId = id;
                barcode = Ui.str(barcodeInput);
                fetchCatalog(id);
            });
        }
        // Manual entry starts from an empty candidate and marks the editorial screen as not coming
        // from a search, so its back action returns here.
        Ui.button(this, root, "Compila manualmente senza ricerca", v -> {
            barcode = Ui.str(barcodeInput);
            candidate = new JSONObject();
            editorialFromSearch = false;
            approvedCatalog = false;
            showEditorial();
        });
    }


    private void showGcdForm() {
        // The guard keeps the form limited to comics and books, even if it were reached from
        // elsewhere.
        if (!"comics".equals(kind) && !"books".equals(kind)) return;
        LinearLayout root = Ui.screen(this, "GCD: ricerca bibliografica");
        Ui.setBackAction(this, v -> showCode());
        Ui.text(this, root, "Grand Comics Database: dati dell'albo o volume a fumetti. Il prezzo di copertina NON e' un prezzo di mercato. Ogni proposta richiede verifica dell'Edizione fisica.", 15);
        EditText series = Ui.edit(this, root, "Serie o titolo del volume");
        EditText issue = Ui.edit(this, root, "Numero albo (Fumetti: obbligatorio)");
        // For comics the country starts as "IT"; for books it starts empty.
        EditText country = Ui.edit(this, root, "Paese di pubblicazione ISO (IT, US, ...)"); country.setText("comics".equals(kind) ? "IT" : "");
        EditText year = Ui.edit(this, root, "Anno di inizio serie (facoltativo)");
        // Only books prefill the ISBN from the scanned or typed barcode.
        EditText isbn = Ui.edit(this, root, "ISBN dell'Edizione"); isbn.setText("books".equals(kind) ? barcode : "");
        CheckBox graphicNovel = new CheckBox(this); graphicNovel.setText("Confermo: graphic novel o raccolta a fumetti"); graphicNovel.setChecked(false);
        // The checkbox is added only for books. For comics it stays unchecked and is passed as
        // false.
        if ("books".equals(kind)) root.addView(graphicNovel);
        Ui.button(this, root, "Cerca Edizione GCD", v -> {
            // The incremented generation is captured, so a second press makes the first press's
            // response stale.
            int generation = ++catalogSearchGeneration;
            // A status line is appended on every press, so repeated searches add one line each.
            Ui.text(this, root, "Interrogo la GCD tramite il PC associato...", 13);
            CatalogClient.lookupGcd(this, kind, Ui.str(series), Ui.str(issue), Ui.str(country), Ui.str(year), Ui.str(isbn), graphicNovel.isChecked(), (result, error) -> {
                if (generation != catalogSearchGeneration || isFinishing() || isDestroyed()) return;
                if (error != null || result == null) { Ui.msg(this, error == null ? "Ricerca GCD non disponibile" : error); return; }
                JSONArray found = result.optJSONArray("candidates");
                JSONArray statuses = result.optJSONArray("specialized_lookup_status"); if (statuses == null) statuses = new JSONArray();
                if (found == null || found.length() == 0) {
                    String message = "Nessuna Edizione GCD corrispondente.";
                    // When nothing is found, a rate_limited entry in any status changes the
                    // message so that the user waits instead of searching again.
                    for (int index = 0; index < statuses.length(); index++) { JSONObject status = statuses.optJSONObject(index); if (status != null && "rate_limited".equals(status.optString("status"))) { message = "GCD temporaneamente limitata (429): attendere senza ripetere la ricerca."; break; } }
                    Ui.msg(this, message);
                    return;
                }
                // A non-empty result replaces every search field. The photo analysis and any
                // earlier OCR confirmations are cleared because they describe a different search.
                candidates = found;
                specialistStates = statuses;
                specialistDirectory = result.optJSONArray("specialized_source_directory"); if (specialistDirectory == null) specialistDirectory = new JSONArray();
                sourceReview = result.optJSONObject("source_review"); if (sourceReview == null) sourceReview = new JSONObject();
                photoSkill = new JSONObject();
                approvedCatalog = false; editorialFromSearch = false; userValidatedOcr = new JSONObject();
                showChoices();
            });
        });
        Ui.button(this, root, "Indietro", v -> showCode());
    }

    /**
     * Returns the position of kind in KINDS, or 0 for null or an unknown value. For example
     * "movies" gives 3 and "vinyl" gives 0.
     */
    private int indexKind(String kind) {
        for (int index = 0; index < KINDS.length; index++) if (KINDS[index].equals(kind)) return index;
        return 0;
    }

    /**
     * Until consent is known, the dialog opens first, and its buttons call openCamera again with
     * retainForListings set.
     */
    private void openCamera() {
        if (photoManager == null) return;
        if (retainForListings == null) {
            askListingPhotoConsent(true);
            return;
        }
        // The inputs are copied before leaving, because this screen is rebuilt when the camera
        // result comes back.
        if (barcodeInput != null) barcode = Ui.str(barcodeInput);
        if (discogsInput != null) discogsId = Ui.str(discogsInput);
        // If no camera activity can start, the pending capture file is discarded so that it is not
        // counted as a photo.
        try { startActivityForResult(photoManager.captureIntent(), NewCardPhotos.CAPTURE_REQUEST); }
        catch (Exception exception) { photoManager.discardPending(); Ui.msg(this, "Fotocamera non disponibile: " + exception.getClass().getSimpleName()); }
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always sets retainForListings and
     * applies it to photoManager. openCameraAfter decides whether the camera or the code screen
     * comes next.
     */
    private void askListingPhotoConsent(boolean openCameraAfter) {
        new AlertDialog.Builder(this).setTitle("Foto per future inserzioni di vendita")
                .setMessage("Vuoi conservare le fotografie WebP dell'oggetto sul tuo host online personale, configurato in ALVIRO Windows, per utilizzarle in futuro nel marketplace? Potrai aggiungere nuove foto o sostituirle dalla scheda. La funzione di archivio si attivera' soltanto dopo il salvataggio dell'Edizione nel catalogo operativo. Questa ALPHA di collaudo non carica fotografie su kDrive.")
                .setPositiveButton("Si', autorizzo", (dialog, which) -> { retainForListings = true; photoManager.setMarketplaceRetention(true); if (openCameraAfter) openCamera(); else showCode(); })
                .setNegativeButton("No, solo ricerca", (dialog, which) -> { retainForListings = false; photoManager.setMarketplaceRetention(false); if (openCameraAfter) openCamera(); else showCode(); })
                .setCancelable(false).show();
    }

    /**
     * Lists the search photos with a delete button for each. The screen is rebuilt after every
     * deletion, so the indices always match the current list.
     */
    private void showPhotoReview() {
        LinearLayout root = Ui.screen(this, "Fotografie per la ricerca");
        Ui.setBackAction(this, v -> showCode());
        int count = photoManager.count();
        Ui.text(this, root, "Foto acquisite: " + count + " / 5", 17);
        Ui.text(this, root, "Le foto saranno inviate soltanto quando premi Cerca sul WEB, al PC Owner associato tramite HTTPS.", 13);
        // A photo whose thumbnail cannot be built still gets its delete button, so the user can
        // remove it.
        for (int index = 0; index < count; index++) {
            Bitmap thumb = photoManager.thumbnail(index);
            if (thumb != null) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(thumb);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Full width; the height is 112dp, for example 112 × 2 + 0.5
                // → 224 pixels at density 2.
                root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, (int) (112 * getResources().getDisplayMetrics().density + .5f)));
            }
            // The index is copied to a final local for the lambda. After removal the screen is
            // rebuilt, so deleting photo 1 of 3 shows the old second photo as photo 1.
            final int removeIndex = index;
            Ui.button(this, root, "Elimina fotografia " + (index + 1), v -> { photoManager.remove(removeIndex); showPhotoReview(); });
        }
        // The capture button disappears once the count reaches MAX_COUNT.
        if (count < NewCardPhotos.MAX_COUNT) Ui.button(this, root, "Scatta un'altra fotografia", v -> openCamera());
        // Finishing asks for consent if it was never given, for example when all photos came from
        // restored state.
        Ui.button(this, root, "Concludi acquisizione", v -> { if (retainForListings == null) askListingPhotoConsent(false); else showCode(); });
    }

    /**
     * Starts the scanner limited to one-dimensional barcode formats. The result comes back through
     * onActivityResult and IntentIntegrator.parseActivityResult.
     */
    private void scan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("ALVIRO \u00b7 acquisisci codice a barre");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.initiateScan();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // The first capture and the OCR retry capture share request code CAPTURE_REQUEST. The
        // retryCameraPending flag decides which flow gets the result, so this branch has to be
        // checked before the general CAPTURE_REQUEST branch below. The flag is cleared first, so
        // a second delivery of the result falls through to the normal photo flow.
        if (req == NewCardPhotos.CAPTURE_REQUEST && retryCameraPending) {
            retryCameraPending = false;
            if (res == RESULT_OK) try { retryPhotoManager.finishCapture(); submitOcrRetry(); } catch (Exception error) { retryPhotoManager.discardPending(); Ui.msg(this, "Seconda foto non acquisita: " + error.getMessage()); showOcrFinal("Fotografia integrativa non acquisita."); }
            else { retryPhotoManager.discardPending(); showOcrFinal("Secondo scatto annullato dall'utente."); }
            return;
        }
        // This handles normal search photos. A successful capture leads to the review screen, and
        // a failed one discards the pending file.
        if (req == NewCardPhotos.CAPTURE_REQUEST) {
            if (res == RESULT_OK) try { photoManager.finishCapture(); showPhotoReview(); } catch (Exception error) { photoManager.discardPending(); Ui.msg(this, "Fotografia non acquisita: " + error.getMessage()); showCode(); }
            else { photoManager.discardPending(); if (photoManager.count() > 0) showPhotoReview(); else showCode(); }
            return;
        }
        // parseActivityResult returns null for requests that did not come from the scanner, and
        // those are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(req, res, data);
        if (result != null) {
            if (result.getContents() != null) {
                // A scan replaces the stored barcode and the visible input. A cancelled scan
                // leaves both unchanged.
                barcode = result.getContents();
                if (barcodeInput != null) barcodeInput.setText(barcode);
            }
            else Ui.msg(this, "Scansione annullata");
            return;
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * Without the flag, the server's category check is not marked as confirmed by the user.
     */
    private void fetchCatalog(String releaseId) { fetchCatalog(releaseId, false); }

    private void fetchCatalog(String releaseId, boolean categorySafeguardConfirmed) {
        // Every new search clears the OCR outcome, the confirmations and any retry session, so a
        // fresh search starts with two photo attempts again.
        ocrFinalStatus = ""; userValidatedOcr = new JSONObject();
        firstOcrResponse = null; ocrRetryToken = ""; if (retryPhotoManager != null) retryPhotoManager.clear();
        int generation = ++catalogSearchGeneration;
        LinearLayout root = Ui.screen(this, "Ricerca catalografica");
        Ui.setBackAction(this, v -> showCode());
        Ui.text(this, root, "Ricerco informazioni pubbliche. I dati proposti NON vengono salvati automaticamente.", 15);
        // The count is recorded now, so showChoices reports how many photos this search sent.
        lastSearchPhotoCount = photoManager == null ? 0 : photoManager.count();
        lastPhotoRequestId = "";
        // categorySafeguardConfirmed is true only when the user confirmed the kind in
        // showCategoryDisagreement.
        CatalogClient.lookupWithPhotos(this, kind, barcode, releaseId, photoManager == null ? null : photoManager.paths(), categorySafeguardConfirmed, (result, error) -> {
            if (generation != catalogSearchGeneration || isFinishing() || isDestroyed()) return;
            if (error != null) { Ui.msg(this, "Ricerca non disponibile: " + error); showCode(); return; }
            // The photo request id lets offerVisualPrice refer to the same photos later; it stays
            // empty when the server returns none.
            lastPhotoRequestId = result.optString("photo_request_id", "");
            photoSkill = result.optJSONObject("photo_skill"); if (photoSkill == null) photoSkill = new JSONObject();
            // When the server asks for category confirmation, the rest of the response is ignored
            // and the search is repeated only after the user answers.
            if ("confirmation_required".equals(result.optString("category_status"))) {
                showCategoryDisagreement(releaseId);
                return;
            }
            candidates = result.optJSONArray("candidates"); if (candidates == null) candidates = new JSONArray();
            sourceReview = result.optJSONObject("source_review"); if (sourceReview == null) sourceReview = new JSONObject();
            specialistStates = result.optJSONArray("specialized_lookup_status"); if (specialistStates == null) specialistStates = new JSONArray();
            specialistDirectory = result.optJSONArray("specialized_source_directory"); if (specialistDirectory == null) specialistDirectory = new JSONArray();
            // The result screen comes from one of three outcomes, checked in order: retry_required
            // offers one more photo, final_failed closes OCR, and anything else shows the
            // candidates directly.
            JSONObject photoRetry = photoSkill.optJSONObject("ocr_retry");
            if (photoRetry != null && "retry_required".equals(photoRetry.optString("status"))) {
                // The whole first response is kept for its candidates, and the release id is
                // stored as "" when the search had none.
                firstOcrResponse = result; ocrRetryToken = photoRetry.optString("token", ""); ocrRetryReleaseId = releaseId == null ? "" : releaseId;
                offerOcrRetry(photoRetry); return;
            }
            if (photoRetry != null && "final_failed".equals(photoRetry.optString("status"))) {
                ocrFinalStatus = "fallimento"; JSONObject quality = photoRetry.optJSONObject("quality");
                showOcrFinal(quality == null ? "Analisi OCR non disponibile." : "Analisi OCR terminata: " + quality.optString("reason", "verifica manuale richiesta")); return;
            }
            showChoices();
        });
    }

    /**
     * Builds the retry prompt from the quality block. Without that block, a generic reason and the
     * text area of the object are used.
     */
    private void offerOcrRetry(JSONObject retry) {
        JSONObject quality = retry.optJSONObject("quality"); String reason = quality == null ? "Foto non sufficientemente leggibile" : quality.optString("reason", "");
        String area = quality == null ? "testo dell'oggetto" : quality.optString("area", "testo dell'oggetto");
        String mode = quality == null ? "full" : quality.optString("mode", "full");
        String message = "ALVIRO Windows richiede una nuova fotografia: " + reason + ". Zona da riprendere: " + area
                + ".\n\nRimane UN SOLO tentativo: dopo il secondo esito negativo la procedura OCR si chiude e vengono proposti solo dati da convalidare.";
        // The dialog cannot be cancelled. Both capture buttons start the same retry camera, and
        // the neutral button closes OCR at once.
        new AlertDialog.Builder(this).setTitle("OCR: nuova fotografia (2 di 2)").setMessage(message)
                .setPositiveButton("Scatta dettaglio", (dialog, which) -> startOcrRetryCamera())
                .setNegativeButton("Riprendi tutto", (dialog, which) -> startOcrRetryCamera())
                .setNeutralButton("Concludi ora", (dialog, which) -> showOcrFinal("Nuova fotografia non richiesta dall'utente."))
                .setCancelable(false).show();
    }

    private void startOcrRetryCamera() {
        // A token of any length other than 48 counts as an expired session, and OCR closes without
        // a second capture.
        if (ocrRetryToken == null || ocrRetryToken.length() != 48) { showOcrFinal("Sessione di nuova acquisizione scaduta."); return; }
        // The flag is set before the camera starts so that onActivityResult routes the result to
        // the retry. It is reset if the camera cannot start.
        try { retryPhotoManager.clear(); retryCameraPending = true; startActivityForResult(retryPhotoManager.captureIntent(), NewCardPhotos.CAPTURE_REQUEST); }
        catch (Exception error) { retryCameraPending = false; retryPhotoManager.discardPending(); showOcrFinal("Fotocamera non disponibile per il secondo scatto."); }
    }

    /**
     * Sends only the single retry photo together with the retry token. The result closes OCR in
     * every case, since showOcrFinal ends the retry session.
     */
    private void submitOcrRetry() {
        int generation = ++catalogSearchGeneration; LinearLayout root = Ui.screen(this, "Verifica seconda fotografia");
        Ui.text(this, root, "ALVIRO Windows analizza l'ultima fotografia. Non saranno richiesti altri scatti.", 15);
        CatalogClient.lookupWithPhotos(this, kind, barcode, ocrRetryReleaseId, retryPhotoManager.paths(), false, ocrRetryToken, (result, error) -> {
            if (generation != catalogSearchGeneration || isFinishing() || isDestroyed()) return;
            if (error != null || result == null) { Ui.msg(this, "Secondo tentativo non completato: " + (error == null ? "risposta assente" : error)); showOcrFinal("Connessione/analisi non conclusa."); return; }
            JSONObject retrySkill = result.optJSONObject("photo_skill"); if (retrySkill == null) retrySkill = new JSONObject();
            JSONObject retry = retrySkill.optJSONObject("ocr_retry");
            // Only final_complete and final_failed are accepted; any other status or a missing
            // block ends OCR as unverifiable.
            if (retry == null || (!"final_complete".equals(retry.optString("status")) && !"final_failed".equals(retry.optString("status")))) { showOcrFinal("Esito secondo tentativo non verificabile."); return; }
            photoSkill = retrySkill;
            JSONArray improved = result.optJSONArray("candidates");
            // The retry's candidates are used when it returned at least one. Otherwise the first
            // response's candidates are restored, and the current list stays if neither is
            // present.
            if (improved != null && improved.length() > 0) candidates = improved; else if (firstOcrResponse != null && firstOcrResponse.optJSONArray("candidates") != null) candidates = firstOcrResponse.optJSONArray("candidates");
            JSONObject improvedSource = result.optJSONObject("source_review");
            // The reference comparison is true only when the retry's own candidates were taken, so
            // the source review always describes the list that is shown.
            if (improvedSource != null && candidates == improved) sourceReview = improvedSource;
            specialistStates = result.optJSONArray("specialized_lookup_status"); if (specialistStates == null) specialistStates = new JSONArray();
            specialistDirectory = result.optJSONArray("specialized_source_directory"); if (specialistDirectory == null) specialistDirectory = new JSONArray();
            // A failed retry is recorded as "fallimento" and a complete one as "completo"; both go
            // on to the confirmation screen.
            if ("final_failed".equals(retry.optString("status"))) { ocrFinalStatus = "fallimento"; JSONObject quality = retry.optJSONObject("quality"); showOcrFinal(quality == null ? "Secondo tentativo non utilizzabile." : "Secondo tentativo concluso: " + quality.optString("reason", "dati non risolti")); }
            else { ocrFinalStatus = "completo"; showOcrFinal("Secondo tentativo concluso. Verificare le informazioni."); }
        });
    }

    private void showOcrFinal(String summary) {
        // The retry session always ends here: the pending flag, the token and the retry photo are
        // cleared. A status not set by an earlier step becomes "interrotto".
        retryCameraPending = false; ocrRetryToken = ""; if (retryPhotoManager != null) retryPhotoManager.clear();
        if (ocrFinalStatus.isEmpty()) ocrFinalStatus = "interrotto";
        LinearLayout root = Ui.screen(this, "OCR concluso — verifica dei dati");
        Ui.setBackAction(this, v -> showCode());
        Ui.text(this, root, summary, 17);
        Ui.text(this, root, "La richiesta di nuove fotografie è terminata. Il PC conserva soltanto proposte non contraddittorie; i campi discordanti restano esclusi. Nessuna Edizione viene salvata automaticamente.", 14);
        // The two maps share keys such as "gerenza.publisher", "identifier.<code>" and
        // "sid.<code>". LinkedHashMap keeps the display order, and one map holds the checkbox
        // while the other holds the value that would be confirmed.
        LinkedHashMap<String, CheckBox> dataChecks = new LinkedHashMap<>();
        LinkedHashMap<String, String> dataValues = new LinkedHashMap<>();
        if ("comics".equals(kind)) {
            JSONObject gerenza = photoSkill.optJSONObject("comics_gerenza");
            if (gerenza != null) {
                JSONObject fields = gerenza.optJSONObject("fields");
                // Every non-empty gerenza field becomes an unchecked box, so nothing is confirmed
                // unless the user ticks it.
                if (fields != null) for (Iterator<String> it = fields.keys(); it.hasNext();) {
                    String key = it.next(), value = fields.optString(key, ""); if (value.isEmpty()) continue;
                    CheckBox check = new CheckBox(this); check.setText(key + ": " + value + " — verificato sull'oggetto"); check.setChecked(false); root.addView(check);
                    dataChecks.put("gerenza." + key, check); dataValues.put("gerenza." + key, value);
                }
                JSONArray conflicts = gerenza.optJSONArray("field_conflicts");
                // Conflicting fields are only listed as text and get no checkbox, so they can
                // never be confirmed here.
                if (conflicts != null && conflicts.length() > 0) Ui.text(this, root, "Dati discordanti ESCLUSI dalla convalida: " + conflicts.toString(), 13);
            }
        }
        JSONObject identifiers = photoSkill.optJSONObject("identifiers");
        // Codes are read from two lists; the sid list gets keys starting with "sid.", and the
        // other list gets keys starting with "identifier.".
        if (identifiers != null) for (String label : new String[]{"ocr_identifiers_unverified", "sid_codes_unverified"}) {
            JSONArray values = identifiers.optJSONArray(label); if (values == null) continue;
            // At most the first 10 codes of each list are offered, and empty entries are skipped.
            for (int i = 0; i < Math.min(values.length(), 10); i++) { String value = values.optString(i, ""); if (value.isEmpty()) continue; String key = (label.startsWith("sid") ? "sid." : "identifier.") + value; CheckBox check = new CheckBox(this); check.setText("Codice: " + value + " — verificato sull'oggetto"); check.setChecked(false); root.addView(check); dataChecks.put(key, check); dataValues.put(key, value); }
        }
        if (dataChecks.isEmpty()) Ui.text(this, root, "Nessun campo OCR abbastanza leggibile da proporre. La compilazione manuale rimane disponibile.", 14);
        // Only ticked items are copied into a new object, which replaces any earlier confirmation;
        // ticking nothing leaves an empty confirmation.
        Ui.button(this, root, "Conferma i dati verificati e prosegui", v -> {
            JSONObject confirmed = new JSONObject();
            for (String key : dataChecks.keySet()) if (dataChecks.get(key).isChecked()) try { confirmed.put(key, dataValues.get(key)); } catch (Exception ignored) {}
            userValidatedOcr = confirmed; showChoices();
        });
        // Leaving without confirming keeps the earlier userValidatedOcr value.
        Ui.button(this, root, "Chiudi senza confermare dati", v -> showCode());
    }

    private void showCategoryDisagreement(String releaseId) {
        JSONObject check = photoSkill.optJSONObject("category_check");
        String suggested = check == null ? "" : check.optString("detected_kind", "");
        // A detected kind outside the five known kinds is shown as "altra collezione", and
        // indexKind is not asked to map it.
        String suggestedLabel = suggested.matches("comics|books|music|movies|games") ? LABELS[indexKind(suggested)] : "altra collezione";
        new AlertDialog.Builder(this).setTitle("Incongruenza nella collezione")
                .setMessage("Hai selezionato " + LABELS[indexKind(kind)] + ", ma alcuni dati leggibili nelle foto sembrano riferirsi a " + suggestedLabel + ". Il sistema non modificherà automaticamente la collezione. Confermi la tua scelta?")
                .setPositiveButton("Conferma " + LABELS[indexKind(kind)], (dialog, which) -> fetchCatalog(releaseId, true))
                .setNegativeButton("Correggi collezione", (dialog, which) -> chooseCorrectCategory())
                .setNeutralButton("Annulla", (dialog, which) -> showCode())
                .setCancelable(false).show();
    }

    /**
     * Picking another kind clears the candidate and the approval, since fields proposed for one
     * collection do not carry over. Either choice returns to the code screen.
     */
    private void chooseCorrectCategory() {
        new AlertDialog.Builder(this).setTitle("Correggi la collezione")
                .setSingleChoiceItems(LABELS, indexKind(kind), (dialog, which) -> {
                    kind = KINDS[which];
                    approvedCatalog = false;
                    candidate = new JSONObject();
                    catalogFields = new JSONObject();
                    dialog.dismiss();
                    showCode();
                })
                .setNegativeButton("Annulla", (dialog, which) -> showCode())
                .show();
    }

    /**
     * Lists at most the first 20 directory entries that use https and a host in allowedHosts;
     * other entries are skipped.
     */
    private void showSpecializedDirectory() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        Set<String> allowedHosts = new HashSet<>(Arrays.asList("www.guidafumettoitaliano.com", "www.comics.org", "www.comicsbox.it", "www.comixtime.it", "www.comicslist.it", "www.fumetto-online.it", "collezione.it", "www.hovistocose.it", "www.amicidelfumetto.it", "www.fumetti.it", "bncf.cultura.gov.it", "inducks.org", "www.sergiobonelli.it", "www.panini.it", "www.wikidata.org", "www.tvmaze.com", "developer.themoviedb.org", "www.mobygames.com", "api-docs.igdb.com", "boardgamegeek.com"));
        for (int index = 0; index < Math.min(20, specialistDirectory.length()); index++) {
            JSONObject entry = specialistDirectory.optJSONObject(index); if (entry == null) continue;
            String url = entry.optString("url", ""); Uri uri = Uri.parse(url);
            if (!"https".equals(uri.getScheme()) || !allowedHosts.contains(uri.getHost())) continue;
            // automatic_api and license_required get their own labels, and any other mode is shown
            // as a manual check.
            String mode = entry.optString("mode"), modeLabel = "automatic_api".equals(mode) ? "API catalografica" : "license_required".equals(mode) ? "richiede licenza o credenziali" : "riscontro manuale";
            labels.add(entry.optString("name", "Archivio") + " (" + modeLabel + ")"); urls.add(url);
        }
        // When every entry was filtered out, a message is shown instead of an empty dialog.
        if (labels.isEmpty()) { Ui.msg(this, "Nessun archivio disponibile"); return; }
        new AlertDialog.Builder(this).setTitle("Archivi: API e riscontri manuali").setItems(labels.toArray(new String[0]), (dialog, which) -> {
            // A tap opens the link in an external viewer; if no app can handle it, a message is
            // shown.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(which)))); }
            catch (Exception exception) { Ui.msg(this, "Nessun browser disponibile per la fonte."); }
        }).setNegativeButton("Chiudi", null).show();
    }

    /**
     * Marks the editorial screen as coming from a search so that its back action returns here. The
     * screen is rebuilt whenever the cloud review or OCR step returns.
     */
    private void showChoices() {
        editorialFromSearch = true;
        LinearLayout root = Ui.screen(this, "Risultati della ricerca WEB");
        Ui.setBackAction(this, v -> showCode());
        Ui.text(this, root, "Seleziona la scheda catalografica corrispondente all'oggetto. Controlla Edizione, formato e codice.", 14);
        // The OCR notes appear only after showOcrFinal has set a status, which includes the count
        // of individually confirmed items.
        if (!ocrFinalStatus.isEmpty()) { Ui.text(this, root, "OCR terminato (" + ocrFinalStatus + "). Nessun ulteriore scatto automatico: confronta i dati con l'oggetto e conferma solo le informazioni verificabili.", 14); Ui.text(this, root, "Dati OCR confermati singolarmente dall'utente: " + userValidatedOcr.length() + ". Tutti gli altri sono proposte non verificate.", 14); }
        // The photo summary is shown only when the last search sent photos, so a barcode-only
        // search skips it.
        if (lastSearchPhotoCount > 0) {
            String photoStatus = photoSkill.optString("photo_analysis_status", "ocr_unavailable");
            Ui.text(this, root, "ALVIRO Windows: " + lastSearchPhotoCount + " foto ricevuta/e. "
                    + ("ocr_processed".equals(photoStatus) ? "OCR locale eseguito e testo mappato. " : "OCR non disponibile: confronto dei codici e delle fonti soltanto. ")
                    + "L'identificazione dell'Edizione rimane da verificare.", 14);
            JSONObject safeguard = photoSkill.optJSONObject("category_check");
            if (safeguard != null && "confirmed_by_owner".equals(safeguard.optString("status"))) Ui.text(this, root, "Collezione mantenuta per conferma esplicita del titolare dopo un'avvertenza di incongruenza.", 13);
            String provisionalCode = photoSkill.optString("provisional_lookup_code", "");
            if (!provisionalCode.isEmpty()) Ui.text(this, root, "Codice individuato tramite OCR: " + provisionalCode + ". Deve essere verificato sull'oggetto prima di salvarlo.", 14);
            if ("music".equals(kind)) {
                JSONObject musicLabels = photoSkill.optJSONObject("music_label_analysis");
                if (musicLabels != null) {
                    JSONArray maps = musicLabels.optJSONArray("label_maps");
                    Ui.text(this, root, "Analisi label: " + (maps == null ? 0 : maps.length()) + " fotografie con testo tipografico mappato. Posizione del timbro SIAE esclusa dal confronto; dimensione e forma non ancora misurate. Matrix soltanto se restano dubbi dopo il confronto delle label.", 13);
                    JSONArray missing = musicLabels.optJSONArray("missing_label_photos");
                    if (missing != null && missing.length() > 0) Ui.text(this, root, "Scatti da integrare per il vinile: " + missing.toString() + ".", 13);
                }
            }
            if ("comics".equals(kind)) {
                // Data under comics_gerenza is used first, with comics_colophon as the fallback; a
                // missing status counts as not_detected and hides the block.
                JSONObject comicsData = photoSkill.optJSONObject("comics_gerenza"); if (comicsData == null) comicsData = photoSkill.optJSONObject("comics_colophon");
                if (comicsData != null && !"not_detected".equals(comicsData.optString("status", "not_detected"))) {
                    Ui.text(this, root, "Gerenza: dati rilevati dall'OCR. Sono indizi editoriali, non identificazione definitiva dell'Edizione. Verificali prima di usarli.", 14);
                    JSONObject data = comicsData.optJSONObject("fields");
                    String[][] rows = {{"publisher", "Editore"}, {"publisher_address", "Sede editore"}, {"responsible_director", "Direttore responsabile"}, {"printer", "Tipografia"}, {"tribunal_registration", "Registrazione tribunale"}, {"periodicity", "Periodicita"}, {"publication_date", "Data di pubblicazione"}, {"printed_price", "Prezzo stampato"}, {"edition_statement", "Edizione/ristampa"}, {"issue_number", "Numero albo"}};
                    // Each row pairs a response key with its display label, and empty values are
                    // left out.
                    if (data != null) for (String[] row : rows) { String value = data.optString(row[0], ""); if (!value.isEmpty()) Ui.text(this, root, row[1] + ": " + value, 13); }
                    JSONArray stamps = comicsData.optJSONArray("photo_evidence");
                    if (stamps != null && stamps.length() > 0) Ui.text(this, root, "Fotografie con dati editoriali: " + stamps.length() + ". Le informazioni sono proposte dall'OCR locale Windows.", 12);
                    JSONArray conflicts = comicsData.optJSONArray("field_conflicts");
                    if (conflicts != null && conflicts.length() > 0) Ui.text(this, root, "Attenzione: dati editoriali discordanti tra le foto (" + conflicts.length() + " campo/i). Nessuna compilazione automatica.", 13);
                }
            }
            JSONArray sources = photoSkill.optJSONArray("source_priorities");
            if (sources != null && sources.length() > 0) Ui.text(this, root, "Fonti da privilegiare: " + sources.toString() + ". Non tutte queste fonti sono state necessariamente consultate.", 12);
        }
        if (specialistStates.length() > 0) {
            // Only the first three specialized lookup statuses are listed.
            for (int index = 0; index < Math.min(specialistStates.length(), 3); index++) {
                JSONObject state = specialistStates.optJSONObject(index); if (state == null) continue;
                // Any status other than the four known ones is shown as an unavailable source.
                String status = state.optString("status", ""), label = "results".equals(status) ? state.optInt("count", 0) + " candidato/i da verificare" : "no_exact_match".equals(status) ? "nessuna corrispondenza esatta" : "not_requested".equals(status) ? "servono testata e numero o un titolo leggibile" : "rate_limited".equals(status) ? "limite temporaneo di richieste al provider" : "fonte non disponibile: riprova o consulta l'archivio";
                Ui.text(this, root, "Archivio " + state.optString("adapter", "") + ": " + label, 13);
            }
        }
        if (specialistDirectory.length() > 0) Ui.button(this, root, "Consulta gli archivi catalografici", v -> showSpecializedDirectory());
        if (candidates.length() > 0) {
            Ui.text(this, root, "AI remota DeepSeek: gestita dal PC, chiave API mai sul telefono. Richiede associazione del titolare e limite di spesa abilitato sul PC. La convalida della scheda resta manuale.", 13);
            TextView cloudStatus = Ui.text(this, root, "Nessuna chiamata DeepSeek effettuata.", 12);
            // The one-element array lets the click listener reach the button it belongs to, so it
            // can disable and re-enable itself.
            Button[] button = new Button[1];
            button[0] = Ui.button(this, root, "Confronta fonti tramite DeepSeek API sul PC", v -> {
                if (cloudReviewInProgress) return;
                String token;
                // An unreadable or empty owner credential stops the request before anything is
                // sent.
                try { token = SecureStore.get(this, "pt_inventory_auth", "bearer", ""); }
                catch (Exception error) { cloudStatus.setText("Credenziale del titolare non leggibile: nessuna chiamata."); return; }
                if (token.isEmpty()) { cloudStatus.setText("Associa prima il titolare dall'Inventario ALVIRO alpha. Nessuna chiamata a pagamento eseguita."); return; }
                try {
                    // The request key is kind|barcode|discogsId, for example
                    // "music|8012345678901|249504". Pressing again for the same key reuses the
                    // stored request_id, and a different key makes and stores a new UUID.
                    String key = kind + "|" + barcode + "|" + discogsId;
                    String storedRequest = SecureStore.get(this, "pt_cloud_ai", "last", "");
                    JSONObject recovered = storedRequest.isEmpty() ? new JSONObject() : new JSONObject(storedRequest);
                    if (!key.equals(recovered.optString("key", ""))) {
                        recovered = new JSONObject().put("key", key).put("request_id", UUID.randomUUID().toString());
                        // The new request id is stored before sending, and a failed store aborts
                        // the request.
                        if (!SecureStore.put(this, "pt_cloud_ai", "last", recovered.toString())) throw new IllegalStateException("Richiesta cifrata non salvata");
                    }
                    JSONObject body = new JSONObject().put("kind", kind).put("code", barcode).put("discogs_release_id", discogsId).put("request_id", recovered.getString("request_id"));
                    // The generation is captured without an increment, so leaving this screen
                    // makes the response stale.
                    int generation = catalogSearchGeneration;
                    cloudReviewInProgress = true; button[0].setEnabled(false); cloudStatus.setText("Richiesta al PC in corso. Il server verifica autorizzazione, fonti e tetto di spesa...");
                    InventoryClient.post(this, "/ai/cloud/review", body, token, (response, requestError) -> {
                        // The flag is cleared before the generation check, so even a stale
                        // response frees the button for later screens.
                        cloudReviewInProgress = false;
                        if (generation != catalogSearchGeneration || isFinishing() || isDestroyed()) return;
                        if (requestError != null) { button[0].setEnabled(true); cloudStatus.setText("Cloud AI non disponibile: " + requestError + ". Controlla l'associazione e il budget sul PC."); return; }
                        // A response is accepted only when it declares sandbox_only, no
                        // automatic_save and requires_user_approval, with the defaults chosen so
                        // that a missing flag fails the check.
                        if (response == null || !response.optBoolean("sandbox_only", false) || response.optBoolean("automatic_save", true) || !response.optBoolean("requires_user_approval", false)) { button[0].setEnabled(true); cloudStatus.setText("Risposta non verificabile: nessuna modifica."); return; }
                        JSONObject reviewed = response.optJSONObject("source_review");
                        if (reviewed == null) { button[0].setEnabled(true); cloudStatus.setText("Risposta priva di fonti: verifica manuale."); return; }
                        // A reviewed source replaces the current one and the screen is rebuilt to
                        // show its suggestions.
                        sourceReview = reviewed;
                        showChoices();
                    });
                } catch (Exception error) {
                    cloudReviewInProgress = false; button[0].setEnabled(true);
                    cloudStatus.setText("Richiesta non inoltrata: " + error.getMessage());
                }
            });
            // A rebuilt screen keeps the button disabled while a review is still pending.
            button[0].setEnabled(!cloudReviewInProgress);
            JSONObject selections = sourceReview.optJSONObject("model_selections");
            if (selections != null && selections.length() > 0) {
                Ui.text(this, root, "Suggerimenti AI da fonti verificate. Non sono convalidati né applicati automaticamente:", 14);
                // Suggestions are only printed; none of them is written into candidate or
                // catalogFields.
                Iterator<String> keys = selections.keys(); while (keys.hasNext()) { String key = keys.next(); JSONObject value = selections.optJSONObject(key); if (value != null) Ui.text(this, root, key + ": " + value.optString("value", "") + " (fonte " + value.optString("source", "") + ")", 13); }
            }
        }
        // Missing counts default to 0, which makes the summary read as no sources and no
        // conflicts.
        int sourceCount = sourceReview.optInt("source_count", 0); JSONObject conflicts = sourceReview.optJSONObject("conflicts"); int conflictCount = conflicts == null ? 0 : conflicts.length();
        Ui.text(this, root, "Controllo fonti: " + sourceCount + " fonte/i verificabile/i. " + (conflictCount == 0 ? "Nessun conflitto rilevato." : conflictCount + " campi da confrontare.") + " I suggerimenti AI non autorizzano né il salvataggio né modifiche dei dati personali.", 13);
        if (conflicts != null) { Iterator<String> keys = conflicts.keys(); while (keys.hasNext()) Ui.text(this, root, "Conflitto di fonte: " + keys.next() + " (verifica manuale obbligatoria)", 13); }
        // At most 15 candidates are listed, and an entry that is not an object is skipped.
        int visible = Math.min(candidates.length(), 15);
        if (visible == 0) Ui.text(this, root, "Nessun candidato reperito. Puoi compilare manualmente.", 16);
        for (int i = 0; i < visible; i++) {
            JSONObject item = candidates.optJSONObject(i); if (item == null) continue;
            String source = item.optString("source", "Fonte sconosciuta");
            String summary = item.optString("title", "Titolo non disponibile") + " · " + item.optString("creator", "") + " · " + item.optString("edition", "");
            String discogsReleaseId = item.optString("discogs_release_id", "");
            if (!discogsReleaseId.isEmpty()) summary += " · Discogs " + discogsReleaseId;
            Ui.text(this, root, source + ": " + summary, 15);
            Ui.text(this, root, item.optString("source_url", "Fonte non disponibile"), 12);
            String details = item.optString("details", "");
            // Details are cut to their first 320 characters.
            if (!details.isEmpty()) Ui.text(this, root, "Dettagli fonte: " + details.substring(0, Math.min(320, details.length())), 12);
            if ("work_or_issue_not_physical_edition".equals(item.optString("identification_scope", ""))) Ui.text(this, root, "Attenzione: identificata soltanto l'opera o il numero dell'albo, non ancora l'esatta Edizione fisica.", 13);
            final JSONObject selected = item;
            Ui.button(this, root, "Esamina questa proposta", v -> {
                // Opening a proposal voids the callbacks still in flight for the results screen.
                int generation = ++catalogSearchGeneration;
                // A Discogs music candidate with a valid release id but no structured data is
                // fetched again by that id before editing. Other candidates are edited as they
                // are.
                if ("music".equals(kind) && "Discogs".equals(selected.optString("source")) && discogsReleaseId.matches("[1-9][0-9]{0,11}") && !selected.has("discogs_structured")) {
                    Ui.msg(this, "Acquisizione dei dettagli della release Discogs selezionata...");
                    CatalogClient.lookup(this, kind, barcode, discogsReleaseId, (result, error) -> {
                        if (generation != catalogSearchGeneration || isFinishing() || isDestroyed()) return;
                        JSONArray full = result == null ? null : result.optJSONArray("candidates");
                        JSONObject enriched = full == null ? null : full.optJSONObject(0);
                        // The fetched release is used only if it has structured data and the same
                        // release id; otherwise the user chooses between a new search and manual
                        // entry.
                        if (error != null || enriched == null || !enriched.has("discogs_structured") || !discogsReleaseId.equals(enriched.optString("discogs_release_id", ""))) {
                            new AlertDialog.Builder(this).setTitle("Dati Discogs incompleti").setMessage("Impossibile acquisire tutte le informazioni della release. Puoi tornare alla ricerca o compilare manualmente.")
                                    .setPositiveButton("Torna alla ricerca", (d, w) -> showCode())
                                    .setNegativeButton("Compila manualmente", (d, w) -> { candidate = new JSONObject(); approvedCatalog = false; showEditorial(); })
                                    .show();
                            return;
                        }
                        candidate = enriched;
                        approvedCatalog = false;
                        showEditorial();
                    });
                    return;
                }
                // The selected object itself becomes the candidate, and approval is reset so that
                // the editorial screen shows its values.
                candidate = selected;
                approvedCatalog = false;
                showEditorial();
            });
        }
        if ("music".equals(kind)) Ui.button(this, root, "La release non corrisponde: inserisci ID Discogs", v -> showCode());
        // Manual entry from the results keeps editorialFromSearch true, so back returns to this
        // list.
        Ui.button(this, root, "Nessun risultato accettabile: compila manualmente", v -> { candidate = new JSONObject(); approvedCatalog = false; showEditorial(); });
    }

    private void showEditorial() {
        LinearLayout root = Ui.screen(this, "Dati catalografici · verifica");
        Ui.setBackAction(this, v -> { if (editorialFromSearch) showChoices(); else showCode(); });
        Ui.text(this, root, "Modifica i dati proposti prima di convalidarli. La fonte è informativa, non autoritativa.", 14);
        if (candidate.length() > 0) Ui.text(this, root, "Fonte: " + candidate.optString("source") + "  " + candidate.optString("source_url"), 13);
        // The structured Discogs summary appears only for music and is informational; a truncated
        // flag adds a warning.
        if ("music".equals(kind) && candidate.has("discogs_structured")) {
            JSONObject structured = candidate.optJSONObject("discogs_structured");
            if (structured != null) {
                Ui.text(this, root, "Dati Discogs normalizzati: supporto " + structured.optString("medium", "") + ", formato " + structured.optString("format", "") + ", dimensione " + structured.optJSONArray("size_inches") + ", velocità " + structured.optString("rpm", "") + ", colore " + structured.optString("vinyl_color", "") + ", promo " + (structured.optBoolean("promo", false) ? "Sì" : "No"), 13);
                JSONArray matrix = structured.optJSONArray("matrix_runout");
                if (matrix != null && matrix.length() > 0) Ui.text(this, root, "Matrix / Runout (campi separati): " + matrix.toString(), 13);
                if (structured.optBoolean("truncated", false)) Ui.text(this, root, "ATTENZIONE: proposta parziale; l'importazione definitiva richiede la release completa.", 14);
            }
        }
        // Each input is prefilled through proposed(), so after approval the user sees the approved
        // values and not the raw candidate.
        Ui.text(this, root, "Titolo / opera", 14); titleInput = Ui.edit(this, root, "Titolo"); titleInput.setText(proposed("title"));
        Ui.text(this, root, "Autore / artista / produttore", 14); creatorInput = Ui.edit(this, root, "Autore o artista"); creatorInput.setText(proposed("creator"));
        Ui.text(this, root, "Editore / casa discografica", 14); publisherInput = Ui.edit(this, root, "Editore"); publisherInput.setText(proposed("publisher"));
        Ui.text(this, root, "Edizione", 14); editionInput = Ui.edit(this, root, "Edizione"); editionInput.setText(proposed("edition"));
        if ("music".equals(kind)) {
            Ui.text(this, root, "Formato del supporto", 14); formatInput = Ui.edit(this, root, "Vinile / CD / altro formato"); formatInput.setText(proposed("format"));
            String tracklist = candidate.optString("tracklist", "");
            if (!tracklist.isEmpty()) Ui.text(this, root, "Tracce rilevate su Discogs: " + tracklist, 13);
            String credits = candidate.optString("credits", "");
            if (!credits.isEmpty()) Ui.text(this, root, "Crediti Discogs: " + credits, 13);
        }
        Ui.text(this, root, "Anno di Edizione", 14); yearInput = Ui.edit(this, root, "Anno di Edizione"); yearInput.setText(proposed("year"));
        Ui.text(this, root, "Codice del produttore", 14);
        EditText barcodeField = Ui.edit(this, root, "EAN / UPC / ISBN");
        // After approval, the approved barcode is used. Before that, a barcode from the user wins
        // over the candidate's; for example, a typed "9788804" hides any candidate barcode.
        barcodeField.setText(approvedCatalog ? catalogFields.optString("barcode", "") : (barcode.isEmpty() ? candidate.optString("barcode", "") : barcode));
        CheckBox verified = new CheckBox(this); verified.setText("Ho verificato e convalido i dati catalografici"); root.addView(verified);
        Ui.button(this, root, "Continua ai dati personali", v -> {
            // Both the confirmation checkbox and a non-empty title are needed before the fields
            // are built.
            if (!verified.isChecked()) { Ui.msg(this, "Devi convalidare i dati prima di continuare"); return; }
            String title = Ui.str(titleInput); if (title.isEmpty()) { Ui.msg(this, "Il titolo è obbligatorio"); return; }
            try {
                JSONObject catalog = new JSONObject()
                 .put("title", title).put("creator", Ui.str(creatorInput)).put("publisher", Ui.str(publisherInput))
                 .put("edition", Ui.str(editionInput)).put("year", Ui.str(yearInput));
                // Music adds the format input plus country, catalog number, tracklist, credits,
                // details and structured data, taken from candidate unchanged.
                if ("music".equals(kind)) { catalog.put("format", Ui.str(formatInput)); catalog.put("country", candidate.optString("country", "")); catalog.put("catalog_no", candidate.optString("catalog_no", "")); catalog.put("discogs_tracklist", candidate.optString("tracklist", "")); catalog.put("discogs_credits", candidate.optString("credits", "")); catalog.put("details", candidate.optString("details", "")); if (candidate.optJSONObject("discogs_structured") != null) catalog.put("discogs_structured", candidate.optJSONObject("discogs_structured")); }
                catalog.put("barcode", Ui.str(barcodeField));
                if (candidate.has("discogs_release_id")) catalog.put("discogs_release_id", candidate.optString("discogs_release_id"));
                // The new object fully replaces any earlier approval, and approval turns true only
                // here or on resume.
                catalogFields = catalog; approvedCatalog = true; showPersonal();
            } catch (Exception e) { Ui.msg(this, "Dati non validi"); }
        });
        Ui.button(this, root, "Cerca un'altra fonte", v -> showCode());
    }

    /**
     * Copies the personal form into personalInProgress. It does nothing when the personal screen
     * has not been built, because its widgets would be null.
     */
    private void rememberPersonal() {
        if (status == null || purchaseInput == null || notesInput == null) return;
        try {
            personalInProgress = new JSONObject().put("status", status.getSelectedItemPosition())
                    .put("purchase", Ui.str(purchaseInput)).put("media", Ui.str(mediaConditionInput))
                    .put("sleeve", Ui.str(sleeveConditionInput)).put("notes", Ui.str(notesInput))
                    .put("discogs", addToDiscogs != null && addToDiscogs.isChecked());
        } catch (Exception ignored) {}
    }

    private void showPersonal() {
        LinearLayout root = Ui.screen(this, "Dati personali dell'oggetto");
        Ui.setBackAction(this, v -> { rememberPersonal(); showEditorial(); });
        Ui.text(this, root, "I dati personali non vengono compilati dalla ricerca WEB né sovrascritti da Discogs.", 14);
        Ui.text(this, root, "Stato della collezione", 14); status = Ui.spinner(this, root, "In collezione", "In vendita");
        // Values saved by rememberPersonal are put back; with none saved, the form starts empty
        // with position 0.
        status.setSelection(personalInProgress.optInt("status", 0));
        Ui.text(this, root, "Prezzo di acquisto", 14); purchaseInput = Ui.edit(this, root, "Prezzo pagato (facoltativo)"); purchaseInput.setText(personalInProgress.optString("purchase", ""));
        Ui.text(this, root, "Condizione del supporto (Discogs, es. VG+)", 14); mediaConditionInput = Ui.edit(this, root, "Condizione supporto, facoltativa"); mediaConditionInput.setText(personalInProgress.optString("media", ""));
        Ui.text(this, root, "Condizione della copertina/confezione (Discogs, es. VG+)", 14); sleeveConditionInput = Ui.edit(this, root, "Condizione copertina, facoltativa"); sleeveConditionInput.setText(personalInProgress.optString("sleeve", ""));
        Ui.text(this, root, "Note personali", 14); notesInput = Ui.edit(this, root, "Note dell'utente"); notesInput.setText(personalInProgress.optString("notes", ""));
        // Cleared first so that a checkbox from an earlier build is not read when this screen has
        // none.
        addToDiscogs = null;
        // The Discogs option appears only for music with an approved release id.
        if ("music".equals(kind) && !catalogFields.optString("discogs_release_id", "").isEmpty()) {
            addToDiscogs = new CheckBox(this); addToDiscogs.setText("Richiedi aggiunta della release alla mia collezione Discogs (non eseguita in ALPHA)");
            addToDiscogs.setChecked(personalInProgress.optBoolean("discogs", false)); root.addView(addToDiscogs);
            Ui.text(this, root, "La creazione in ALVIRO e la modifica della collezione Discogs sono operazioni distinte. L'aggiunta richiede conferma esplicita.", 12);
        }
        // The visual price is offered only when the last search sent photos and the server
        // returned a photo request id.
        if (lastSearchPhotoCount > 0 && !lastPhotoRequestId.isEmpty()) Ui.button(this, root, "Stima prezzo per immagini — eBay (facoltativa)", v -> offerVisualPrice());
        Ui.button(this, root, "Salva bozza cifrata (collaudo)", v -> saveSandbox());
        Ui.button(this, root, "Rivedi dati catalografici", v -> showEditorial());
    }

    /**
     * Runs only for approved data and the "In vendita" position of status, which is 1; the current
     * form values are saved before the dialog.
     */
    private void offerVisualPrice() {
        if (!approvedCatalog) { Ui.msg(this, "Verifica prima i dati dell'Edizione."); return; }
        if (status.getSelectedItemPosition() != 1) { Ui.msg(this, "La stima visiva riguarda solo oggetti In vendita."); return; }
        rememberPersonal();
        new AlertDialog.Builder(this).setTitle("Confronto delle fotografie con eBay Italia")
                .setMessage("La fotografia resta sul PC: eBay Italia riceve solo ISBN/EAN o metadati dell'Edizione, mai la foto. Il PC confronterà localmente le foto degli annunci restituiti. La ricerca fotografica diretta eBay non è disponibile in Italia. Nessun prezzo sarà salvato senza una tua approvazione. Il PC richiede credenziali API eBay applicative, non il tuo login. Autorizzi questa ricerca di annunci?")
                .setPositiveButton("Consento questa ricerca", (d, w) -> {
                    // The result line is added to the parent of the media condition input, which
                    // is the personal screen's root.
                    TextView result = Ui.text(this, (LinearLayout) mediaConditionInput.getParent(), "Confronto eBay in corso; nessun prezzo viene salvato.", 13);
                    // The query joins title, edition and year and trims the ends; for example
                    // "Titolo 2a edizione 1999", or "Titolo" alone when the others are empty.
                    String query = (catalogFields.optString("title", "") + " " + catalogFields.optString("edition", "") + " " + catalogFields.optString("year", "")).trim();
                    // The approved barcode is used, with the field barcode as the fallback.
                    CatalogClient.marketVisualPrice(this, kind, catalogFields.optString("barcode", barcode), lastPhotoRequestId, lastSearchPhotoCount, query, Ui.str(mediaConditionInput), (response, error) -> {
                        if (error != null) { result.setText("Confronto non disponibile: " + error); return; }
                        if (response == null) { result.setText("Nessuna risposta verificabile."); return; }
                        String price = response.optString("suggestion_eur", "");
                        String matchStatus = response.optString("status", "non disponibile");
                        int candidateCount = response.optJSONArray("results") == null ? 0 : response.optJSONArray("results").length();
                        result.setText(!price.isEmpty() ? "Prezzo proposto da " + candidateCount + " annunci: € " + price + " (da approvare, NON salvato). Origine: eBay, annunci attivi." : "Confronto visivo: " + matchStatus + "; " + candidateCount + " annunci da verificare. Nessun prezzo attribuito. Verifica Edizione, condizioni e identità.");
                    });
                })
                .setNegativeButton("Non inviare immagini", null).show();
    }

    /**
     * Builds a draft from the approved catalog and the personal form, then appends it to the
     * stored list. Each call makes a new draft_id, so saving twice stores two separate drafts.
     */
    private void saveSandbox() {
        if (!approvedCatalog) { Ui.msg(this, "La scheda non è stata convalidata"); return; }
        try {
            JSONObject personal = new JSONObject();
            // Spinner position 0 ("In collezione") maps to status_list_id 3, and position 1 ("In
            // vendita") maps to 4.
            personal.put("status_list_id", status.getSelectedItemPosition() == 0 ? 3 : 4);
            personal.put("purchase_price", Ui.str(purchaseInput));
            personal.put("media_condition", Ui.str(mediaConditionInput));
            personal.put("sleeve_condition", Ui.str(sleeveConditionInput));
            personal.put("notes", Ui.str(notesInput));
            personal.put("discogs_add_to_collection", addToDiscogs != null && addToDiscogs.isChecked());
            JSONObject draft = new JSONObject();
            draft.put("draft_id", UUID.randomUUID().toString());
            draft.put("kind", kind);
            draft.put("catalog", catalogFields);
            draft.put("personal", personal);
            draft.put("reviewed", true);
            draft.put("ocr_user_validated_fields", userValidatedOcr);
            draft.put("listing_photo_consent", Boolean.TRUE.equals(retainForListings));
            // The archive status follows the consent: true gives the pending value, while false or
            // never asked gives NOT_AUTHORIZED.
            draft.put("listing_photo_archive_status", Boolean.TRUE.equals(retainForListings) ? "PENDING_PRODUCTION_EDITION_NO_UPLOAD" : "NOT_AUTHORIZED");
            draft.put("status", "SANDBOX_ONLY_NOT_SAVED_ON_SERVER");
            draft.put("saved_local_at", System.currentTimeMillis());
            JSONObject provenance = new JSONObject();
            // A manual card has no source in candidate, so its provenance records "manuale".
            provenance.put("source", candidate.optString("source", "manuale"));
            provenance.put("source_url", candidate.optString("source_url", ""));
            draft.put("provenance", provenance);
            // The whole list is read, extended and written back; a failed write raises and the
            // draft is not shown as saved.
            JSONArray cards = new JSONArray(SecureStore.get(this, "sandbox_cards", "cards", "[]"));
            cards.put(draft);
            if (!SecureStore.put(this, "sandbox_cards", "cards", cards.toString())) throw new IllegalStateException("Coda locale non accessibile");
            latestDraft = draft;
            showCompleted(personal);
        } catch (Exception error) { Ui.msg(this, "Salvataggio locale non riuscito: " + error.getMessage()); }
    }

    /**
     * Reopens only the last stored draft, restoring its kind, catalog, provenance and OCR
     * confirmations. Photos and the personal form state are not restored; the personal data is
     * passed straight to showCompleted.
     */
    private void resumeLatest() {
        try {
            JSONArray cards = new JSONArray(SecureStore.get(this, "sandbox_cards", "cards", "[]"));
            // An empty list shows a message and changes nothing.
            if (cards.length() == 0) { Ui.msg(this, "Nessuna bozza salvata"); return; }
            JSONObject draft = cards.optJSONObject(cards.length() - 1);
            if (draft == null) throw new IllegalStateException("Ultima bozza non valida");
            latestDraft = draft;
            kind = draft.getString("kind");
            catalogFields = draft.getJSONObject("catalog");
            JSONObject provenance = draft.getJSONObject("provenance");
            candidate = new JSONObject().put("source", provenance.optString("source")).put("source_url", provenance.optString("source_url"));
            approvedCatalog = true;
            userValidatedOcr = draft.optJSONObject("ocr_user_validated_fields"); if (userValidatedOcr == null) userValidatedOcr = new JSONObject();
            showCompleted(draft.getJSONObject("personal"));
        } catch (Exception error) {
            // Any read or parse failure is reported, and the stored list is not written.
            new AlertDialog.Builder(this).setTitle("ALVIRO").setMessage("Bozza cifrata non leggibile, nessun dato e' stato sovrascritto: " + error.getMessage()).setPositiveButton("OK", null).show();
        }
    }

    /**
     * Sends latestDraft with the owner credential and records the server's receipt in the stored
     * copy of that draft. The status view belongs to the completed screen that started the
     * request.
     */
    private void sendToSandbox(TextView status) {
        if (latestDraft == null) { status.setText("Bozza non presente"); return; }
        String auth;
        try { auth = SecureStore.get(this, "pt_inventory_auth", "bearer", ""); }
        catch (Exception e) { status.setText("Cifratura credenziale non leggibile"); return; }
        if (auth.isEmpty()) {
            status.setText("Associa prima il dispositivo titolare dalla funzione Inventario QR, poi riapri la bozza.");
            return;
        }
        // A draft that was already saved only shows its receipt id and is not sent again.
        if ("SANDBOX_DB_SAVED".equals(latestDraft.optString("status"))) {
            JSONObject receipt = latestDraft.optJSONObject("sandbox_receipt");
            status.setText(receipt == null ? "Salvataggio di collaudo gia' confermato" : "Scheda di COLLAUDO gia' creata, ID " + receipt.optInt("local_id", -1));
            return;
        }
        status.setText("Richiesta di salvataggio al database ISOLATO in corso...");
        // The id is captured before the request so that the reply can be matched to this draft
        // even if latestDraft changes meanwhile.
        String draftId = latestDraft.optString("draft_id", "");
        InventoryClient.post(this, "/newcard/save", latestDraft, auth, (response, error) -> {
            if (error != null) {
                status.setText("Salvataggio di collaudo non confermato: " + error + ". La bozza cifrata resta intatta per riprovare con lo stesso ID.");
                return;
            }
            // The reply counts only when saved and sandbox_only are true and its draft_id equals
            // the one sent; otherwise the local draft stays as it was.
            if (response == null || !response.optBoolean("saved", false) || !response.optBoolean("sandbox_only", false)
                    || !draftId.equals(response.optString("draft_id", ""))) {
                status.setText("Risposta non affidabile: bozza conservata");
                return;
            }
            try {
                JSONArray cards = new JSONArray(SecureStore.get(this, "sandbox_cards", "cards", "[]"));
                boolean updated = false;
                // The receipt is written into the stored copy found by draft_id, and latestDraft
                // then points at that copy while its screen is still shown. If the draft is missing
                // or the write fails, the server result is reported but not recorded locally.
                for (int index = 0; index < cards.length(); index++) {
                    JSONObject draft = cards.optJSONObject(index);
                    if (draft != null && draftId.equals(draft.optString("draft_id"))) {
                        draft.put("status", "SANDBOX_DB_SAVED");
                        draft.put("sandbox_receipt", response);
                        // latestDraft is moved to the updated copy only while the screen that sent
                        // the request is still attached.
                        if (status.isAttachedToWindow()) latestDraft = draft;
                        updated = true;
                        break;
                    }
                }
                if (!updated) throw new IllegalStateException("Bozza originale non disponibile");
                if (!SecureStore.put(this, "sandbox_cards", "cards", cards.toString())) throw new IllegalStateException("Ricevuta locale non salvata");
                status.setText("Scheda creata nel solo database di COLLAUDO. ID " + response.optInt("local_id", -1) + ". Database ALVIRO reale INVARIATO.");
                // The completed screen is rebuilt so that it shows the receipt and, for music on
                // sale, the price lookup.
                if (status.isAttachedToWindow()) showCompleted(latestDraft.getJSONObject("personal"));
            } catch (Exception storageError) {
                status.setText("Il server ha risposto, ma la ricevuta locale non e' stata salvata: " + storageError.getMessage() + ". Ripeti con lo stesso draft_id.");
            }
        });
    }

    /**
     * Summarises the draft and offers the isolated save. The status text and the price block
     * depend on whether latestDraft already carries a receipt.
     */
    private void showCompleted(JSONObject personal) {
        LinearLayout root = Ui.screen(this, "Scheda pronta per il collaudo");
        Ui.setBackAction(this, v -> showChoose());
        Ui.text(this, root, catalogFields.optString("title", "Scheda"), 20);
        Ui.text(this, root, "Bozza convalidata e cifrata. Nessuna nuova scheda nel database di produzione.", 15);
        if (latestDraft != null && latestDraft.optBoolean("listing_photo_consent", false)) Ui.text(this, root, "Foto per inserzioni: consenso registrato nella bozza, ma NON sono state archiviate sul provider online. Dopo il salvataggio operativo si potra' completare l'archiviazione; nuove immagini potranno essere aggiunte o sostituite.", 13);
        TextView txStatus = Ui.text(this, root, "Database di prova: salvataggio non richiesto", 14);
        // A saved draft with a receipt shows its id; without a receipt, the default text stays.
        if (latestDraft != null && "SANDBOX_DB_SAVED".equals(latestDraft.optString("status"))) {
            JSONObject receipt = latestDraft.optJSONObject("sandbox_receipt");
            if (receipt != null) txStatus.setText("Gia' creata nel database isolato, ID " + receipt.optInt("local_id", -1));
        }
        Ui.button(this, root, "Salva nel database isolato (titolare)", v -> sendToSandbox(txStatus));
        if ("music".equals(kind)) {
            // A missing status defaults to 3, which means "In collezione".
            int statusId = personal.optInt("status_list_id", 3);
            // The price lookup runs only for music on sale (status 4) that the server has already
            // saved; unsaved drafts on sale get a notice instead.
            if (statusId == 4 && latestDraft != null && "SANDBOX_DB_SAVED".equals(latestDraft.optString("status"))) {
                TextView price = Ui.text(this, root, "Prezzo suggerito: verifica in corso sui dati Discogs disponibili...", 15);
                CatalogClient.price(this, catalogFields.optString("discogs_release_id", ""), statusId, personal.optString("media_condition", ""), personal.optString("sleeve_condition", ""), personal.optString("purchase_price", ""), (response, error) -> {
                    if (error != null) { price.setText("Prezzo suggerito non disponibile: " + error); return; }
                    // A missing or null suggested_price shows the reason from the server, or a
                    // default text when there is no response.
                    if (response == null || response.isNull("suggested_price")) { price.setText("Prezzo suggerito non disponibile: " + (response == null ? "Nessuna fonte disponibile" : response.optString("reason", "Dati di mercato insufficienti"))); return; }
                    price.setText("Prezzo suggerito di vendita: EUR " + response.optString("suggested_price", "") + ". " + response.optString("reason", "") + ". Proposta non applicata automaticamente.");
                });
            } else if (statusId == 4) Ui.text(this, root, "Prezzo suggerito: disponibile dopo la conferma di salvataggio sul server di collaudo.", 15);
            else Ui.text(this, root, "Prezzo suggerito: disponibile solo quando la scheda Musica - In vendita.", 15);
        }
        Ui.button(this, root, "Crea un'altra scheda", v -> showChoose());
        Ui.button(this, root, "Torna alla home", v -> finish());
    }
}
