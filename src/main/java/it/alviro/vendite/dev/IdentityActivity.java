/*
 * Runs a three-panel sign-in wizard. Panel 1 takes email and password, panel 2 takes an
 * Authenticator code and then asks the gateway to confirm PC plus account, and panel 3 resets the
 * password with an emailed code. All three panels sit under one body, and showStep decides which
 * one is visible, whether FLAG_SECURE is set and whether resume is offered. Network calls run on
 * worker threads. Their results come back on the UI thread, which checks the activity is still
 * alive, clears busy and then acts on SupabaseIdentity.localAssurance. The busy flag gates every
 * action, and step decides which status line gets messages.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Wizard sequenziale di autenticazione: il secondo fattore non e' mai visibile
 * fino a quando la prima verifica non viene completata.
 */
public final class IdentityActivity extends BaseActivity {
  /**
   * Root container holding the three panels; showStep also uses it to take focus, scroll to the
   * top and dismiss the keyboard.
   */
  private LinearLayout body;
  private LinearLayout firstScreen;
  private LinearLayout secondScreen;
  private LinearLayout recoveryScreen;
  private EditText emailInput;
  private EditText passwordInput;
  private EditText mfaInput;
  private CheckBox showPassword;
  private CheckBox showMfa;
  private Button loginButton;
  private Button resumeButton;
  private Button mfaButton;
  private Button dualButton;
  private Button verifyButton;
  private Button backButton;
  private Button logoutButton;
  private Button recoverySend;
  private Button recoverySet;
  private TextView firstResult;
  private TextView secondResult;
  private TextView pcResult;
  private TextView stepTwoAccount;
  private EditText recoveryEmail;
  private EditText recoveryOtp;
  private EditText recoveryPass;
  private EditText recoveryConfirm;
  private TextView recoveryResult;
  /**
   * Set for the whole time a network call is in flight; every action method returns early while it
   * is true, so only one request runs at a time.
   */
  private boolean busy = false;
  /**
   * Panel now shown: 1 is credentials, 2 is Authenticator and PC check, 3 is recovery; runAuth and
   * onBackPressed read it to pick where messages go.
   */
  private int step = 1;
  /**
   * Monotonic time of the last recovery email request; 0 means none has been sent in this activity
   * instance.
   */
  private long lastRecoverySentAt = 0L;

