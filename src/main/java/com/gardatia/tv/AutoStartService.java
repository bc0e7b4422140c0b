/*
 * Keeps the app as a foreground service behind a minimal-importance ongoing notification whose tap
 * reopens MainActivity. onCreate creates the channel before promoting, because on API 26+ the
 * notification needs the channel to exist. If promotion throws, the service stops itself and
 * onStartCommand answers START_NOT_STICKY, so the system does not recreate it.
 */
package com.gardatia.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Visible foreground-service host for media playback.
 *
 * <p>Clearing the task triggers {@link #onTaskRemoved(Intent)}, so an ordinary
 * exit is recorded as a user exit and the scheduled boot launch is cancelled.
 */
public class AutoStartService extends Service {
    public static final String CHANNEL_ID = "unicast_tv_playback";
    public static final int NOTIF_ID = 8421;

    private static final String TAG = "UnicastFG";

    /**
     * Set once in onCreate; it decides the restart mode returned from onStartCommand.
     */
    private boolean foregroundStarted;

    /** Starts the playback foreground service. */
    public static void start(Context context) {
        // Uses the application context so the start does not depend on the caller's lifetime. On
        // API 26+ startForegroundService expects startForeground to follow soon, which onCreate
        // does; a rejected start is only logged, so callers get no signal.
        Context appContext = context.getApplicationContext();
        Intent service = new Intent(appContext, AutoStartService.class);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(service);
            } else {
                appContext.startService(service);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Foreground service start was rejected", error);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel(this);
        foregroundStarted = promoteToForeground();
        if (!foregroundStarted) stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restart only after a successful promotion; a service that stopped itself in
        // onCreate is not brought back.
        return foregroundStarted ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding interface; bind requests receive null.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The exit is recorded before the alarm is cancelled, so even a launch that still fires is
        // refused by tryConsumeBootLaunch because the state is no longer scheduled.
        AutoStartPolicy.markUserExit(this, "task_removed");
        BootReceiver.cancelScheduledLaunch(this);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private boolean promoteToForeground() {
        try {
            Notification notification = buildNotification();
            // API 29+ names the media playback type explicitly; older releases use the
            // two-argument form. Any RuntimeException is reported as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        NOTIF_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
            Log.i(TAG, "Media playback foreground service started");
            return true;
        } catch (RuntimeException error) {
            Log.e(TAG, "Unable to enter foreground state", error);
            return false;
        }
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left untouched, so repeated onCreate calls do not recreate it.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null)
            return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Unicast TV playback",
                NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Keeps scheduled TV content playing continuously.");
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // second one.
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added from API 23; with request code 0 and UPDATE_CURRENT, repeated
        // builds reuse one PendingIntent.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                pendingFlags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Unicast TV")
                .setContentText("Content playback is active")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build();
    }
}
