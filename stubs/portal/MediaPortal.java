/*
 * Stand-in for the media portal (https://media-portal.example), a server that can't be had here.
 * It serves the two update endpoints that ApkUpdater calls, over HTTPS on 127.0.0.1:443, computed
 * from the APK file it is given: the version endpoint reads the APK's version with Debian's
 * `aapt dump badging`, and the download endpoint sends the file itself.
 *
 * Start: java stubs/portal/MediaPortal.java APK KEYSTORE.p12 PASSWORD
 * Settings: -Dportal.updatesOff=CODE,... names the viewer codes whose updates are off;
 * -Dportal.downloadBase=URL puts the download on another base than this host.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MediaPortal {
    static final String API_PATH = "/backend/api/apk.php";
    private static final Pattern BADGING = Pattern.compile(
        "versionCode='(\\d+)' versionName='([^']*)'");

    /** Each request's path and query, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File apk;
    private final Set<String> updatesOff;
    private final String downloadBase;
    private final HttpsServer server;

    public MediaPortal(File apk, File keyStore, String password, Set<String> updatesOff,
        String downloadBase) throws Exception {
        this.apk = apk;
        this.updatesOff = updatesOff;
        this.downloadBase = downloadBase;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        server.createContext(API_PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext tls(File keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password.toCharArray());
        }
        KeyManagerFactory factory =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        System.out.println("portal: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            String action = params.getOrDefault("action", "");
            if (action.equals("app_version")) {
                byte[] body = versionJson(params.get("viewer_code")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (action.equals("app_download") && apk.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (InputStream input = new FileInputStream(apk);
                     OutputStream output = exchange.getResponseBody()) {
                    input.transferTo(output);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private String versionJson(String viewerCode) throws IOException {
        if (viewerCode != null && updatesOff.contains(viewerCode)) {
            return "{\"success\":true,\"exists\":false,\"updates_enabled\":false}";
        }
        if (!apk.isFile()) {
            return "{\"success\":true,\"exists\":false,\"updates_enabled\":true}";
        }
        Matcher badging = BADGING.matcher(badging(apk));
        if (!badging.find()) {
            return "{\"success\":false,\"exists\":false,\"updates_enabled\":true}";
        }
        return "{\"success\":true,\"exists\":true,\"updates_enabled\":true"
            + ",\"version_code\":" + badging.group(1)
            + ",\"version_name\":\"" + badging.group(2).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            + ",\"size\":" + apk.length()
            + ",\"download_url\":\"" + downloadBase + API_PATH + "?action=app_download\"}";
    }

    private static String badging(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath())
            .redirectErrorStream(true).start();
        try (InputStream output = aapt.getInputStream()) {
            return new String(output.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        String off = System.getProperty("portal.updatesOff", "");
        new MediaPortal(new File(args[0]), new File(args[1]), args[2],
            new HashSet<>(Arrays.asList(off.split(","))),
            System.getProperty("portal.downloadBase", ""));
        System.out.println("portal: serving " + args[0] + " on https://127.0.0.1:443");
    }
}
