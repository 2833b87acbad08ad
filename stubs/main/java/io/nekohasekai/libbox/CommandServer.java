/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the core of one app. It
 * doesn't proxy traffic. startOrReloadService parses the configuration (bad JSON, or an outbound
 * or endpoint type that the core doesn't have, throws), asks the platform to open the tun
 * interface of a "tun" inbound, and listens on the listen address and port of each "direct"
 * inbound, holding the connections it accepts; closeService releases all of them, and close ends
 * the core.
 */
package io.nekohasekai.libbox;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    /** The outbound and endpoint types of the core. */
    private static final Set<String> OUTBOUNDS = Set.of("direct", "block", "socks", "http", "shadowsocks", "vmess", "trojan", "wireguard", "hysteria",
        "vless", "shadowtls", "tuic", "hysteria2", "anytls", "tor", "ssh", "dns", "selector", "urltest", "naive"), ENDPOINTS = Set.of("wireguard", "tailscale");
    private final PlatformInterface platform;
    private final List<Closeable> held = new ArrayList<>();
    private boolean started, closed;

    CommandServer(PlatformInterface platform) { this.platform = platform; }

    public synchronized void start() throws IOException {
        if (closed) throw new IOException("Command server closed");
        started = true;
    }

    public synchronized void startOrReloadService(String configuration, OverrideOptions options) throws Exception {
        if (!started || closed) throw new IOException("Command server not started");
        JSONObject config = new JSONObject(configuration);
        known(config.optJSONArray("outbounds"), OUTBOUNDS, "outbound");
        known(config.optJSONArray("endpoints"), ENDPOINTS, "endpoint");
        closeService();
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.optString("type").equals("tun")) platform.openTun(new TunOptions(inbound));
            else if (inbound.optString("type").equals("direct")) listen(new ServerSocket(inbound.getInt("listen_port"), 16, InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))));
        }
    }

    private static void known(JSONArray list, Set<String> types, String kind) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            String type = list.getJSONObject(i).optString("type");
            if (!types.contains(type)) throw new IllegalArgumentException("unknown " + kind + " type: " + type);
        }
    }

    private void listen(ServerSocket server) {
        held.add(server);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    synchronized (this) { held.add(socket); }
                }
            } catch (IOException closed) { }
        }, "libbox-inbound");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void closeService() throws IOException {
        for (Closeable value : held) value.close();
        held.clear();
    }

    public synchronized void close() {
        try { closeService(); } catch (IOException ignored) { }
        closed = true;
    }
}
