/*
 * Checks the frame that Ui.screen gives every screen. The title appears once. The back arrow and
 * system back share one overridable action, which is dropped when a new page is built. The gear
 * opens Settings except from Settings itself. Ui.msg shows toasts from background threads and from
 * finishing screens. A second test files a report through Segnala and checks that it is queued
 * encrypted in shared preferences, with first doing a depth-first search for the first view of a
 * given type.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the frame every screen shares (Ui.screen): title, back, gear, Segnala, banner, Toasts. */
@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
    /**
     * Finds the arrow by content description and requires exactly one match, so a duplicated arrow
     * in the frame fails here.
     */
    private static View arrow(Activity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Indietro", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test public void titleBackGearAndToasts() throws Exception {
        DiscountsActivity screen = Screens.open(DiscountsActivity.class);
        assertEquals("Sconti", screen.getTitle().toString());
        assertTrue(Screens.text(screen).startsWith("Sconti\n"));
        // Counting exact "Sconti" lines catches a title drawn both in the bar and again in the
        // content.
        assertEquals("the title shows once", 1, Collections.frequency(Arrays.asList(Screens.text(screen).split("\n")), "Sconti"));
        assertNull("no mode banner for the Assistant", screen.getWindow().getDecorView().findViewWithTag("alviro_mode_banner"));

        // The AtomicInteger lets the lambda count calls. Both the arrow and onBackPressed must
        // reach the custom action, giving 2, and neither may finish the activity.
        AtomicInteger backs = new AtomicInteger();
        Ui.setBackAction(screen, v -> backs.incrementAndGet());
        arrow(screen).performClick();
        screen.onBackPressed();
        assertEquals(2, backs.get());
        assertFalse(screen.isFinishing());
        // With the action gone, navigateBack reports false and the arrow falls back to finishing
        // the activity.
        Ui.screen(screen, "Altra pagina");                       // a new page forgets the old action
        assertFalse(Ui.navigateBack(screen));
        arrow(screen).performClick();
        assertTrue(screen.isFinishing());
        DiscountsActivity other = Screens.open(DiscountsActivity.class);
        other.onBackPressed();
        assertTrue(other.isFinishing());

        HelpActivity help = Screens.open(HelpActivity.class);
        Screens.tap(help, "⚙");
        assertEquals(SettingsActivity.class.getName(), Screens.started(help).getComponent().getClassName());
        SettingsActivity settings = Screens.open(SettingsActivity.class);
        Screens.tap(settings, "⚙");
        // started yields null here, so the gear on Settings launches nothing.
        assertNull("the gear does not reopen Settings", Screens.started(settings));
        Button gear = Screens.find(settings, "⚙");
        LinearLayout bar = (LinearLayout) gear.getParent();
        // The bar holds three children, with the gear in the middle slot.
        assertEquals(3, bar.getChildCount());
        assertEquals(gear, bar.getChildAt(1));

        // The toast is requested from another thread; join, then idle, lets the main looper run it
        // before the text is read.
        Thread worker = new Thread(() -> Ui.msg(settings, "Dal lavoro in background"));
        worker.start();
        worker.join();
        Screens.idle();
        assertEquals("Dal lavoro in background", ShadowToast.getTextOfLatestToast());
        settings.finish();
        // A finishing activity still shows the message as a toast.
        Ui.msg(settings, "Anche in chiusura");
        assertEquals("Anche in chiusura", ShadowToast.getTextOfLatestToast());
    }

    @Test public void segnalaQueuesAnEncryptedReport() throws Exception {
        SalesHistoryActivity screen = Screens.open(SalesHistoryActivity.class);
        assertEquals(0, Feedback.pending(screen));
        Screens.tap(screen, "Segnala");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Segnala", shadowOf(dialog).getTitle().toString());
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Send stays disabled until the text holds non-blank content, so whitespace alone keeps it
        // off.
        assertFalse(send.isEnabled());
        EditText text = first(dialog.getWindow().getDecorView(), EditText.class);
        text.setText("   ");
        assertFalse(send.isEnabled());
        text.setText("Il totale non si aggiorna");
        first(dialog.getWindow().getDecorView(), RadioGroup.class).check(7002);   // "Miglioramento"
        send.performClick();
        Screens.idle();
        // Success opens a new dialog titled with the saved message and closes the Segnala dialog.
        assertEquals("Segnalazione salvata", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(dialog.isShowing());
        Feedback.flush(screen);                                 // an Assistant has no PC: it stays queued
        assertEquals(1, Feedback.pending(screen));
        // The stored value must start with enc1: and must not contain report words in plain text.
        // SecureStore.get on the same file and key yields a JSON array whose first object carries
        // type, text, screen name and app label.
        String raw = screen.getSharedPreferences("pt_feedback_queue", 0).getString("events", "");
        assertTrue(raw.startsWith("enc1:") && !raw.contains("totale"));
        JSONObject report = new JSONArray(SecureStore.get(screen, "pt_feedback_queue", "events", "")).getJSONObject(0);
        assertEquals("miglioramento|Il totale non si aggiorna|Storico vendite|ALVIRO Android 0.3.37 (53)",
                report.getString("p_tipo") + "|" + report.getString("p_testo") + "|" + report.getString("p_schermata") + "|" + report.getString("p_app"));
    }

    /**
     * Pre-order search: it returns the view itself if it matches, otherwise the first match among
     * the children in index order, or null when nothing matches.
     */
    static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V hit = first(((ViewGroup) view).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
