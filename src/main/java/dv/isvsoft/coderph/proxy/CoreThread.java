/*
 * A thread that brings the proxy core up, starts the VPN service when asked, and then reports the
 * result to InjectorService.
 */
package dv.isvsoft.coderph.proxy;

import android.content.Intent;

import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.SocksVPNService;

/** Runs the proxy core for InjectorService's tunnelType 0 path, on the tun when useTun is set. */
public class CoreThread extends Thread {
    public boolean useTun;
    private final InjectorService service;

    public CoreThread(InjectorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ProxyCore core = CoreController.getInstance().getCore();
        try {
            // Binding comes first, so a busy port fails here. The service then learns of the
            // failure before any accept thread or VPN is started.
            core.prepareStart();
            core.start();
        } catch (Exception e) {
            service.logMessage("core: " + e.getMessage());
            service.notifyDisconnected();
            return;
        }
        service.logMessage("core: 127.0.0.1:" + service.serverConfig.getLocalPort() + " to "
                + service.serverConfig.getServerHost() + ":" + service.serverConfig.getServerPort());
        // The tun is requested only after the core is listening, so its traffic has somewhere to
        // go.
        if (useTun) {
            sendVpnAction(SocksVPNService.startAction);
        }
        service.notifyConnected();
    }

    /**
     * Stops the core, then the VPN service only if it runs, and finally detaches the service's
     * listeners.
     */
    public void shutdown() {
        CoreController.getInstance().getCore().stop();
        if (SocksVPNService.running) {
            sendVpnAction(SocksVPNService.stopAction);
        }
        service.stopListeners();
    }

    private void sendVpnAction(String action) {
        service.startService(new Intent(service, SocksVPNService.class).setAction(action));
    }
}
