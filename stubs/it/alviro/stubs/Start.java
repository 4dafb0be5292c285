package it.alviro.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.alviro.vendite.dev.AccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a start: the stand-ins up, then the launcher screen opened in Robolectric as
 * the phone opens it, and what it shows printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test public void start() throws Exception {
        DeviceKeystore.install();
        UpdateStorage.start(new java.io.File("stubs/updates"));
        Supabase.start();
        PcGateway.start();
        LoopbackCatalog.start();
        AccessActivity screen = Robolectric.buildActivity(AccessActivity.class).setup().get();
        StringBuilder out = new StringBuilder("\n== " + screen.getTitle() + "\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            String shown = ((TextView) view).getText().toString().replace('\n', ' ');
            out.append(view instanceof Button ? (view.isEnabled() ? "[ " : "[x ") + shown + " ]" : shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
