/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the listener of neighbour updates, which the app doesn't monitor.
 */
package io.nekohasekai.libbox;

public interface NeighborUpdateListener { }
