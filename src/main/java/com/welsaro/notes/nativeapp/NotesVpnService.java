/*
 * Runs an Android VPN service that brings up one of three tunnel kinds: an L2TP session, a local
 * SSR client fronted by the libbox core, or a libbox configuration used directly. In mesh mode it
 * instead uses a libbox configuration fetched from the server and kept alive by periodic
 * heartbeats. onStartCommand posts the foreground notification and hands startTunnel to a
 * single-thread worker. Every start and stop bumps generation, and each callback compares the
 * generation it captured so that leftover work from an earlier attempt does nothing. The class is
 * also libbox's PlatformInterface, opening the TUN device and listing interfaces, and closeTunnel
 * tears every piece down in a fixed order.
 */
package com.welsaro.notes.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.github.shadowsocks.bg.SsrClientWrapper;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotesVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    /**
     * Status values are shared through static volatile fields because the worker, the SSR thread,
     * the L2TP callback and the main-thread handler all write them while other classes read them.
     */
    static volatile String lineInfo = "", state = "未连接", meshFailure = "";
    static volatile boolean meshMode;
    private CommandServer core; private ParcelFileDescriptor tun; private L2tpSession l2tp;
    /**
     * generation is incremented on every start, stop, revoke and destroy; starting blocks a second
     * start while the worker is still inside startTunnel.
     */
    private Thread ssr; private File config; private volatile boolean starting; private volatile int generation;
    private String meshGuestToken = "", meshCidr = "", meshDevice = "", meshOwner = "", meshSession = "";
    private long meshStarted; private int meshProbePort, meshNetworkFailures; private Socket meshProbe;
    /**
     * Heartbeat scheduling and requestStop both run on the main looper, and closeTunnel clears
     * every pending callback here at once.
     */
    private final Handler meshTimer = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs startTunnel, the heartbeat bodies and the direct API checks strictly
     * one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private InterfaceUpdateListener monitor;
    /**
     * The disconnecting state is set right away, before the service has handled the stop intent.
     */
    static void disconnect(Context context) {
        state = "正在断开";
        context.startService(new Intent(context, NotesVpnService.class).setAction("stop"));
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system delivers when it restarts the service, is handled as a
        // stop. Bumping generation makes any in-flight worker task or callback discard its result.
        if (intent == null || "stop".equals(intent.getAction())) { generation++; state = "正在断开"; closeTunnel(); stopSelf(); return START_NOT_STICKY; }
        // Re-creating the channel with the same id is a no-op, so this runs safely on every start
        // command.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, NotesVpnService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is posted before the busy check so that even a duplicate start command
        // calls startForeground. Its action sends the same "stop" intent as disconnect.
        startForeground(42, new Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(guestComponent() ? "青叶组网" : "青叶 VPN").setContentText("正在连接，可随时断开").setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "断开", stop).build()).build());
        // Only one session runs at a time: a start command arriving while another attempt is
        // starting or running is ignored, and the existing session stays in place.
        if (starting || ssr != null || core != null || l2tp != null) return START_NOT_STICKY;
        // Mesh mode is chosen only by the "mesh" action. The new generation is captured here so
        // the worker task can recognise when it has been superseded.
        meshMode = "mesh".equals(intent.getAction()); meshNetworkFailures = 0; meshFailure = ""; starting = true; int gen = ++generation;
        // The probe and heartbeat start only when startTunnel returns true, which the L2TP path
        // never does. LinkageError is caught as well as Exception, so a failure to load native
        // code still ends in the failure state. A stale attempt neither reports failure nor clears
        // starting, because that flag may now belong to a newer attempt.
        worker.execute(() -> { try { if (startTunnel(gen)) { checkDirectApi(); if (meshMode) { startMeshProbe(); meshHeartbeat(gen); } } } catch (Exception | LinkageError error) { if (gen != generation) return; meshFailure = error.getClass().getSimpleName(); state = "连接失败，请检查线路配置和网络"; requestStop(); } finally { if (gen == generation) starting = false; } });
        return START_NOT_STICKY;
    }
    /**
     * Synchronized with closeTunnel so teardown can never interleave with setup. Returns true only
     * when the libbox core is running; it returns false for a superseded attempt or for L2TP.
     */
    private synchronized boolean startTunnel(int gen) throws Exception {
        if (gen != generation) return false;
        state = "连接中"; String options = "", protocol = ""; Vault vault = new Vault(this);
        // Pending profiles are read and then erased from the Vault, so each profile is used for
        // exactly one connection attempt. Mesh mode leaves protocol empty, so it skips both the
        // L2TP and SSR branches.
        if (meshMode) { lineInfo = ""; options = meshConfiguration(vault); }
        else { options = vault.get("vpn-pending"); vault.put("vpn-pending", null); VpnProfile.validate(options); String info = vault.get("vpn-pending-info"); vault.put("vpn-pending-info", null); lineInfo = VpnLineInfo.safe(options, info.isEmpty() ? new JSONObject() : new JSONObject(info)).toString(); protocol = VpnProfile.protocol(options); }
        // L2TP never touches libbox; progress arrives only through the event callback below.
        if (protocol.equals("l2tp")) {
            JSONObject l2tp = VpnProfile.l2tp(options);
            // Events from an older generation are dropped. A DISCONNECTED event stops the service
            // only after it has reached the connected state, so the earlier FAILED path owns the
            // message. The RejectedExecutionException catch covers the worker having already been
            // shut down by onDestroy.
            this.l2tp = new L2tpSession(this, l2tp.getString("server"), l2tp.getString("username"), l2tp.getString("password"), l2tp.getString("psk"), event -> { if (gen != generation) return; Log.i("QyVpnStatus", "l2tp=" + event); if (event.equals("CONNECTED")) { state = "已连接"; try { worker.execute(this::checkDirectApi); } catch (RejectedExecutionException ignored) { } } else if (event.startsWith("FAILED:")) { state = "L2TP 连接失败：" + event.substring(7); requestStop(); } else if (event.equals("DISCONNECTED") && state.equals("已连接")) { state = "线路连接已中断"; requestStop(); } });
            this.l2tp.start(); return false;
        }
        if (protocol.equals("ssr")) {
            // Binding port 0 on loopback and then closing the socket yields a free port number for
            // the SSR client's local_port.
            int port; try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = server.getLocalPort(); }
            // The client reads this file only at startup, so it is deleted once the port answers,
            // and again in closeTunnel in case startup failed.
            config = new File(getCacheDir(), "vpn-ssr.json"); try (FileOutputStream output = new FileOutputStream(config)) { output.write(VpnProfile.ssr(options).put("local_port", port).toString().getBytes("UTF-8")); }
            ArrayList<String> arguments = new ArrayList<>(Arrays.asList("ssr-client", "-c", config.getAbsolutePath()));
            // runSsrClient blocks until the client exits. If it returns while this generation is
            // still connecting or connected, the session is reported as interrupted and stopped.
            ssr = new Thread(() -> { SsrClientWrapper.runSsrClient(arguments); if (gen == generation && ("已连接".equals(state) || "连接中".equals(state))) { state = "线路连接已中断"; requestStop(); } }, "qynote-ssr"); ssr.start();
            // Wait until the local SSR port accepts connections
            boolean ready = false; for (int attempt = 0; attempt < 50 && ssr.isAlive(); attempt++) { try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress("127.0.0.1", port), 100); ready = true; break; } catch (IOException ignored) { } Thread.sleep(100); }
            // Polling allows at most 50 rounds of a 100 ms connect timeout plus a 100 ms sleep,
            // about 10 s, and ends early if the SSR thread dies. libbox is then given a tunnel
            // configuration that points at the local port.
            if (!ready) throw new IOException("SSR core did not start"); config.delete(); options = VpnProfile.tunnel(port);
        } else if (!meshMode) options = VpnProfile.configuration(options);
        // libbox gets its file and cache directories, with log retention set to zero lines.
        SetupOptions setup = new SetupOptions(); setup.setBasePath(getFilesDir().getAbsolutePath()); setup.setWorkingPath(getFilesDir().getAbsolutePath()); setup.setTempPath(getCacheDir().getAbsolutePath()); setup.setLogMaxLines(0); setup.setDebug(false); Libbox.setup(setup);
        // core calls back into openTun and the other PlatformInterface methods during startup.
        // Mesh mode stays in the connecting state until a heartbeat confirms the peer is online.
        core = Libbox.newCommandServer(this, this); core.start(); core.startOrReloadService(options, new OverrideOptions()); state = meshMode ? "连接中" : "已连接"; return true;
    }
    /**
     * Consumes the pending mesh request, checks that the signed-in account still owns the device,
     * and fetches the current device configuration. It then reserves a probe port and returns the
     * libbox JSON with an extra handshake inbound added.
     */
    private String meshConfiguration(Vault vault) throws Exception {
        JSONObject pending = new JSONObject(vault.get("mesh-pending")); vault.put("mesh-pending", null); JSONObject configuration = pending.getJSONObject("configuration");
        meshOwner = pending.getString("owner"); meshDevice = configuration.getJSONObject("device").getString("id"); meshSession = configuration.getJSONObject("device").optString("connectionId", "");
        Api api = new Api(this); api.token = vault.get("token"); JSONObject now;
        // The guest build authenticates with its own stored token and gets its current
        // configuration from the guest heartbeat endpoint.
        if (guestComponent()) { api.token = vault.get("mesh-guest-token"); meshGuestToken = api.token; now = (JSONObject) api.request("/mesh-guest/heartbeat", "POST", new JSONObject()); }
        else { JSONObject user = (JSONObject) api.request("/auth/me", "GET", null); if (!meshOwner.equals(user.optString("id"))) throw new IOException("Account changed"); now = (JSONObject) api.request("/mesh/devices/" + meshDevice + "/configuration", "GET", null); }
        // The connectionId from the fresh response replaces the pending one; later heartbeats
        // require this exact id. meshStarted anchors the 90 s handshake deadline.
        meshSession = now.getJSONObject("device").optString("connectionId", ""); meshStarted = SystemClock.elapsedRealtime();
        meshCidr = MeshProfile.cidr(now); try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { meshProbePort = server.getLocalPort(); }
        JSONObject options = new JSONObject(MeshProfile.configuration(now, pending.getString("privateKey")));
        // Local inbound that forwards the probe connection to the mesh gateway to trigger the first handshake
        String gateway = meshCidr.substring(0, meshCidr.lastIndexOf('.') + 1) + "1"; options.getJSONArray("inbounds").put(MainActivity.obj("type", "direct", "tag", "mesh-handshake", "listen", "127.0.0.1", "listen_port", meshProbePort, "network", "tcp", "override_address", gateway, "override_port", 9)); return options.toString();
    }
    /**
     * Connecting to the handshake inbound and writing one byte pushes traffic toward the gateway.
     * The socket is held open until a heartbeat reports the device online, or until teardown.
     */
    private void startMeshProbe() throws IOException { meshProbe = new Socket(); meshProbe.connect(new InetSocketAddress("127.0.0.1", meshProbePort), 3000); meshProbe.getOutputStream().write(0); }
    /**
     * The guest variant is recognised only by the installed package name.
     */
    private boolean guestComponent() { return getPackageName().equals("com.welsaro.mesh"); }
    /**
     * Delay is chosen when scheduling: 5 s after any failure, 2 s for the guest build, 30 s once
     * connected, otherwise 5 s. Each round checks that the peer is online with the same
     * connectionId. Offline is an error once connected or after 90 s from start. MeshRetry decides
     * from the error, HTTP status and failure count whether to retry or stop with a recorded
     * failure. Success resets the count and closes the probe.
     */
    private void meshHeartbeat(int gen) { meshTimer.postDelayed(() -> { if (gen != generation || !meshMode || core == null) return; worker.execute(() -> { try { Api api = new Api(this); api.token = new Vault(this).get("token"); boolean online = false; if (guestComponent()) { api.token = new Vault(this).get("mesh-guest-token"); JSONObject data = (JSONObject) api.request("/mesh-guest/heartbeat", "POST", new JSONObject()); online = data.optBoolean("online") && meshSession.equals(data.getJSONObject("device").optString("connectionId")); } else { JSONObject user = (JSONObject) api.request("/auth/me", "GET", null); if (!meshOwner.equals(user.optString("id"))) throw new IOException("Account changed"); api.request("/mesh/devices/" + meshDevice + "/heartbeat", "POST", new JSONObject()); api.request("/mesh/devices/" + meshDevice + "/configuration", "GET", null); JSONArray devices = (JSONArray) api.request("/mesh/devices", "GET", null); for (int index = 0; index < devices.length(); index++) { JSONObject data = devices.getJSONObject(index); if (meshDevice.equals(data.getJSONObject("device").optString("id"))) online = data.optBoolean("online") && meshSession.equals(data.getJSONObject("device").optString("connectionId", "")); } } meshNetworkFailures = 0; if (online) { state = "已连接"; if (meshProbe != null) { try { meshProbe.close(); } catch (IOException ignored) { } meshProbe = null; } } else if (state.equals("已连接") || SystemClock.elapsedRealtime() - meshStarted > 90_000) { throw new IOException("No handshake"); } if (gen == generation) meshHeartbeat(gen); } catch (Exception error) { if (gen != generation) return; int status = error instanceof Api.HttpError ? ((Api.HttpError) error).status : 0; if (MeshRetry.allowed(error, status, ++meshNetworkFailures)) { state = "连接中"; meshHeartbeat(gen); return; } meshFailure = error.getClass().getSimpleName() + (error instanceof Api.HttpError ? " HTTP " + status : ""); state = "组网授权、握手或网络已失效，请重新连接"; requestStop(); } }); }, meshNetworkFailures > 0 ? 5_000 : guestComponent() ? 2_000 : state.equals("已连接") ? 30_000 : 5_000); }
    /**
     * Only logs whether /health reports status "ok"; any error is logged as false and never
     * affects the connection.
     */
    private void checkDirectApi() { try { JSONObject data = (JSONObject) new Api(this).request("/health", "GET", null); Log.i("QyVpnStatus", "apiDirect=" + "ok".equals(data.optString("status"))); } catch (Exception error) { Log.i("QyVpnStatus", "apiDirect=false"); } }
    /**
     * When not in mesh mode, the app's own package is excluded so its traffic, including the
     * in-process SSR client's outbound connections, goes around the tunnel.
     */
    @Override public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder().setSession(guestComponent() ? "青叶组网" : "青叶 VPN").setMtu(options.getMTU()).setBlocking(false);
        if (!meshMode) builder.addDisallowedApplication(getPackageName());
        addAddresses(builder, options.getInet4Address());
        addAddresses(builder, options.getInet6Address());
        if (meshMode) { builder.allowBypass(); String[] route = meshCidr.split("/"); builder.addRoute(route[0], Integer.parseInt(route[1])); }
        else { builder.addRoute("0.0.0.0", 0); builder.addRoute("::", 0); builder.addDnsServer("1.1.1.1"); }
        // establish returns null when the app is not the prepared VPN. The descriptor goes to
        // libbox, while tun is kept so closeTunnel can close it.
        tun = builder.establish(); if (tun == null) throw new IOException("VPN permission revoked"); return tun.getFd();
    }
    private void addAddresses(Builder builder, RoutePrefixIterator iterator) {
        while (iterator.hasNext()) { RoutePrefix prefix = iterator.next(); builder.addAddress(prefix.address(), prefix.prefix()); }
    }
    /**
     * Revocation invalidates any work in flight and keeps its own message, since closeTunnel does
     * not overwrite non-running states.
     */
    @Override public void onRevoke() { generation++; state = "VPN 授权已撤销"; closeTunnel(); stopSelf(); }
    /**
     * The captured generation stops a delayed stop request from tearing down a newer connection
     * started before the post runs.
     */
    private void requestStop() { int gen = generation; meshTimer.post(() -> { if (gen == generation) { closeTunnel(); stopSelf(); } }); }
    /**
     * Each field is nulled after it is released, so repeated calls are harmless. Order matters:
     * the probe and L2TP go first, then the TUN descriptor, then the SSR client, then the core,
     * the config file and the mesh stop report.
     */
    private synchronized void closeTunnel() {
        meshTimer.removeCallbacksAndMessages(null); if (meshProbe != null) { try { meshProbe.close(); } catch (IOException ignored) { } meshProbe = null; }
        // Only running or disconnecting states are reset to disconnected at the end; failure
        // messages survive teardown so they stay readable.
        boolean was = "已连接".equals(state) || "连接中".equals(state) || "正在断开".equals(state); if (was) state = "正在断开";
        if (l2tp != null) { l2tp.stop(); l2tp = null; }
        if (tun != null) { try { tun.close(); } catch (IOException ignored) { } tun = null; }
        // Waits at most 1.5 s for the SSR thread, and restores the interrupt flag if the wait is
        // interrupted.
        if (ssr != null) { SsrClientWrapper.stopSsrClient(); try { ssr.join(1500); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); } ssr = null; }
        if (core != null) { try { core.closeService(); } catch (Exception ignored) { } core.close(); core = null; }
        if (config != null) config.delete();
        // Clearing meshDevice ensures the mesh stop is reported at most once per session.
        if (!meshDevice.isEmpty()) { if (guestComponent()) { MeshGuestActivity.reportStop(this, meshGuestToken); meshGuestToken = ""; } else MeshStop.stopped(this, meshOwner, meshDevice, meshSession); meshDevice = ""; meshOwner = ""; meshSession = ""; } starting = false; if (was) { state = "未连接"; lineInfo = ""; } stopForeground(STOP_FOREGROUND_REMOVE);
    }
    /**
     * shutdownNow interrupts any running worker task; generation is bumped first so that task
     * discards its result.
     */
    @Override public void onDestroy() { generation++; closeTunnel(); worker.shutdownNow(); super.onDestroy(); }
    /**
     * Protecting libbox's outbound sockets keeps them out of the tunnel and prevents routing
     * loops.
     */
    @Override public void autoDetectInterfaceControl(int fd) throws Exception { if (!protect(fd)) throw new IOException("Cannot protect socket"); }
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    /**
     * Reports the first up, non-loopback, non-tun interface once; it throws when none exists.
     */
    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        monitor = listener;
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) if (network.isUp() && !network.isLoopback() && !network.getName().startsWith("tun")) {
            listener.updateDefaultInterface(network.getName(), network.getIndex(), false, false); return;
        }
        throw new IOException("No physical interface");
    }
    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { monitor = null; }
    @Override public NetworkInterfaceIterator getInterfaces() throws Exception {
        ArrayList<io.nekohasekai.libbox.NetworkInterface> values = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            io.nekohasekai.libbox.NetworkInterface item = new io.nekohasekai.libbox.NetworkInterface();
            item.setName(network.getName()); item.setIndex(network.getIndex()); item.setMTU(network.getMTU());
            // Flag bits: 1 when up, 8 when loopback, and 64 always set.
            item.setFlags((network.isUp() ? 1 : 0) | (network.isLoopback() ? 8 : 0) | 64);
            ArrayList<String> addresses = new ArrayList<>();
            // The scope suffix is stripped, so "fe80::1%wlan0" with prefix 64 becomes
            // "fe80::1/64".
            for (InterfaceAddress address : network.getInterfaceAddresses()) if (address.getAddress() != null) addresses.add(address.getAddress().getHostAddress().split("%", 2)[0] + "/" + address.getNetworkPrefixLength());
            item.setAddresses(strings(addresses)); values.add(item);
        }
        Iterator<io.nekohasekai.libbox.NetworkInterface> iterator = values.iterator();
        return new NetworkInterfaceIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public io.nekohasekai.libbox.NetworkInterface next() { return iterator.next(); }
        };
    }
    /**
     * len returns the full list size, not the number of items left to iterate.
     */
    static StringIterator strings(List<String> values) {
        Iterator<String> iterator = values.iterator();
        return new StringIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public int len() { return values.size(); }
            public String next() { return iterator.next(); }
        };
    }
    /**
     * In-place reload is not supported; the error tells libbox a full reconnect is needed.
     */
    @Override public void serviceReload() throws Exception { throw new IOException("Reconnect required"); }
    /**
     * A stop requested by the core goes through the same generation-checked path as a failure.
     */
    @Override public void serviceStop() { requestStop(); }
    /**
     * The features below are unsupported: they throw, do nothing, or return empty values.
     */
    @Override public int connectSSHAgent() throws Exception { throw new IOException("Unsupported"); }
    @Override public void triggerNativeCrash() throws Exception { throw new IOException("Unsupported"); }
    @Override public void writeDebugMessage(String message) { }
    @Override public SystemProxyStatus getSystemProxyStatus() { return new SystemProxyStatus(); }
    @Override public void setSystemProxyEnabled(boolean enabled) { }
    @Override public void cancelNotification(String identifier, int typeId) { }
    @Override public void clearDNSCache() { }
    @Override public void closeNeighborMonitor(NeighborUpdateListener listener) { }
    @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) { }
    @Override public void startNeighborMonitor(NeighborUpdateListener listener) { }
    /**
     * Not including all networks leaves routing to the explicit routes added in openTun.
     */
    @Override public boolean includeAllNetworks() { return false; }
    @Override public LocalDNSTransport localDNSTransport() { return null; }
    @Override public WIFIState readWIFIState() { return null; }
    @Override public void registerMyInterface(String name) { }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception { throw new IOException("Unsupported"); }
    @Override public void checkPlatformShell() throws Exception { throw new IOException("Unsupported"); }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public boolean usePlatformShell() { return false; }
    @Override public BridgeSession createBridge(BridgeOptions options) throws Exception { throw new IOException("Unsupported"); }
    @Override public String lookupSFTPServer() { return ""; }
    @Override public PlatformUser lookupUser(String username) throws Exception { throw new IOException("Unsupported"); }
    @Override public String readSystemSSHHostKey() { return ""; }
    @Override public ShellSession openShellSession(PlatformUser user, String command, StringIterator environment, String workingPath, int width, int height) throws Exception { throw new IOException("Unsupported"); }
    @Override public String tailscaleHostname() { return ""; }
}
