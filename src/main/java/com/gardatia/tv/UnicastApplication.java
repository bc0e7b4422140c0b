/*
 * At process start, installs a handler that writes a crash report to preferences under
 * KEY_PENDING_CRASH, then passes the crash to the handler it replaced.
 */
package com.gardatia.tv;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Installs a global handler so uncaught exceptions are persisted as crash JSON before the default handler runs.
 */
public class UnicastApplication extends Application {
    public static final String PREFS_NAME = "UnicastTVPrefs";
    public static final String KEY_PENDING_CRASH = "pending_crash_json";

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before being replaced so the crash can still reach the earlier handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                JSONObject report = new JSONObject();
                // A null value would make JSONObject.put drop the key, so the literal "null" keeps
                // the field present.
                report.put("message", ex.getMessage() != null ? ex.getMessage() : "null");
                report.put("thread", thread != null ? thread.getName() : "?");
                report.put("exception", ex.getClass().getName());
                report.put("stack", Log.getStackTraceString(ex));
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String code = prefs.getString("viewer_code", "");
                if (code != null && !code.isEmpty()) report.put("pairing_code_hint", code);
                // commit() writes synchronously, which matters because the process is about to die
                // and an asynchronous apply() might not finish.
                prefs.edit().putString(KEY_PENDING_CRASH, report.toString()).commit();
            } catch (Exception e) {
                // Failures here are only logged, so the earlier handler below still runs.
                Log.e("UnicastTV", "Failed to persist crash", e);
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        });
    }
}
