/*
 * Trampoline activity that opens MainActivity only for a boot launch whose session token
 * AutoStartPolicy accepts, then closes itself with no transition animation.
 */
package com.gardatia.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LaunchActivity extends Activity {
    private static final String TAG = "UnicastLaunch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            String action = intent != null ? intent.getAction() : null;
            String sessionToken = intent != null ? intent.getStringExtra(AutoStartPolicy.EXTRA_BOOT_SESSION) : null;

            // The action check comes first, so the token is passed to tryConsumeBootLaunch only
            // for boot launch intents.
            if (AutoStartPolicy.BOOT_LAUNCH_ACTION.equals(action)
                    && AutoStartPolicy.tryConsumeBootLaunch(this, sessionToken)) {
                // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instance rather than
                // stacking a new copy.
                Intent launch = new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launch);
                overridePendingTransition(0, 0);
                Log.i(TAG, "Main activity opened after boot");
            } else {
                Log.i(TAG, "Ignored stale or non-boot launch request");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to open main activity after boot", e);
        } finally {
            // Runs on every path, including failures, so this activity never stays open.
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
