/*
 * Runs the whole app once under Robolectric from the command line. System properties set the
 * tunnel type, connection type and server before the activity is built. The test then presses
 * Connect, grants any consent request, and drives the started services and the main looper for a
 * few seconds. After that it presses Disconnect and settles again, printing the status after each
 * step.
 */
package dv.isvsoft.coderph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import dv.isvsoft.coderph.proxy.ServerConfig;
import dv.isvsoft.coderph.service.InjectorService;
import newfast.vpnic.ipowervip.R;

/**
 * The start. Robolectric is the host, and this does Android's part and no more:
 * mvn -B -q test -Dtest=AppHost -Dtunnel=N -Dconnection=N -Dserver=HOST:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** One instance a service, as Android keeps it while it runs. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The server property is "HOST:PORT". A value without a colon fails when the port is
        // parsed.
        String[] server = System.getProperty("server", "127.0.0.1:1080").split(":");
        // commit writes at once, so the activity and the services read these settings.
        MainApplication.getPreferences().edit()
                .putInt(InjectorService.tunnelTypeKey, Integer.parseInt(System.getProperty("tunnel", "0")))
                .putInt(InjectorService.connectionTypeKey, Integer.parseInt(System.getProperty("connection", "0")))
                .putString(ServerConfig.hostKey, server[0])
                .putInt(ServerConfig.portKey, Integer.parseInt(server[1]))
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        System.out.println("status: " + status.getText());

        activity.findViewById(R.id.toggle).performClick();
        // Null when no consent screen was opened. The click then already sent the start action
        // itself.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        settle();
        System.out.println("status: " + status.getText());

        activity.findViewById(R.id.toggle).performClick();
        settle();
        System.out.println("status: " + status.getText());
    }

    /** Runs the services that the app started, and lets the main looper and a few seconds pass. */
    private void settle() throws Exception {
        for (int tick = 0; tick < 30; tick++) {
            // Every intent the app started since the last tick is delivered before the looper
            // runs.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // One controller per service class is created once and then reused, so later
                // intents reach the same running instance.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                // Each delivery gets a start id of tick + 1.
                services.get(name).withIntent(intent).startCommand(0, tick + 1);
            }
            // Runs the callbacks posted to the main thread, such as state updates for the
            // activity.
            ShadowLooper.idleMainLooper();
            // A real sleep lets the core and check threads make progress. The 30 ticks of 100 ms
            // give about 3 seconds.
            Thread.sleep(100);
        }
    }
}
