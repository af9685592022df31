package jp.go.selrivia.iha.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.BeaconServer;
import stubs.server.ContentServer;

/**
 * The app's host here (run by ./start, not by `mvn test`): launches the manifest's launcher
 * activity with the real application class, lets the main looper and the background work run
 * until the screen settles, prints the activity shown and its visible texts and saves a PNG of it.
 * The system property host.taps holds the taps to make in order, separated by '|': a visible
 * text, a view id name, "back", or a feed "name=value" (see Host.feed). The stand-in content
 * server and beacon back end run on this machine unless host.offline is set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        // The servers listen before the launch, so the first screen's requests find them.
        // host.offline leaves them down.
        if (!Boolean.getBoolean("host.offline")) {
            ContentServer.start(ContentServer.DEFAULT_PORT);
            BeaconServer.start(BeaconServer.DEFAULT_PORT);
        }
        Host host = new Host();
        if (!host.launch()) {
            System.out.println("[host] no launcher activity in the manifest");
            return;
        }
        host.show("start");
        String taps = System.getProperty("host.taps", "");
        int n = 0;
        // An empty host.taps makes no taps, where splitting it would give one empty tap.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            n++;
            if (!host.tap(tap)) {
                System.out.println("[host] tap " + n + ": nothing to tap for \"" + tap + "\"");
                // The first tap that finds nothing ends the taps; the screen is still saved as it
                // stands.
                break;
            }
            // Settling before show prints the screen the tap led to.
            host.settle();
            host.show("tap " + n + " (" + tap + ")");
        }
        String png = System.getProperty("host.png", "target/screen.png");
        host.savePng(png);
        System.out.println("[host] screen saved to " + png);
    }
}
