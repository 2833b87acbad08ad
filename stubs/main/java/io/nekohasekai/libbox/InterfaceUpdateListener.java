/*
 * Stand-in of libbox, the proxy core library, which no registry serves: what the platform tells about its default interface.
 */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
