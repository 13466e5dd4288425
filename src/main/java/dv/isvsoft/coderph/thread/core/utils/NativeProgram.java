package dv.isvsoft.coderph.thread.core.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import dv.isvsoft.coderph.proxy.AppLog;

/**
 * Runs one of the native programs that the app ships in its native library dir: starts it, logs
 * its output until it ends, and ends it when the thread is interrupted.
 */
abstract class NativeProgram extends Thread {
    final Context context;
    private volatile Process process;
    /** The listener's callbacks, set by the subclass. */
    Runnable onStart, onStop;

    NativeProgram(Context context) {
        this.context = context;
    }

    /** The command line; it may write the files that the program reads first. */
    abstract List<String> command() throws IOException;

    /** Runs once the program has started, before onStart. */
    void started() throws IOException, InterruptedException {
    }

    String binary(String name) {
        return new File(context.getApplicationInfo().nativeLibraryDir, name).getPath();
    }

    @Override
    public void run() {
        try {
            process = new ProcessBuilder(command()).redirectErrorStream(true).start();
            started();
            if (onStart != null) {
                onStart.run();
            }
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = output.readLine()) != null; ) {
                AppLog.log(line);
            }
            process.waitFor();
            if (onStop != null) {
                onStop.run();
            }
        } catch (IOException | InterruptedException e) {
            AppLog.log(getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    @Override
    public void interrupt() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
        super.interrupt();
    }
}
