/*
 * Exercises the account screen the way a new user would, against a local Supabase service reset
 * before and after every test. Small helpers type into fields by their label and tap buttons:
 * email plus password, then the six-digit Authenticator code, with a wait for each asynchronous
 * reply before the next step. Codes are computed here from the seeded base32 secret with an RFC
 * 6238 generator. Mailed codes and links are read from files the service writes to its mailbox
 * folder. Invite links are followed without redirects, so the 303 Location can be handed to the
 * activity as an ACTION_VIEW intent.
 */
package it.alviro.vendite.dev;

import static it.alviro.vendite.dev.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import it.alviro.stubs.Supabase;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the account screen against the Supabase stand-in, as a new user taps it. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    // As in stubs/supabase-seed.json: email, the password the user knows, the secret in their Authenticator.
    static final String ANNA = "anna.ferri@alviro.test", ANNA_PW = "Girasole-2024", ANNA_TOTP = "7BHCWKX5P3PJTU534Y23FBHBD3BPKKDZ";
    private static final String LUCA = "luca.conti@alviro.test";

    @Before @After public void seed() { Supabase.start(); Supabase.reset(); }

    @Test public void placeholderKeyKeepsAccountNotConfigured() {
        // With both properties cleared, the screen must report the missing key and keep every
        // button that would reach the server disabled.
        System.clearProperty("alviro.supabase.url");
        System.clearProperty("alviro.supabase.key");
        try {
            IdentityActivity s = open(IdentityActivity.class);
            has(s, "Accesso non configurato: manca la chiave pubblicabile di Supabase per ALVIRO.");
            assertFalse(find(s, "Accedi e continua").isEnabled());
            tap(s, "Password dimenticata?");
            assertFalse(find(s, "Invia codice di recupero").isEnabled());
            assertFalse(find(s, "Verifica codice e imposta").isEnabled());
        } finally { Supabase.start(); }
    }

    @Test public void signInRefusesWrongPasswordAndCodeThenPcCheckRefusesAssistant() {
        IdentityActivity s = open(IdentityActivity.class);
        password(s, ANNA, "Girasole-2023");
        waitForText(s, "Passaggio 1 non completato: Email o password non corretti.");
        password(s, ANNA, ANNA_PW);
        waitForText(s, "Email e password confermate. Inserisci il codice Authenticator");
        code(s, "12345");
        has(s, "Inserisci sei cifre dall'app Authenticator. Non è stata inviata alcuna verifica.");
        // Shifting 300 s back moves the counter ten 30 s steps earlier, so this is a well-formed
        // code that the server refuses.
        code(s, totp(ANNA_TOTP, -300));
        waitForText(s, "Authenticator non confermato: Codice Authenticator non valido.");
        code(s, totp(ANNA_TOTP));
        waitForText(s, "Verifica PC non riuscita: Gateway non autorizzato per profilo o ambiente.");
    }

    @Test public void storedSessionResumesThroughRefreshLogsOutAndExpires() {
        Supabase.tokenLifetime(20); // inside the app's 30 s margin: each call refreshes the token first
        signIn(new String[] {ANNA, ANNA_PW, ANNA_TOTP});
        IdentityActivity again = open(IdentityActivity.class);
        has(again, "Sessione MFA già presente.");
        tap(again, "Rinnova sessione personale");
        waitForText(again, "Verifica PC non riuscita: Gateway non autorizzato");
        tap(again, "Esci da questo dispositivo");
        waitForText(again, "Sessione locale e server chiuse. Ora accedi con email e password.");

        Supabase.tokenLifetime(2);
        IdentityActivity s = open(IdentityActivity.class);
        password(s, ANNA, ANNA_PW);
        // A 2 s token lapses before the Authenticator step, so the local assurance turns EXPIRED,
        // and a freshly opened screen reports it.
        waitFor(() -> "EXPIRED".equals(SupabaseIdentity.localAssurance(s)));
        has(open(IdentityActivity.class), "La sessione precedente è scaduta: accedi nuovamente con email e password.");
    }

    @Test public void passwordRecoveryByMailedCode() throws Exception {
        IdentityActivity s = open(IdentityActivity.class);
        tap(s, "Password dimenticata?");
        type(s, "Email ALVIRO", "luca.conti@alviro");
        tap(s, "Invia codice");
        has(s, "Inserisci un indirizzo email valido.");
        type(s, "Email ALVIRO", LUCA);
        tap(s, "Invia codice");
        waitForText(s, "Se l'indirizzo è registrato, riceverai un codice via email.");
        // A second send straight after the first must be throttled by the one-minute rule.
        tap(s, "Invia codice");
        has(s, "Attendi almeno un minuto prima di un nuovo invio.");

        // The six-digit code is taken from the recovery mail's text, for the checks below to
        // reuse.
        String code = mailed(LUCA, "recupero è (\\d{6})"), pw = "Nuova-password-7";
        newPassword(s, code, pw, "Nuova-password-8");
        has(s, "Le due password non coincidono.");
        newPassword(s, code, "SoloLettereQui", "SoloLettereQui");
        has(s, "Codice di 6-8 cifre e password di 12-128 caratteri con lettere e numeri obbligatori.");
        // Picks a code that surely differs from the mailed one: if the mail held 000000, 111111 is
        // sent instead.
        newPassword(s, code.equals("000000") ? "111111" : "000000", pw, pw);
        waitForText(s, "Codice non valido, scaduto o richiesta non completata.");
        newPassword(s, code, pw, pw);
        waitForText(s, "Password personale aggiornata. Accedi con la nuova password");
        password(s, LUCA, "Tramonto-2023");
        waitForText(s, "Email o password non corretti.");
        password(s, LUCA, pw);
        waitForText(s, "Inserisci il codice Authenticator per terminare l'accesso.");
    }

    @Test public void inviteLinkWorksOnceAndRecoveryLinkOpensRecovery() throws Exception {
        Supabase.invite("nuovo.socio@alviro.test");
        String link = mailed("nuovo.socio@alviro.test", "(http\\S+)");
        // The same link is followed twice. The first redirect carries a usable session; the second
        // arrives after the invite was used, and its callback must be refused.
        Uri session = browse(link), used = browse(link);
        IdentityActivity refused = open(IdentityActivity.class, new Intent(Intent.ACTION_VIEW, used));
        waitForText(refused, "Passaggio 1 non completato: Link di invito non valido o scaduto.");
        IdentityActivity s = open(IdentityActivity.class, new Intent(Intent.ACTION_VIEW, session));
        waitForText(s, "Email e password confermate. Inserisci il codice Authenticator");
        code(s, "123456");
        // The invited account has no Authenticator enrolled, so any code ends in this message.
        waitForText(s, "Authenticator non associato a questo account: rivolgiti all'amministratore.");
        has(open(IdentityActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("alviro://auth/callback?type=recovery"))),
                "Per reimpostare la password usa il codice monouso");
    }

    // ---- What the user does ----

    static void password(IdentityActivity s, String email, String password) {
        type(s, "Email ALVIRO", email);
        type(s, "Password ALVIRO", password);
        tap(s, "Accedi e continua");
    }

    static void code(IdentityActivity s, String code) {
        type(s, "Codice Authenticator", code);
        tap(s, "Conferma codice e verifica PC");
    }

    /** Email, password and the Authenticator code {email, password, secret}: aal2. A previous user logs out first. */
    static void signIn(String[] user) {
        IdentityActivity s = open(IdentityActivity.class);
        // A stored session opens the screen at step 2, so it is logged out first to get back to
        // the email and password form.
        if (text(s).contains("PASSAGGIO 2 DI 2")) {
            tap(s, "Esci da questo dispositivo");
            waitForText(s, "Ora accedi con email e password.");
        }
        password(s, user[0], user[1]);
        waitForText(s, "Inserisci il codice Authenticator per terminare");
        code(s, totp(user[2]));
        waitForText(s, "Autenticazione a due fattori già confermata.");
    }

    private static void newPassword(IdentityActivity s, String code, String password, String again) {
        type(s, "Codice ricevuto per email", code);
        type(s, "Nuova password", password);
        type(s, "Ripeti la nuova password", again);
        tap(s, "Verifica codice e imposta");
    }

    private static String mailed(String email, String pattern) throws Exception {
        // The mailbox holds one UTF-8 file per address, named after the email plus ".txt". The
        // first match of the pattern's group 1 is returned, and the whole mail becomes the failure
        // message when nothing matches.
        String mail = new String(Files.readAllBytes(Supabase.MAILBOX.resolve(email + ".txt")), "UTF-8");
        Matcher m = Pattern.compile(pattern).matcher(mail);
        assertTrue(mail, m.find());
        return m.group(1);
    }

    /** The browser opens the mailed link; the service sends it on to the app. */
    private static Uri browse(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 303 Location, which points at the app, can be read
        // instead of opened.
        c.setInstanceFollowRedirects(false);
        assertEquals(303, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** The Authenticator's code now, on the real clock (Robolectric's clock stands still in the Owner role's sandbox). */
    static String totp(String base32) { return totp(base32, Instant.now().getEpochSecond() - System.currentTimeMillis() / 1000); }

    /** RFC 6238 (HMAC-SHA1, 30 s, 6 digits) at System.currentTimeMillis() plus shift seconds. */
    static String totp(String base32, long shift) {
        try {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            // Base32 decoding: each character adds 5 bits to the buffer. Once 8 or more are held,
            // the top byte is written and only the leftover low bits are kept. For example, two
            // characters give 10 bits: one byte is written and 2 bits remain. A 32-character
            // secret yields exactly 20 bytes.
            int buffer = 0, bits = 0;
            for (char c : base32.toCharArray()) {
                buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
                if ((bits += 5) >= 8) { key.write(buffer >> (bits -= 8)); buffer &= (1 << bits) - 1; }
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            // The counter is the 8-byte big-endian count of 30 s steps. The one-argument overload
            // passes Instant.now() minus currentTimeMillis as the shift, so the sum is the real
            // time. For example, with 1000 and 1600 seconds, the shift is 600 and the step is 1600
            // / 30 = 53.
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong((System.currentTimeMillis() / 1000 + shift) / 30).array());
            // Dynamic truncation: the low 4 bits of the last HMAC byte give an offset from 0 to
            // 15. The 4 bytes there, with the sign bit cleared, are reduced modulo 1 000 000 and
            // zero-padded to six digits.
            return String.format("%06d", (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % 1_000_000);
        } catch (Exception e) { throw new AssertionError(e); }
    }
}