  /**
   * Builds every panel up front and hides panels 2 and 3. It then picks the starting panel from
   * the stored assurance level: AAL1 or AAL2 opens panel 2, and anything else opens panel 1.
   * busy(false) is called in both branches only to apply the initial enabled state of the buttons.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    body = Ui.screen(this, "Identità ALVIRO");
    Ui.text(this, body, "Accesso personale guidato · 2 passaggi", 16);
    Ui.text(this, body, "Identità e associazione al PC sono controlli distinti. L'accesso personale non abilita automaticamente le vendite.", 13);

    firstScreen = new LinearLayout(this);
    firstScreen.setOrientation(LinearLayout.VERTICAL);
    body.addView(firstScreen, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    Ui.text(this, firstScreen, "PASSAGGIO 1 DI 2 · EMAIL E PASSWORD", 18);
    Ui.text(this, firstScreen, "Accedi al tuo account ALVIRO. Solo dopo la conferma delle credenziali si aprirà la schermata Authenticator.", 15);

    emailInput = new EditText(this);
    emailInput.setSingleLine(true);
    emailInput.setHint("Email ALVIRO");
    emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    firstScreen.addView(emailInput);
    passwordInput = new EditText(this);
    passwordInput.setSingleLine(true);
    passwordInput.setHint("Password ALVIRO");
    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    firstScreen.addView(passwordInput);
    showPassword = new CheckBox(this);
    showPassword.setText("Mostra password");
    showPassword.setChecked(false);
    // The listener fires only on a real change, so the setChecked(false) calls in showStep and
    // onPause mask the field again.
    showPassword.setOnCheckedChangeListener((v, checked) -> setVisibility(passwordInput, checked));
    firstScreen.addView(showPassword);
    loginButton = Ui.button(this, firstScreen, "Accedi e continua → Authenticator", v -> login());
    firstResult = Ui.text(this, firstScreen, "La verifica della password è il primo passaggio obbligatorio.", 14);
    firstResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    resumeButton = Ui.button(this, firstScreen, "Riprendi accesso esistente", v -> resume());
    resumeButton.setVisibility(View.GONE);
    // The lambda reads recoveryEmail only on click, after onCreate has created it; the trimmed
    // login email is copied so the user need not type it again.
    Ui.button(this, firstScreen, "Password dimenticata? Recupera via email", v -> {
      recoveryEmail.setText(emailInput.getText().toString().trim());
      showStep(3);
    });

    secondScreen = new LinearLayout(this);
    secondScreen.setOrientation(LinearLayout.VERTICAL);
    body.addView(secondScreen, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    secondScreen.setVisibility(View.GONE);
    Ui.text(this, secondScreen, "PASSAGGIO 2 DI 2 · AUTHENTICATOR", 18);
    stepTwoAccount = Ui.text(this, secondScreen, "", 14);
    Ui.text(this, secondScreen, "Email e password già confermate. Inserisci il codice a sei cifre dell'app Authenticator associata a ALVIRO. Dopo la conferma, la verifica PC + account parte automaticamente.", 15);
    mfaInput = new EditText(this);
    mfaInput.setSingleLine(true);
    mfaInput.setHint("Codice Authenticator (6 cifre)");
    mfaInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    secondScreen.addView(mfaInput);
    showMfa = new CheckBox(this);
    showMfa.setText("Mostra codice Authenticator");
    showMfa.setChecked(false);
    showMfa.setOnCheckedChangeListener((v, checked) -> setVisibility(mfaInput, checked));
    secondScreen.addView(showMfa);
    mfaButton = Ui.button(this, secondScreen, "Conferma codice e verifica PC", v -> mfa());
    secondResult = Ui.text(this, secondScreen, "In attesa della verifica Authenticator.", 14);
    secondResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    pcResult = Ui.text(this, secondScreen, "Controllo PC + account: non ancora avviato.", 14);
    pcResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    dualButton = Ui.button(this, secondScreen, "Riprova verifica PC + account", v -> verifyDual());
    // Hidden until an AAL2 session exists; runAuth, mfa and verifyDual show or hide it as the
    // assurance level changes.
    dualButton.setVisibility(View.GONE);
    verifyButton = Ui.button(this, secondScreen, "Rinnova sessione personale", v -> resume());
    backButton = Ui.button(this, secondScreen, "← Torna a email e password", v -> showStep(1));
    logoutButton = Ui.button(this, secondScreen, "Esci da questo dispositivo", v -> logout());
    Ui.button(this, secondScreen, "Authenticator perso? Recupero assistito", v -> new AlertDialog.Builder(this)
      .setTitle("Recupero del secondo fattore")
      .setMessage("Il recupero email della password non disattiva Authenticator. Se hai perso il secondo fattore, richiedi una verifica di identità indipendente all'amministratore ALVIRO. Il ripristino MFA non è automatico e non abilita vendite.")
      .setPositiveButton("Ho capito", null)
      .show());
    Ui.text(this, secondScreen, "La verifica PC + account non concede automaticamente accesso alle collezioni né autorizza vendite: decide il server.", 13);

    recoveryScreen = new LinearLayout(this);
    recoveryScreen.setOrientation(LinearLayout.VERTICAL);
    body.addView(recoveryScreen, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    recoveryScreen.setVisibility(View.GONE);
    Ui.text(this, recoveryScreen, "RECUPERO PASSWORD PERSONALE", 18);
    Ui.text(this, recoveryScreen,
      "Indica l'email registrata. Il codice di recupero arriva solo alla casella verificata. Cambiare password non elimina la verifica Authenticator.", 14);
    recoveryEmail = new EditText(this);
    recoveryEmail.setSingleLine(true);
    recoveryEmail.setHint("Email ALVIRO");
    recoveryEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    recoveryScreen.addView(recoveryEmail);
    recoverySend = Ui.button(this, recoveryScreen, "Invia codice di recupero via email",
      v -> sendRecoveryCode());
    recoveryOtp = new EditText(this);
    recoveryOtp.setSingleLine(true);
    recoveryOtp.setHint("Codice ricevuto per email (6 cifre)");
    recoveryOtp.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    recoveryScreen.addView(recoveryOtp);
    recoveryPass = new EditText(this);
    recoveryPass.setSingleLine(true);
    recoveryPass.setHint("Nuova password (minimo 12 caratteri)");
    recoveryPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    recoveryScreen.addView(recoveryPass);
    recoveryConfirm = new EditText(this);
    recoveryConfirm.setSingleLine(true);
    recoveryConfirm.setHint("Ripeti la nuova password");
    recoveryConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    recoveryScreen.addView(recoveryConfirm);
    recoverySet = Ui.button(this, recoveryScreen, "Verifica codice e imposta nuova password",
      v -> confirmRecovery());
    recoveryResult = Ui.text(this, recoveryScreen,
      "Se hai perso anche Authenticator, rivolgiti all'amministratore. Il recupero email non disabilita MFA.", 14);
    recoveryResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    Ui.button(this, recoveryScreen, "Torna all'accesso", v -> showStep(1));

    // Without configuration, busy(false) leaves every network button disabled, because canWork is
    // false, while back and logout stay enabled. showStep is not called, so panel 1 keeps its
    // default visibility and resume stays hidden.
    if (!SupabaseIdentity.isConfigured()) {
      firstResult.setText("Accesso non configurato: manca la chiave pubblicabile di Supabase per ALVIRO.");
      busy(false);
    } else {
      String assurance = SupabaseIdentity.localAssurance(this);
      // AAL1 means only the password step is done on this device; AAL2 means both factors are
      // done.
      if ("AAL1".equals(assurance) || "AAL2".equals(assurance)) {
        showStep(2);
        secondResult.setText("AAL2".equals(assurance)
          ? "Sessione MFA già presente. Per controllare il PC, usa Riprova verifica PC + account. Puoi anche uscire dall'account da questa schermata."
          : "Email e password già confermate. Completa il passaggio Authenticator.");
        if ("AAL2".equals(assurance)) dualButton.setVisibility(View.VISIBLE);
      } else {
        showStep(1);
        // Other values, such as an empty or unknown level, just show panel 1 with its default
        // message.
        if ("EXPIRED".equals(assurance)) {
          firstResult.setText("La sessione precedente è scaduta: accedi nuovamente con email e password.");
        }
      }
      busy(false);
    }
    // Runs after the starting panel is chosen, so a recovery link can switch to panel 3 over it.
    acceptIfCallback(getIntent());
  }

  /**
   * Ignores any value other than 1, 2 or 3. Both show toggles are unchecked first, which may clear
   * FLAG_SECURE through setVisibility. The flag is then set again for panel 3, so recovery stays
   * protected from screenshots. Leaving panel 3 wipes the recovery code and both new-password
   * fields.
   */
  private void showStep(int wanted) {
    if (wanted != 1 && wanted != 2 && wanted != 3) return;
    step = wanted;
    if (showPassword != null) showPassword.setChecked(false);
    if (showMfa != null) showMfa.setChecked(false);
    firstScreen.setVisibility(wanted == 1 ? View.VISIBLE : View.GONE);
    secondScreen.setVisibility(wanted == 2 ? View.VISIBLE : View.GONE);
    recoveryScreen.setVisibility(wanted == 3 ? View.VISIBLE : View.GONE);
    if (wanted != 3) {
      recoveryOtp.getText().clear();
      recoveryPass.getText().clear();
      recoveryConfirm.getText().clear();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    // Read fresh on each call: on panel 1, resume appears only if a stored AAL1 or AAL2 session
    // exists.
    String assurance = SupabaseIdentity.localAssurance(this);
    resumeButton.setVisibility(wanted == 1 && ("AAL1".equals(assurance) || "AAL2".equals(assurance))
      ? View.VISIBLE : View.GONE);
    if (wanted == 2) {
      String verifiedAssurance = SupabaseIdentity.localAssurance(this);
      stepTwoAccount.setText("AAL2".equals(verifiedAssurance)
        ? "Autenticazione a due fattori già confermata."
        : "Primo passaggio completato: credenziali email e password.");
    }
    if (body != null) {
      body.setFocusableInTouchMode(true);
      body.requestFocus();
      // Ogni passaggio riparte dall'alto della schermata.
      View parent = (View) body.getParent();
      if (parent instanceof ScrollView) {
        // Posted so the scroll happens after layout has applied the new panel visibility.
        body.post(() -> ((ScrollView) parent).scrollTo(0, 0));
      }
      InputMethodManager input = (InputMethodManager)
        getSystemService(INPUT_METHOD_SERVICE);
      if (input != null) input.hideSoftInputFromWindow(body.getWindowToken(), 0);
    }
  }

  private void setVisibility(EditText edit, boolean visible) {
    // getSelectionStart returns -1 when there is no cursor, so it is raised to 0. It is saved
    // because setting a transformation method moves the cursor, and the clamp keeps it within the
    // text length.
    int selection = Math.max(0, edit.getSelectionStart());
    edit.setTransformationMethod(
      visible ? null : PasswordTransformationMethod.getInstance());
    edit.setSelection(Math.min(selection, edit.length()));
    // FLAG_SECURE stays on while either field is shown in clear. For example, password shown with
    // the code masked adds the flag, and both masked clears it.
    if ((showPassword == null || !showPassword.isChecked())
        && (showMfa == null || !showMfa.isChecked())) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  /**
   * Masks both fields before the activity leaves the foreground, so clear text is not left on
   * screen.
   */
  @Override protected void onPause() {
    if (showPassword != null) showPassword.setChecked(false);
    if (showMfa != null) showMfa.setChecked(false);
    super.onPause();
  }

  /**
   * While busy, the press falls through to super, which closes the activity; the pending worker
   * then finds isFinishing true and skips its UI update.
   */
  @Override public void onBackPressed() {
    // Al back del telefono non si cancellano credenziali già confermate.
    if ((step == 2 || step == 3) && !busy) showStep(1);
    else super.onBackPressed();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so a later getIntent returns the newest one.
    setIntent(intent);
    acceptIfCallback(intent);
  }

  /**
   * canWork also needs configuration, while back and logout need only idleness, so they still work
   * when Supabase is not configured.
   */
  private void busy(boolean value) {
    busy = value;
    boolean canWork = !value && SupabaseIdentity.isConfigured();
    loginButton.setEnabled(canWork);
    resumeButton.setEnabled(canWork);
    mfaButton.setEnabled(canWork);
    dualButton.setEnabled(canWork);
    backButton.setEnabled(!value);
    verifyButton.setEnabled(canWork);
    logoutButton.setEnabled(!value);
    recoverySend.setEnabled(canWork);
    recoverySet.setEnabled(canWork);
  }

  /**
   * Runs a sign-in style task off the UI thread. An AuthException message is shown verbatim, while
   * other exceptions get a generic text. A null result means no session. Otherwise the new
   * assurance level decides the outcome: AAL1 opens panel 2, AAL2 starts the PC check, and any
   * other value returns to panel 1 quoting that value.
   */
  private void runAuth(final Task task, final String taskName) {
    if (busy) return;
    busy(true);
    if (step == 1) firstResult.setText("Verifica email e password in corso...");
    else secondResult.setText("Verifica " + taskName + " in corso...");
    new Thread(() -> {
      JSONObject result = null;
      String error = null;
      try {
        result = task.run();
      } catch (Exception problem) {
        error = problem instanceof SupabaseIdentity.AuthException
          ? problem.getMessage() : "Operazione non riuscita.";
      }
      final JSONObject finalResult = result;
      final String finalError = error;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        // busy must be cleared before the AAL2 branch, because verifyDual returns at once while
        // busy is true.
        busy(false);
        if (finalError != null) {
          if (step == 1) firstResult.setText("Passaggio 1 non completato: " + finalError);
          else secondResult.setText("Authenticator non confermato: " + finalError);
          return;
        }
        if (finalResult == null) {
          if (step == 1) firstResult.setText("Nessuna sessione attiva.");
          else secondResult.setText("Nessuna sessione attiva.");
          return;
        }
        String assurance = SupabaseIdentity.localAssurance(this);
        if ("AAL1".equals(assurance)) {
          // La schermata seconda compare solo dopo verifica valida email/password.
          showStep(2);
          secondResult.setText("Email e password confermate. Inserisci il codice Authenticator per terminare l'accesso.");
          pcResult.setText("Il controllo PC inizierà dopo la conferma del codice.");
          dualButton.setVisibility(View.GONE);
        } else if ("AAL2".equals(assurance)) {
          // Secondo passaggio completato: il collegamento dello stesso account
          // al PC parte senza una terza richiesta di codice.
          showStep(2);
          secondResult.setText("Authenticator confermato (aal2). Avvio automatico della verifica PC + account.");
          dualButton.setVisibility(View.VISIBLE);
          verifyDual();
        } else {
          showStep(1);
          firstResult.setText("La sessione non è utilizzabile (" + assurance + "). Ripeti il login.");
        }
      });
    }, "alviro-auth-steps").start();
  }

