/*
 * Checks the button's request path under Robolectric. A refused consent starts no service, a
 * granted one sends the start action, and a press while the service counts as running sends the
 * stop action.
 */
package dv.isvsoft.coderph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dv.isvsoft.coderph.service.InjectorService;
import newfast.vpnic.ipowervip.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void reset() {
        // running is static and would leak into other tests, so it is reset after each one.
        InjectorService.running = false;
    }

    @Test
    public void connectSendsStartAfterConsentAndDisconnectSendsStop() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.toggle).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Refusing consent must leave the service unstarted.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.toggle).performClick();
        consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(InjectorService.startAction, shadowOf(app).getNextStartedService().getAction());

        // No service really runs here, so the flag is set by hand to make the next press take the
        // stop branch.
        InjectorService.running = true;
        activity.findViewById(R.id.toggle).performClick();
        assertEquals(InjectorService.stopAction, shadowOf(app).getNextStartedService().getAction());
    }
}
