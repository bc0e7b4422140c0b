/*
 * Polls a version endpoint on one fixed host, downloads a newer APK for this package into
 * app-specific external storage, and opens the system package installer once the file passes
 * checks. start spawns a daemon worker that waits 90 s and then checks every 6 h; requestCheck
 * runs an extra one-off check on its own thread. Both paths share checkInProgress, so only one
 * check runs at a time. Each also carries a session number that stop invalidates, so stale work
 * stops downloading and never opens the installer. A downloaded file must pass size, zip-content,
 * package-name, version-code and signer-digest checks before it is kept, and again right before
 * install.
 */
package com.gardatia.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class ApkUpdater {
    private static final String TAG = "UnicastUpdater";
    private static final String BASE_URL = "https://media-portal.example";
    private static final String VERSION_URL =
        BASE_URL + "/backend/api/apk.php?action=app_version";
    private static final String PREFS_NAME = "UnicastTVPrefs";
    private static final String KEY_VIEWER_CODE = "viewer_code";
    private static final String KEY_VIEWER_DEVICE_ID = "viewer_device_id";
    private static final String KEY_LAST_MANUAL_REQUEST = "last_apk_update_request";
    /**
     * Delay before the first automatic check: 90,000 ms is 90 s.
     */
    private static final long FIRST_CHECK_DELAY_MS = 90_000L;
    /**
     * Interval between automatic checks: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Lower bound applied to the declared size, Content-Length, bytes copied and the file on disk:
     * 256 KiB.
     */
    private static final long MIN_APK_BYTES = 256L * 1024L;
    /**
     * Upper bound used in the same places: 100 MiB.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Free space required beyond the expected APK size; for example, a 40 MiB APK needs 48 MiB
     * usable.
     */
    private static final long DOWNLOAD_HEADROOM_BYTES = 8L * 1024L * 1024L;
    private static final String APP_UA_TOKEN = "UnicastTV/";

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a check runs; a caller that loses compareAndSet skips its check instead of
     * waiting.
     */
    private final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    private final String appVersion;

    /**
     * Null when the updater has not started or has been stopped; start uses it to avoid spawning a
     * second loop.
     */
    private Thread worker;
    /**
     * Incremented by both start and stop; a session stays valid only while this still equals the
     * value captured when the session began.
     */
    private long generation;
    private volatile boolean stop;

    /**
     * The application context is kept rather than the caller's context, so no activity is held;
     * currentVersion is only used in the User-Agent header.
     */
    public ApkUpdater(Context context, String currentVersion) {
        this.appContext = context.getApplicationContext();
        this.appVersion = currentVersion;
    }

    /**
     * Does nothing while a worker exists. Otherwise it captures a fresh generation as this loop's
     * session; the loop ends when stop bumps the generation or interrupts a sleep.
     */
    public synchronized void start() {
        if (worker != null) return;
        stop = false;
        final long session = ++generation;
        worker = new Thread(() -> {
            try {
                Thread.sleep(FIRST_CHECK_DELAY_MS);
            } catch (InterruptedException ignored) {
                // An interrupt during the first delay, as sent by stop, ends the thread before any
                // check runs.
                return;
            }

            while (isSessionActive(session)) {
                try {
                    // A failure in one check is logged, and the loop still sleeps and tries again
                    // at the next interval.
                    runCheckGuarded(session);
                } catch (Throwable t) {
                    Log.w(TAG, "Update check failed", t);
                }

                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UnicastTV-ApkUpdater");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Bumping generation invalidates every running session, including manual checks that captured
     * the old value, so they end at their next isSessionActive test. Removing all callbacks drops
     * any install already posted to the main thread.
     */
    public synchronized void stop() {
        stop = true;
        generation++;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Synchronized with start and stop, so worker and manual threads see the latest stop flag and
     * generation.
     */
    private synchronized boolean isSessionActive(long session) {
        return !stop && generation == session;
    }

    /**
     * Returns false if not started or if the id is not 19–32 characters of digits, spaces and
     * ":.+-". An id equal to the last stored one returns true without a new check, so a repeated
     * request triggers at most one check. The id is stored before the check runs, so a failed
     * check is not retried for that id.
     */
    public synchronized boolean requestCheck(String requestId) {
        if (worker == null || stop
            || requestId == null || !requestId.matches("[0-9 :.+-]{19,32}")) {
            return false;
        }

        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (requestId.equals(prefs.getString(KEY_LAST_MANUAL_REQUEST, ""))) return true;
        prefs.edit().putString(KEY_LAST_MANUAL_REQUEST, requestId).apply();

        // Reuses the current generation without incrementing it, so this manual check belongs to
        // the worker's session and ends when that session ends.
        final long session = generation;
        Thread manualCheck = new Thread(() -> {
            try {
                runCheckGuarded(session);
            } catch (Throwable t) {
                Log.w(TAG, "Manual APK check failed", t);
            }
        }, "UnicastTV-ManualApkCheck");
        manualCheck.setDaemon(true);
        manualCheck.start();
        return true;
    }

    /**
     * Skips the check entirely if another check holds the flag; the finally block releases the
     * flag even when runCheckOnce throws.
     */
    private void runCheckGuarded(long session) throws Exception {
        if (!checkInProgress.compareAndSet(false, true)) return;
        try {
            runCheckOnce(session);
        } finally {
            checkInProgress.set(false);
        }
    }

    /**
     * Returns 0 on failure, which makes any positive server version code count as newer.
     */
    private int currentVersionCode() {
        try {
            PackageInfo info = appContext.getPackageManager()
                .getPackageInfo(appContext.getPackageName(), 0);
            return packageVersionCode(info);
        } catch (Exception e) {
            Log.w(TAG, "Unable to read installed version", e);
            return 0;
        }
    }

    /**
     * The session is tested again after each blocking step (metadata fetch, download) and once
     * more on the main thread, so a stop at any point prevents the install.
     */
    private void runCheckOnce(long session) throws Exception {
        if (!isSessionActive(session)) return;
        final int currentVersion = currentVersionCode();
        Log.d(TAG, "Checking for APK update; current=" + currentVersion);
        final JSONObject response = fetchVersionJson();
        // Proceeds only when both success and exists are true. A missing updates_enabled defaults
        // to true, so the "disabled" message appears only when the server explicitly sends false.
        if (!isSessionActive(session) || response == null || !response.optBoolean("success", false)
            || !response.optBoolean("exists", false)) {
            if (response != null && !response.optBoolean("updates_enabled", true)) {
                Log.i(TAG, "APK updates are disabled for this TV");
            } else {
                Log.d(TAG, "Server has no installable APK");
            }
            return;
        }

        final int latestVersion = response.optInt("version_code", 0);
        final String latestName = response.optString("version_name", "");
        // Requires a strictly higher code; a missing version_code reads as 0 and ends the check.
        // Example: installed 41 and server 42 continues, while server 41 stops here.
        if (latestVersion <= currentVersion) {
            Log.d(TAG, "No update required; server=" + latestVersion + " " + latestName);
            return;
        }

        // Reads -1 when absent; here only an oversized declared value is rejected, and unknown or
        // small sizes are checked during the download.
        long declaredSize = response.optLong("size", -1L);
        if (declaredSize > MAX_APK_BYTES) {
            Log.w(TAG, "Server APK is larger than the allowed limit: " + declaredSize);
            return;
        }

        // Relative paths resolve against BASE_URL; an absolute URL is accepted only if it is https
        // and on the same host.
        URL downloadUrl = resolveTrustedDownloadUrl(
            response.optString("download_url", "/backend/api/apk.php?action=app_download")
        );
        if (downloadUrl == null) {
            Log.w(TAG, "Server returned an untrusted APK URL");
            return;
        }

        Log.i(TAG, "APK update available: " + currentVersion + " -> " + latestVersion);
        final File apk = downloadApk(downloadUrl, latestVersion, declaredSize, session);
        if (apk == null || !isSessionActive(session)) return;

        // Install runs on the main thread, and the session is checked again there because stop may
        // run between posting and execution.
        mainHandler.post(() -> {
            if (!isSessionActive(session)) return;
            launchInstall(apk, latestVersion);
        });
    }

    /**
     * Returns null on a non-200 status, I/O errors or unparseable JSON, so runCheckOnce treats
     * every failure as "no installable APK". Timeouts are 10 s to connect and 15 s to read.
     */
    private JSONObject fetchVersionJson() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) buildVersionUrl().openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("User-Agent", APP_UA_TOKEN + appVersion + " Updater");
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Version endpoint returned HTTP " + status);
                return null;
            }

            StringBuilder body = new StringBuilder();
            try (Reader reader = new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) body.append(buffer, 0, read);
            }
            // The whole body is read as UTF-8 before parsing; a body that is not a JSON object
            // throws into the catch below.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            Log.w(TAG, "Unable to read update metadata", e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Adds the stored viewer code and device id as query parameters only when each passes its
     * format check; an invalid value is left out rather than sent.
     */
    private URL buildVersionUrl() throws Exception {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rawCode = prefs.getString(KEY_VIEWER_CODE, "");
        // Normalises before matching: " ab12 " becomes "AB12", which passes the 4–20 uppercase
        // letters or digits rule.
        String code = rawCode == null ? "" : rawCode.trim().toUpperCase(Locale.US);
        if (!code.matches("[A-Z0-9]{4,20}")) code = "";

        String rawDevice = prefs.getString(KEY_VIEWER_DEVICE_ID, "");
        // Strips characters outside letters, digits, "_" and "-", then checks the length. For
        // example, "abc:def:ghi:jkl" becomes "abcdefghijkl" (12 characters) and is kept.
        String deviceId = rawDevice == null ? "" : rawDevice.replaceAll("[^a-zA-Z0-9_-]", "");
        if (deviceId.length() < 12 || deviceId.length() > 64) deviceId = "";

        Uri.Builder builder = Uri.parse(VERSION_URL).buildUpon();
        if (!code.isEmpty()) builder.appendQueryParameter("viewer_code", code);
        if (!deviceId.isEmpty()) builder.appendQueryParameter("device_id", deviceId);
        return new URL(builder.build().toString());
    }

    /**
     * Malformed values throw and return null. Example: "/backend/x.apk" resolves onto the base
     * host and is accepted, while an http URL on the same host fails the protocol test.
     */
    private URL resolveTrustedDownloadUrl(String rawValue) {
        try {
            URL base = new URL(BASE_URL);
            URL resolved = new URL(base, rawValue);
            if ("https".equalsIgnoreCase(resolved.getProtocol())
                && base.getHost().equalsIgnoreCase(resolved.getHost())) {
                return resolved;
            }
        } catch (Exception ignored) {
            // Invalid server metadata is intentionally rejected.
        }
        return null;
    }

    /**
     * Files are named by the server version code. An existing target that validates is reused with
     * no network request. New data goes to a partial file that is renamed to the target only after
     * validation. Every failure returns null and removes the partial file.
     */
    private File downloadApk(URL url, int serverVersion, long declaredSize, long session) {
        File directory = appContext.getExternalFilesDir(null);
        if (directory == null) {
            Log.w(TAG, "External app storage is unavailable");
            return null;
        }

        File updatesDir = new File(directory, "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            Log.w(TAG, "Unable to create updates directory");
            return null;
        }

        File target = new File(updatesDir, "unicast-tv-" + serverVersion + ".apk");
        File partial = new File(updatesDir, "unicast-tv-" + serverVersion + ".part.apk");

        if (target.exists()) {
            if (validateApk(target, serverVersion)) return target;
            if (!target.delete()) {
                Log.w(TAG, "Unable to remove invalid existing APK");
                return null;
            }
        }
        // Clears leftovers from an interrupted earlier attempt so output starts from an empty
        // file.
        deleteQuietly(partial);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("User-Agent", APP_UA_TOKEN + appVersion + " Updater");
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream");

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "APK download returned HTTP " + status);
                deleteQuietly(partial);
                return null;
            }

            // parseContentLength gives -1 for an absent header and -2 for an unparseable one.
            // isAcceptableExpectedSize accepts -1 but rejects -2 and any out-of-range value, and a
            // known length must equal the declared size when both are positive.
            long contentLength = parseContentLength(connection.getHeaderField("Content-Length"));
            if (!isAcceptableExpectedSize(contentLength)
                || (declaredSize > 0 && contentLength > 0 && declaredSize != contentLength)) {
                Log.w(TAG, "APK Content-Length is invalid or changed");
                deleteQuietly(partial);
                return null;
            }

            // Uses Content-Length if known, otherwise the declared size; if neither is positive,
            // the space check is skipped.
            long expectedSize = contentLength > 0 ? contentLength : declaredSize;
            if (expectedSize > 0 && updatesDir.getUsableSpace()
                < expectedSize + DOWNLOAD_HEADROOM_BYTES) {
                Log.w(TAG, "Not enough storage for APK update");
                deleteQuietly(partial);
                return null;
            }

            long copied = 0L;
            byte[] buffer = new byte[32 * 1024];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, false)) {
                int read;
                // The session is tested before each read, so stop ends the copy early; the
                // truncated file is then rejected by the completeness check below.
                while (isSessionActive(session)
                    && (read = input.read(buffer)) != -1) {
                    copied += read;
                    // The count is checked before the chunk is written, so an oversized response
                    // throws into the outer catch, which deletes the partial file.
                    if (copied > MAX_APK_BYTES
                        || (contentLength > 0 && copied > contentLength)) {
                        throw new IllegalStateException("APK response exceeded expected size");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Flushes and syncs to disk before the length and zip checks read the file back.
                output.getFD().sync();
            }

            // Example: with declared size and Content-Length both 5,000,000, exactly 5,000,000
            // bytes must be copied and present on disk. With neither known, only the 256 KiB
            // minimum applies.
            if (!isSessionActive(session) || copied < MIN_APK_BYTES
                || (contentLength > 0 && copied != contentLength)
                || (declaredSize > 0 && copied != declaredSize)
                || partial.length() != copied) {
                Log.w(TAG, "APK download was incomplete: " + copied + " bytes");
                deleteQuietly(partial);
                return null;
            }

            if (!validateApk(partial, serverVersion)) {
                Log.w(TAG, "Downloaded file failed APK validation");
                deleteQuietly(partial);
                return null;
            }

            // Partial and target files sit in the same directory, and the target name is used only
            // after a file has passed validation.
            if (!partial.renameTo(target)) {
                Log.w(TAG, "Unable to publish validated APK");
                deleteQuietly(partial);
                return null;
            }

            // Validates again after the rename and deletes the target if that check fails.
            if (!validateApk(target, serverVersion)) {
                deleteQuietly(target);
                return null;
            }

            // Deletes every other file in the updates directory, including APKs for earlier
            // versions.
            removeOldDownloads(updatesDir, target);
            Log.i(TAG, "Validated APK ready: " + target.length() + " bytes");
            return target;
        } catch (Exception e) {
            Log.w(TAG, "APK download failed", e);
            deleteQuietly(partial);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs cheap checks (size bounds, zip entries) before asking PackageManager to parse the
     * archive. The file passes only if its package name matches this app, its version code equals
     * the expected one, and its signer digests equal those of the installed package.
     */
    private boolean validateApk(File apk, int expectedVersion) {
        if (apk == null || !apk.isFile() || apk.length() < MIN_APK_BYTES
            || apk.length() > MAX_APK_BYTES) return false;
        if (!hasValidApkZip(apk)) return false;

        try {
            PackageManager packageManager = appContext.getPackageManager();
            // GET_SIGNING_CERTIFICATES exists from API 28 (P); older releases use GET_SIGNATURES,
            // and signerDigests reads the matching field.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            PackageInfo installed = packageManager.getPackageInfo(appContext.getPackageName(), flags);
            return archive != null
                && appContext.getPackageName().equals(archive.packageName)
                && packageVersionCode(archive) == expectedVersion
                && sameSigners(installed, archive);
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse downloaded APK", e);
            return false;
        }
    }

    /**
     * Requires both AndroidManifest.xml and classes.dex entries, a manifest whose size is not
     * recorded as zero, and at least one readable byte from each entry; any zip error counts as
     * invalid.
     */
    private boolean hasValidApkZip(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            ZipEntry dex = zip.getEntry("classes.dex");
            if (manifest == null || dex == null || manifest.getSize() == 0L) return false;

            try (InputStream manifestInput = zip.getInputStream(manifest);
                 InputStream dexInput = zip.getInputStream(dex)) {
                return manifestInput.read() != -1 && dexInput.read() != -1;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * An empty installed set fails, so a failure to read the installed signers never counts as a
     * match.
     */
    private boolean sameSigners(PackageInfo installed, PackageInfo archive) {
        Set<String> installedDigests = signerDigests(installed);
        Set<String> archiveDigests = signerDigests(archive);
        return !installedDigests.isEmpty() && installedDigests.equals(archiveDigests);
    }

    /**
     * Builds a set of hex SHA-256 digests of each certificate, so order and duplicates do not
     * matter. On API 28+, multiple signers use the current content signers, and a single signer
     * uses its certificate history. A digest error clears the set, which makes sameSigners fail.
     */
    private Set<String> signerDigests(PackageInfo info) {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return new HashSet<>();
            signers = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            signers = info.signatures;
        }

        Set<String> digests = new HashSet<>();
        if (signers == null) return digests;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signers) {
                digests.add(toHex(sha256.digest(signature.toByteArray())));
                sha256.reset();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to compare APK signing certificates", e);
            digests.clear();
        }
        return digests;
    }

    /**
     * Lowercase hex, two characters per byte with the high nibble first: 0xff gives "ff", 0x0a
     * gives "0a".
     */
    private String toHex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        int index = 0;
        for (byte value : bytes) {
            // Masking maps a signed byte to 0–255, so -1 becomes 255 and indexes "f" twice instead
            // of a negative position.
            int unsigned = value & 0xff;
            output[index++] = alphabet[unsigned >>> 4];
            output[index++] = alphabet[unsigned & 0x0f];
        }
        return new String(output);
    }

    @SuppressWarnings("deprecation")
    private int packageVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            long code = info.getLongVersionCode();
            return code > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) code;
        }
        return info.versionCode;
    }

    /**
     * -1 means absent or blank and -2 means unparseable. A negative header such as "-5" parses as
     * -5 and is also rejected by isAcceptableExpectedSize.
     */
    private long parseContentLength(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) return -1L;
        try {
            return Long.parseLong(rawValue.trim());
        } catch (NumberFormatException e) {
            return -2L;
        }
    }

    private boolean isAcceptableExpectedSize(long size) {
        return size == -1L || (size >= MIN_APK_BYTES && size <= MAX_APK_BYTES);
    }

    /**
     * Compares by File.equals, which matches paths, so only the exact target path is kept.
     */
    private void removeOldDownloads(File updatesDir, File keep) {
        File[] files = updatesDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.equals(keep)) deleteQuietly(file);
        }
    }

    /**
     * Missing files are ignored; only a failed delete of an existing file is logged.
     */
    private void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.d(TAG, "Could not remove " + file.getName());
        }
    }

    /**
     * Validates again because the file sat in external storage between download and this
     * main-thread call. From API 24 (N), a FileProvider content URI with a read grant replaces the
     * file URI. The authority must match a provider declared as package name +
     * ".updater.fileprovider". NEW_TASK is needed because an application context, not an activity,
     * starts the installer.
     */
    private void launchInstall(File apk, int expectedVersion) {
        if (!validateApk(apk, expectedVersion)) {
            Log.w(TAG, "APK changed before installation; install cancelled");
            deleteQuietly(apk);
            return;
        }

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = appContext.getPackageName() + ".updater.fileprovider";
                uri = FileProvider.getUriForFile(appContext, authority, apk);
            } else {
                uri = Uri.fromFile(apk);
            }

            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AutoStartPolicy.suppressNextUserLeaveHint(appContext, 30_000L);
            appContext.startActivity(install);
            Log.i(TAG, "Package installer opened");
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to open package installer", e);
        }
    }
}
