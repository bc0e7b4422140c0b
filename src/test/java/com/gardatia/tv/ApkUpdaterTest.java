/*
 * Drives the self-update path through the same bridge object the viewer page uses. Each test opens
 * MainActivity, takes its registered ViewerBridge, starts a local portal with chosen settings and
 * asks for a check. It then reads what reached the portal, what the updater logged, what sits in
 * the updates folder and which activity was started. Checks run on their own thread, so
 * requestCheck waits for that thread and drains the main looper before anything is asserted.
 */
package com.gardatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import portal.MediaPortal;

/** Self-update through the updater MainActivity starts, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * The version request each check starts with; the tests append the identity parameters they
     * expect after it.
     */
    private static final String VERSION_QUERY = "/backend/api/apk.php?action=app_version";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the tests expect downloads to land; several tests assert it was never created, so a
     * check that downloads nothing must leave no folder behind.
     */
    private final File updates = new File(app.getExternalFilesDir(null), "updates");
    private ActivityController<MainActivity> main;
    private MainActivity.ViewerBridge bridge;
    private MediaPortal portal;

    @Before
    public void openMainScreen() throws Exception {
        // Done before setup, so the installed app already has the update APK's signer when the
        // activity's updater starts; the other-signer test relies on this contrast.
        TvHost.recordInstalledSigner(app);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = main.get().findViewById(R.id.webview);
        // The shadow returns the object MainActivity registered, so calls reach that activity's
        // own updater and preferences.
        bridge = (MainActivity.ViewerBridge) shadowOf(webView).getJavascriptInterface("UnicastTV");
        // Drops activities started while the screen opened, so each later getNextStartedActivity
        // sees only what a check started and a null really means nothing was launched.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void close() {
        main.destroy();
        // Stopping frees the local port for the next test's portal; the null check covers a test
        // that never started one.
        if (portal != null) portal.stop();
    }

    private void startPortal(String apk, String downloadBase, String... updatesOff)
            throws Exception {
        // Every portal binds the same local address and port, so a second call in one test must
        // stop the first before binding, and requests then lists only calls to the new one.
        if (portal != null) portal.stop();
        portal = new MediaPortal(new File(TvHost.PORTAL_DIR, apk),
                new File(TvHost.PORTAL_DIR, "portal.p12"), "portal-pass", Set.of(updatesOff),
                downloadBase);
    }

    /** Asks for a check as the viewer page does, and lets it and what it posts run to the end. */
    private boolean requestCheck(String requestId) throws InterruptedException {
        boolean accepted = bridge.requestApkUpdate(requestId);
        // Only live threads are listed, so a check thread that already ended is skipped, which is
        // harmless because its work is done; the 30 s cap keeps a hung check from hanging the
        // test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UnicastTV-ManualApkCheck")) thread.join(30_000);
        }
        // Runs what the check posted to the main thread, such as starting the installer, which
        // would otherwise stay queued and be missed by the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return accepted;
    }

    private boolean logged(String message) {
        // Prefix match, so a message with text after the expected words still counts.
        return ShadowLog.getLogsForTag("UnicastUpdater").stream()
                .anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void requestedUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        startPortal("update-app.apk", "");
        bridge.setViewerIdentity("ab12cd", "tv-living-room-01");

        assertTrue(requestCheck("2026-12-12 10:00:00"));

        // The stored lower-case viewer code is expected uppercased in the query, with the device
        // id passed unchanged, as the first request this portal saw.
        assertEquals(VERSION_QUERY + "&viewer_code=AB12CD&device_id=tv-living-room-01",
                portal.requests.get(0));
        // The file name carries the update's version, here 23.
        assertTrue(new File(updates, "unicast-tv-23.apk").isFile());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI through the app's file provider rather than a file path, so the installer
        // can read the APK only through the read grant checked next.
        assertEquals("content://com.gardatia.tv.updater.fileprovider/updates/unicast-tv-23.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void nothingIsDownloadedWhenNotNewerOrWhenUpdatesAreOff() throws Exception {
        // The trailing argument puts OFF123 in the portal's updates-off set, so its version answer
        // reports updates disabled.
        startPortal("update-app.apk", "", "OFF123");
        bridge.setViewerIdentity("OFF123", "");
        requestCheck("2026-12-12 10:00:01");
        assertTrue(logged("APK updates are disabled for this TV"));

        bridge.setViewerIdentity("ON1234", "");
        // Sets the installed version to 23, the version the first test downloads, so the same APK
        // is not newer and the check stops before any download.
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(23);
        requestCheck("2026-12-12 10:00:02");
        assertTrue(logged("No update required"));

        // Two version queries and no download request.
        assertEquals(2, portal.requests.size());
        assertFalse(updates.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkFromAnotherSignerIsDeletedAndNotInstalled() throws Exception {
        startPortal("update-other.apk", "");
        requestCheck("2026-12-12 10:00:03");

        assertTrue(logged("Downloaded file failed APK validation"));
        // The folder exists but is empty: the APK was downloaded and then deleted, unlike the
        // tests where no download starts and the folder never appears.
        assertEquals(0, updates.list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadOverHttpOrFromAnotherHostIsRefused() throws Exception {
        // First a plain-HTTP base on the portal's own host, then an HTTPS base on another host;
        // both URLs are expected to be refused before any download.
        startPortal("update-app.apk", "http://media-portal.example");
        requestCheck("2026-12-12 10:00:04");
        startPortal("update-app.apk", "https://downloads.example");
        requestCheck("2026-12-12 10:00:05");

        assertEquals(2, ShadowLog.getLogsForTag("UnicastUpdater").stream()
                .filter(log -> log.msg.equals("Server returned an untrusted APK URL")).count());
        // Only the second portal's version query is counted, since startPortal replaced the first,
        // and a refused URL adds no download request.
        assertEquals(1, portal.requests.size());
        assertFalse(updates.exists());
    }

    @Test
    public void malformedRequestIdIsRefusedAndARepeatedOneIsNotCheckedTwice() throws Exception {
        startPortal("update-app.apk", "", "OFF123");
        bridge.setViewerIdentity("OFF123", "");

        // A request id not shaped like the accepted ones is refused, and no query is sent for it.
        assertFalse(requestCheck("next please"));
        assertTrue(requestCheck("2026-12-12 10:00:06"));
        // Repeating an accepted id still returns true, yet the count below shows only one query
        // went out.
        assertTrue(requestCheck("2026-12-12 10:00:06"));

        assertEquals(1, portal.requests.size());
    }
}
