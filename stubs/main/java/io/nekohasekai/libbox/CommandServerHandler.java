/*
 * Stand-in of libbox, the proxy core library, which no registry serves: what the core asks of the app that runs it.
 */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;

    void serviceStop();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);
}
