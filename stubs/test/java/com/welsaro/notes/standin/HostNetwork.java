/*
 * Robolectric shadow standing in for the device's network stack: a Network opens its URL
 * connections through the JVM's own, as a device opens them through its network (Android's code
 * needs InetAddress.getAllByNameOnNet, which the JVM lacks).
 */
package com.welsaro.notes.standin;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
