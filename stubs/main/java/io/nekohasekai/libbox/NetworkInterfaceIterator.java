/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the platform's interfaces handed to the core.
 */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
