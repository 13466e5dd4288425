package dv.isvsoft.coderph.proxy;

import android.util.Log;

/** The app's log: each line goes to android.util.Log. */
public final class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void log(String line) {
        Log.i(TAG, String.valueOf(line));
    }
}
