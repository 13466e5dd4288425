/*
 * Drives InjectorService under Robolectric through start and stop intents in its tunnel and
 * connection modes, watching the state callbacks it reports to a registered listener. Each test
 * writes its settings to the app preferences before the service is built. Callbacks are recorded
 * into a shared event list, and the main looper is idled until the expected event appears. After
 * each test the core is stopped and the static running flag cleared so state does not carry into
 * the next test.
 */
package dv.isvsoft.coderph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import dv.isvsoft.coderph.MainApplication;
import dv.isvsoft.coderph.proxy.CoreController;
import dv.isvsoft.coderph.proxy.ServerConfig;
import dv.isvsoft.coderph.proxy.VpnStateListener;
import dv.isvsoft.coderph.thread.core.SocksRequest;

@RunWith(RobolectricTestRunner.class)
public class InjectorServiceTest {
    private static final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * Concurrent list, because listener callbacks may be added from other threads while await
     * polls it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private int localPort;
    private Process server;

    @Before
    public void listen() throws IOException {
        localPort = freePort();
        // A port that was free a moment ago is stored under the local port key, and the VPN test
        // later connects a client to it.
        MainApplication.getPreferences().edit().putInt(ServerConfig.localPortKey, localPort).commit();
        InjectorService.addListener(new VpnStateListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onReconnecting() { events.add("reconnecting"); }
            public void onStopped() { events.add("stopped"); }
        });
    }

    @After
    public void reset() {
        // The core and the static running flag outlive one service instance, so they are reset by
        // hand; only the VPN test starts an external server process.
        CoreController.getInstance().getCore().stop();
        InjectorService.running = false;
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void plainModeStartSetsRunningAndStopClearsIt() {
        ServiceController<InjectorService> service = start(0, 0);
        assertTrue(InjectorService.running);
        // Stop arrives as a second start command, start id 2, carrying the stop action to the same
        // service instance.
        service.withIntent(action(InjectorService.stopAction)).startCommand(0, 2);
        assertFalse(InjectorService.running);
    }

    @Test
    public void vpnModeRelaysSocksThroughTheCoreUntilStopped() throws Exception {
        int serverPort = freePort();
        // An external microsocks process on loopback acts as the upstream SOCKS server; its host
        // and port go into preferences before the service starts.
        server = new ProcessBuilder("microsocks", "-i", loopback.getHostAddress(), "-p", String.valueOf(serverPort)).start();
        awaitListening(serverPort);
        MainApplication.getPreferences().edit().putString(ServerConfig.hostKey, loopback.getHostAddress())
                .putInt(ServerConfig.portKey, serverPort).commit();

        ServiceController<InjectorService> service = start(1, 0);
        assertEquals(SocksVPNService.startAction, nextStartedService().getAction());
        // Tunnel type 1 posts its foreground notification with id 164264, whereas the core-thread
        // mode below uses id 2.
        assertEquals(164264, shadowOf(service.get()).getLastForegroundNotificationId());
        await("connected");
        try (ServerSocket target = new ServerSocket(0, 1, loopback); Socket client = new Socket(loopback, localPort)) {
            OutputStream out = client.getOutputStream();
            DataInputStream in = new DataInputStream(client.getInputStream());
            // SOCKS5 greeting: version 5, one auth method, method 0 (no authentication); the
            // two-byte reply holds version and chosen method.
            out.write(new byte[]{5, 1, 0});
            byte[] reply = new byte[10];
            in.readFully(reply, 0, 2);
            byte[] address = loopback.getAddress();
            // CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4), four
            // address bytes, then the port big-endian, e.g. port 50000 goes out as 0xC3, 0x50.
            out.write(new byte[]{5, 1, 0, 1, address[0], address[1], address[2], address[3],
                    (byte) (target.getLocalPort() >> 8), (byte) target.getLocalPort()});
            // An IPv4 reply is ten bytes, and byte 1 is the status, where 0 means success.
            in.readFully(reply);
            assertEquals(0, reply[1]);
            target.setSoTimeout(5000);
            // Accepting within five seconds proves the relay opened a connection all the way to
            // the target.
            target.accept().close();
        }

        service.withIntent(action(InjectorService.stopAction)).startCommand(0, 2);
        assertFalse(InjectorService.running);
        await("stopped");
        // Once stopped, nothing listens on the local port, so connecting must fail.
        assertThrows(IOException.class, () -> new Socket(loopback, localPort).close());
    }

    @Test
    public void coreThreadModeStartsTheTunAndReportsStopped() throws Exception {
        ServiceController<InjectorService> service = start(0, 1);
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        await("connected");
        assertEquals(SocksVPNService.startAction, nextStartedService().getAction());

        service.withIntent(action(InjectorService.stopAction)).startCommand(0, 2);
        await("stopped");
    }

    @Test
    public void socksRequestReportsDisconnectedWithNoServer() throws Exception {
        // The request runs as its own thread against a freshly created service with no upstream
        // server set in this test, and is interrupted afterwards so it does not linger.
        SocksRequest request = new SocksRequest(Robolectric.buildService(InjectorService.class).create().get());
        request.start();
        await("disconnected");
        request.interrupt();
    }

    private ServiceController<InjectorService> start(int tunnelType, int connectionType) {
        MainApplication.getPreferences().edit().putInt(InjectorService.tunnelTypeKey, tunnelType)
                .putInt(InjectorService.connectionTypeKey, connectionType).commit();
        // startCommand(0, 1) delivers the start intent with no flags and start id 1.
        return Robolectric.buildService(InjectorService.class, action(InjectorService.startAction)).create().startCommand(0, 1);
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), InjectorService.class).setAction(action);
    }

    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes on return, so the
        // number is only known free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitListening(int port) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about five seconds; on timeout it returns quietly and
        // the later steps fail instead.
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket(loopback, port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Lets the main looper run the posted callbacks until the event arrives. */
    private void await(String event) throws InterruptedException {
        // Gives up after 200 rounds of about 50 ms each, roughly ten seconds, then fails showing
        // the events seen so far.
        for (int tries = 0; tries < 200 && !events.contains(event); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }
}
