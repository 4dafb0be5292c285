/*
 * Owner-only screen that lists agenda events from the gateway, filtered by a collection kind
 * chosen by tapping a cycling button. load() posts the selected kind to /agenda/list and rebuilds
 * the event rows; newEvent() gathers title, place, date-time and kind in a dialog and posts them
 * to /agenda/add; chooseCalendar() opens a document picker whose result onActivityResult reads,
 * checks for size and calendar header, and posts to /agenda/import. A successful add or import
 * calls load() again, so the list follows the server's state. The field selected indexes both
 * KINDS and LABELS, so the two arrays must stay parallel.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgendaActivity extends BaseActivity {
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the picker's answer.
     */
    private static final int PICK_ICS = 6801;
    /**
     * KINDS holds the values sent to the gateway and LABELS the matching text shown at the same
     * index; index 0, "all", is the starting filter.
     */
    private static final String[] KINDS = {"all", "comics", "books", "music", "movies", "games"};
    private static final String[] LABELS = {"Tutte", "Fumetti", "Libri", "Musica", "Video", "Giochi"};
    private int selected = 0;
    private LinearLayout events;
    private TextView info;
    private Button category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-owners are closed at once; the return keeps the screen from being built.
        if (!AppProfile.isOwner()) { finish(); return; }
        LinearLayout s = Ui.screen(this, "Agenda delle collezioni");
        Ui.text(this, s, "Appuntamenti e proposte sincronizzati con il PC Owner. Importa calendari ICS di Google, Outlook, Apple e altre app. Le segnalazioni da email o news si convalidano su Windows.", 14);
        info = Ui.text(this, s, "Collegamento al PC...", 14);
        // Each tap advances selected modulo KINDS.length: from 5 (Giochi) the next tap gives 0
        // (Tutte), then the list reloads for the new kind.
        category = Ui.button(this, s, "Collezione: " + LABELS[selected], v -> { selected = (selected + 1) % KINDS.length; category.setText("Collezione: " + LABELS[selected]); load(); });
        Ui.button(this, s, "Aggiorna Agenda", v -> load());
        Ui.button(this, s, "Inserisci evento manualmente", v -> newEvent());
        Ui.button(this, s, "Importa calendario ICS", v -> chooseCalendar());
        // This container holds only the rows that load() adds, so clearing it leaves the buttons
        // above untouched.
        events = new LinearLayout(this); events.setOrientation(LinearLayout.VERTICAL); s.addView(events);
        load();
    }

    private void load() {
        try {
            // Building the request body can throw JSONException, handled by the catch below.
            GatewayClient.post(this, "/agenda/list", new JSONObject().put("collection", KINDS[selected]), (res, err) -> {
                // The reply can arrive after the activity has closed; the views must not be
                // touched then.
                if (isFinishing() || isDestroyed()) return;
                if (err != null || res == null) { info.setText("Agenda non disponibile: " + err); return; }
                // Rows are cleared before the array is checked, so a reply without "events" leaves
                // an empty list under the error text.
                JSONArray rows = res.optJSONArray("events"); events.removeAllViews();
                if (rows == null) { info.setText("Risposta Agenda non valida"); return; }
                // The count reports every returned row, even when only the first 90 are drawn.
                info.setText(rows.length() + " appuntamenti e proposte.");
                // Show at most 90 entries
                for (int i = 0; i < Math.min(rows.length(), 90); i++) {
                    JSONObject event = rows.optJSONObject(i); if (event == null) continue;
                    // An empty starts_at is shown as "Data da confermare", and a status of
                    // "suggested" appends " [PROPOSTA]" after the collection in brackets.
                    String line = (event.optString("starts_at").isEmpty() ? "Data da confermare" : event.optString("starts_at")) + " · " + event.optString("title") + " (" + event.optString("collection") + ")" + ("suggested".equals(event.optString("status")) ? " [PROPOSTA]" : "");
                    Ui.text(this, events, line, 14);
                    // The default "" means a missing location adds no extra line.
                    String location = event.optString("location", ""); if (!location.isEmpty()) Ui.text(this, events, "Luogo: " + location, 12);
                }
            });
        } catch (Exception e) { info.setText("Caricamento Agenda non disponibile."); }
    }

    private void newEvent() {
        LinearLayout d = new LinearLayout(this); d.setOrientation(LinearLayout.VERTICAL); int p = Ui.dp(this, 18); d.setPadding(p,10,p,10);
        EditText title = new EditText(this); title.setHint("Nome dell\'evento"); d.addView(title);
        EditText place = new EditText(this); place.setHint("Luogo"); d.addView(place);
        EditText when = new EditText(this); when.setHint("Data/ora AAAA-MM-GGTHH:MM"); when.setInputType(InputType.TYPE_CLASS_DATETIME);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH starts at 0, hence +1: January (0) is printed as 01, giving the same
        // AAAA-MM-GGTHH:MM shape as the hint.
        when.setText(String.format(Locale.ITALY, "%04d-%02d-%02dT%02d:%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        d.addView(when);
        Button dateTime = new Button(this); dateTime.setText("Scegli data e ora"); d.addView(dateTime);
        dateTime.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // The date picker opens a 24-hour time picker once a day is chosen, and only then is
            // the field rewritten; m+1 corrects the zero-based month again.
            new DatePickerDialog(this, (pick, y, m, day) -> new TimePickerDialog(this, (pickTime, h, min) -> when.setText(String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d", y, m+1, day, h, min)), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        // The spinner shows LABELS and its position indexes KINDS, so "all" can be chosen too; it
        // starts on the current filter.
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, LABELS)); spinner.setSelection(selected); d.addView(spinner);
        new AlertDialog.Builder(this).setTitle("Nuovo evento").setView(d).setNegativeButton("Annulla", null).setPositiveButton("Salva in Agenda", (x, y) -> {
            try {
                // The date text is sent as typed, with no parsing here; only JSON building errors
                // reach the catch.
                JSONObject event = new JSONObject().put("title", title.getText().toString()).put("starts_at", when.getText().toString()).put("location", place.getText().toString()).put("collection", KINDS[spinner.getSelectedItemPosition()]);
                // On success the list reloads so the new event appears; on failure the error goes
                // to the info line.
                GatewayClient.post(this, "/agenda/add", new JSONObject().put("event", event), (res, err) -> { if (err == null && res != null) load(); else info.setText("Evento non salvato: " + err); });
            } catch (Exception e) { info.setText("Dati evento non validi."); }
        }).show();
    }

    /**
     * Any type can be picked, with calendar, plain-text and generic binary types listed as
     * preferred.
     */
    private void chooseCalendar() { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/calendar", "text/plain", "application/octet-stream"}); startActivityForResult(i, PICK_ICS); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, another request code or a missing URI ends here without a message.
        if (request != PICK_ICS || result != RESULT_OK || data == null || data.getData() == null) return;
        // try-with-resources closes the stream; openInputStream may return null, which is turned
        // into an error.
        try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
            if (stream == null) throw new IllegalArgumentException("File non leggibile");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
            // The limit is checked before each write: with 179000 bytes held and a full 8192-byte
            // read, 187192 exceeds 180000 and the import stops, so at most 180000 bytes are ever
            // kept.
            while ((count = stream.read(buffer)) != -1) { if (bytes.size() + count > 180000) throw new IllegalArgumentException("ICS troppo grande (max 180 KB)"); bytes.write(buffer, 0, count); }
            // The bytes are decoded as UTF-8, and only the BEGIN:VCALENDAR marker is checked here;
            // the events themselves are read by the gateway.
            String ics = bytes.toString("UTF-8"); if (!ics.contains("BEGIN:VCALENDAR")) throw new IllegalArgumentException("Non è un calendario ICS");
            // optInt gives 0 when the reply has no "imported" count.
            GatewayClient.post(this, "/agenda/import", new JSONObject().put("ics", ics).put("collection", KINDS[selected]), (res, err) -> { if (err == null && res != null) { info.setText("Calendario importato: " + res.optInt("imported") + " eventi."); load(); } else info.setText("Importazione non riuscita: " + err); });
        } catch (Exception e) { info.setText("File calendario non valido: " + e.getMessage()); }
    }
}
