// Test stand-in for the app's firmware/web servers (firmware.example, firmware.boardco.example, firmware.vendor.example): HTTPS on 127.0.0.1:443 serving stubs/data.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirmwareServer {
    private static final String KEY = "standin.server";
    private static final Path DATA = Paths.get("stubs/data").toAbsolutePath();
    private static final char[] PASS = "changeit".toCharArray();

    // Kept in the system properties so that every Robolectric sandbox class loader sees one server.
    private static synchronized Object[] state() {
        Object[] s = (Object[]) System.getProperties().get(KEY);
        if (s == null) {
            s = new Object[]{null, Collections.synchronizedList(new ArrayList<String>()),
                    Collections.synchronizedList(new ArrayList<String>())};
            System.getProperties().put(KEY, s);
        }
        return s;
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        Object[] s = state();
        synchronized (s) {
            if (s[0] != null) return;
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/server/keystore.p12")) {
                    ks.load(in, PASS);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASS);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", FirmwareServer::handle);
                server.start();
                s[0] = server;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void stop() {
        Object[] s = state();
        synchronized (s) {
            if (s[0] != null) ((HttpsServer) s[0]).stop(0);
            s[0] = null;
        }
    }

    /** Raw query strings of the alive reports, e.g. "user=ip=EVROTRO123456,firmware=1.2,...". */
    @SuppressWarnings("unchecked")
    public static List<String> alive() {
        return (List<String>) state()[1];
    }

    /** Every request as "METHOD host/path[?query]", in arrival order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) state()[2];
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String host = ex.getRequestHeaders().getFirst("Host");
        requests().add(ex.getRequestMethod() + " " + (host == null ? "" : host.replace(":443", ""))
                + path + (query == null ? "" : "?" + query));
        ex.getRequestBody().readAllBytes();
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.equals("/upgrade/alive")) {
            alive().add(query);
            body = "ok".getBytes("UTF-8");
            type = "text/plain";
        } else {
            Path file = DATA.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : ""));
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                if (path.endsWith(".txt")) type = "text/plain; charset=UTF-8";
                if (path.endsWith(".html") || path.endsWith("/")) type = "text/html; charset=UTF-8";
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
