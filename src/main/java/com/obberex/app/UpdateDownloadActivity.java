package com.obberex.app;

import android.app.Activity;
import android.os.Bundle;

/** Opens the update download passed in the intent and finishes immediately. */
public class UpdateDownloadActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A missing version code reads as 0. A missing URL opens nothing.
    long versionCode = getIntent().getLongExtra("version_code", 0);
    String downloadUrl = getIntent().getStringExtra("download_url");
    if (downloadUrl != null) {
      AppUpdateChecker.openDownload(this, versionCode, downloadUrl);
    }
    // Always finishes, so this activity never stays on screen.
    finish();
  }
}
