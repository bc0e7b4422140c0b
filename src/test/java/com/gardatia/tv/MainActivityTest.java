/*
 * Checks what opening and leaving the main screen do. Opening loads the viewer page with
 * JavaScript on and starts the playback service, after which an already scheduled boot launch
 * opens nothing. A leave counts as a user exit only when no installer suppression is pending, and
 * the bridge hands out a crash report once. open runs the full create-to-resume setup, and close
 * destroys the activity so its updater stops.
 */
package com.gardatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(UnicastApplication.PREFS_NAME, Context.MODE_PRIVATE);
    private ActivityController<MainActivity> main;

    private WebView open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().findViewById(R.id.webview);
    }

    @After
    public void close() {
        main.destroy();
    }

    @Test
    public void openingShowsTheViewerStartsPlaybackAndRefusesAPendingBootLaunch() {
        // Schedules a boot launch first, so the test can replay it after the screen has opened.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent bootLaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().operation).getSavedIntent();

        WebView webView = open();

        assertEquals("https://media-portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(AutoStartService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        LaunchActivity launch =
                Robolectric.buildActivity(LaunchActivity.class, bootLaunch).create().get();
        // After onCreate's markAppOpened, the pending launch opens nothing.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void leavingIsAUserExitUnlessTheInstallerCausedIt() {
        open();

        // The suppression lasts 30 s; the first leave inside it consumes it and records no exit
        // source.
        AutoStartPolicy.suppressNextUserLeaveHint(app, 30_000L);
        main.userLeaving();
        assertNull(prefs.getString("autostart_exit_source", null));

        // The suppression is used up, so this leave is recorded with the source MainActivity
        // passes.
        main.userLeaving();
        assertEquals("user_leave", prefs.getString("autostart_exit_source", null));
    }

    @Test
    public void bridgeHandsOnThePendingCrashReportOnce() {
        MainActivity.ViewerBridge bridge = (MainActivity.ViewerBridge)
                shadowOf(open()).getJavascriptInterface("UnicastTV");
        // Puts a report where UnicastApplication saves one.
        prefs.edit().putString(UnicastApplication.KEY_PENDING_CRASH, "{\"message\":\"x\"}").commit();

        assertEquals("{\"message\":\"x\"}", bridge.takePendingCrash());
        // The first call removed the key, so a second call finds nothing.
        assertNull(bridge.takePendingCrash());
    }
}
