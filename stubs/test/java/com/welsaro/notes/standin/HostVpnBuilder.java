/*
 * Robolectric shadow standing in for the device's VPN interface: VpnService.Builder records the
 * addresses, routes, DNS servers and disallowed apps it is given (Android's code parses them with
 * hidden InetAddress methods the JVM lacks), and establish returns a real descriptor of a
 * temporary file in place of the tun device.
 */
package com.welsaro.notes.standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    public static final List<String> addresses = new CopyOnWriteArrayList<>(), routes = new CopyOnWriteArrayList<>(),
        dnsServers = new CopyOnWriteArrayList<>(), disallowed = new CopyOnWriteArrayList<>();
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { addresses.add(address + "/" + prefixLength); return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { routes.add(address + "/" + prefixLength); return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { dnsServers.add(address); return real; }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) { disallowed.add(packageName); return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowed.clear();
    }
}
