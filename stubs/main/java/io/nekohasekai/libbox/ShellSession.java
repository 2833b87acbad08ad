/*
 * Stand-in of libbox, the proxy core library, which no registry serves: a platform shell session, which the app never opens.
 */
package io.nekohasekai.libbox;

public interface ShellSession { }
