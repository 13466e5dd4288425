/*
 * Runs a tunnel in one of two modes chosen by two integer preferences, keeps a foreground
 * notification for it, and passes state changes to registered listeners on the main thread.
 * startVpn reads the tunnel type and connection type. Type 0 either sends a message to
 * messageHandler or starts a CoreThread behind a foreground notification. Type 1 starts
 * SocksVPNService by action intent, starts the core obtained from CoreController, and starts a
 * SocksRequest thread. stopVpn reads the same preferences to undo the matching branch on
 * background threads, clears the static running and instance, and calls stopSelf. SocksVPNService
 * reads the static running before it sends this service a stop action.
 */
package dv.isvsoft.coderph.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import dv.isvsoft.coderph.MainActivity;
import dv.isvsoft.coderph.MainApplication;
import dv.isvsoft.coderph.proxy.VpnStateListener;
import dv.isvsoft.coderph.proxy.ServerConfig;
import dv.isvsoft.coderph.proxy.CoreThread;
import dv.isvsoft.coderph.proxy.NotificationHelper;
import dv.isvsoft.coderph.proxy.StringLookup;
import dv.isvsoft.coderph.proxy.AppLog;
import dv.isvsoft.coderph.proxy.CoreController;
import dv.isvsoft.coderph.thread.core.SocksRequest;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import newfast.vpnic.ipowervip.R;

public class InjectorService extends Service implements Handler.Callback {
    /**
     * Filled in onCreate from MainApplication; startVpn and stopVpn read both tunnel keys from
     * preferences, so onCreate must run before either of them.
     */
    public ServerConfig serverConfig;
    public SharedPreferences preferences;

    private CoreThread coreThread;
    private SocksRequest socksRequest;
    private final String tagOne = StringLookup.lookup(-167156159405278L);
    private final String tagTwo = StringLookup.lookup(-167211993980126L);
    private final String tagThree = StringLookup.lookup(-167323663129822L);
    public static final String startAction = StringLookup.lookup(-170244240891102L);
    public static final String stopAction = StringLookup.lookup(-170300075465950L);
    public static final String tunnelTypeKey = StringLookup.lookup(-168783952010462L);
    public static final String connectionTypeKey = StringLookup.lookup(-168822606716126L);
    /**
     * Id used by showForegroundNotification for both notify and startForeground, so the
     * notification it posts becomes the foreground one; the type 1 notification uses 164264
     * instead.
     */
    private final int notificationId = 2;
    private final int channelId = 2;
    public Handler messageHandler;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Set true only after startVpn finishes without an exception, and false in stopVpn; onDestroy
     * and SocksVPNService use it to decide whether a stop is still needed.
     */
    public static boolean running = false;
    /**
     * A weak reference, so the static field does not hold the service in memory; it is set with
     * running and cleared in stopVpn.
     */
    public static WeakReference<InjectorService> instance;
    /**
     * Built with no looper argument during construction, so it is tied to the thread that creates
     * the service, which for an Android Service is the main thread; all listener callbacks are
     * posted here.
     */
    private Handler mainHandler = new Handler();
    private final String tagFour = StringLookup.lookup(-167589951102174L);
    private final String tagFive = StringLookup.lookup(-167607130971358L);
    private final String tagSix = StringLookup.lookup(-167697325284574L);

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    /**
     * Used as a concurrent set in which only the keys matter; the concurrent map lets the posted
     * runnables iterate while another thread adds a listener.
     */
    private static ConcurrentHashMap<VpnStateListener, Object> listeners = new ConcurrentHashMap<>();

    public InjectorService() {
        super();
    }

