package dv.isvsoft.coderph.proxy;

import android.content.SharedPreferences;

/** The SOCKS5 server that the core relays to, and the core's own local port, read from the settings. */
public class ServerConfig {
    public static final String hostKey = "server_host";
    public static final String portKey = "server_port";
    public static final String localPortKey = "local_port";

    private final SharedPreferences preferences;

    public ServerConfig(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getServerHost() {
        return preferences.getString(hostKey, "127.0.0.1");
    }

    public int getServerPort() {
        return preferences.getInt(portKey, 1080);
    }

    public int getLocalPort() {
        return preferences.getInt(localPortKey, 10800);
    }
}
