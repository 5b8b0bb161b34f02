/*
 * Lets every activity extending this class enlarge its text when the easy-mode setting is on, by
 * replacing the base context before the activity uses it.
 */
package com.obberex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/** Applies the global simplified-interface text scale. */
public class BaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        if (!AppSettingsStore.easyMode(base)) {
            super.attachBaseContext(base);
            return;
        }
        // A copy, so the original resources' configuration is left unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Raises the scale to at least 1.18 but keeps a larger scale chosen in the system
        // settings.
        configuration.fontScale = Math.max(configuration.fontScale, 1.18f);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
