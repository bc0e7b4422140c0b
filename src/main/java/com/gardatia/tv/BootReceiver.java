/*
 * On either boot action the receiver asks AutoStartPolicy whether this boot session still needs
 * its automatic launch. If so, it sets a wakeup alarm that opens LaunchActivity with the session
 * id; if not, it cancels any existing alarm. Scheduling and cancelling build the same
 * PendingIntent identity, made of request code, component and action, so the cancel path matches
 * the alarm without extras or flags.
 */
package com.gardatia.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/** Schedules one bounded launch per boot session. */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "UnicastBoot";
    /**
     * The alarm aims at 20 s after the broadcast; before API 23 the 30 s window lets it fire
     * anywhere from 20 to 50 s.
     */
    private static final long LAUNCH_DELAY_MS = 20_000L;
    private static final long ALARM_WINDOW_MS = 30_000L;
    /**
     * Part of the PendingIntent identity; the schedule and cancel paths must use the same value to
     * match.
     */
    private static final int LAUNCH_REQUEST_CODE = 8421;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!isSupportedBootAction(intent.getAction())) return;

        Context appContext = context.getApplicationContext();
        String bootSession = AutoStartPolicy.beginBootSession(appContext);
        if (bootSession != null) {
            scheduleSingleLaunch(appContext, bootSession);
        } else {
            // A null session cancels any alarm left from an earlier broadcast in this boot, so it
            // cannot fire after a launch or exit.
            cancelScheduledLaunch(appContext);
        }
    }

    private boolean isSupportedBootAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action);
    }

    private void scheduleSingleLaunch(Context context, String bootSession) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "AlarmManager is unavailable; boot launch was not scheduled");
            return;
        }

        Intent launchIntent = new Intent(context, LaunchActivity.class)
                .setAction(AutoStartPolicy.BOOT_LAUNCH_ACTION)
                .putExtra(AutoStartPolicy.EXTRA_BOOT_SESSION, bootSession)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the newest session id
        // is the one delivered.
        PendingIntent pendingIntent = createLaunchPendingIntent(context, launchIntent);

        // Re-registrations merely move the pending check forward; a boot
        // session is still admitted at most once by AutoStartPolicy.
        alarmManager.cancel(pendingIntent);
        // Elapsed realtime ignores wall-clock changes and includes time asleep; the WAKEUP type
        // wakes the device to deliver it.
        long triggerAt = SystemClock.elapsedRealtime() + LAUNCH_DELAY_MS;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23+ setAndAllowWhileIdle can fire during Doze, with inexact timing.
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent);
            } else {
                alarmManager.setWindow(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        ALARM_WINDOW_MS,
                        pendingIntent);
            }
            Log.i(TAG, "Single boot launch scheduled");
        } catch (RuntimeException error) {
            Log.e(TAG, "Unable to schedule boot launch", error);
        }
    }

    /**
     * PendingIntent matching compares component, action and request code but not extras or flags,
     * so this bare intent finds the scheduled one. Both the alarm and the PendingIntent itself are
     * cancelled, so a leftover reference can no longer be sent.
     */
    public static void cancelScheduledLaunch(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createLaunchPendingIntent(
                appContext,
                new Intent(appContext, LaunchActivity.class)
                        .setAction(AutoStartPolicy.BOOT_LAUNCH_ACTION));
        if (alarmManager != null) alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent createLaunchPendingIntent(
            Context context,
            Intent launchIntent
    ) {
        // UPDATE_CURRENT stays usable with FLAG_IMMUTABLE because the creator can still replace
        // extras when rebuilding the same PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(
                context,
                LAUNCH_REQUEST_CODE,
                launchIntent,
                flags);
    }
}
