/*
 * Local sales rehearsal: the operator scans or pastes item QR codes, types an agreed price for
 * each, and saves the batch as a test event that never touches stock. Items live in the in-memory
 * lines array, and render rebuilds the whole screen from it after every change. confirm validates
 * the payment and opens a dialog whose approval calls saveTest. saveTest appends one event to the
 * events list under STORE through SecureStore and clears the draft only after the write reads back
 * correctly.
 */
package it.alviro.vendite.dev;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simulazione locale di vendita tramite QR.
 *
 * Non rimuove oggetti dal database e non scarica lo stock. Il prezzo di ogni
 * oggetto è indicato dall'operatore.
 */
public final class SaleActivity extends BaseActivity {
    /**
     * Request code that ties the camera permission prompt to its result in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 4201;
    private static final String STORE = "pt_sales_sandbox";

    /**
     * Draft lines, each an object with identity, kind, title and price (a plain two-decimal
     * string); add refuses duplicates by identity.
     */
    private final JSONArray lines = new JSONArray();
    private EditText qrInput;
    private EditText priceInput;
    private EditText paidInput;
    private Spinner method;
    private TextView status;
    /**
     * Blocks re-entry into saveTest, and is also checked in confirm so no second dialog opens
     * while a save runs.
     */
    private boolean saving = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppProfile.allowSalesSandbox(this)) return;
        render("Simulazione locale: nessuna vendita reale sarà registrata.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ui.refreshOwnerMode(this);
    }

    /**
     * Parses an operator amount with a comma or a dot as separator. More than two decimals makes
     * UNNECESSARY throw ArithmeticException, so 12,5 gives 12.50 while 1,005 fails. Empty or null
     * input fails in the BigDecimal constructor, and values below zero or above 1000000.00 are
     * refused.
     */
    private static BigDecimal money(String raw) {
        String value = raw == null ? "" : raw.trim().replace(",", ".");
        BigDecimal amount = new BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY);
        if (amount.signum() < 0 || amount.compareTo(new BigDecimal("1000000.00")) > 0) {
            throw new IllegalArgumentException("Importo non valido");
        }
        return amount;
    }

    /**
     * Sums the stored price strings; each already has two decimals, so the rounding changes
     * nothing, but an empty draft displays 0.00 instead of 0.
     */
    private BigDecimal total() {
        BigDecimal value = BigDecimal.ZERO;
        for (int index = 0; index < lines.length(); index++) {
            value = value.add(new BigDecimal(lines.optJSONObject(index).optString("price", "0")));
        }
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Rebuilds the whole screen and reassigns the view fields, so it must run after every change
     * to lines for the count, the list and the total to match.
     */
    private void render(String message) {
        LinearLayout root = Ui.screen(this, "Vendita / scambio");
        Ui.text(this, root,
                "COLLAUDO LOCALE · NON UTILIZZARE PER VENDITE REALI. Nessuna modifica allo stock o al database ALVIRO.",
                14);
        // Read fresh from preferences on each render; saveTest also copies it into each saved
        // event.
        String eventLabel = getSharedPreferences("pt_sale_event_alpha", MODE_PRIVATE)
                .getString("label", "");
        Ui.text(this, root, eventLabel.isEmpty()
                ? "Luogo / evento: nessuno (configura dalla Home)."
                : "Luogo / evento di prova: " + eventLabel, 14);
        status = Ui.text(this, root, message, 14);

        Ui.text(this, root, "Oggetto da aggiungere", 18);
        qrInput = Ui.edit(this, root, "Scansiona o incolla QR ALVIRO dell'oggetto");
        priceInput = Ui.edit(this, root, "Prezzo concordato dell'oggetto, in EUR");
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.button(this, root, "Scansiona QR oggetto", view -> requestScan());
        Ui.button(this, root, "Aggiungi alla vendita di prova", view -> add());

        Ui.text(this, root, "Righe della prova: " + lines.length(), 17);
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            Ui.text(this, root, (index + 1) + ". " + line.optString("title")
                    + " · EUR " + line.optString("price"), 14);
        }
        Ui.text(this, root, "Totale di prova: EUR " + total().toPlainString(), 18);
        method = Ui.spinner(this, root, "Contanti", "Carta / bonifico", "Scambio");
        paidInput = Ui.edit(this, root, "Pagamento ricevuto, in EUR (non valido per scambio)");
        paidInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Ui.button(this, root, "Salva simulazione locale", view -> confirm());
        Ui.button(this, root, "Svuota bozza di prova", view -> new AlertDialog.Builder(this)
                .setTitle("Svuotare la bozza?")
                .setPositiveButton("Svuota", (dialog, which) -> {
                    while (lines.length() > 0) lines.remove(lines.length() - 1);
                    render("Bozza di prova svuotata.");
                }).setNegativeButton("Annulla", null).show());
        Ui.button(this, root, "Torna alla Home", view -> finish());
    }

    /**
     * Adds one draft line. Both the QR and the price must parse, and the item's canonical identity
     * must not already be present, so the v1 and v2 codes of one item count as the same item.
     */
    private void add() {
        try {
            QrPayload item = QrPayload.parse(Ui.str(qrInput));
            BigDecimal price = money(Ui.str(priceInput));
            String identity = item.canonicalIdentity();
            for (int index = 0; index < lines.length(); index++) {
                if (identity.equals(lines.getJSONObject(index).getString("identity"))) {
                    throw new IllegalArgumentException("Oggetto già aggiunto in questa prova");
                }
            }
            // With no metadata title, it falls back to kind and local id, for example books / 17.
            String title = item.title != null && !item.title.isBlank()
                    ? item.title : item.kind + " / " + item.localId;
            lines.put(new JSONObject().put("identity", identity).put("kind", item.kind)
                    .put("title", title).put("price", price.toPlainString()));
            render("QR inserito nella bozza locale. Non sono state modificate giacenze.");
        } catch (Exception exception) {
            // On failure only the status text changes and nothing is re-rendered, so the typed QR
            // and price stay for correction.
            status.setText("Impossibile aggiungere: " + exception.getMessage());
        }
    }

    /**
     * Asks for the camera permission first and returns; onRequestPermissionsResult calls this
     * again once permission is granted. The scan is limited to QR codes and uses the app's own
     * capture activity.
     */
    private void requestScan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        IntentIntegrator scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanner.setCaptureActivity(AlviroQrCaptureActivity.class);
        scanner.setOrientationLocked(false);
        scanner.setPrompt("Inquadra il QR ALVIRO dell'oggetto");
        scanner.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScan();
            } else {
                status.setText("Autorizzazione fotocamera necessaria alla scansione.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null && IntentIntegrator.QR_CODE.equals(result.getFormatName())) {
                // A scan only fills the input; the operator still enters a price and taps add.
                qrInput.setText(result.getContents());
            } else if (result.getContents() != null) {
                status.setText("Formato errato: serve il QR ALVIRO.");
            } else {
                status.setText("Scansione annullata.");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates before asking for confirmation. There must be at least one line, and except for an
     * exchange (Scambio, where paid is fixed at zero) the paid amount must cover the total: with a
     * total of 25.00, 20.00 paid is refused and 30.00 passes.
     */
    private void confirm() {
        if (!AppProfile.allowSalesSandbox(this)) return;
        if (saving) return;
        if (lines.length() == 0) {
            status.setText("Aggiungi almeno un oggetto.");
            return;
        }
        String selected = method.getSelectedItem().toString();
        BigDecimal total = total();
        BigDecimal paid;
        try {
            paid = "Scambio".equals(selected) ? BigDecimal.ZERO : money(Ui.str(paidInput));
            if (!"Scambio".equals(selected) && paid.compareTo(total) < 0) {
                throw new IllegalArgumentException("Il pagamento indicato non copre il totale");
            }
        } catch (Exception exception) {
            status.setText("Controlla il pagamento: " + exception.getMessage());
            return;
        }
        // Copied into an effectively final variable so the dialog lambda can capture it.
        BigDecimal finalPaid = paid;
        new AlertDialog.Builder(this)
                .setTitle("Conferma simulazione")
                .setMessage("Assicurati di aver ricevuto il pagamento prima di salvare.\n\n"
                        + "ATTENZIONE: questa è soltanto una simulazione locale. Non registra una vendita reale né scarica gli oggetti dal magazzino.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Salva solo prova locale", (dialog, which) -> saveTest(selected, finalPaid, total))
                .show();
    }

    /**
     * Repeats the sandbox and saving checks because the dialog can be confirmed after the state
     * has changed; finally resets saving whatever the outcome.
     */
    private void saveTest(String selected, BigDecimal paid, BigDecimal total) {
        if (!AppProfile.allowSalesSandbox(this)) return;
        if (saving) return;
        saving = true;
        try {
            JSONArray events = new JSONArray(SecureStore.get(this, STORE, "events", "[]"));
            // The event stores a copy of lines made by serialising and reparsing, so clearing the
            // draft afterwards does not alter it; created_at is in epoch milliseconds.
            events.put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("created_at", System.currentTimeMillis())
                    .put("payment_method", selected)
                    .put("total", total.toPlainString())
                    .put("paid", paid.toPlainString())
                    .put("test_only", true)
                    .put("event_label", getSharedPreferences("pt_sale_event_alpha", MODE_PRIVATE)
                            .getString("label", ""))
                    .put("items", new JSONArray(lines.toString()))
                    .put("item_count", lines.length()));
            // Il salvataggio deve riuscire e la rilettura deve restituire
            // lo stesso numero di eventi appena scritto.
            if (!SecureStore.put(this, STORE, "events", events.toString())) {
                throw new IllegalStateException("Archivio locale non disponibile");
            }
            if (new JSONArray(SecureStore.get(this, STORE, "events", "[]")).length() != events.length()) {
                throw new IllegalStateException("Verifica salvataggio locale fallita");
            }
            while (lines.length() > 0) lines.remove(lines.length() - 1);
            // The draft is emptied only after both the write and the readback succeed; on any
            // failure it is kept so the operator can retry.
            render("SIMULAZIONE SALVATA SOLO SUL TELEFONO. Nessuna vendita reale registrata.");
        } catch (Exception exception) {
            status.setText("Salvataggio di prova non riuscito: " + exception.getMessage());
        } finally {
            saving = false;
        }
    }
}
