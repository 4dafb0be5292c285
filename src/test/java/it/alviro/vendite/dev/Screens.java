package it.alviro.vendite.dev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.alviro.stubs.DeviceKeystore;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens the way a user does: reads what is shown, types, taps. */
final class Screens {
    private Screens() {}

    static <T extends Activity> T open(Class<T> screen) { return open(screen, null); }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        DeviceKeystore.install();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is queued on the main thread, answers from worker threads included. */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier condition) {
        // Counted in sleeps, not read from the clock: with instrumentedPackages (the Owner role)
        // Robolectric fakes System.currentTimeMillis here, and that clock stands still.
        for (int waited = 0; ; waited += 20) {
            idle();
            if (condition.getAsBoolean()) return;
            if (waited > 20_000) fail("Timed out waiting for the screen");
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Waits until no thread of this name is left, then runs the answers that they posted. */
    static void waitForThreads(String name) {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)));
        idle();
    }

    static void waitForText(Activity activity, String text) {
        waitFor(() -> text(activity).contains(text));
    }

    /** Every text shown on the screen, one view a line. */
    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText)) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first visible view whose text (or, for a field, its hint) starts with the given words. */
    @SuppressWarnings("unchecked")
    static <V extends TextView> V find(Activity activity, String start) {
        V found = (V) find(activity.getWindow().getDecorView(), start);
        assertNotNull("Not on screen: " + start + "\n" + text(activity), found);
        return found;
    }

    private static TextView find(View view, String start) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence shown = view instanceof EditText ? t.getHint() : t.getText();
            if (shown != null && shown.toString().startsWith(start)) return t;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView hit = find(group.getChildAt(i), start);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static void tap(Activity activity, String label) {
        TextView button = find(activity, label);
        if (!button.isEnabled()) fail("Disabled: " + label);
        button.performClick();
        idle();
    }

    static void type(Activity activity, String hint, String value) {
        EditText field = find(activity, hint);
        field.setText(value);
    }

    static void has(Activity activity, String... texts) {
        String shown = text(activity);
        for (String t : texts) assertTrue(t + " not in\n" + shown, shown.contains(t));
    }

    /** Presses a button of the latest dialog, and runs what it does. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The latest dialog, as "title: message". */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** The screen that the last tap opened, or null. */
    static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }
}
