package dv.isvsoft.coderph.proxy;

/** Told of the connection's state by InjectorService, on the main thread. */
public interface VpnStateListener {
    void onConnected();

    void onDisconnected();

    void onReconnecting();

    void onStopped();
}
