package it.alviro.vendite.dev;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    // The theme must be set before super.onCreate so it applies to this activity.
    setTheme(AppProfile.isTest(this) ? R.style.AlviroMonoTheme : R.style.AlviroColorTheme);
    super.onCreate(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Ui.refreshOwnerMode(this);
    // Queued reports go to the PC when a screen resumes (Owner with a paired PC only).
    Feedback.flush(this);
  }

  @Override
  public void onBackPressed() {
    // A true result means the back press was handled.
    if (Ui.navigateBack(this)) return;
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    Ui.release(this);
    super.onDestroy();
  }
}
