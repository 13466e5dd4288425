/*
 * Builds the device's VPN interface and carries its traffic to a local SOCKS forwarder. The start
 * action runs setupVpn on a fresh thread. setupVpn builds include and exclude routes in a
 * RouteTable, configures a VpnService.Builder with address, DNS, MTU and routes, establishes the
 * interface, and calls startTunnel. startTunnel starts Pdnsd and then Tun2Socks on that descriptor
 * and schedules the keep-alive alarm on the main thread. The stop action, onDestroy and onRevoke
 * tear down on a background thread; revocation also asks InjectorService to stop. InjectorService
 * reads the static running flag before it sends a stop.
 */
package dv.isvsoft.coderph.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import dv.isvsoft.coderph.MainApplication;
import dv.isvsoft.coderph.proxy.KeepAliveReceiver;
import dv.isvsoft.coderph.proxy.RouteTable;
import dv.isvsoft.coderph.proxy.ServerConfig;
import dv.isvsoft.coderph.proxy.CidrAddress;
import dv.isvsoft.coderph.proxy.StringLookup;
import dv.isvsoft.coderph.proxy.AppLog;
import dv.isvsoft.coderph.proxy.NetworkUtils;
import dv.isvsoft.coderph.thread.core.utils.Pdnsd;
import dv.isvsoft.coderph.thread.core.utils.Tun2Socks;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import newfast.vpnic.ipowervip.R;

public class SocksVPNService extends VpnService {

    /**
     * Descriptor returned by establish; closed before a restart replaces it and when stopVpn runs.
     */
    private ParcelFileDescriptor tunInterface = null;
    private ServerConfig serverConfig;
    private SharedPreferences preferences;
    private SharedPreferences secondaryPreferences;
    /**
     * Registered in onCreate, scheduled only after a tunnel starts, and cancelled and unregistered
     * in onDestroy.
     */
    private KeepAliveReceiver keepAliveReceiver;
    private Pdnsd dnsProxy;
    private Tun2Socks tunProxy;
    /**
     * Runs setupVpn, so the blocking host lookup and establish stay off the main thread; stopVpn
     * interrupts it.
     */
    private Thread vpnThread;
    public static boolean running = false;
    public static final String startAction = StringLookup.lookup(-206528124607710L);
    public static final String stopAction = StringLookup.lookup(-206639793757406L);
    private static final String configStringThree = StringLookup.lookup(-206742872972510L);
    private final String tagEight = StringLookup.lookup(-203517352533214L);
    /**
     * Only the KitKat check changes this, and only to raise values below 1280.
     */
    private int mtu = 1500;

    public class VpnBinder extends Binder {
    }

    /**
     * Returned for binds whose action does not match the looked-up string; it exposes no methods.
     */
    private final IBinder binder = new VpnBinder();

