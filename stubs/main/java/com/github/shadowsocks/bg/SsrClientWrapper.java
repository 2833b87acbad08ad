/*
 * Stand-in of the SSR client's wrapper (the shadowsocks-R client library, which no registry
 * serves). It doesn't proxy traffic: runSsrClient reads the JSON file after "-c", listens on
 * 127.0.0.1 at its "local_port" and accepts connections until stopSsrClient, then returns; a file
 * it can't read or a port it can't take makes it return at once, as a failed client exits.
 */
package com.github.shadowsocks.bg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

public final class SsrClientWrapper {
    private static ServerSocket listening;

    private SsrClientWrapper() { }

    public static void runSsrClient(List<String> args) {
        ServerSocket server;
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(args.get(args.indexOf("-c") + 1))), StandardCharsets.UTF_8));
            server = new ServerSocket(config.getInt("local_port"), 16, InetAddress.getLoopbackAddress());
        } catch (Exception error) {
            return;
        }
        synchronized (SsrClientWrapper.class) { listening = server; }
        try {
            while (true) {
                try (Socket ignored = server.accept()) { }
            }
        } catch (IOException closed) {
            close(server);
        }
    }

    public static synchronized void stopSsrClient() {
        if (listening != null) close(listening);
        listening = null;
    }

    private static void close(ServerSocket server) {
        try { server.close(); } catch (IOException ignored) { }
    }
}
