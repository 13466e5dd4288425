/*
 * A thread that checks the server through the local core until it is interrupted. A greeting
 * counts as success only when the reply accepts the no-authentication method, and any failure
 * counts as a loss. Only changes in the outcome are reported to InjectorService.
 */
package dv.isvsoft.coderph.thread.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import dv.isvsoft.coderph.service.InjectorService;

/**
 * The tunnelType 1 path's check: until interrupted, every few seconds a SOCKS5 greeting (no
 * authentication) goes through the core's local port to the server. The service is told only
 * when the outcome changes.
 */
public class SocksRequest extends Thread {
    private static final int intervalMillis = 3000;
    private final InjectorService service;
    /**
     * Null until the first check, so the first outcome is always reported.
     */
    private Boolean connected;

    public SocksRequest(InjectorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            boolean ok = greet();
            if (connected == null || connected != ok) {
                connected = ok;
                if (ok) {
                    service.notifyConnected();
                } else {
                    service.notifyDisconnected();
                }
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread. An interrupt between checks is
                // caught by the loop condition instead.
                return;
            }
        }
    }

    private boolean greet() {
        try (Socket socket = new Socket()) {
            // Connect and read share the 3-second interval as their timeout, so a hung server
            // counts as a failure within one interval.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    service.serverConfig.getLocalPort()), intervalMillis);
            socket.setSoTimeout(intervalMillis);
            // SOCKS5 greeting: version 5, one method, method 0 (no authentication).
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            byte[] reply = new byte[2];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            // The reply must be version 5 with method 0, meaning the server accepted no
            // authentication. Any other choice counts as a failure.
            return reply[0] == 5 && reply[1] == 0;
        } catch (IOException e) {
            // Refusal, timeout or a short reply all count as a lost connection.
            return false;
        }
    }
}
