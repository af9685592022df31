package jp.go.selrivia.iha.host;

import java.io.IOException;

import org.junit.rules.ExternalResource;

import stubs.server.BeaconServer;
import stubs.server.ContentServer;

/**
 * The stand-in content server and beacon back end on this machine, for a test that drives the app
 * (the beacon SDK is on): started before each test and stopped after it, so that the next test,
 * in another sandbox, can take their ports.
 */
public class Servers extends ExternalResource {

    @Override
    protected void before() throws IOException {
        // Each start waits, up to ten minutes, while another run on this machine still holds its
        // fixed port, so a test can stall before failing.
        ContentServer.start(ContentServer.DEFAULT_PORT);
        BeaconServer.start(BeaconServer.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        ContentServer.stop();
        BeaconServer.stop();
    }
}
