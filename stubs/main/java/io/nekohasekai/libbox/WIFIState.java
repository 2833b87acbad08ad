/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the platform's Wi-Fi state, which the app doesn't read.
 */
package io.nekohasekai.libbox;

public final class WIFIState { }
