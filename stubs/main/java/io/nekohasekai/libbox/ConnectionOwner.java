/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the owner of a connection, which the app never looks up.
 */
package io.nekohasekai.libbox;

public final class ConnectionOwner { }
