/*
 * Keeps the running Application in a static field so that code without a Context can reach the
 * app's private settings stores and build a ServerConfig from them.
 */
package dv.isvsoft.coderph;

import android.app.Application;
import android.content.SharedPreferences;

import dv.isvsoft.coderph.proxy.ServerConfig;

public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static getter below reads this field, so they work only after onCreate has run.
        instance = this;
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("settings", MODE_PRIVATE);
    }

    public static SharedPreferences getSecondaryPreferences() {
        return instance.getSharedPreferences("secondary", MODE_PRIVATE);
    }

    public static ServerConfig getServerConfig() {
        // A new ServerConfig is built on each call, and it reads the settings when its getters are
        // called.
        return new ServerConfig(getPreferences());
    }
}