    private void setupVpn() {
        Locale.setDefault(new Locale(StringLookup.lookup(-204243202006238L)));
        logMessage(StringLookup.lookup(-204256086908126L));
        try {
            StringBuilder allow = new StringBuilder(StringLookup.lookup(-204384935927006L));
            StringBuilder deny = new StringBuilder(StringLookup.lookup(-204423590632670L));

            NetworkUtils.NetworkConfig networkConfig = NetworkUtils.buildConfig();

            // The boolean given to addRoute is the flag later used to pull the include list (true)
            // and the exclude list (false).
            RouteTable vpnRoutes = new RouteTable();

            // Keep the server's own address outside the tunnel
            String serverAddress = resolveServerAddress();
            // If the host cannot be resolved, no exclusion is added and setup goes on.
            if (serverAddress != null) {
                vpnRoutes.addRoute(new CidrAddress(serverAddress, 32), false);
            }

            VpnService.Builder builder = new VpnService.Builder();
            builder.addAddress(networkConfig.address, networkConfig.prefixLength);
            // A prefix of 0 matches every address, so this route includes everything; the /8 and
            // the gateway's own subnet are then excluded.
            vpnRoutes.addRoute(new CidrAddress(StringLookup.lookup(-204500900043998L), 0), true);
            vpnRoutes.addRoute(new CidrAddress(StringLookup.lookup(-204535259782366L), 8), false);
            vpnRoutes.addRoute(new CidrAddress(networkConfig.gateway, networkConfig.prefixLength), false);

            // addDnsServer throws before addRoute runs, so an invalid address gets neither the DNS
            // entry nor its /32 include route; it is logged and the loop continues.
            String[] dnsServers = {StringLookup.lookup(-204573914488030L)};
            for (String address : dnsServers) {
                try {
                    builder.addDnsServer(address);
                    vpnRoutes.addRoute(new CidrAddress(address, 32), true);
                } catch (IllegalArgumentException e) {
                    logMessage(String.format(StringLookup.lookup(-204608274226398L), address, e.getLocalizedMessage()));
                }
            }

            String androidRelease = Build.VERSION.RELEASE;

            // MTU Size
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                    !androidRelease.startsWith(StringLookup.lookup(-204711353441502L)) &&
                    !androidRelease.startsWith(StringLookup.lookup(-204737123245278L)) &&
                    !androidRelease.startsWith(StringLookup.lookup(-204762893049054L)) &&
                    !androidRelease.startsWith(StringLookup.lookup(-204788662852830L)) &&
                    mtu < 1280) {
                mtu = 1280;
            }
            // With the starting value of 1500, the KitKat branch is not taken and 1500 is passed
            // unchanged.
            builder.setMtu(mtu);

            // Each include route is formatted and followed by a separator; the lines after the
            // loops remove one character at the separator's last position.
            for (RouteTable.RouteEntry route : vpnRoutes.getRoutes(true)) {
                // include
                allow.append(
                        String.format(
                                StringLookup.lookup(-204814432656606L),
                                route.getAddress(),
                                route.prefixLength));
                allow.append(StringLookup.lookup(-204840202460382L));
            }
            // The include list always holds at least the 0-prefix route, so the separator is
            // present here.
            allow.deleteCharAt(allow.lastIndexOf(StringLookup.lookup(-204853087362270L)));
            for (RouteTable.RouteEntry route : vpnRoutes.getRoutes(false)) {
                // exclude
                deny.append(
                        String.format(
                                StringLookup.lookup(-204865972264158L),
                                route.getAddress(),
                                route.prefixLength));
                deny.append(StringLookup.lookup(-204891742067934L));
            }

            // The exclude list always holds at least the /8 route, so this delete also finds a
            // separator.
            deny.deleteCharAt(deny.lastIndexOf(StringLookup.lookup(-204904626969822L)));
            logMessage(allow.toString());
            logMessage(deny.toString());

            // A /3 range spans one eighth of the IPv4 space (2^29 addresses); any route it
            // contains is logged and not passed to the builder.
            RouteTable.RouteEntry skippedRange = new RouteTable.RouteEntry(new CidrAddress(StringLookup.lookup(-204917511871710L), 3), true);
            // A route the builder rejects is logged, and the remaining routes are still added.
            for (RouteTable.RouteEntry route : vpnRoutes.getRouteList()) {
                try {
                    if (!skippedRange.contains(route)) {
                        builder.addRoute(route.getAddress(), route.prefixLength);
                    } else {
                        logMessage(StringLookup.lookup(-204960461544670L) + route.toString());
                    }
                } catch (IllegalArgumentException e) {
                    logMessage(StringLookup.lookup(-205097900498142L) + route + StringLookup.lookup(-205170914942174L) + e.getLocalizedMessage());
                }
            }

            // Lets the system VPN settings open MainActivity for this connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setConfigureIntent(InjectorService.createMutableIntent(this));
            }

            // A start while a tunnel runs releases the old one before it is replaced.
            if (dnsProxy != null) {
                dnsProxy.interrupt();
            }
            if (tunProxy != null) {
                tunProxy.interrupt();
            }
            if (tunInterface != null) {
                tunInterface.close();
            }
            // establish returns null when the app has not been granted VPN permission, and that
            // null is passed on to Tun2Socks.
            tunInterface = builder.setSession(String.format(StringLookup.lookup(-205179504876766L), getString(R.string.app), StringLookup.lookup(-205213864615134L)))
                    .establish();

