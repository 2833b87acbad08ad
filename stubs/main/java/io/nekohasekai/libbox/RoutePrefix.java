/*
 * Stand-in of libbox, the proxy core library, which no registry serves: one address with its prefix length, such as 10.77.0.5/32.
 */
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }

    public String address() { return address; }

    public int prefix() { return prefix; }
}
