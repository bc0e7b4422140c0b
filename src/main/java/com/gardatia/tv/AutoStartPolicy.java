/*
 * Per-boot launch state lives in a private preferences file, keyed by a session id built from the
 * kernel boot id, the global boot count or the rounded boot time, in that order of preference.
 * beginBootSession resets the record when the id changes and says whether a boot launch should be
 * scheduled. tryConsumeBootLaunch then admits a launch carrying that id once. markAppOpened and
 * markUserExit record manual opens and exits against the same id. The suppression pair keeps a
 * short elapsed-realtime deadline that the next check clears. Every entry point is synchronized on
 * the class.
 */
package com.gardatia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Boot-session policy for automatically restoring the TV UI.
 *
 * <p>One automatic launch is permitted for each boot session, while a user
 * exit in that session blocks every later automatic launch until the device
 * restarts.
 */
final class AutoStartPolicy {
    /**
     * Action set on the scheduled launch intent; the extra below carries the session id that
     * beginBootSession returned.
     */
    static final String BOOT_LAUNCH_ACTION =
            "com.gardatia.tv.action.BOOT_LAUNCH";
    static final String EXTRA_BOOT_SESSION =
            "com.gardatia.tv.extra.BOOT_SESSION";

    private static final String TAG = "UnicastStartPolicy";

    /**
     * The session id and the state string together form the per-boot record; exit source and time
     * are written on a user exit and cleared when a new session starts.
     */
    private static final String KEY_BOOT_SESSION = "autostart_boot_session";
    private static final String KEY_BOOT_STATE = "autostart_boot_state";
    private static final String KEY_EXIT_SOURCE = "autostart_exit_source";
    private static final String KEY_EXIT_TIME = "autostart_exit_time";
    private static final String KEY_SUPPRESS_LEAVE_UNTIL =
            "autostart_suppress_leave_until";

    /**
     * scheduled moves to launched when the boot launch is consumed or the app is opened;
     * user_exited stays until the session id changes.
     */
    private static final String STATE_SCHEDULED = "scheduled";
    private static final String STATE_LAUNCHED = "launched";
    private static final String STATE_USER_EXITED = "user_exited";

    private AutoStartPolicy() {}

    /**
     * Returns the session id when a boot launch should be scheduled, otherwise null. A changed id
     * resets the record to scheduled and clears exit and suppression keys, e.g. saved
     * "count:7"/launched with current "count:8" returns "count:8". With the same id, only a
     * still-scheduled state returns it again, so a repeated boot broadcast re-arms the launch but
     * one after a launch or exit does not.
     */
    static synchronized String beginBootSession(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = preferences(appContext);
        String currentBootSession = currentBootSession(appContext);
        String savedBootSession =
                preferences.getString(KEY_BOOT_SESSION, "");
        String savedState = preferences.getString(KEY_BOOT_STATE, "");

        if (!currentBootSession.equals(savedBootSession)) {
            boolean committed = preferences
                    .edit()
                    .putString(KEY_BOOT_SESSION, currentBootSession)
                    .putString(KEY_BOOT_STATE, STATE_SCHEDULED)
                    .remove(KEY_EXIT_SOURCE)
                    .remove(KEY_EXIT_TIME)
                    .remove(KEY_SUPPRESS_LEAVE_UNTIL)
                    .commit();
            Log.i(TAG, "New boot session " + currentBootSession + "; saved="
                    + committed);
            return currentBootSession;
        }

        if (STATE_SCHEDULED.equals(savedState)) return currentBootSession;
        Log.i(TAG, "Boot launch ignored for state=" + savedState);
        return null;
    }

    /**
     * A null or empty id returns false before any read. Otherwise the id must equal both the live
     * session and the saved one, which rejects an alarm left over from an earlier boot, and the
     * state must still be scheduled. The committed switch to launched makes a second call with the
     * same id fail; the result is commit()'s own result.
     */
    static synchronized boolean tryConsumeBootLaunch(
            Context context,
            String launchBootSession
    ) {
        if (launchBootSession == null || launchBootSession.isEmpty()) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = preferences(appContext);
        String currentBootSession = currentBootSession(appContext);
        String savedBootSession =
                preferences.getString(KEY_BOOT_SESSION, "");
        String savedState = preferences.getString(KEY_BOOT_STATE, "");

        if (!launchBootSession.equals(currentBootSession)
                || !launchBootSession.equals(savedBootSession)
                || !STATE_SCHEDULED.equals(savedState)) {
            Log.i(TAG, "Stale or consumed boot launch rejected");
            return false;
        }

        return preferences
                .edit()
                .putString(KEY_BOOT_STATE, STATE_LAUNCHED)
                .commit();
    }

