/*
 * Builds a help screen whose text depends on the profile AppProfile reports: owners get setup,
 * sales, scanner, agenda and credential notes plus a button for a bundled guide, while assistants
 * and all other profiles get one short notice. Every profile then gets buttons to open settings or
 * close the screen.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class HelpActivity extends BaseActivity {
  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    LinearLayout c = Ui.screen(this, "Guida ALVIRO");
    Ui.text(this, c, "Profilo: " + AppProfile.displayName(), 16);

    // The owner check runs first, so a profile for which both checks hold sees the owner text.
    if (AppProfile.isOwner()) {
      Ui.text(this, c, "PRIMO ACCESSO: 1. Avvia ALVIRO sul PC. 2. Impostazioni > Associa PC e scansiona il QR temporaneo. 3. Conferma OWNER su Windows. 4. Scegli TEST oppure OPERATIVA.", 14);
      Ui.text(this, c, "VENDITE: in OPERATIVA controlla il QR, la disponibilità, il pagamento ricevuto e il GATE firmato. La scadenza corrente è 30/11/2026 alle 23:59; il rinnovo richiede conferma sul PC durante la finestra prevista.", 14);
      Ui.text(this, c, "SCANNER: 'Scansiona QR' usa la fotocamera per QR quadrati ALVIRO. 'Scansiona codice a barre' serve per EAN/ISBN del produttore: sono lettori diversi.", 14);
      Ui.text(this, c, "AGENDA: puoi inserire eventi e importare file ICS. Email, calendario e chat sono analizzati dall'IA locale su Windows solo dopo la configurazione delle esportazioni consentite. NEWS: filtro città/provincia/regione/nazione scelto su Windows; l'AI web esterna richiede API key e consenso ai costi.", 14);
      Ui.text(this, c, "CREDENZIALI: API key Discogs/TMDb/RAWG, Supabase, Tailscale, eventuali Google/Microsoft/Meta e OpenAI non sono fornite da ALVIRO. Configurale sul PC, mai nell'Android.", 14);
      Ui.button(this, c, "Leggi la guida Android completa (offline)", v -> showFullGuide());
    } else if (AppProfile.isAssistant()) {
      Ui.text(this, c, "Assistente: simulazioni e operazioni autorizzate dal titolare. La modalità Owner e i dati riservati non sono accessibili tramite il menu.", 15);
    } else {
      Ui.text(this, c, "Consumer: area pubblica in preparazione. Nessun accesso alle vendite o all'Agenda privata Owner.", 15);
    }

    // These buttons sit outside the branches, so they appear for every profile.
    Ui.button(this, c, "Apri Impostazioni", v -> startActivity(new Intent(this, SettingsActivity.class)));
    Ui.button(this, c, "Torna alla Home", v -> finish());
  }

  private void showFullGuide() {
    try (InputStream in = getAssets().open("guida_alviro_android.md")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
      // The cap is checked before writing. A read that would push the total past 180,000 bytes
      // throws, and the catch below then shows the fallback message instead of a truncated guide.
      while ((read = in.read(buffer)) != -1) { if (out.size() + read > 180_000) throw new IllegalArgumentException("Guida troppo grande"); out.write(buffer, 0, read); }
      // Decoding happens once, after all bytes are collected, so multi-byte UTF-8 characters split
      // across 8192-byte reads stay intact. "## " is replaced before "# ", because the reverse
      // order would turn "## Title" into "#" plus a newline and "Title".
      String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("**", "").replace("## ", "\n").replace("# ", "\n");
      ScrollView scroll = new ScrollView(this); TextView tv = new TextView(this); int pad = Ui.dp(this, 18);
      tv.setPadding(pad, pad, pad, pad); tv.setText(text); tv.setTextSize(15); tv.setTextIsSelectable(true); scroll.addView(tv);
      // A null listener on the positive button only dismisses the dialog.
      new AlertDialog.Builder(this).setTitle("ALVIRO · Guida Android Owner").setView(scroll).setPositiveButton("Chiudi", null).show();
    } catch (Exception exc) { Ui.msg(this, "Guida offline non leggibile: consulta la guida sul PC."); }
  }
}
