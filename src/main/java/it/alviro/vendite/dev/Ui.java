package it.alviro.vendite.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Plain-view helpers shared by every screen: page frame (top bar, Owner banner, scrolling body,
 * bottom bar), basic widgets, toasts and the per-activity back action.
 */
public final class Ui {
    private static final String BANNER_TAG = "alviro_mode_banner";
    /** Back action of the page currently shown by each activity; weak keys never leak activities. */
    private static final Map<Activity, View.OnClickListener> BACK = new WeakHashMap<>();

    private Ui() {}

    static int dp(Activity a, int value) {
        return (int) (a.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Builds the page and sets it as content view. Returns the vertical layout inside the
     * ScrollView, to which callers add their views. Forgets the back action of the previous page.
     */
    public static LinearLayout screen(final Activity activity, final String title) {
        BACK.remove(activity);
        activity.setTitle(title);
        int pad = dp(activity, 16);

        LinearLayout outer = new LinearLayout(activity);
        outer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(activity, 4), dp(activity, 4), pad, dp(activity, 4));
        ImageButton arrow = new ImageButton(activity);
        arrow.setImageResource(R.drawable.alviro_back_arrow);
        arrow.setContentDescription("Indietro");
        arrow.setBackgroundColor(Color.TRANSPARENT);
        arrow.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        arrow.setOnClickListener(v -> {
            View.OnClickListener action = BACK.get(activity);
            if (action != null) action.onClick(v); else activity.finish();
        });
        top.addView(arrow, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(20);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(dp(activity, 8), 0, 0, 0);
        top.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        outer.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (AppProfile.isOwner()) {
            TextView banner = new TextView(activity);
            banner.setTag(BANNER_TAG);
            banner.setText(AppProfile.banner(activity));
            banner.setTextSize(13);
            banner.setTypeface(Typeface.DEFAULT_BOLD);
            banner.setGravity(Gravity.CENTER);
            banner.setPadding(pad, dp(activity, 6), pad, dp(activity, 6));
            outer.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ScrollView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        outer.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Bottom bar in three equal thirds: empty, gear (exact centre), Segnala.
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
        bottom.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        Button gear = new Button(activity);
        gear.setText("⚙");
        gear.setTextSize(22);
        gear.setContentDescription("Impostazioni");
        gear.setOnClickListener(v -> {
            if (!(activity instanceof SettingsActivity))
                activity.startActivity(new Intent(activity, SettingsActivity.class));
        });
        bottom.addView(gear, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Button report = new Button(activity);
        report.setText("Segnala");
        report.setAllCaps(false);
        report.setOnClickListener(v -> Feedback.show(activity, title));
        bottom.addView(report, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        outer.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        activity.setContentView(outer);
        return content;
    }

    /** Registers the action of the back arrow and of system back for the current page. */
    public static void setBackAction(Activity activity, View.OnClickListener action) {
        BACK.put(activity, action);
    }

    /** System back: runs the registered action (with a null view) and returns true, else false. */
    public static boolean navigateBack(Activity activity) {
        View.OnClickListener action = BACK.get(activity);
        if (action == null) return false;
        action.onClick(null);
        return true;
    }

    /** Forgets everything registered for the activity; called from onDestroy. */
    public static void release(Activity activity) {
        BACK.remove(activity);
    }

    /** Called from onResume: refreshes the mode banner. */
    public static void refreshOwnerMode(Activity activity) {
        View decor = activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
        View banner = decor == null ? null : decor.findViewWithTag(BANNER_TAG);
        if (banner instanceof TextView) ((TextView) banner).setText(AppProfile.banner(activity));
    }

    /** Owner only: asks for confirmation, then switches TEST <-> OPERATIVA and recreates. */
    public static void requestOwnerModeSwitch(final Activity activity) {
        if (!AppProfile.isOwner()) return;
        final String target = AppProfile.isTest(activity) ? AppProfile.OPERATIVE : AppProfile.TEST;
        String label = AppProfile.TEST.equals(target) ? "TEST" : "OPERATIVA";
        new AlertDialog.Builder(activity)
                .setTitle("Cambio modalità")
                .setMessage("Passare alla modalità " + label + "? I dati non vengono trasferiti tra TEST e OPERATIVA.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Conferma", (d, w) -> {
                    if (AppProfile.setOwnerMode(activity, target)) activity.recreate();
                    else msg(activity, "Cambio modalità non riuscito.");
                })
                .show();
    }

    /** A TextView with the given size in sp, added to parent. */
    public static TextView text(Activity activity, LinearLayout parent, String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setPadding(0, dp(activity, 4), 0, dp(activity, 4));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /** A full-width Button added to parent. */
    public static Button button(Activity activity, LinearLayout parent, String label, View.OnClickListener action) {
        Button view = new Button(activity);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(action);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /** A full-width EditText with the given hint, added to parent. */
    public static EditText edit(Activity activity, LinearLayout parent, String hint) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /** The trimmed text of the field; empty for a missing field. */
    public static String str(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    /** A Spinner over the given items, added to parent. */
    public static Spinner spinner(Activity activity, LinearLayout parent, String... items) {
        Spinner view = new Spinner(activity);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, items));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /** A long Toast; safe from any thread and still shown when the activity is finishing. */
    public static void msg(final Activity activity, final String text) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /** A horizontal row for dashboard tiles, added to parent. */
    public static LinearLayout cardRow(Activity activity, LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /** A tile "title\nsubtitle" taking an equal share of row; a disabled tile is dimmed and inert. */
    public static void dashboardTile(Activity activity, LinearLayout row, String title, String subtitle,
            boolean enabled, View.OnClickListener action) {
        Button tile = new Button(activity);
        tile.setText(title + "\n" + subtitle);
        tile.setAllCaps(false);
        tile.setMinHeight(dp(activity, 72));
        tile.setEnabled(enabled);
        tile.setAlpha(enabled ? 1f : 0.5f);
        if (enabled) tile.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        row.addView(tile, lp);
    }
}
