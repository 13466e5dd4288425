/*
 * Runs pdnsd through NativeProgram's thread. command writes a fresh configuration into the app's
 * files dir and returns the command line, and NativeProgram starts the program, logs its output
 * and calls the listener's callbacks.
 */
package dv.isvsoft.coderph.thread.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/** Drives pdnsd, the native DNS proxy (libpdnsd.so), with a configuration written for it. */
public class Pdnsd extends NativeProgram {
    public interface OnPdnsdListener {
        void onStart();

        void onStop();
    }

    private final String[] upstreamServers;
    private final int upstreamPort;
    private final String listenAddress;
    private final int listenPort;

    public Pdnsd(Context context, String[] upstreamServers, int upstreamPort, String listenAddress, int listenPort) {
        super(context);
        this.upstreamServers = upstreamServers;
        this.upstreamPort = upstreamPort;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    /**
     * Wraps the listener's two methods as NativeProgram's callbacks. A null listener throws here,
     * and a second call replaces the first one.
     */
    public void setOnPdnsdListener(OnPdnsdListener listener) {
        onStart = listener::onStart;
        onStop = listener::onStop;
    }

    @Override
    List<String> command() throws IOException {
        // The file is rewritten on every run, so the current constructor values always apply.
        File dir = context.getFilesDir();
        File config = new File(dir, "pdnsd.conf");
        try (Writer writer = new FileWriter(config)) {
            // The daemon is kept off, so the process stays attached and NativeProgram can read its
            // output. Queries go to the upstream servers over TCP only, which suits a SOCKS
            // tunnel. Multiple upstream servers are joined with commas, and uptest none stops
            // pdnsd from probing them.
            writer.write("global {\n perm_cache = 0;\n cache_dir = \"" + dir + "\";\n server_ip = " + listenAddress
                    + ";\n server_port = " + listenPort + ";\n query_method = tcp_only;\n daemon = off;\n}\n"
                    + "server {\n label = \"upstream\";\n ip = " + String.join(", ", upstreamServers)
                    + ";\n port = " + upstreamPort + ";\n uptest = none;\n}\n");
        }
        return Arrays.asList(binary("libpdnsd.so"), "-c", config.getPath());
    }
}
