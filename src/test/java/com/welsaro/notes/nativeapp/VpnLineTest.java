/*
 * A VPN line from a pending profile. Each test plays the caller (the profile into the
 * Vault, an intent to NotesVpnService) and reads the service's state and the Builder shadow.
 */
package com.welsaro.notes.nativeapp;

import static com.welsaro.notes.nativeapp.MainActivity.obj;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.welsaro.notes.standin.HostVpnBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnLineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Host.up();
        // Service state, line info and the shadow builder's records are all static, so each test
        // clears them before starting.
        NotesVpnService.state = "未连接";
        NotesVpnService.lineInfo = "";
        HostVpnBuilder.reset();
    }

    /** Writes the pending profile as the caller does and starts the service; waits for state. */
    private ServiceController<NotesVpnService> connect(Object profile, String state) throws Exception {
        // The service reads the profile from vpn-pending and the display info from
        // vpn-pending-info, which the caller writes before sending connect.
        new Vault(context).put("vpn-pending", profile.toString());
        new Vault(context).put("vpn-pending-info", obj("name", "东京", "region", "JP").toString());
        // Built with the connect intent and started once, with startId 1.
        var service = Robolectric.buildService(NotesVpnService.class, new Intent(context, NotesVpnService.class).setAction("connect")).create().startCommand(0, 1);
        // state is matched by prefix because failure states carry details; any state other than
        // connected must also come with the service stopping itself.
        Host.until(() -> NotesVpnService.state.startsWith(state) && (state.equals("已连接") || shadowOf(service.get()).isStoppedBySelf()));
        return service;
    }

    private void stop(ServiceController<NotesVpnService> service) throws Exception {
        // The stop intent uses startId 2; done when the state is back to unconnected and the line
        // info is empty.
        service.withIntent(new Intent(context, NotesVpnService.class).setAction("stop")).startCommand(0, 2);
        Host.until(() -> NotesVpnService.state.equals("未连接") && NotesVpnService.lineInfo.isEmpty());
    }

    @Test public void libboxOutbound() throws Exception {
        var service = connect(obj("type", "vless", "server", "vpn.example", "server_port", 443, "uuid", "b831381d-6324-4d53"), "已连接");
        // Full tunnel for IPv4 and IPv6, a single DNS server, and the app's own package kept
        // outside the VPN.
        assertEquals("[0.0.0.0/0, ::/0]", HostVpnBuilder.routes.toString());
        assertEquals("[1.1.1.1]", HostVpnBuilder.dnsServers.toString());
        assertEquals("[" + context.getPackageName() + "]", HostVpnBuilder.disallowed.toString());
        // Connecting consumes the pending profile and leaves it empty.
        assertEquals("", new Vault(context).get("vpn-pending"));
        assertTrue(NotesVpnService.lineInfo.contains("东京"));
        // Line info holds the place name but not the profile's uuid.
        assertFalse(NotesVpnService.lineInfo.contains("b831381d"));
        stop(service);
    }

    @Test public void ssrThroughLocalClient() throws Exception {
        var service = connect(obj("type", "ssr", "server", "ssr.example", "server_port", 8388, "password", "p", "method", "aes-256-cfb", "protocol", "origin", "obfs", "plain"), "已连接");
        // Once connected, the local client's config file vpn-ssr.json is not left in the cache
        // dir.
        assertFalse(new File(context.getCacheDir(), "vpn-ssr.json").exists());
        assertEquals("[0.0.0.0/0, ::/0]", HostVpnBuilder.routes.toString());
        stop(service);
    }

    @Test public void l2tp() throws Exception {
        // The first line connects and is stopped cleanly.
        stop(connect(obj("type", "l2tp", "server", "notes.example", "username", "u", "password", "p", "psk", "k"), "已连接"));
        // .invalid is a reserved domain that never resolves, so this line must end in the L2TP
        // failure state.
        connect(obj("type", "l2tp", "server", "vpn.invalid", "username", "u", "password", "p", "psk", "k"), "L2TP 连接失败：");
    }

    @Test public void validateRejectsWhatIsNoProfile() throws Exception {
        // An ssr profile without port or password fails at connect with the generic failure
        // message, and the pending profile is still cleared.
        connect(obj("type", "ssr", "server", "ssr.example"), "连接失败，请检查线路配置和网络");
        assertEquals("", new Vault(context).get("vpn-pending"));
        for (String[] bad : new String[][]{{"not json", "线路配置无效"}, {"{\"server\":\"a\"}", "线路配置缺少类型"},
                {"{\"type\":\"l2tp\",\"server\":\"a\",\"username\":\"u\",\"password\":\"p\"}", "线路配置缺少 psk"},
                {"{\"type\":\"trojan\",\"server\":\"a\"}", "线路配置缺少 server_port"},
                {"{\"type\":\"trojan\",\"server\":\"a\",\"server_port\":65536}", "线路端口无效"},
                {"{\"type\":\"trojan\",\"server\":\"a\",\"server_port\":\"x\"}", "线路端口无效"}}) {
            // validate throws IllegalArgumentException naming the missing or bad field; port 65536
            // is one past the largest TCP port, and a string port is refused the same way.
            try { VpnProfile.validate(bad[0]); fail(bad[0]); }
            catch (IllegalArgumentException error) { assertEquals(bad[1], error.getMessage()); }
        }
    }

    @Test public void safeInfoHoldsNoSecret() throws Exception {
        // safe keeps name and region from the info, adds protocol and server from the profile, and
        // drops the password from both and the psk.
        String info = VpnLineInfo.safe(obj("type", "l2tp", "server", "vpn.example", "username", "u", "password", "pw-1", "psk", "psk-1").toString(),
            obj("name", "东京", "region", "JP", "password", "pw-2")).toString();
        assertEquals(obj("name", "东京", "region", "JP", "protocol", "l2tp", "server", "vpn.example").toString(), info);
    }
}
