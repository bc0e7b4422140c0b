package com.gardatia.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Shows the portal's viewer full screen and starts the playback service and the updater. */
public class MainActivity extends Activity {
    private static final String VIEWER_URL = "https://media-portal.example/";

    private WebView webView;
    private ApkUpdater apkUpdater;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Opening the screen makes a boot launch that is still pending start nothing;
        // MainActivityTest checks this.
        AutoStartPolicy.markAppOpened(this);
        AutoStartService.start(this);

        // This is created before the bridge is exposed and the page loads, because
        // requestApkUpdate calls it.
        apkUpdater = new ApkUpdater(this, BuildConfig.VERSION_NAME);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page and the tests find the bridge under "UnicastTV". Only its @JavascriptInterface
        // methods can be called from the page.
        webView.addJavascriptInterface(new ViewerBridge(), "UnicastTV");
        webView.loadUrl(VIEWER_URL);
        apkUpdater.start();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A leave caused by the package installer was announced by ApkUpdater and is no exit.
        if (!AutoStartPolicy.consumeUserLeaveSuppression(this)) {
            // MainActivityTest reads "user_leave" back from "autostart_exit_source".
            AutoStartPolicy.markUserExit(this, "user_leave");
        }
    }

    @Override
    protected void onDestroy() {
        apkUpdater.stop();
        webView.destroy();
        super.onDestroy();
    }

    /** Calls the viewer page makes on the "UnicastTV" object. */
    final class ViewerBridge {
        private SharedPreferences preferences() {
            return getSharedPreferences(UnicastApplication.PREFS_NAME, MODE_PRIVATE);
        }

        /** Stored as given; ApkUpdater cleans both before sending them. */
        @JavascriptInterface
        public void setViewerIdentity(String viewerCode, String deviceId) {
            // apply() updates the in-memory preferences at once and writes to disk later.
            preferences().edit()
                    .putString("viewer_code", viewerCode)
                    .putString("viewer_device_id", deviceId)
                    .apply();
        }

        @JavascriptInterface
        public boolean requestApkUpdate(String requestId) {
            return apkUpdater.requestCheck(requestId);
        }

        /** Returns the crash report saved by UnicastApplication once, or null when there is none. */
        @JavascriptInterface
        public synchronized String takePendingCrash() {
            SharedPreferences preferences = preferences();
            String crash = preferences.getString(UnicastApplication.KEY_PENDING_CRASH, null);
            if (crash != null) {
                preferences.edit().remove(UnicastApplication.KEY_PENDING_CRASH).apply();
            }
            return crash;
        }
    }
}
