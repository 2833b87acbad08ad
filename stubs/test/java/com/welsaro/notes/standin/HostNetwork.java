/*
 * Robolectric shadow standing in for the device's network stack: a Network opens its URL
 * connections through the JVM's own, as a device opens them through its network (Android's code
 * needs InetAddress.getAllByNameOnNet, which the JVM lacks).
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
    protected URLConnection openConnection(URL url) throws IOException { return new Buffered((HttpURLConnection) url.openConnection()); }

    /**
     * The JVM's connection, sending a body of fixed length buffered instead of streamed: streamed,
     * the JVM drops the body of a 401 reply (Android keeps it). The members the app calls.
     */
    static final class Buffered extends HttpURLConnection {
        private final HttpURLConnection real;
        Buffered(HttpURLConnection real) { super(real.getURL()); this.real = real; }
        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setFixedLengthStreamingMode(long length) { }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void setRequestMethod(String method) throws ProtocolException { real.setRequestMethod(method); }
        @Override public void setDoOutput(boolean output) { real.setDoOutput(output); }
        @Override public OutputStream getOutputStream() throws IOException { return real.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public long getContentLengthLong() { return real.getContentLengthLong(); }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
    }
}