            String socksAddress = StringLookup.lookup(-205295468993758L);
            // udpFallback is true only when socksAddress is null.
            startTunnel(
                    networkConfig,
                    StringLookup.lookup(-205231044484318L),
                    new String[]{StringLookup.lookup(-205359893503198L)},
                    true,
                    socksAddress,
                    socksAddress == null);
            vpnRoutes.clear();
        } catch (Exception e) {
            // Wrapping every failure lets startVpnThread's catch stop InjectorService and log it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the host as a literal address; an unknown host gives null instead of an exception.
     */
    private String resolveServerAddress() {
        try {
            return InetAddress.getByName(serverConfig.getServerHost()).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Synchronized with startKeepAlive, so scheduling cannot run while the receiver field is being
     * replaced. From Android Tiramisu the receiver is registered as not exported, so other apps
     * cannot send it the broadcast.
     */
    private synchronized void registerKeepAlive() {
        String connectionType = StringLookup.lookup(-205931124153566L);
        int seconds = 120;
        System.out.println(StringLookup.lookup(-205965483891934L)+seconds+StringLookup.lookup(-206102922845406L));

        // The receiver is built with a 120-second interval and a looked-up connection type.
        IntentFilter filter = new IntentFilter(KeepAliveReceiver.action);
        keepAliveReceiver = new KeepAliveReceiver(seconds, connectionType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(keepAliveReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(keepAliveReceiver, filter);
        }
    }

    private void startTunnel(NetworkUtils.NetworkConfig networkConfig, String upstreamDns, String[] udpgwServers, boolean udpgwTransparentDNS, String socksServerAddress, boolean udpFallback) {
        String dnsServerAddress = null;
        // Pdnsd is started before Tun2Socks, and its local address is passed as Tun2Socks's DNS
        // server address. Without it, that argument stays null.
        if (udpgwTransparentDNS) {
            // The same port goes into dnsServerAddress and into Pdnsd's listen port, so Tun2Socks
            // sends DNS to where Pdnsd listens.
            int localDnsPort = NetworkUtils.findFreePort(8091, 10);
            dnsServerAddress = String.format(StringLookup.lookup(-205394253241566L), networkConfig.address, localDnsPort);
            dnsProxy = new Pdnsd(this, udpgwServers, 53, networkConfig.address, localDnsPort);
            dnsProxy.setOnPdnsdListener(new Pdnsd.OnPdnsdListener() {
                @Override
                public void onStart() {
                    logMessage(StringLookup.lookup(-202426430840030L));
                }

                @Override
                public void onStop() {
                    logMessage(StringLookup.lookup(-202486560382174L));
                }
            });
            dnsProxy.start();
        }

        tunProxy = new Tun2Socks(
                this,
                tunInterface,
                mtu,
                networkConfig.tunAddress,
                StringLookup.lookup(-205420023045342L),
                upstreamDns,
                socksServerAddress,
                dnsServerAddress,
                udpFallback);

        tunProxy.setOnTun2SocksListener(new Tun2Socks.OnTun2SocksListener() {
            @Override
            public void onStart() {
                logMessage(StringLookup.lookup(-202546689924318L));
            }

            @Override
            public void onStop() {
                logMessage(StringLookup.lookup(-202623999335646L));
            }
        });
        tunProxy.start();
        // Set as soon as the threads are started, not when their onStart callbacks report.
        running = true;
        logMessage(StringLookup.lookup(-205480152587486L));
        // The keep-alive alarm is scheduled from the main thread, not from vpnThread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startKeepAlive();
            }
        });
    }

    /**
     * Does nothing when the receiver is null, such as after unregisterKeepAlive.
     */
    private synchronized void startKeepAlive() {
        try {
            if (keepAliveReceiver != null) {
                keepAliveReceiver.schedule(this);
            }
        } catch (Exception e) {
            System.out.println(StringLookup.lookup(-205828044938462L) + e.getMessage());
        }
    }

    private void stopKeepAlive() {
        try {
            if (keepAliveReceiver != null) {
                keepAliveReceiver.cancel(this);
            }
        } catch (Exception e) {
            System.out.println(StringLookup.lookup(-206304786308318L) + e.getMessage());
        }
    }

    /**
     * Runs on a new thread and returns at once. The order is: Pdnsd, Tun2Socks, the descriptor,
     * vpnThread, the running flag, the alarm. An exception at any step, such as close failing, is
     * logged and skips the rest, so running can stay true.
     */
    private void stopVpn() {
        logMessage(StringLookup.lookup(-205699195919582L));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dnsProxy != null && dnsProxy.isAlive()) {
                        dnsProxy.interrupt();
                    }
                    dnsProxy = null;

                    if (tunProxy != null && tunProxy.isAlive()) {
                        tunProxy.interrupt();
                    }
                    tunProxy = null;

                    if (tunInterface != null) {
                        tunInterface.close();
                        logMessage(StringLookup.lookup(-202701308746974L));
                    }

                    if (vpnThread != null) {
                        vpnThread.interrupt();
                    }

                    running = false;

                    logMessage(StringLookup.lookup(-202890287307998L));
                    logMessage(StringLookup.lookup(-202971891686622L));
                    stopKeepAlive();
                } catch (Exception e) {
                    logMessage(StringLookup.lookup(-203203819920606L) + e.getMessage());
                    logMessage(StringLookup.lookup(-203298309201118L));
                }
            }
        }).start();
    }

    /**
     * Interrupts any earlier setup thread before starting a new one; if setup fails while
     * InjectorService is running, that service is told to stop so the two do not disagree.
     */
    private void startVpnThread() {
        if (vpnThread != null) vpnThread.interrupt();
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setupVpn();
                } catch (Exception e) {
                    if (InjectorService.running) {
                        SocksVPNService.this.startService(new Intent(SocksVPNService.this, InjectorService.class).setAction(InjectorService.stopAction));
                    }
                    logMessage(StringLookup.lookup(-202370596265182L) + e.getMessage());
                }
            }
        });
        vpnThread.start();
    }

    /**
     * If unregisterReceiver throws because the receiver is not registered, the null assignment
     * after it is skipped.
     */
    private void unregisterKeepAlive() {
        try {
            if (keepAliveReceiver != null) {
                unregisterReceiver(keepAliveReceiver);
            }
            keepAliveReceiver = null;
        } catch (IllegalArgumentException e) {
            System.out.println(StringLookup.lookup(-206403570556126L) + e.getMessage());
        }
    }

    public void logMessage(String logMessage) {
        AppLog.log(logMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A matching action gets VpnService's own binder so the platform can manage the VPN; any
        // other bind gets the local VpnBinder.
        String action = intent.getAction();
        if (action != null && action.equals(StringLookup.lookup(-203551712271582L))) {
            return super.onBind(intent);
        } else {
            return binder;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = MainApplication.getPreferences();
        secondaryPreferences = MainApplication.getSecondaryPreferences();
        serverConfig = MainApplication.getServerConfig();
        // The receiver is registered here but scheduled only after startTunnel.
        registerKeepAlive();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also reached through onRevoke's stopSelf. The alarm is cancelled here, as stopVpn's
        // thread may find the receiver already unregistered.
        stopVpn();
        // Cancelled before unregistering, since cancel needs the receiver that unregisterKeepAlive
        // then clears.
        stopKeepAlive();
        unregisterKeepAlive();
    }


    @Override
    public void onRevoke() {
        // Called when the user or another VPN app takes the VPN away. InjectorService is stopped
        // if running, and stopSelf leads to onDestroy, which runs stopVpn.
        super.onRevoke();
        logMessage(StringLookup.lookup(-203650496519390L));
        if (InjectorService.running) {
            this.startService(new Intent(this, InjectorService.class).setAction(InjectorService.stopAction));
        }
        this.stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(startAction)) {
            startVpnThread();
        } else if (action.equals(stopAction)) {
            stopVpn();
        }
        // Not sticky, so the system does not recreate this service after killing it; actions other
        // than start and stop are ignored.
        return START_NOT_STICKY;
    }
}
