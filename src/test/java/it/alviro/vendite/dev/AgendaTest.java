/*
 * Drives the agenda screen end to end under the Owner role: it starts unpaired, pairs with a PC
 * and reloads, then checks the list, manual adds, the collection filter and ICS import against the
 * rendered screen text. The helpers add, pick and shows wrap three steps: filling the entry
 * dialog, the document-picker round trip, and waiting before asserting. Each step acts on the same
 * activity and relies on the previous action having updated it.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 15: the Owner's agenda on the PC: list by collection, add an event, import an ICS file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class AgendaTest {
    /**
     * Opens the manual-entry dialog and fills its first three children by position as title, place
     * and date-time, so the form must keep that field order; the positive button then submits.
     */
    private static void add(AgendaActivity agenda, String title, String place, String when) {
        Screens.tap(agenda, "Inserisci evento manualmente");
        // The form is read as the most recent dialog, so no other dialog may open between the tap
        // and this line.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText(title);
        ((EditText) fields.getChildAt(1)).setText(place);
        ((EditText) fields.getChildAt(2)).setText(when);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void pick(AgendaActivity agenda, String file) {
        Screens.tap(agenda, "Importa calendario ICS");
        // The import tap must start an activity for result; the assertion fails unless that intent
        // is ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult chooser = shadowOf(agenda).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        // The URI is made distinct per file content through its hashCode, so two imports in one
        // test get separate registered streams. The shadow content resolver serves the bytes, and
        // the result makes the screen see a picked document.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + file.hashCode());
        shadowOf(agenda.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));
        shadowOf(agenda).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Waits for the count line first because the list fills asynchronously, then requires the rows
     * as one contiguous block; the failure message is the whole screen text.
     */
    private static void shows(AgendaActivity agenda, String count, String rows) {
        Screens.waitForText(agenda, count);
        assertTrue(Screens.text(agenda), Screens.text(agenda).contains(rows));
    }

    @Test public void listsByCollectionAddsAnEventAndImportsAnIcsFile() {
        AgendaActivity agenda = Screens.open(AgendaActivity.class);
        // Before pairing nothing can load, so the unpaired message must appear first.
        Screens.waitForText(agenda, "Agenda non disponibile: Associa prima il PC tramite QR HTTPS");
        PairedPc.pairAndApprove(agenda);
        Screens.tap(agenda, "Aggiorna Agenda");
        // Three entries: two dated ones and a proposal with no date, which is still counted in the
        // total.
        shows(agenda, "3 appuntamenti e proposte.", "2027-03-12T10:00 · Cartoomics (comics)\nLuogo: Fiera Milano Rho\n"
                + "2027-05-16T09:30 · Salone del libro usato (books)\nLuogo: Torino\n"
                + "Data da confermare · Mostra mercato del disco (music) [PROPOSTA]\nLuogo: Bologna\n");

        // The PC rejects an empty name with HTTP 400, and the screen shows the error with the
        // server's reason.
        add(agenda, "", "Pisa", "2027-02-20T15:30");                                  // forgot the name
        Screens.waitForText(agenda, "Evento non salvato: Richiesta non valida: nome dell'evento mancante o troppo lungo (HTTP 400)");
        add(agenda, "Mostra scambio fumetti", "Pisa", "2027-02-20T15:30");            // in "Tutte", as preselected
        shows(agenda, "4 appuntamenti e proposte.", "2027-02-20T15:30 · Mostra scambio fumetti (all)\nLuogo: Pisa\n");
        // Tapping the collection button moves the filter to the next collection. Only two entries
        // remain: the new event saved under "all", and the one collection-specific event, in date
        // order. Entries saved under "all" therefore show in every collection.
        Screens.tap(agenda, "Collezione: Tutte");
        shows(agenda, "2 appuntamenti e proposte.\nCollezione: Fumetti\n", "Importa calendario ICS\n"
                + "2027-02-20T15:30 · Mostra scambio fumetti (all)\nLuogo: Pisa\n2027-03-12T10:00 · Cartoomics (comics)\n");

        // Plain text with no calendar structure is refused, and the message is already on screen
        // without waiting.
        pick(agenda, "Lista della spesa: pane, latte");                               // not a calendar
        assertTrue(Screens.text(agenda).contains("File calendario non valido: Non è un calendario ICS"));
        // This file covers four cases: a folded SUMMARY (CRLF plus a leading space joins two
        // lines), an escaped comma in LOCATION, a UTC DTSTART, and an all-day VALUE=DATE start.
        pick(agenda, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:comicon-2027\r\nSUMMARY:Napoli \r\n COMICON\r\n"
                + "DTSTART:20270410T080000Z\r\nLOCATION:Mostra d'Oltremare\\, Napoli\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\n"
                + "UID:reggio-2027\r\nSUMMARY:Fiera del fumetto\r\nDTSTART;VALUE=DATE:20270605\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        // The 08:00Z start is shown as 10:00 local time. The date-only event shows 00:00 and has
        // no place line. Both land in the selected collection, raising its count from 2 to 4.
        shows(agenda, "4 appuntamenti e proposte.", "2027-04-10T10:00 · Napoli COMICON (comics)\nLuogo: Mostra d'Oltremare, Napoli\n"
                + "2027-06-05T00:00 · Fiera del fumetto (comics)\n");
    }
}
