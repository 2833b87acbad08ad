/*
 * Stand-in of libbox, the proxy core library, which no registry serves: options of a platform bridge, which the app never creates.
 */
package io.nekohasekai.libbox;

public final class BridgeOptions { }
