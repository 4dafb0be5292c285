/*
 * Builds new catalogue cards as the Owner in TEST, against a loopback catalogue service started
 * once per class and a PC paired through PairedPc. Helpers walk the view tree to find EditTexts by
 * hint and the first visible Spinner. Camera results come from shoot(), which writes a generated
 * JPEG, or given bytes, to the file the app requested, then delivers the activity result. Each
 * test opens the card screen at a collection position, fills or scans codes, and waits for search
 * results. It then checks validation toasts, the release-build refusals and the encrypted local
 * draft. A @Before hook clears FileProvider's cached roots, so photo URIs resolve in each test's
 * new data folder.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import it.alviro.stubs.LoopbackCatalog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: a new card made by the Owner in TEST, against the PC's loopback catalogue and the paired PC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class NewCardTest {
    /**
     * BEARER is a 64-character value made of "ab" repeated 32 times. TEX is the EAN used when a
     * photo needs a barcode. RELEASE is the refusal text also asserted by InventoryTest.
     */
    static final String BEARER = "ab".repeat(32), TEX = "9771122334007", RELEASE = "Il bridge di collaudo USB non e' disponibile in release.";

    /**
     * Started once for the class, since every test reads from the same catalogue service.
     */
    @BeforeClass public static void pcCatalogService() throws Exception { LoopbackCatalog.start(); }

    /** Robolectric gives each test a new data folder (a phone never does); FileProvider caches the first one's roots. */
    @Before public void freshPhotoRoots() throws Exception {
        // sCache is a private static field of FileProvider, so it is reached through reflection
        // and then emptied.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Depth-first collection into out, in tree order, so get(0) is the first matching view met.
     */
    static <V extends View> List<V> all(View view, Class<V> type, List<V> out) {
        // Visibility is checked on each view alone: children of a hidden group are still visited
        // and can be collected.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** Types into the field whose hint is exactly this (its label often reads the same). */
    static EditText fill(Activity a, String hint, String value) {
        // The first visible EditText whose hint matches exactly is used. A null value only looks
        // the field up, and no match fails the test with the hint named.
        for (EditText e : all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>())) if (hint.contentEquals(e.getHint())) {
            if (value != null) e.setText(value);
            return e;
        }
        throw new AssertionError("No field " + hint);
    }

    /**
     * Selects a position on the first visible Spinner of the current page.
     */
    static void pick(Activity a, int position) { all(a.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(position); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The camera stand-in writes a JPEG (lit surface, an EAN-13 when given) to EXTRA_OUTPUT; other bytes as given; empty = cancelled. */
    static void shoot(Activity a, String ean, byte[] bytes) throws Exception {
        // The camera request must be the next started activity-for-result, or there is nothing to
        // answer.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is resolved from the URI's last segment under cacheDir/newcard_photos, the
        // folder the later assertions count.
        File file = new File(new File(a.getCacheDir(), "newcard_photos"), out.getLastPathSegment());
        // A 420×280 image. The 340×160 barcode is encoded even when ean is null (then for TEX) but
        // drawn only when ean is given.
        BufferedImage image = new BufferedImage(420, 280, BufferedImage.TYPE_INT_RGB);
        BitMatrix bars = new EAN13Writer().encode(ean == null ? TEX : ean, BarcodeFormat.EAN_13, 340, 160);
        // A fixed seed makes the grain, and so the JPEG, the same on every run.
        Random grain = new Random(7);
        for (int x = 0; x < 420; x++) for (int y = 0; y < 280; y++) {
            // The bars sit at offset (40, 60), covering x 40–379 and y 60–219, and each pixel
            // there is looked up in the bar matrix.
            boolean bar = ean != null && x >= 40 && x < 380 && y >= 60 && y < 220 && bars.get(x - 40, y - 60);
            // Background pixels are a grey from 215 to 254, with equal channels: 230 gives
            // 0x010101 × 230 = 0xE6E6E6.
            image.setRGB(x, y, bar ? 0 : 0x010101 * (215 + grain.nextInt(40)));
        }
        // With bytes given, the image is not written and those bytes go to the file as they are.
        if (bytes == null) ImageIO.write(image, "jpg", file); else Files.write(file.toPath(), bytes);
        // An empty array reports RESULT_CANCELED; otherwise, including for a null or non-empty
        // array, RESULT_OK. Idling lets the activity process it.
        shadowOf(a).receiveResult(camera.intent, bytes != null && bytes.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        Screens.idle();
    }

    /**
     * Opens the card screen, selects the collection at this spinner position, and passes the first
     * page.
     */
    static NewCardActivity start(int collection) {
        NewCardActivity card = Screens.open(NewCardActivity.class);
        pick(card, collection);
        Screens.tap(card, "Continua");
        return card;
    }

    static void search(Activity card, String expected) {
        Screens.tap(card, "Cerca sul WEB");
        Screens.waitForText(card, expected);
    }

    static void validate(Activity a) {
        Screens.find(a, "Ho verificato e convalido").performClick();
        Screens.tap(a, "Continua ai dati personali");
    }

    @Test public void scannedBarcodeSearchValidatedSavedEncryptedAndReopened() throws Exception {
        // Position 1 brings a flow whose search returns ISBN book sources.
        NewCardActivity card = start(1);
        Screens.tap(card, "Scansiona codice a barre");
        PairedPc.scanned(card, "9788806219352", "EAN_13");
        search(card, "Risultati della ricerca WEB");
        Screens.has(card, "Open Library: Maus · Art Spiegelman · Super ET", "Wikidata: Maus · Art Spiegelman · Stile libero", "2 fonte/i verificabile/i. 2 campi da confrontare. I suggerimenti AI non autorizzano né il salvataggio né modifiche");
        Screens.tap(card, "Esamina questa proposta");
        // Reading the three fields without typing checks that the examined proposal filled the
        // title, year and code.
        assertEquals("Maus 2010 9788806219352", fill(card, "Titolo", null).getText() + " " + fill(card, "Anno di Edizione", null).getText() + " " + fill(card, "EAN / UPC / ISBN", null).getText());
        Screens.tap(card, "Continua ai dati personali");
        assertEquals("Devi convalidare i dati prima di continuare", toast());
        // A blank title passes the validation checkbox but is refused when continuing.
        fill(card, "Titolo", " ");
        validate(card);
        assertEquals("Il titolo è obbligatorio", toast());
        fill(card, "Titolo", "Maus (2011)");
        Screens.tap(card, "Continua ai dati personali");
        fill(card, "Prezzo pagato (facoltativo)", "12");
        Screens.tap(card, "Salva bozza cifrata (collaudo)");
        Screens.has(card, "Maus (2011)\nBozza convalidata e cifrata.");
        String raw = card.getSharedPreferences("sandbox_cards", 0).getString("cards", "");
        // The stored value must carry the enc1: prefix and no plain title text.
        assertTrue(raw.startsWith("enc1:") && !raw.contains("Maus"));

        NewCardActivity later = Screens.open(NewCardActivity.class);
        Screens.tap(later, "Riapri ultima bozza salvata");
        Screens.has(later, "Maus (2011)\nBozza convalidata e cifrata.");
    }

    @Test public void cloudComparisonAndIsolatedDatabaseRefusedInRelease() throws Exception {
        NewCardActivity card = start(0);
        Screens.tap(card, "Cerca sul WEB");
        assertEquals("Acquisisci almeno un codice a barre o una fotografia.", toast());
        fill(card, "Codice a barre EAN / UPC / ISBN", TEX);
        search(card, "GCD: Tex n. 100");
        Screens.tap(card, "Confronta fonti tramite DeepSeek");
        Screens.has(card, "Associa prima il titolare dall'Inventario ALVIRO alpha.");
        // A credential kept from an earlier debug build: this release build still refuses.
        SecureStore.put(card, "pt_inventory_auth", "bearer", BEARER);
        Screens.tap(card, "Confronta fonti tramite DeepSeek");
        Screens.has(card, "Cloud AI non disponibile: " + RELEASE);
        Screens.tap(card, "Nessun risultato accettabile: compila manualmente");
        fill(card, "Titolo", "Tex 100");
        validate(card);
        Screens.tap(card, "Salva bozza cifrata (collaudo)");
        Screens.tap(card, "Salva nel database isolato (titolare)");
        Screens.has(card, "Salvataggio di collaudo non confermato: " + RELEASE + ". La bozza cifrata resta intatta");
        assertEquals("SANDBOX_ONLY_NOT_SAVED_ON_SERVER", new JSONArray(SecureStore.get(card, "sandbox_cards", "cards", "")).getJSONObject(0).getString("status"));
    }

    @Test public void musicBarcodeListsReleasesAndDiscogsIdBringsDetails() throws Exception {
        NewCardActivity card = start(2);
        fill(card, "Codice a barre EAN / UPC / ISBN", "5099706293514");
        search(card, "Discogs: Kind Of Blue · Miles Davis · Ristampa italiana · Discogs 1234567");
        Screens.has(card, "Discogs 7654321");
        Screens.tap(card, "Esamina questa proposta");
        card.onBackPressed();                                          // before the details come: they no longer open
        // Waits for the named catalogue thread to finish, so its late reply has arrived before the
        // page is checked.
        Screens.waitForThreads("alviro-catalog-readonly");
        assertTrue(Screens.text(card), Screens.text(card).startsWith("Informazioni sull'oggetto"));
        search(card, "Discogs: Kind Of Blue");
        Screens.tap(card, "Esamina questa proposta");                  // a listing only: its details are asked by id
        Screens.waitForText(card, "Dati Discogs normalizzati: supporto Vinile, formato LP, Album, Reissue, dimensione [12], velocità 33, colore Nero, promo No");
        Screens.tap(card, "Cerca un'altra fonte");
        // A leading zero makes this ID invalid, and it is refused locally with a toast.
        fill(card, "ID Discogs della release", "01234567");
        Screens.tap(card, "Cerca tramite ID Discogs");
        assertEquals("ID Discogs non valido", toast());
        fill(card, "ID Discogs della release", "7654321");
        Screens.tap(card, "Cerca tramite ID Discogs");
        Screens.waitForText(card, "Ristampa europea · Discogs 7654321");
        assertFalse(Screens.text(card).contains("Ristampa italiana"));
    }

    @Test public void photosTakenReviewedRemovedUpToFive() throws Exception {
        NewCardActivity card = start(0);
        File folder = new File(card.getCacheDir(), "newcard_photos");
        Screens.tap(card, "Carica foto per la ricerca");
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);                           // listing photos: "No, solo ricerca"
        // Null bytes mean a generated photo with no barcode, counted as 1 of 5.
        shoot(card, null, null);
        Screens.has(card, "Foto acquisite: 1 / 5");
        Screens.tap(card, "Scatta un'altra fotografia");
        // An empty array cancels the shot: the count does not change.
        shoot(card, null, new byte[0]);
        Screens.tap(card, "Scatta un'altra fotografia");
        // 300 zero bytes are refused, and the folder still holds only the first photo, so the
        // refused file is not left behind.
        shoot(card, null, new byte[300]);
        assertEquals("Fotografia non acquisita: Fotografia assente o troppo grande", toast());
        assertEquals(1, folder.list().length);
        Screens.tap(card, "Rivedi / elimina fotografie");
        Screens.tap(card, "Elimina fotografia 1");
        Screens.has(card, "Foto acquisite: 0 / 5");
        assertEquals(0, folder.list().length);
        for (int i = 0; i < 5; i++) {
            Screens.tap(card, "Scatta un'altra fotografia");
            shoot(card, null, null);
        }
        // At 5 photos, the option to take another is gone.
        assertFalse(Screens.text(card).contains("Scatta un'altra fotografia"));
        Screens.tap(card, "Concludi acquisizione");
        Screens.tap(card, "Carica foto per la ricerca");
        assertEquals("Fotocamera non disponibile: IllegalStateException", toast());
        // Photos are searched only through a paired PC, so without one the search is refused, and
        // all 5 photos are kept.
        Screens.tap(card, "Cerca sul WEB");                            // photos go to a paired PC only
        Screens.waitFor(() -> "Ricerca non disponibile: Associa ALVIRO Windows via HTTPS prima di inviare foto.".equals(toast()));
        Screens.has(card, "Fotografie acquisite: 5 / 5");
    }

    @Test public void gcdFieldRulesThenSearchThroughPairedPc() throws Exception {
        NewCardActivity card = start(0);
        Screens.tap(card, "GCD: cerca dati dell'Edizione");
        // Each row holds series, number, country, start year and the expected toast. A lowercase
        // "it" is accepted, since the last row gets past the country rule, while "ITA" is refused,
        // and year 1300 fails as invalid parameters.
        String[][] tries = {{" A ", "", "IT", "", "GCD: indica serie o titolo"}, {"Tex", "12AB", "IT", "", "GCD: numero albo obbligatorio"},
                {"Tex", "100", "ITA", "", "GCD: paese di pubblicazione obbligatorio"}, {"Tex", "100", "it", "1300", "Ricerca GCD: parametri non validi"},
                {"Tex", "100", "it", "", "GCD: associa prima il PC ALVIRO"}};
        for (String[] t : tries) {
            fill(card, "Serie o titolo del volume", t[0]);
            fill(card, "Numero albo (Fumetti: obbligatorio)", t[1]);
            fill(card, "Paese di pubblicazione ISO (IT, US, ...)", t[2]);
            fill(card, "Anno di inizio serie (facoltativo)", t[3]);
            Screens.tap(card, "Cerca Edizione GCD");
            assertEquals(t[4], toast());
        }
        // Once paired, the same valid fields from the last row reach the PC and return candidates.
        PairedPc.pairAndApprove(card);
        Screens.tap(card, "Cerca Edizione GCD");
        Screens.waitForText(card, "Archivio GCD: 2 candidato/i da verificare");
        Screens.has(card, "Il segno di Yama (ristampa)", "Attenzione: identificata soltanto l'opera");

        NewCardActivity book = start(1);
        Screens.tap(book, "GCD: cerca dati dell'Edizione");
        fill(book, "Serie o titolo del volume", "Maus");
        // In the book flow the ISBN goes in its own field, and the search also needs the
        // graphic-novel confirmation ticked.
        fill(book, "ISBN dell'Edizione", "978-88-06-21935-2");
        Screens.tap(book, "Cerca Edizione GCD");
        assertEquals("GCD Libri: conferma fumetto e ISBN", toast());
        Screens.find(book, "Confermo: graphic novel").performClick();
        Screens.tap(book, "Cerca Edizione GCD");
        Screens.waitForText(book, "Open Library: Maus · Art Spiegelman · Super ET");
    }

    @Test public void photoSearchWithOcrRetryAndVisualPriceThroughPairedPc() throws Exception {
        NewCardActivity card = start(0);
        PairedPc.pairAndApprove(card);
        Screens.tap(card, "Carica foto per la ricerca");
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);
        shoot(card, null, null);                                       // no code readable on it
        Screens.tap(card, "Concludi acquisizione");
        Screens.tap(card, "Cerca sul WEB");
        // A photo with no readable code makes OCR ask for a second photo, shown by the dialog's
        // title.
        Screens.waitFor(() -> "OCR: nuova fotografia (2 di 2)".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Screens.answer(AlertDialog.BUTTON_POSITIVE);                           // "Scatta dettaglio"
        shoot(card, TEX, null);
        Screens.waitForText(card, "Secondo tentativo concluso. Verificare le informazioni.");
        // Each OCR-read value has to be confirmed one at a time: here the barcode from the detail
        // shot.
        Screens.find(card, "Codice: " + TEX + " — verificato sull'oggetto").performClick();
        Screens.tap(card, "Conferma i dati verificati e prosegui");
        Screens.has(card, "Dati OCR confermati singolarmente dall'utente: 1.", "1 foto ricevuta/e. OCR locale eseguito", "GCD: Tex n. 100 - Il segno di Yama");
        Screens.tap(card, "Esamina questa proposta");
        validate(card);
        Screens.tap(card, "Stima prezzo per immagini");
        // The visual price estimate is refused until the object's state is In vendita.
        assertEquals("La stima visiva riguarda solo oggetti In vendita.", toast());
        // Position 1 on this page's first visible spinner selects In vendita, after which the
        // estimate asks for consent.
        pick(card, 1);
        Screens.tap(card, "Stima prezzo per immagini");
        Screens.answer(AlertDialog.BUTTON_POSITIVE);                           // "Consento questa ricerca"
        Screens.waitForText(card, "Prezzo proposto da 2 annunci: € 40.00 (da approvare, NON salvato).");
    }
}
