package it.alviro.vendite.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/** Segnala: coda di segnalazioni sul telefono, inviate al PC tramite il
 *  Gateway una alla volta. Una voce si toglie dalla coda soltanto quando il
 *  PC la conferma (accepted) con lo stesso id; senza PC nulla è perso. L'id
 *  è generato una volta e riusato a ogni riprova. */
public final class Feedback {
    private Feedback() {}

    private static final String STORE = "pt_feedback_queue";
    private static final String KEY = "events";
    /* Etichette mostrate e tipi inviati, nello stesso ordine. */
    private static final String[] LABELS = {
        "Malfunzionamento", "Miglioramento", "Nuova funzionalità"};
    /**
     * Must stay index-aligned with LABELS: the chosen radio button's index selects the type that
     * is sent.
     */
    private static final String[] TYPES = {
        "malfunzionamento", "miglioramento", "funzionalita"};

    /* Mai scartare in silenzio: se l'archivio non si legge lo si dice con
       un'eccezione. */
    private static org.json.JSONArray queue(Activity a) {
        try {
            // With nothing stored yet, the default "[]" gives an empty queue.
            return new org.json.JSONArray(SecureStore.get(a, STORE, KEY, "[]"));
        } catch (Exception e) {
            throw new IllegalStateException("Coda Segnala non leggibile");
        }
    }

    private static boolean save(Activity a, org.json.JSONArray q) {
        return SecureStore.put(a, STORE, KEY, q.toString());
    }