    /**
     * A listener already present, by equals and hashCode, is not added again, so it gets each
     * callback once.
     */
    public static void addListener(VpnStateListener listener) {
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, 1);
        }
    }

    /**
     * Opens MainActivity; SocksVPNService passes this mutable form as the VPN configure intent on
     * Android S and later.
     */
    public static PendingIntent createMutableIntent(Context context){
        return PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Same target with the immutable flag, used as the content intent of the type 1 notification.
     */
    public static PendingIntent createImmutableIntent(Context context){
        return PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The two builder methods are found by name through reflection, the first taking the int
     * priority and the second a boolean set to true; a priority of 0 skips both, and any
     * reflection failure is printed and leaves the builder as it was.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNotificationPriority(int priority, Notification.Builder builder) {
        if (priority != 0) {
            try {
                Method intSetter = builder.getClass().getMethod(StringLookup.lookup(-169896348540126L), int.class);
                intSetter.invoke(builder, priority);
                Method flagSetter = builder.getClass().getMethod(StringLookup.lookup(-169947888147678L), boolean.class);
                flagSetter.invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                System.out.println(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureNotification(Notification.Builder builder) {
        // setLocalOnly keeps the notification on this device, so it is not bridged to paired
        // devices.
        builder.setCategory(StringLookup.lookup(-169861988801758L));
        builder.setLocalOnly(true);
    }

    /**
     * Used by the type 0 tunnel path. From Android O a notification needs a channel, so the
     * builder comes from NotificationHelper; older versions use a plain builder. The builder is a
     * local variable, not the field, so updateNotificationStatus and hideNotification do nothing
     * for this notification.
     */
    private void showForegroundNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder =  NotificationHelper.createBuilder(
                    this, notificationManager, false, false,
                    NotificationManager.IMPORTANCE_LOW, StringLookup.lookup(-168139706916062L), StringLookup.lookup(-168195541490910L),
                    StringLookup.lookup(-168307210640606L));
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        notificationBuilder.setContentTitle(String.format(StringLookup.lookup(-168573498612958L), getString(R.string.app), StringLookup.lookup(-168607858351326L)));
        notificationBuilder.setContentText(StringLookup.lookup(-168646513056990L));
        notificationBuilder.setSmallIcon(R.drawable.icon);
        Notification notification = notificationBuilder.getNotification();
        notificationManager.notify(notificationId, notification);

        // From Android Q the foreground service type is passed explicitly as special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification,  ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * The notificationBuilder field doubles as the marker that this notification is showing, so a
     * second call neither rebuilds it nor calls startForeground again until hideNotification
     * clears it.
     */
    private void showNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = NotificationHelper.createBuilder(
                    this, notificationManager, false, false,
                    NotificationManager.IMPORTANCE_LOW, StringLookup.lookup(-169329412857054L),
                    StringLookup.lookup(-169346592726238L), StringLookup.lookup(-169436787039454L))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(StringLookup.lookup(-169647240436958L))
                    .setContentText(StringLookup.lookup(-169698780044510L))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setContentIntent(createImmutableIntent(this))
                    .setWhen(new Date().getTime());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setNotificationPriority(Notification.PRIORITY_MAX, notificationBuilder);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                configureNotification(notificationBuilder);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(164264, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(164264, notificationBuilder.build());
            }
        }
    }

    /**
     * Clearing the field first turns any later updateNotificationStatus call into a no-op;
     * stopForeground(true) also removes the notification.
     */
    private void hideNotification() {
        if (notificationBuilder != null) {
            notificationBuilder = null;
            stopForeground(true);
        }
    }

    /**
     * The icon is chosen by comparing status with three looked-up strings, and any other status
     * gets the empty-halo icon; the status also becomes the content text. Calling startForeground
     * again with id 164264 replaces the shown notification. Nothing happens when showNotification
     * has not run, as on the type 0 path.
     */
    private void updateNotificationStatus(String status) {
        if (notificationBuilder != null) {
            if (status.equals(StringLookup.lookup(-169715959913694L))) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn);
            } else if (status.equals(StringLookup.lookup(-169758909586654L))) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn_offline);
            } else if (status.equals(StringLookup.lookup(-169814744161502L))) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn_outline);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn_empty_halo);
            }
            notificationBuilder.setContentText(status);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(164264, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(164264, notificationBuilder.build());
            }
        }
    }

    /**
     * The stop action is sent only while SocksVPNService.running is true, so stopping does not
     * create a VPN service just to tell it to stop. If either startService call throws, the whole
     * service is torn down through stopVpn.
     */
    private void toggleVpnService(boolean state) {
        try {
            if(state) {
                Intent intent = new Intent(getBaseContext(), SocksVPNService.class);
                getBaseContext().startService(intent.setAction(SocksVPNService.startAction));
            } else {
                if(SocksVPNService.running) {
                    Intent intent = new Intent(getBaseContext(), SocksVPNService.class);
                    getBaseContext().startService(intent.setAction(SocksVPNService.stopAction));
                }
            }
        } catch (Exception e) {
            stopVpn();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every message, including the 1 sent by startVpn and the 0 sent by stopVpn, is reported
        // as handled with no further action in this class.
        return true;
    }

    public void logMessage(String logMessage) {
        AppLog.log(logMessage);
    }

    /**
     * Called from stopVpn's type 1 background thread; posting to mainHandler makes each listener's
     * onStopped run on the main thread.
     */
    public void stopListeners() {
        hideNotification();
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<VpnStateListener, Object> entry : listeners.entrySet()) {
                            entry.getKey().onStopped();
                        }
                    }
                }
        );
    }

    @Override
    public LocalBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder; a client calls getService on it to reach this
        // instance directly.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Changes the default locale for the whole process, which affects later String.format
        // calls that do not name a locale.
        Locale.setDefault(new Locale(StringLookup.lookup(-167907778682078L)));
        notificationManager = this.getSystemService(NotificationManager.class);
        // The service is its own Handler.Callback, so every message sent to messageHandler reaches
        // handleMessage.
        messageHandler = new Handler(this);
        serverConfig = MainApplication.getServerConfig();
        preferences = MainApplication.getPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopVpn clears running, so the system's onDestroy after its stopSelf does not tear down
        // a second time.
        if (running) {
            stopVpn();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_STICKY;
        }
        // Any other action is ignored, and the service still asks to be restarted sticky.
        if (action.equals(startAction)) {
            startVpn();
        } else if (action.equals(stopAction)) {
            // This runs stopVpn, whose stopSelf later makes the system call onDestroy again.
            onDestroy();
        }
        return START_STICKY;
    }

    /**
     * Updates the notification first, then posts onConnected to each listener on the main thread,
     * so callers may run on any thread.
     */
    public void notifyConnected() {
        updateNotificationStatus(StringLookup.lookup(-169230628609246L));
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<VpnStateListener, Object> entry : listeners.entrySet()) {
                            entry.getKey().onConnected();
                        }
                    }
                }
        );
    }

    /**
     * Same pattern as notifyConnected, with the offline status text and onDisconnected.
     */
    public void notifyDisconnected() {
        updateNotificationStatus(StringLookup.lookup(-169183383968990L));
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<VpnStateListener, Object> entry : listeners.entrySet()) {
                            entry.getKey().onDisconnected();
                        }
                    }
                }
        );
    }

    /**
     * Same pattern again, with onReconnecting.
     */
    public void notifyReconnecting() {
        updateNotificationStatus(StringLookup.lookup(-169273578282206L));
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<VpnStateListener, Object> entry : listeners.entrySet()) {
                            entry.getKey().onReconnecting();
                        }
                    }
                }
        );
    }

    /**
     * Missing keys default to 0, so with no saved settings tunnel type 0 and connection type 0
     * only send message 1. Tunnel 0 with connection type 3 shows notification 2 and starts a
     * CoreThread in tun mode. Tunnel 1 starts the VPN service, then the core, then the
     * notification (Android M and later only), then the SOCKS thread. Any other tunnel type runs
     * neither branch but still logs and marks the service running.
     */
    public void startVpn() {
        try {
            int tunnelType = preferences.getInt(tunnelTypeKey, 0);
            int connectionType = preferences.getInt(connectionTypeKey, 0);
            if (tunnelType == 0) {
                if (connectionType == 0 || connectionType == 6) {
                    messageHandler.sendEmptyMessage(1);
                } else {
                    showForegroundNotification();
                    coreThread = new CoreThread(this);
                    coreThread.useTun = true;
                    coreThread.start();
                }
            } else if (tunnelType == 1) {
                toggleVpnService(true);
                CoreController.getInstance().getCore().prepareStart();
                CoreController.getInstance().getCore().start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showNotification();
                }
                socksRequest = new SocksRequest(this);
                socksRequest.start();
            }
            logMessage(StringLookup.lookup(-168852671487198L));

            // These are set last, so an exception in any branch leaves running and instance as
            // they were; the empty catch does no other cleanup.
            instance = new WeakReference<InjectorService>(this);
            running = true;
        } catch (Exception e) {
        }
    }

    /**
     * The branch is chosen from the preferences as they are at stop time, so they must still hold
     * the values startVpn used for the matching teardown to run.
     */
    public void stopVpn() {
        int tunnelType = preferences.getInt(tunnelTypeKey, 0);
        int connectionType = preferences.getInt(connectionTypeKey, 0);
        if (tunnelType == 0) {
            if (connectionType == 0 || connectionType == 6) {
                messageHandler.sendEmptyMessage(0);
            } else {
                messageHandler.sendEmptyMessage(0);
                // Teardown runs on a new thread, so stopVpn goes on to stopSelf before the
                // CoreThread has been shut down.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (coreThread != null) {
                            try {
                                // Removes notification 2, which showForegroundNotification made
                                // the foreground notification.
                                stopForeground(true);
                                coreThread.shutdown();
                                coreThread.interrupt();
                                coreThread = null;
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            }
        } else if (tunnelType == 1) {
            // The whole type 1 teardown is skipped when socksRequest is null, and an exception at
            // any step skips the steps after it, including the listener callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (socksRequest != null) {
                        try {
                            // The VPN service is stopped before the core, and the listeners are
                            // told last.
                            toggleVpnService(false);
                            CoreController.getInstance().getCore().stop();
                            hideNotification();
                            socksRequest.interrupt();
                            socksRequest = null;
                            stopListeners();
                        } catch (Exception e) {}
                    }
                }
            }).start();
        }
        logMessage(StringLookup.lookup(-169050239982814L));
        // These are cleared at once, before the background teardown finishes. stopSelf then leads
        // the system to call onDestroy, which sees running false and does not call stopVpn again.
        instance = null;
        running = false;
        stopSelf();
    }
}