  /**
   * Lets each caller pass its SupabaseIdentity call as a lambda whose exceptions reach runAuth's
   * catch block.
   */
  private interface Task { JSONObject run() throws Exception; }

  private void sendRecoveryCode() {
    if (busy) return;
    final String email = recoveryEmail.getText().toString().trim();
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      recoveryResult.setText("Inserisci un indirizzo email valido.");
      return;
    }
    final long now = SystemClock.elapsedRealtime();
    // Throttles requests to one per 60000 ms on the monotonic clock. For example, a send at 100000
    // followed by a retry at 130000 gives 30000, which is rejected. The time is kept even when
    // sending fails, so a retry after a failure also waits a minute.
    if (lastRecoverySentAt != 0L && now - lastRecoverySentAt < 60_000L) {
      recoveryResult.setText("Attendi almeno un minuto prima di un nuovo invio.");
      return;
    }
    // Il timer e lo stato occupato partono prima della rete, impedendo due
    // richieste concorrenti causate da pressioni ravvicinate del pulsante.
    lastRecoverySentAt = now;
    busy(true);
    recoveryResult.setText("Richiesta di recupero in corso...");
    new Thread(() -> {
      boolean requested = false;
      try {
        // Una risposta positiva non significa che l'email esista: evita
        // l'enumerazione degli account. Le eccezioni restano anch'esse silenziose.
        SupabaseIdentity.requestPasswordRecovery(email);
        requested = true;
      } catch (Exception ignored) {
      }
      final boolean finalRequested = requested;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        busy(false);
        recoveryResult.setText(finalRequested
          ? "Se l'indirizzo è registrato, riceverai un codice via email. Inseriscilo insieme alla nuova password. Non condividere il codice con nessuno."
          : "Invio non confermato: controlla la connessione e riprova dopo almeno un minuto. Nessun account è stato modificato.");
      });
    }, "pt-recovery-email").start();
  }

  /**
   * Reads all four fields, then clears the three secret ones before any check, so each attempt
   * needs them typed again. The mismatch check comes first. Then the email, a code of 6 to 8
   * digits and a password of 12 to 128 characters with at least one ASCII letter and one digit are
   * required; (?s) lets the patterns match across line breaks. For example, abcdefghijk1 passes.
   */
  private void confirmRecovery() {
    if (busy) return;
    final String email = recoveryEmail.getText().toString().trim();
    final String otp = recoveryOtp.getText().toString().trim();
    final String password = recoveryPass.getText().toString();
    final String confirm = recoveryConfirm.getText().toString();
    // Le credenziali del flusso non restano nelle caselle anche in caso di
    // errore: l'utente le re-immette solo per il singolo tentativo.
    recoveryOtp.getText().clear();
    recoveryPass.getText().clear();
    recoveryConfirm.getText().clear();
    if (!password.equals(confirm)) {
      recoveryResult.setText("Le due password non coincidono.");
      return;
    }
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !otp.matches("[0-9]{6,8}")
        || password.length() < 12 || password.length() > 128
        || !password.matches("(?s).*[A-Za-z].*") || !password.matches("(?s).*\\d.*")) {
      recoveryResult.setText("Codice di 6-8 cifre e password di 12-128 caratteri con lettere e numeri obbligatori.");
      return;
    }
    busy(true);
    recoveryResult.setText("Verifica del codice e aggiornamento password in corso...");
    new Thread(() -> {
      String error = null;
      try {
        // Server detail is hidden: any AuthException becomes one fixed message about an invalid or
        // expired code.
        SupabaseIdentity.resetPasswordWithCode(this, email, otp, password);
      } catch (SupabaseIdentity.AuthException problem) {
        error = "Codice non valido, scaduto o richiesta non completata. Richiedi un nuovo codice se necessario.";
      } catch (Exception problem) {
        error = "Recupero non riuscito.";
      }
      final String finalError = error;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        busy(false);
        if (finalError != null) {
          recoveryResult.setText(finalError);
        } else {
          // Prefills the login email; showStep(1) also wipes recovery fields and drops
          // FLAG_SECURE.
          emailInput.setText(email);
          showStep(1);
          firstResult.setText("Password personale aggiornata. Accedi con la nuova password e completa Authenticator. Nessuna autorizzazione commerciale è stata concessa.");
        }
      });
    }, "pt-recovery-reset").start();
  }

  private void login() {
    if (busy) return;
    String email = emailInput.getText().toString().trim();
    String password = passwordInput.getText().toString();
    // The password is cleared before validation, so even a rejected attempt with an empty email
    // wipes it.
    passwordInput.getText().clear();
    if (email.isEmpty() || password.isEmpty()) {
      firstResult.setText("Inserisci email e password: la schermata Authenticator si aprirà dopo l'accesso.");
      return;
    }
    runAuth(() -> SupabaseIdentity.signIn(this, email, password), "email e password");
  }
  /**
   * Asks SupabaseIdentity to check the stored session; runAuth then routes the result by assurance
   * level, as for login.
   */
  private void resume() { runAuth(() -> SupabaseIdentity.verifySession(this), "sessione"); }

  /**
   * An existing AAL2 session skips the code and goes straight to the PC check. A level other than
   * AAL1 sends the user back to panel 1. Otherwise exactly six digits are required, and the field
   * is cleared before the check, so a rejected code must be typed again.
   */
  private void mfa() {
    if (busy) return;
    String currentAssurance = SupabaseIdentity.localAssurance(this);
    if ("AAL2".equals(currentAssurance)) {
      secondResult.setText("Authenticator già confermato (aal2). Verifico il collegamento con il PC.");
      dualButton.setVisibility(View.VISIBLE);
      verifyDual();
      return;
    }
    if (!"AAL1".equals(currentAssurance)) {
      showStep(1);
      firstResult.setText("La sessione iniziale manca o è scaduta. Accedi con email e password prima di inserire altri codici.");
      return;
    }
    String code = mfaInput.getText().toString().trim();
    mfaInput.getText().clear();
    if (!code.matches("[0-9]{6}")) {
      secondResult.setText("Inserisci sei cifre dall'app Authenticator. Non è stata inviata alcuna verifica.");
      return;
    }
    runAuth(() -> SupabaseIdentity.verifyMfa(this, code), "Authenticator");
  }

  /**
   * Runs only with an AAL2 session. It posts an empty JSON body to the gateway's personal context
   * path, and errors are sorted by substrings of the problem text. Success needs identity_verified
   * true and aal exactly the lowercase string aal2. Missing fields default to false or an empty
   * string, so an incomplete reply is treated as not confirmed.
   */
  private void verifyDual() {
    if (busy) return;
    // Non avvia mai un secondo ciclo Authenticator: usa solo una sessione
    // aal2 ottenuta dopo la verifica completa appena eseguita.
    if (!"AAL2".equals(SupabaseIdentity.localAssurance(this))) {
      dualButton.setVisibility(View.GONE);
      pcResult.setText("Verifica PC non avviata: prima completa email/password e Authenticator.");
      return;
    }
    busy(true);
    dualButton.setVisibility(View.VISIBLE);
    pcResult.setText("Verifica automatica PC + account in corso...");
    GatewayClient.post(this, "/auth/personal/context", new JSONObject(), (data, problem) -> {
      if (isFinishing() || isDestroyed()) return;
      busy(false);
      if (problem != null) {
        if (problem.contains("Associa prima")) {
          pcResult.setText("PC non associato: effettua il pairing QR e riprova.");
        } else if (problem.contains("HTTP 403") || problem.contains("Accesso personale")) {
          pcResult.setText("Il server ha rifiutato PC + account. MFA è stata completata sul telefono, ma il pairing o la sessione server non sono confermati. Puoi riprovare questo controllo.");
        } else {
          pcResult.setText("Verifica PC non riuscita: " + problem + ". Puoi riprovare senza reinserire un codice.");
        }
        return;
      }
      // Solo identity_verified con aal2 confermati dal server completano l'accesso.
      if (data == null || !data.optBoolean("identity_verified", false)
          || !"aal2".equals(data.optString("aal", ""))) {
        pcResult.setText("PC non ha confermato la doppia identità. Nessuna autorizzazione concessa.");
        return;
      }
      completeAndReturn();
    });
  }

  /**
   * Wipes the secret fields and masks them before leaving.
   */
  private void completeAndReturn() {
    passwordInput.getText().clear();
    mfaInput.getText().clear();
    if (showPassword != null) showPassword.setChecked(false);
    if (showMfa != null) showMfa.setChecked(false);
    Ui.msg(this, "Identità ALVIRO verificata. Accesso completato.");
    // Se non c'è altra schermata sotto, riapre la schermata di accesso principale.
    if (isTaskRoot()) {
      Intent main = new Intent(this, AccessActivity.class);
      main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(main);
    }
    finish();
  }

  /**
   * signOut's boolean picks between the "server closed" and "local only" messages; the email field
   * is cleared too, so the next sign-in starts empty.
   */
  private void logout() {
    if (busy) return;
    busy(true);
    passwordInput.getText().clear();
    mfaInput.getText().clear();
    secondResult.setText("Chiusura della sessione...");
    new Thread(() -> {
      boolean revoked = SupabaseIdentity.signOut(this);
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        busy(false);
        showStep(1);
        emailInput.getText().clear();
        firstResult.setText(revoked
          ? "Sessione locale e server chiuse. Ora accedi con email e password."
          : "Sessione locale eliminata. La revoca server non è confermata.");
        pcResult.setText("Controllo PC non avviato.");
        dualButton.setVisibility(View.GONE);
      });
    }, "alviro-auth-logout").start();
  }

  /**
   * Clears the intent data before acting, so a later call with the same intent, such as onCreate
   * reading getIntent, does not process the link again. A link with type=recovery only opens panel
   * 3 and makes no network call. Any other link goes through runAuth, and the resulting assurance
   * level decides the next panel as for login.
   */
  private void acceptIfCallback(Intent intent) {
    if (intent == null) return;
    final Uri uri = intent.getData();
    if (uri == null) return;
    // Il dato viene consumato subito per non rielaborarlo una seconda volta.
    intent.setData(null);
    if ("recovery".equals(uri.getQueryParameter("type"))) {
      showStep(3);
      recoveryResult.setText("Per reimpostare la password usa il codice monouso contenuto nell'email ALVIRO. Se il messaggio contiene solo un link, richiedi un'email con codice: la configurazione del modello email del servizio deve includerlo.");
      return;
    }
    // Invito/recupero non equivalgono alla verifica del secondo fattore:
    // dopo il token resta obbligatorio l'Authenticator.
    runAuth(() -> SupabaseIdentity.acceptCallback(this, uri), "invito");
  }
}
