/*
 * Checks the crash handler the application installs in onCreate. An exception escaping any thread
 * must be saved as a JSON report under the pending-crash key before the previously installed
 * handler runs, and that handler must still receive the same exception. The test installs its own
 * handler first, then calls onCreate so the application's handler wraps it.
 */
package com.gardatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnicastApplicationTest {
    @After
    public void dropHandler() {
        // The default handler is process-wide, so it is reset to keep it from catching errors in
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void uncaughtExceptionIsSavedBeforeThePreviousHandlerRuns() throws Exception {
        UnicastApplication app = (UnicastApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs =
                app.getSharedPreferences(UnicastApplication.PREFS_NAME, Context.MODE_PRIVATE);
        // The report's pairing_code_hint is expected to copy this stored code.
        prefs.edit().putString("viewer_code", "AB12CD").commit();
        AtomicReference<String> savedWhenPreviousRan = new AtomicReference<>();
        AtomicReference<Throwable> previousSaw = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Read at the moment the wrapped handler runs, so a non-null value proves the report
            // was saved first.
            savedWhenPreviousRan.set(prefs.getString(UnicastApplication.KEY_PENDING_CRASH, null));
            previousSaw.set(error);
        });
        // As the host starts the app: its handler wraps the one installed before it.
        app.onCreate();
        IllegalStateException crash = new IllegalStateException("decoder lost");

        Thread player = new Thread(() -> {
            throw crash;
        }, "player");
        player.start();
        // join waits until the thread, and with it both handlers, have finished, and makes their
        // writes to the references visible here.
        player.join();

        assertSame(crash, previousSaw.get());
        JSONObject report = new JSONObject(savedWhenPreviousRan.get());
        assertEquals("decoder lost", report.getString("message"));
        assertEquals("player", report.getString("thread"));
        assertEquals(IllegalStateException.class.getName(), report.getString("exception"));
        assertTrue(report.getString("stack").contains("decoder lost"));
        assertEquals("AB12CD", report.getString("pairing_code_hint"));
    }
}