    /** Quante segnalazioni aspettano il PC, oppure -1 se la coda non si
        legge -- mai un'eccezione. */
    public static int pending(Activity a) {
        try {
            return queue(a).length();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Apre la scheda: tipo + descrizione + contatore. Il massimale è
        4000 caratteri: oltre non si invia. */
    public static void show(final Activity a, final String screen) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 8, 24, 2);
        TextView cap = new TextView(a);
        cap.setText("Cosa vuoi segnalare?");
        cap.setTextSize(16);
        box.addView(cap);
        final RadioGroup tipi = new RadioGroup(a);
        for (int i = 0; i < LABELS.length; i++) {
            RadioButton rb = new RadioButton(a);
            // Button ids are 7001 plus the index; the click handler subtracts 7001, so both must
            // change together.
            rb.setId(7001 + i);
            rb.setText(LABELS[i]);
            tipi.addView(rb);
            if (i == 0) tipi.check(rb.getId());
        }
        box.addView(tipi);
        final EditText descr = new EditText(a);
        descr.setHint("Descrivi (cosa succede o cosa vorresti)");
        descr.setSingleLine(false);
        descr.setMinLines(4);
        descr.setMaxLines(7);
        descr.setGravity(Gravity.TOP);
        // The filter already caps input at 4000 characters; the length check on send is a second
        // guard.
        descr.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        box.addView(descr, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView count = new TextView(a);
        count.setTextSize(11);
        box.addView(count);
        /* Il contesto aggiunto alla segnalazione viene mostrato all'utente. */
        final String scr = screen == null ? "-"
            : screen.substring(0, Math.min(60, screen.length()));
        final Runnable paint = () -> count.setText(descr.length()
            + "/4000 · Vengono aggiunti solo: versione dell'app "
            + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"
            + ", schermata «" + scr + "», modello del telefono, data e ora.");
        descr.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                paint.run();
            }
            public void afterTextChanged(Editable s) {}
        });
        paint.run();
        final AlertDialog d = new AlertDialog.Builder(a)
            .setTitle("Segnala").setView(box)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Invia", null)
            .create();
        // The click handler is attached here because the dialog's buttons exist only once it is
        // shown; replacing the handler keeps the dialog open when input is rejected.
        d.setOnShowListener(dlg -> {
            final Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // Send stays disabled until the description has non-whitespace text.
            ok.setEnabled(false);
            descr.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
                public void onTextChanged(CharSequence s, int st, int b, int c) {
                    ok.setEnabled(descr.getText().toString().trim().length() > 0);
                }
                public void afterTextChanged(Editable s) {}
            });
            ok.setOnClickListener(v -> {
                final String testo = descr.getText().toString().trim();
                if (testo.length() == 0) return;
                if (testo.length() > 4000) return; /* mai troncare in silenzio */
                // If no button is checked, the id is -1, so the index goes negative and the range
                // check rejects it.
                final int scelto = tipi.getCheckedRadioButtonId() - 7001;
                if (scelto < 0 || scelto >= TYPES.length) return;
                try {
                    final org.json.JSONArray q = queue(a);
                    // The queue holds at most 100 entries; when full, nothing is added and nothing
                    // is removed.
                    if (q.length() >= 100) {
                        showNotice(a, "Coda piena",
                            "Sono presenti 100 segnalazioni non ancora inviate. Non è stata eliminata nessuna segnalazione.");
                        return;
                    }
                    java.text.SimpleDateFormat iso =
                        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",
                            java.util.Locale.ROOT);
                    iso.setTimeZone(java.util.TimeZone.getDefault());
                    String dispositivo = (Build.MANUFACTURER + " " + Build.MODEL
                        + ", Android " + Build.VERSION.RELEASE);
                    q.put(new JSONObject()
                        .put("p_id", UUID.randomUUID().toString())
                        .put("p_tipo", TYPES[scelto])
                        .put("p_testo", testo)
                        .put("p_app", "ALVIRO Android " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
                        .put("p_schermata", scr)
                        .put("p_dispositivo", dispositivo.substring(
                            0, Math.min(120, dispositivo.length())))
                        .put("p_quando", iso.format(new java.util.Date())));
                    // A failed save goes to the catch, so the dialog stays open and the text is
                    // not lost.
                    if (!save(a, q)) throw new IllegalStateException("Storage error");
                    d.dismiss();
                    showNotice(a, "Segnalazione salvata",
                        "La segnalazione è stata messa in coda sul telefono. Se il PC autorizzato è raggiungibile, sarà inviata e comparirà in Impostazioni > Segnalazioni su Windows. Nessun invio è stato ancora confermato.");
                    // Sending is attempted only after the entry has been saved.
                    flush(a);
                } catch (Exception e) {
                    showNotice(a, "Segnalazione non salvata",
                        "L'archivio locale non è disponibile. Riprova senza chiudere la descrizione.");
                }
            });
        });
        d.show();
    }

    /** Finestra di avviso; mai su un'attività in chiusura. */
    private static void showNotice(Activity a, String titolo, String corpo) {
        if (a.isFinishing() || a.isDestroyed()) return;
        new AlertDialog.Builder(a)
            .setTitle(titolo).setMessage(corpo)
            .setPositiveButton("OK", null)
            .show();
    }

    /** Invia la prima voce della coda (una alla volta, id stabile), solo
        per Owner con PC associato. */
    public static void flush(final Activity a) {
        // Without an Owner or a configured gateway, entries simply wait in the queue.
        if (!AppProfile.isOwner() || !GatewayClient.isConfigured(a)) return;
        final org.json.JSONArray q;
        try {
            q = queue(a);
        } catch (Exception e) {
            return; /* archivio rotto: resta la coda, mai svuotamento */
        }
        if (q.length() == 0) return;
        final JSONObject voce = q.optJSONObject(0);
        if (voce == null) return;
        final String id = voce.optString("p_id");
        GatewayClient.post(a, "/feedback/submit", voce, (resp, err) -> {
            /* La voce si toglie solo a conferma con lo stesso id: in caso
               di errore la coda resta intatta e si riprova lo stesso id. */
            if (err != null || resp == null
                    || !resp.optBoolean("accepted")
                    || !id.equals(resp.optString("report_id"))) return;
            try {
                // The queue is read again because entries may have been added while the request
                // was pending. The confirmed entry is removed by id, not by position; entries that
                // are not objects are dropped too.
                org.json.JSONArray rimasti = queue(a);
                org.json.JSONArray senza = new org.json.JSONArray();
                for (int i = 0; i < rimasti.length(); i++) {
                    JSONObject e = rimasti.optJSONObject(i);
                    if (e != null && !id.equals(e.optString("p_id")))
                        senza.put(e);
                }
                // If the save fails, the entry stays queued and will be sent again with the same
                // id.
                if (!save(a, senza)) return;
                Ui.msg(a, "Segnalazione ricevuta dal PC. In coda: " + senza.length());
                // The next entry is sent only after the previous one has been confirmed and
                // removed.
                if (senza.length() > 0) flush(a);
            } catch (Exception ignored) {
                /* coda illeggibile ora: la voce resta e verrà riprovata */
            }
        });
    }
}
