/*
 * Schedules a repeating wake-up alarm that broadcasts this class's action within the app, and logs
 * the connection type on each broadcast. schedule and cancel rebuild the same PendingIntent, and
 * that lets cancel find the alarm that schedule set.
 */
package dv.isvsoft.coderph.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Wakes the tunnel every few seconds with a repeating alarm that broadcasts action in this app. */
public class KeepAliveReceiver extends BroadcastReceiver {
    /**
     * The broadcast action is taken from StringLookup.lookup and used both for the alarm's intent
     * and for matching it.
     */
    public static final String action = StringLookup.lookup(-206141577551070L);
    private final int seconds;
    private final String connectionType;

    public KeepAliveReceiver(int seconds, String connectionType) {
        this.seconds = seconds;
        this.connectionType = connectionType;
    }

    public void schedule(Context context) {
        // The multiplication is done in long, so 30 seconds gives 30000 ms without int overflow.
        // The first alarm fires one interval from now.
        long interval = seconds * 1000L;
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent(context));
    }

    public void cancel(Context context) {
        // This matches the scheduled alarm because pendingIntent builds an equal intent with the
        // same request code 0.
        alarmManager(context).cancel(pendingIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("keep-alive: " + connectionType);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context) {
        // setPackage limits delivery to this app. FLAG_UPDATE_CURRENT makes later calls reuse the
        // same PendingIntent.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
