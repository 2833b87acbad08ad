/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the addresses of a tun inbound handed to the platform.
 */
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
