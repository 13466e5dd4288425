/*
 * Shows the connection state in a status line and turns each button press into a start or stop
 * request for InjectorService. Starting needs the user's VPN consent first, so a press either
 * opens the system consent screen or goes straight to onActivityResult when consent already
 * exists. Both ways meet in onActivityResult, which sends the start action. Later states come back
 * through the VpnStateListener callbacks after the activity registers itself in onCreate.
 */
package dv.isvsoft.coderph;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import dv.isvsoft.coderph.proxy.VpnStateListener;
import dv.isvsoft.coderph.service.InjectorService;
import newfast.vpnic.ipowervip.R;

/** The start: a status line and one Connect/Disconnect button. */
public class MainActivity extends Activity implements VpnStateListener {
    /**
     * Request code that tags the consent screen's result, so onActivityResult can tell it from
     * other results.
     */
    private static final int vpnConsentRequest = 1;
    private TextView status;
    private Button toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        status = findViewById(R.id.status);
        toggle = findViewById(R.id.toggle);
        toggle.setOnClickListener(view -> {
            // The service's static flag decides what a press does: stop while it runs, otherwise
            // start.
            if (InjectorService.running) {
                sendAction(InjectorService.stopAction);
                // The stopped state is shown at once instead of waiting for the service's
                // onStopped callback.
                show(R.string.stopped, false);
            } else {
                // prepare returns null when consent was already given; calling onActivityResult by
                // hand with RESULT_OK then reuses the one start path.
                Intent consent = VpnService.prepare(this);
                if (consent != null) {
                    startActivityForResult(consent, vpnConsentRequest);
                } else {
                    onActivityResult(vpnConsentRequest, RESULT_OK, null);
                }
            }
        });
        // Registers for the service's state callbacks before the first status is drawn.
        InjectorService.addListener(this);
        show(R.string.idle, InjectorService.running);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or refused consent sends nothing, so the service is never started without
        // it.
        if (requestCode == vpnConsentRequest && resultCode == RESULT_OK) {
            sendAction(InjectorService.startAction);
            show(R.string.connecting, true);
        }
    }

    private void sendAction(String action) {
        startService(new Intent(this, InjectorService.class).setAction(action));
    }

    /** Shows a state, and on the button what a press would do while the service runs or not. */
    private void show(int state, boolean running) {
        status.setText(state);
        toggle.setText(running ? R.string.disconnect : R.string.connect);
    }

    @Override
    public void onConnected() {
        show(R.string.connected, InjectorService.running);
    }

    @Override
    public void onDisconnected() {
        show(R.string.disconnected, InjectorService.running);
    }

    @Override
    public void onReconnecting() {
        show(R.string.reconnecting, InjectorService.running);
    }

    @Override
    public void onStopped() {
        show(R.string.stopped, InjectorService.running);
    }
}
