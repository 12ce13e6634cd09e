/*
 * Points the dispatcher's base URL first at a closed local port, then at a server that returns
 * HTML. After each refresh it expects exactly one more onConfigError and no exception. The
 * configuration loaded earlier, with its sites and selected site, stays in place.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A back end that is down or answers no JSON is reported to the configuration's listeners. */
@RunWith(RobolectricTestRunner.class)
public class BackendErrorTest {

    @Test
    public void serverDownAndBadJsonAreReportedNotThrown() throws Exception {
        RuntimeEnvironment.getApplication();
        Dispatcher monitor = AppController.getMonitor();
        // Waits for the first configuration, so its request is finished before errors are counted.
        BackendTest.await(() -> monitor.getCurrentRequest() != null);
        List<ErrorDescriptor> errors = new ArrayList<>();
        monitor.addConfigListener(new Dispatcher.ConfigListener() {
            @Override
            public void onConfigChanged(boolean changed, ServerConfig current, ServerConfig previous) {
            }

            @Override
            public void onConfigError(ErrorDescriptor error) {
                errors.add(error);
            }
        });

        int closedPort;
        // Binds an ephemeral loopback port and closes the socket at once, leaving a port that most
        // likely refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        AppController.getSettingsEditor().putString("ServerBaseUrl", "http://127.0.0.1:" + closedPort).commit();
        monitor.refresh();
        BackendTest.await(() -> errors.size() == 1);
        // After the failed refresh, the dispatcher is retrying.
        assertTrue(monitor.isReconnecting());

        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", exchange -> {
            // Status 200 with a body length of 6, the byte count of the HTML that follows, so the
            // answer arrives whole but is not JSON.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        AppController.getSettingsEditor().putString("ServerBaseUrl", "http://127.0.0.1:" + html.getAddress().getPort()).commit();
        monitor.refresh();
        BackendTest.await(() -> errors.size() == 2);
        html.stop(0);
        // Both failures left the sites from serverconfig.json as the current request's sites.
        assertEquals(ServerConfig.load("serverconfig.json").getSites(), monitor.getCurrentRequest().getSites());
        assertNotNull(monitor.getSelectedSite());
    }
}
