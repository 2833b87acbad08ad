/*
 * Tests of the mesh guest (joining, the device list, disconnecting and the kept session) from
 * MeshGuestActivity as launched, against the stand-in server, then the rules they rest on.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welsaro.notes.standin.HostVpnBuilder;
import com.welsaro.notes.standin.MeshGuestArea;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.net.*;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeshGuestTest {
    private static final String CODE = MeshGuestArea.CODE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads what the activity and service store: the pending mesh profile, the guest token and a
     * queued stop.
     */
    private final Vault vault = new Vault(app);
    private Activity activity;
    private View root;
    private EditText code;
    /**
     * Built on the first join and reused by later joins in the same test, so down destroys it
     * once.
     */
    private ServiceController<NotesVpnService> service;

    @Before public void up() throws Exception {
        Host.up();
        // state is a static field, so a value left by an earlier test would carry over; it is
        // reset before the activity reads it.
        NotesVpnService.state = "未连接";
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity = Robolectric.buildActivity(MeshGuestActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // The code input is the fifth child of the join button's parent layout, and this lookup
        // breaks if that order changes.
        code = (EditText) ((ViewGroup) Host.find(root, "连接组网").getParent()).getChildAt(4);
    }

    @After public void down() { if (service != null) service.destroy(); }

    /** Taps until answered: a tap is ignored while a request runs. */
    private void tap(String label, BooleanSupplier answered) throws Exception {
        // Each round clicks again and idles the looper; Host.until gives up after 20 s if no
        // answer appears.
        Host.until(() -> { Host.click(root, label); return answered.getAsBoolean(); });
    }

    /** Runs the main looper's clock on until condition holds. */
    private static void beat(BooleanSupplier condition) throws Exception {
        // idleFor moves the looper's fake clock 500 ms per round, so delayed posts such as the
        // status tick run without real waiting.
        Host.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); return condition.getAsBoolean(); });
    }

    /** Joins and answers the VPN permission prompt with result. */
    private void join(int result) throws Exception {
        code.setText(CODE);
        // The dialog shown before the tap is kept, so the wait ends only once a new dialog appears
        // for confirm to press.
        Dialog before = ShadowDialog.getLatestDialog();
        tap("连接组网", () -> ShadowDialog.getLatestDialog() != before);
        Host.confirm();
        // After the confirm, the activity starts an activity for result (the VPN permission
        // prompt); the test feeds result back as that prompt's answer.
        Host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
    }

    /** Joins, grants the VPN, starts the service; returns the device address. */
    private String join() throws Exception {
        join(Activity.RESULT_OK);
        // The address is read from the profile the join stored under mesh-pending, at
        // configuration.device.address.
        String address = new JSONObject(vault.get("mesh-pending")).getJSONObject("configuration").getJSONObject("device").getString("address");
        // Clears the shadow builder's records so that the wait below sees only what this start
        // sets up.
        HostVpnBuilder.reset();
        if (service == null) service = Robolectric.buildService(NotesVpnService.class).create();
        // Delivers the intent the activity started for the service, with startId 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Routes become non-empty once the service has built its VPN interface.
        Host.until(() -> !HostVpnBuilder.routes.isEmpty());
        return address;
    }

    private void disconnect() {
        Host.click(root, "断开组网");
        // Disconnect sends the service a stop intent (startId 2), and delivering it must make the
        // service stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void joinsConnectsAndListsDevices() throws Exception {
        // A code one character short is refused on the device with a prompt, and no dialog opens.
        code.setText(CODE.substring(1));
        tap("连接组网", () -> Host.find(root, "请输入完整分享码") != null);
        assertNull(ShadowDialog.getLatestDialog());
        String address = join();
        assertEquals("连接中", NotesVpnService.state);
        // The device gets a /32 on its own address, and only the mesh /24 is routed rather than
        // all traffic.
        assertEquals(List.of(address + "/32"), HostVpnBuilder.addresses);
        assertEquals(List.of("10.77.0.0/24"), HostVpnBuilder.routes);
        // Connected shows only after the clock runs on, together with the device's own address and
        // the other members' names and addresses.
        beat(() -> Host.text(root).contains("已连接\n") && Host.text(root).contains(address));
        assertTrue(Host.text(root).contains("书房 NAS\n10.77.0.2\n家里的电脑\n10.77.0.3\n"));
        // While connected, another join is refused until the current mesh is disconnected.
        tap("连接组网", () -> Host.find(root, "请先断开当前组网") != null);
    }

    @Test public void deniedVpnDropsTheToken() throws Exception {
        // Cancelling the VPN prompt must clear the stored guest token to the empty string.
        join(Activity.RESULT_CANCELED);
        Host.click(root, "刷新设备"); // as the tick does: nothing is sent with the stopped token
        assertNotNull(Host.find(root, "未授权 VPN，连接已取消"));
        assertEquals("", vault.get("mesh-guest-token"));
    }

    @Test public void disconnectReportsTheStop() throws Exception {
        String address = join();
        Api api = new Api(app);
        api.token = vault.get("mesh-guest-token");
        beat(() -> NotesVpnService.state.equals("已连接"));
        disconnect();
        // After disconnect the server stops honouring the token; the wait ends when a device-list
        // request gets 401.
        Host.until(() -> { try { api.request("/mesh-guest/devices", "GET", null); return false; } catch (Exception e) { return ((Api.HttpError) e).status == 401; } });
        // Rejoining reuses the same key, so the server gives back the same address.
        assertEquals(address, join()); // the same key, so the same device
        beat(() -> NotesVpnService.state.equals("已连接"));
        // With the server down, disconnect cannot report the stop, so it is queued under
        // mesh-guest-stop, and flushStop throws ConnectException while the server is unreachable.
        Host.stop();
        disconnect();
        Host.until(() -> !vault.get("mesh-guest-stop").isEmpty());
        assertThrows(ConnectException.class, () -> MeshGuestActivity.flushStop(app));
        // The restarted server forgets sessions, so one request is spent on the expected 419
        // renewal; flushStop then sends the queued stop and clears it.
        Host.restart();
        try { api.request("/health", "GET", null); } catch (Api.HttpError expired) { } // a new transport session
        MeshGuestActivity.flushStop(app);
        assertEquals("", vault.get("mesh-guest-stop"));
    }

    @Test public void lostSessionStopsTheService() throws Exception {
        join();
        beat(() -> NotesVpnService.state.equals("已连接"));
        Host.restart();
        // The restart voids the session; on later ticks the activity shows the failure message and
        // the service stops itself.
        beat(() -> Host.text(root).contains("组网授权、握手或网络已失效，请重新连接") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void rules() throws Exception {
        // keyName refuses a code that is one character short, one character long, or uses a
        // different separator.
        for (String bad : new String[]{CODE.substring(1), CODE + "x", CODE.replace('_', '.')}) assertThrows(IllegalArgumentException.class, () -> MeshShareIdentity.keyName(bad));
        Exception io = new IOException();
        // For 419, 429 and 503, a third argument of 2 still allows a retry and 3 does not.
        for (int status : new int[]{419, 429, 503}) assertTrue(MeshRetry.allowed(io, status, 2) && !MeshRetry.allowed(io, status, 3));
        // Timeouts, unknown hosts and refused connections may be retried with status 0, meaning no
        // HTTP reply.
        for (Exception error : new Exception[]{new SocketTimeoutException(), new UnknownHostException(), new ConnectException()}) assertTrue(MeshRetry.allowed(error, 0, 2));
        // Neither 401 nor an IOException with no status is retried, even at 1.
        assertFalse(MeshRetry.allowed(io, 401, 1) || MeshRetry.allowed(io, 0, 1));
        String key = new KeyPair().getPrivateKey().toBase64();
        // The JSON is written in org.json's lenient form, with unquoted keys and single-quoted
        // values.
        JSONObject mesh = new JSONObject("{network:{cidr:'10.77.0.0/24'},device:{address:'10.77.0.9'},gateway:{endpoint:'gw:51820',publicKey:'" + key + "'}}");
        // A full base64 key is accepted; the same key without its first four characters is
        // rejected.
        MeshProfile.configuration(mesh, key);
        assertThrows(IllegalArgumentException.class, () -> MeshProfile.configuration(mesh, key.substring(4)));
    }
}
