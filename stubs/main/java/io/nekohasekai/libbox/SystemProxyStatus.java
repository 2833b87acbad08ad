/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the platform's system proxy status, which the app reports as empty.
 */
package io.nekohasekai.libbox;

public final class SystemProxyStatus { }
