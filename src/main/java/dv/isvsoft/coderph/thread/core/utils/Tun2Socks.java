package dv.isvsoft.coderph.thread.core.utils;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives tun2socks, the native program (libtun2socks.so) that carries the tun's traffic to the
 * SOCKS server. A child process can't inherit the tun, so its descriptor goes over a LocalSocket.
 */
public class Tun2Socks extends NativeProgram {
    public interface OnTun2SocksListener {
        void onStart();

        void onStop();
    }

    private final ParcelFileDescriptor tun;
    private final int mtu;
    private final String tunAddress;
    private final String netmask;
    private final String upstreamDns;
    private final String socksServerAddress;
    private final String dnsServerAddress;
    private final boolean udpFallback;
    private final File socketPath;

    public Tun2Socks(Context context, ParcelFileDescriptor tun, int mtu, String tunAddress, String netmask,
            String upstreamDns, String socksServerAddress, String dnsServerAddress, boolean udpFallback) {
        super(context);
        this.tun = tun;
        this.mtu = mtu;
        this.tunAddress = tunAddress;
        this.netmask = netmask;
        this.upstreamDns = upstreamDns;
        this.socksServerAddress = socksServerAddress;
        this.dnsServerAddress = dnsServerAddress;
        this.udpFallback = udpFallback;
        this.socketPath = new File(context.getFilesDir(), "sock_path");
    }

    public void setOnTun2SocksListener(OnTun2SocksListener listener) {
        onStart = listener::onStart;
        onStop = listener::onStop;
    }

    /** DNS goes to Pdnsd's local address where it runs, else to the upstream DNS server. */
    @Override
    List<String> command() {
        List<String> command = new ArrayList<>(Arrays.asList(binary("libtun2socks.so"),
                "--netif-ipaddr", tunAddress, "--netif-netmask", netmask,
                "--socks-server-addr", socksServerAddress, "--tunmtu", String.valueOf(mtu),
                "--sock-path", socketPath.getPath(), "--loglevel", "3",
                "--dnsgw", dnsServerAddress != null ? dnsServerAddress : upstreamDns));
        if (udpFallback) {
            command.add("--enable-udprelay");
        }
        return command;
    }

    /** The program listens on the socket path; it may take a moment to open it. */
    @Override
    void started() throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try (LocalSocket socket = new LocalSocket()) {
                socket.connect(new LocalSocketAddress(socketPath.getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
                socket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
                socket.getOutputStream().write(1);
                return;
            } catch (IOException e) {
                if (attempt == 10) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
