/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a platform bridge session, which the app never creates.
 */
package io.nekohasekai.libbox;

public interface BridgeSession { }
