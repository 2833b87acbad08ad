/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a platform user, which the app never looks up.
 */
package io.nekohasekai.libbox;

public final class PlatformUser { }
