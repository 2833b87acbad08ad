/*
 * Robolectric shadow standing in for the device's network stack: a Network opens its URL
 * connections through the JVM's own, as a device opens them through its network (Android's code
 * needs InetAddress.getAllByNameOnNet, which the JVM lacks). A device's connection hands back the
 * body of a 401 reply like any other, while the JVM's drops it when the request went in
 * fixed-length streaming mode, so the fixed length is left out here and the JVM buffers the body.
 */
package com.welsaro.notes.standin;

import android.net.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return new Connection((HttpURLConnection) url.openConnection()); }

    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection jvm;

        Connection(HttpURLConnection jvm) { super(jvm.getURL()); this.jvm = jvm; }

        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setFixedLengthStreamingMode(long length) { }
        @Override public void connect() throws IOException { jvm.connect(); }
        @Override public void disconnect() { jvm.disconnect(); }
        @Override public boolean usingProxy() { return jvm.usingProxy(); }
        @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jvm.setInstanceFollowRedirects(follow); }
        @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
        @Override public void setRequestMethod(String method) throws ProtocolException { jvm.setRequestMethod(method); }
        @Override public void setDoOutput(boolean output) { jvm.setDoOutput(output); }
        @Override public OutputStream getOutputStream() throws IOException { return jvm.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
        @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
        @Override public long getContentLengthLong() { return jvm.getContentLengthLong(); }
    }
}
