/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a notification the core asks the platform to show; the app shows none.
 */
package io.nekohasekai.libbox;

public final class Notification { }
