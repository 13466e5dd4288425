/*
 * Checks SocksVPNService's side of the keep-alive alarm and of VPN revocation under Robolectric,
 * reading scheduled alarms, logs and started services through shadows. The static InjectorService
 * running flag is cleared after each test because the revoke test sets it.
 */
package dv.isvsoft.coderph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import dv.isvsoft.coderph.proxy.KeepAliveReceiver;

@RunWith(RobolectricTestRunner.class)
public class SocksVPNServiceTest {
    @After
    public void reset() {
        InjectorService.running = false;
    }

    @Test
    public void keepAliveAlarmRepeatsAndReachesTheServicesReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the alarm fires; the keep-alive log line checked below
        // shows the broadcast was handled.
        Robolectric.buildService(SocksVPNService.class).create();
        KeepAliveReceiver receiver = new KeepAliveReceiver(30, "test");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        receiver.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The first constructor argument is in seconds: 30 becomes a 30000 ms repeat interval.
        assertEquals(30000, alarm.getIntervalMs());
        assertEquals(KeepAliveReceiver.action, shadowOf(alarm.operation).getSavedIntent().getAction());

        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the broadcast sent by the fired alarm.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(log -> log.msg.startsWith("keep-alive")));

        receiver.cancel(app);
        // Cancelling removes the repeating alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void revokeStopsInjectorServiceAndItself() {
        InjectorService.running = true;
        SocksVPNService service = Robolectric.buildService(SocksVPNService.class).create().get();

        // With running set, revoking must send InjectorService the stop action and stop the VPN
        // service itself.
        service.onRevoke();

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InjectorService.class.getName(), sent.getComponent().getClassName());
        assertEquals(InjectorService.stopAction, sent.getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
