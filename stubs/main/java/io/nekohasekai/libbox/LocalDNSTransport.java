/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a platform DNS transport, which the app doesn't offer.
 */
package io.nekohasekai.libbox;

public interface LocalDNSTransport { }
