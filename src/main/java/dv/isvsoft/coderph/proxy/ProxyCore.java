/*
 * The relay runs in two calls. prepareStart binds the loopback listener, so a bind error reaches
 * the caller before any thread starts. start must then follow, and it spawns an accept thread that
 * gives each client its own thread and upstream socket. Every open socket is kept in a shared set,
 * which lets stop close the listener and all relays at once, from any thread.
 */
package dv.isvsoft.coderph.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dv.isvsoft.coderph.MainApplication;

/**
 * The local proxy core: it listens on 127.0.0.1 at ServerConfig's local port and relays each
 * connection both ways to the configured server.
 */
public class ProxyCore {
    private ServerSocket listener;
    /**
     * A concurrent set, because the accept thread, the relay threads and stop all add or remove
     * sockets at the same time.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public synchronized void prepareStart() throws IOException {
        listener = new ServerSocket();
        // Reuse is set before bind, so a restart can bind a port still held by closed connections.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                MainApplication.getServerConfig().getLocalPort()));
    }

    public synchronized void start() {
        // The listener is copied into a local, so the accept loop keeps serving the socket it was
        // started with.
        final ServerSocket server = listener;
        // The config is read once, so later changes to the server take effect only after a
        // restart.
        final ServerConfig config = MainApplication.getServerConfig();
        new Thread(() -> {
            // The loop ends when stop closes the listener. accept then throws, and the next check
            // sees isClosed.
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    sockets.add(client);
                    new Thread(() -> connect(client, config)).start();
                } catch (IOException e) {
                    // the listener was closed by stop
                }
            }
        }).start();
    }

    /**
     * Closing each socket makes blocked reads in the relay threads fail, so every thread ends.
     */
    public synchronized void stop() {
        close(listener);
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void connect(Socket client, ServerConfig config) {
        Socket upstream = new Socket();
        sockets.add(upstream);
        try {
            // Gives up after 10 seconds. The client is then dropped, because it cannot be served.
            upstream.connect(new InetSocketAddress(config.getServerHost(), config.getServerPort()), 10000);
        } catch (IOException e) {
            AppLog.log("core: server unreachable: " + e.getMessage());
            close(client);
            close(upstream);
            return;
        }
        // One direction runs on a new thread and the other on this one, so both copy at once.
        new Thread(() -> relay(upstream, client)).start();
        relay(client, upstream);
    }

    /** Copies until end of stream, then half-closes; whichever direction ends last closes both. */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Half-closing passes end of stream on to the far side while the other direction may
            // still be sending.
            to.shutdownOutput();
            // If from's output is still open, the reverse relay is still running. It will close
            // both when it ends, so this one only returns.
            if (!from.isOutputShutdown()) {
                return;
            }
        } catch (IOException e) {
            // fall through and close both
        }
        close(from);
        close(to);
    }

    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // The socket leaves the set before closing, so stop never closes it twice.
        sockets.remove(closeable);
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
