/*
 * Takes an existing edition through lookup, photo, OCR and commit on a paired PC in OPERATIVE
 * mode, twice. The first pass adds a new value and raises the edition version from 4 to 5. The
 * second pass changes that value, so it must clear a per-item replacement approval before version
 * 6 is committed. The second pass relies on the state the first commit left on the PC, and photo
 * setup and shooting reuse NewCardTest helpers.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18 in OPERATIVA: an existing edition checked on the PC, photographed, read, then prepared and committed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class EditionOcrTest {
    @Test public void lookupPhotoOcrThenPrepareAndCommitOnThePc() throws Exception {
        AppProfile.setOwnerMode(RuntimeEnvironment.getApplication(), AppProfile.OPERATIVE);
        // Resets the photo folders so that images from other tests do not mix in.
        new NewCardTest().freshPhotoRoots();
        MainActivity menu = Screens.open(MainActivity.class);
        PairedPc.pairAndApprove(menu);
        Screens.tap(menu, "OCR Edizione esistente: approva e salva");
        ExistingEditionScanActivity scan = Screens.open(ExistingEditionScanActivity.class, Screens.started(menu));
        // This code points at edition 999 in LiveSaleTest.DB, which the PC lacks, so verification
        // is denied with 404.
        Screens.type(scan, "QR ALVIRO dell'Edizione", "alviro://inventory/v1/comics/" + LiveSaleTest.DB + "/999");
        Screens.tap(scan, "Verifica Edizione sul PC");                               // an edition the PC lacks
        Screens.waitForText(scan, "Verifica negata: Edizione non trovata nel database del PC (HTTP 404)");
        Screens.type(scan, "QR ALVIRO dell'Edizione", "alviro://inventory/v1/comics/" + LiveSaleTest.DB + "/100");
        Screens.tap(scan, "Verifica Edizione sul PC");
        // The one-element array lets the polling lambda store the intent it finds for use below.
        Intent[] next = {null};
        Screens.waitFor(() -> (next[0] = Screens.started(scan)) != null);

        ExistingCardOcrActivity ocr = Screens.open(ExistingCardOcrActivity.class, next[0]);
        assertTrue(Screens.text(ocr).contains("Tex n. 100 - Il segno di Yama · comics · 100\n"));
        assertTrue(Screens.text(ocr).contains("Versione attesa dell'Edizione: 4\n"));
        Screens.tap(ocr, "Fotografa l'oggetto");
        NewCardTest.shoot(ocr, NewCardTest.TEX, null);
        Screens.tap(ocr, "Invia a Windows per OCR (tentativo 1)");
        Screens.waitForText(ocr, "Ho verificato: identificativo." + NewCardTest.TEX);
        Screens.tap(ocr, "Salva SOLO i campi verificati");                           // nothing ticked yet
        // The neutral button goes ahead with nothing ticked, and a toast reports that no field was
        // selected.
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Seleziona almeno un dato verificato.", ShadowToast.getTextOfLatestToast());
        Screens.tap(ocr, "Ho verificato: identificativo.");
        Screens.tap(ocr, "Salva SOLO i campi verificati");
        assertTrue(Screens.dialog().startsWith("Revisione OCR registrata: 1 campo/i confermato/i."));
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        // The PC prepare step runs asynchronously, so this waits for the dialog summarising one
        // examined, new field.
        Screens.waitFor(() -> Screens.dialog().startsWith("Approva e salva nell'Edizione: Dati esaminati: 1\nNuove informazioni: 1\n"));
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        // The commit moves the edition from expected version 4 to 5, with one field recorded.
        Screens.waitFor(() -> Screens.dialog().startsWith("Edizione aggiornata sul PC: Esito: committed\nVersione Edizione: 5\nCampi registrati: 1\n"));
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ocr.isFinishing());

        while (Screens.started(scan) != null) ;                                        // the camera's intent, already answered
        Screens.tap(scan, "Verifica Edizione sul PC");                               // a second pass: the PC now holds a value
        Screens.waitFor(() -> (next[0] = Screens.started(scan)) != null);
        ExistingCardOcrActivity again = Screens.open(ExistingCardOcrActivity.class, next[0]);
        Screens.tap(again, "Fotografa l'oggetto");
        NewCardTest.shoot(again, NewCardTest.TEX, null);
        Screens.tap(again, "Invia a Windows per OCR (tentativo 1)");
        Screens.waitForText(again, "Ho verificato: identificativo." + NewCardTest.TEX);
        Screens.tap(again, "Ho verificato: identificativo.");
        // Editing the OCR value makes it differ from the value stored by the first pass, so saving
        // it becomes a replacement.
        Screens.type(again, "identificativo." + NewCardTest.TEX, "9771122334014");
        Screens.tap(again, "Salva SOLO i campi verificati");
        Screens.answer(AlertDialog.BUTTON_NEUTRAL);
        // The replacement dialog appears asynchronously; having a list view sets it apart from the
        // plain message dialogs.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(replace.getListView().isShown());
        assertTrue(Screens.text(replace.getWindow().getDecorView()).startsWith("Sostituzioni da approvare singolarmente\nSeleziona OGNI valore"));
        // Approving with no row checked is refused with a toast, and the same dialog stays
        // available.
        Screens.answer(AlertDialog.BUTTON_POSITIVE);                                // nothing ticked
        assertEquals("Una sostituzione non approvata: rivedi la bozza ed escludi il campo.", ShadowToast.getTextOfLatestToast());
        shadowOf(replace).clickOnItem(0);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        // The final prompt counts one supplementary replacement and expects version 5, left by the
        // first commit.
        assertEquals("Conferma finale Edizione: Stai approvando 1 sostituzioni supplementari. Versione attesa: 5. Procedere?", Screens.dialog());
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> Screens.dialog().startsWith("Edizione aggiornata sul PC: Esito: committed\nVersione Edizione: 6\nCampi registrati: 1\n"));
    }
}
