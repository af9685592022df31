/*
 * Stand-in for the content server (the CMS the app downloads its application, tours and assets
 * from): a plain JDK HTTPS server on this machine's loopback, serving the sample content of
 * stubs/server/content/ with the self-signed certificate of stubs/server/localhost.p12 (trusted
 * by the test and start JVMs through javax.net.ssl.trustStore).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers, under https://localhost:&lt;port&gt;/:
 * <ul>
 * <li>{@code GET test}: 200, the server check;</li>
 * <li>{@code GET app/<applicationId>}: the application document {@code content/app/<id>.xml};</li>
 * <li>{@code GET <path>}: the file {@code content/<path>}: tour documents and asset sources.</li>
 * </ul>
 * A query string (versionID) is ignored; anything else is 404. In XML documents {@code {{server}}}
 * stands for the server's own base uri, so that the uris they name point back at it.
 */
public final class ContentServer {

    /** The port the app's resources name (server_uri_local, default_server_uris). */
    public static final int DEFAULT_PORT = 18443;

    private static final Path HOME = Paths.get("stubs/server");
    private static final Path CONTENT = HOME.resolve("content").toAbsolutePath().normalize();
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private static HttpsServer server;

    /** The speed at which asset files are sent, in bytes per second, as over a slow network; 0: at once. */
    public static volatile int assetBytesPerSecond;

    private static final AtomicInteger sending = new AtomicInteger();

    private ContentServer() {
    }

    /**
     * Starts the server on the loopback; port 0 takes a free one. Returns the port. A fixed port
     * that another run on this machine holds is waited for, up to ten minutes.
     */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        server = serve(port, ContentServer::handle);
        return server.getAddress().getPort();
    }

    /**
     * An HTTPS server on the loopback with the stand-ins' certificate, handling every path;
     * waits for a fixed port that another run holds, up to ten minutes.
     */
    static HttpsServer serve(int port, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpsServer https = HttpsServer.create();
        for (int wait = 0; ; wait++) {
            try {
                https.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                break;
            } catch (BindException e) {
                if (port == 0 || wait == 600) throw e;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        https.start();
        return https;
    }

    /** Whether an answer is being sent (over a slow network, an asset takes its time). */
    public static boolean sending() {
        return sending.get() > 0;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(HOME.resolve("localhost.p12").toFile())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // Sets the engine up now: the JDK's TLS cannot set up its curves any more once a test
            // host has put Conscrypt first among the security providers (Robolectric does).
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the server certificate", e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        sending.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if (path.equals("test")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = CONTENT.resolve(path.startsWith("app/") ? path + ".xml" : path).normalize();
                if (!file.startsWith(CONTENT) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else if (file.toString().endsWith(".xml")) {
                    String base = "https://localhost:" + exchange.getLocalAddress().getPort() + "/";
                    String xml = Files.readString(file).replace("{{server}}", base);
                    send(exchange, 200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file), Files.readAllBytes(file), assetBytesPerSecond);
                }
            }
        } finally {
            exchange.close();
            sending.decrementAndGet();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        send(exchange, status, type, body, 0);
    }

    /** Sends the body at once, or a quarter of bytesPerSecond every 250 ms. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 4) : Math.max(1, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < body.length; sent += chunk) {
                if (sent > 0) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(body, sent, Math.min(chunk, body.length - sent));
                out.flush();
            }
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
