/*
 * Stand-in of libbox, the proxy core library, which no registry serves: options that override a configuration; the app passes none.
 */
package io.nekohasekai.libbox;

public final class OverrideOptions { }
