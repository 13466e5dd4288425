package dv.isvsoft.coderph.proxy;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The tun's network: address .1 is the tun's, .2 tun2socks's, the gateway the network's own. */
    public static class NetworkConfig {
        public final String address;
        public final int prefixLength = 24;
        public final String gateway;
        public final String tunAddress;

        NetworkConfig(String network) {
            address = network + ".1";
            gateway = network + ".0";
            tunAddress = network + ".2";
        }
    }

    /** A private /24 that no interface of this device uses. */
    public static NetworkConfig buildConfig() throws SocketException {
        List<String> used = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                String host = address.getAddress().getHostAddress();
                used.add(host.substring(0, Math.max(0, host.lastIndexOf('.'))));
            }
        }
        int i = 0;
        while (i < 255 && used.contains("10." + i + ".0")) {
            i++;
        }
        return new NetworkConfig("10." + i + ".0");
    }

    /** The first port from start, within attempts, that a server socket can bind; -1 if none. */
    public static int findFreePort(int start, int attempts) {
        for (int port = start; port < start + attempts; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // in use: try the next
            }
        }
        return -1;
    }
}
