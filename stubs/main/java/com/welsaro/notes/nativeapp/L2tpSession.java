/*
 * Stand-in of the L2TP/IPsec client, a native library outside this program that no registry
 * serves. It moves no traffic: start checks the fields and resolves the server on its own thread,
 * then reports CONNECTED, or FAILED:<reason> for a missing field or a server that can't be
 * resolved; stop after a connected session reports DISCONNECTED.
 */
package com.welsaro.notes.nativeapp;

import android.net.VpnService;

import java.net.InetAddress;
import java.util.function.Consumer;

final class L2tpSession {
    private final String server, username, password, psk;
    private final Consumer<String> listener;
    private boolean connected, stopped;

    L2tpSession(VpnService service, String server, String username, String password, String psk, Consumer<String> listener) {
        this.server = server;
        this.username = username;
        this.password = password;
        this.psk = psk;
        this.listener = listener;
    }

    void start() {
        new Thread(() -> {
            String event;
            if (server.isEmpty() || username.isEmpty() || password.isEmpty() || psk.isEmpty()) event = "FAILED:缺少服务器、用户名、密码或预共享密钥";
            else {
                try {
                    InetAddress.getByName(server);
                    event = "CONNECTED";
                } catch (Exception error) {
                    event = "FAILED:无法解析服务器 " + server;
                }
            }
            synchronized (this) {
                if (stopped) return;
                connected = event.equals("CONNECTED");
            }
            listener.accept(event);
        }, "l2tp").start();
    }

    void stop() {
        boolean was;
        synchronized (this) { was = connected; connected = false; stopped = true; }
        if (was) listener.accept("DISCONNECTED");
    }
}
