/*
 * Stand-in for the beacon back end (version 2 of the REST API of the beacon SDK's triggering
 * server, which com.aldenor.blesdk.client.APIClient calls): a plain JDK HTTPS server on this
 * machine's loopback, with the stand-ins' certificate, serving the sample beacon configuration of
 * stubs/server/beacons/.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Answers, under https://localhost:&lt;port&gt;/triggering-rs2/2/, the requests of the beacon
 * configuration, from the files under {@code beacons/} named like the paths:
 * <ul>
 * <li>{@code GET projets/<project>/zones}: the zones of a project (a tree through idParent);</li>
 * <li>{@code GET sites/<site>/balises}: the beacons of a site;</li>
 * <li>{@code GET sites/<site>/projets/<project>/triggers}: the triggers of a project on a site:
 * a zone, the beacons that reveal it and their RSSI thresholds.</li>
 * </ul>
 * Anything else is 404.
 */
public final class BeaconServer {

    /** The port of the app's setting ble_triggering_rs_base_url. */
    public static final int DEFAULT_PORT = 18444;

    private static final String BASE = "/triggering-rs2/2/";
    private static final Path DATA = Paths.get("stubs/server/beacons").toAbsolutePath().normalize();

    private static HttpsServer server;

    private BeaconServer() {
    }

    /** Starts the server on the loopback (waits for a port that another run holds); returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = ContentServer.serve(port, BeaconServer::handle);
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith(BASE) ? DATA.resolve(path.substring(BASE.length()) + ".json").normalize() : DATA;
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(DATA) || !Files.isRegularFile(file)) {
                ContentServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            ContentServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }
}
