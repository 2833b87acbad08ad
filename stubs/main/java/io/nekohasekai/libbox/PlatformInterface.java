/*
 * Stand-in of libbox, the proxy core library, which no registry serves: what the core asks of
 * the platform it runs on. This stand-in core calls openTun; the rest is here because the app
 * implements it.
 */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    void autoDetectInterfaceControl(int fd) throws Exception;
    boolean usePlatformAutoDetectInterfaceControl();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    NetworkInterfaceIterator getInterfaces() throws Exception;
    int connectSSHAgent() throws Exception;
    void triggerNativeCrash() throws Exception;
    void cancelNotification(String identifier, int typeId);
    void clearDNSCache();
    void closeNeighborMonitor(NeighborUpdateListener listener);
    void sendNotification(Notification notification);
    void startNeighborMonitor(NeighborUpdateListener listener);
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    WIFIState readWIFIState();
    void registerMyInterface(String name);
    boolean underNetworkExtension();
    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    void checkPlatformShell() throws Exception;
    boolean usePlatformBridge();
    boolean usePlatformShell();
    BridgeSession createBridge(BridgeOptions options) throws Exception;
    String lookupSFTPServer();
    PlatformUser lookupUser(String username) throws Exception;
    String readSystemSSHHostKey();
    ShellSession openShellSession(PlatformUser user, String command, StringIterator environment, String workingPath, int width, int height) throws Exception;
    String tailscaleHostname();
}
