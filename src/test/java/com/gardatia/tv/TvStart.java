/*
 * Runs the whole start under Robolectric without checking anything. It sends a boot broadcast,
 * advances 20 s of looper time so the boot alarm is due, fires it, then builds LaunchActivity and
 * MainActivity from the intents each step started, and creates the playback service. It then keeps
 * idling the main looper in real time so background work can post back. Finally it prints the
 * loaded page, the notification text and any activities started meanwhile, such as an installer.
 */
package com.gardatia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

/**
 * The start, not a test: Robolectric plays the TV from boot to the main screen, then keeps the main
 * looper turning for -Dseconds (the updater's first check is 90 s in). README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to standard out, so the updater's messages show while it
        // runs.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Gives the installed app the update APK's signer, as ApkUpdaterTest does, so a downloaded
        // update can match it.
        TvHost.recordInstalledSigner(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advances the looper clock by the 20 s boot delay, so the alarm is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Firing sends the alarm's PendingIntent, which records LaunchActivity as the next started
        // activity.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Robolectric.buildActivity(LaunchActivity.class, shadowOf(app).getNextStartedActivity())
                .setup();
        // LaunchActivity started MainActivity, and building from that intent runs the screen as a
        // boot launch would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShadowService service = shadowOf(Robolectric.buildService(AutoStartService.class,
                shadowOf(app).getNextStartedService()).create().get());

        // Reads -Dseconds with a default of 100; with -Dseconds=120 the loop idles every 100 ms
        // for about two minutes of wall time.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 100L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100L);
        }

        WebView webView = main.get().findViewById(R.id.webview);
        Notification notification = service.getLastForegroundNotification();
        System.out.println("screen: WebView at " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        // Drains every activity started meanwhile, so an installer intent from a check gets
        // printed.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        // Destroying stops the updater.
        main.destroy();
    }
}