    /**
     * A manual open marks the current session launched, so a scheduled boot launch can no longer
     * be consumed. A user_exited state for this same session is left alone so opening the app does
     * not lift the block; one from an older session is overwritten.
     */
    static synchronized void markAppOpened(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = preferences(appContext);
        String currentBootSession = currentBootSession(appContext);
        String savedBootSession =
                preferences.getString(KEY_BOOT_SESSION, "");
        String savedState = preferences.getString(KEY_BOOT_STATE, "");

        if (currentBootSession.equals(savedBootSession)
                && STATE_USER_EXITED.equals(savedState)) {
            return;
        }

        preferences
                .edit()
                .putString(KEY_BOOT_SESSION, currentBootSession)
                .putString(KEY_BOOT_STATE, STATE_LAUNCHED)
                .commit();
    }

    /**
     * Writes user_exited for the current session whatever the prior state; beginBootSession then
     * returns null and tryConsumeBootLaunch fails until the id changes. A null source is stored as
     * "unknown" and any pending leave suppression is dropped.
     */
    static synchronized void markUserExit(Context context, String source) {
        Context appContext = context.getApplicationContext();
        preferences(appContext)
                .edit()
                .putString(KEY_BOOT_SESSION, currentBootSession(appContext))
                .putString(KEY_BOOT_STATE, STATE_USER_EXITED)
                .putString(KEY_EXIT_SOURCE, source == null ? "unknown" : source)
                .putLong(KEY_EXIT_TIME, System.currentTimeMillis())
                .remove(KEY_SUPPRESS_LEAVE_UNTIL)
                .commit();
        Log.i(TAG, "Automatic launch blocked until next boot; source=" + source);
    }

    static synchronized void suppressNextUserLeaveHint(
            Context context,
            long durationMs
    ) {
        // Clamps to 0..60000 ms, e.g. 90000 becomes 60000 and -5 becomes 0; the deadline is on the
        // elapsed-realtime clock.
        long clampedDuration = Math.max(0L, Math.min(durationMs, 60_000L));
        preferences(context.getApplicationContext())
                .edit()
                .putLong(KEY_SUPPRESS_LEAVE_UNTIL,
                        SystemClock.elapsedRealtime() + clampedDuration)
                .commit();
    }

    /**
     * One-shot: the key is removed on every call, and the result is true only when a deadline was
     * set and has not yet passed. An unset value of 0 gives false.
     */
    static synchronized boolean consumeUserLeaveSuppression(Context context) {
        SharedPreferences preferences =
                preferences(context.getApplicationContext());
        long suppressUntil =
                preferences.getLong(KEY_SUPPRESS_LEAVE_UNTIL, 0L);
        preferences.edit().remove(KEY_SUPPRESS_LEAVE_UNTIL).apply();
        return suppressUntil > 0L
                && SystemClock.elapsedRealtime() <= suppressUntil;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(
                "UnicastTVPrefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Prefixes keep ids from different sources distinct. The last fallback is the wall-clock boot
     * time in 10-second units, e.g. a boot epoch of 1000004999 ms gives 100000.4999, rounded to
     * "epoch:100000"; rounding absorbs small jitter between calls, but a wall-clock jump of more
     * than about five seconds shifts this id within one boot.
     */
    private static String currentBootSession(Context context) {
        String kernelBootId = readKernelBootId();
        if (!kernelBootId.isEmpty()) return "kernel:" + kernelBootId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                int bootCount = Settings.Global.getInt(
                        context.getContentResolver(),
                        Settings.Global.BOOT_COUNT,
                        -1);
                // A negative value is the -1 default, meaning the setting is absent, so the code
                // falls through to the time-based id.
                if (bootCount >= 0) return "count:" + bootCount;
            } catch (RuntimeException error) {
                Log.w(TAG, "BOOT_COUNT unavailable", error);
            }
        }

        long bootEpoch = System.currentTimeMillis()
                - SystemClock.elapsedRealtime();
        return String.format(Locale.US,
                "epoch:%d",
                Math.round(bootEpoch / 10_000d));
    }

    /**
     * Takes the first line, trimmed and lowercased, and accepts it only if it is 16 to 64 hex
     * digits or hyphens; a read error, empty file or mismatch yields "", which makes
     * currentBootSession use its fallbacks.
     */
    private static String readKernelBootId() {
        try (BufferedReader reader = new BufferedReader(new FileReader(
                "/proc/sys/kernel/random/boot_id"))) {
            String value = reader.readLine();
            if (value == null) return "";
            value = value.trim().toLowerCase(Locale.US);
            return value.matches("[0-9a-f-]{16,64}") ? value : "";
        } catch (Exception error) {
            Log.d(TAG, "Kernel boot id unavailable");
            return "";
        }
    }
}
