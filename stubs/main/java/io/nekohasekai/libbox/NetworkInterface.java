/*
 * Stand-in of libbox, the proxy core library, which no registry serves: one platform interface as the core sees it.
 */
package io.nekohasekai.libbox;

public final class NetworkInterface {
    String name;
    int index, mtu, flags;
    StringIterator addresses;

    public void setName(String name) { this.name = name; }

    public void setIndex(int index) { this.index = index; }

    public void setMTU(int mtu) { this.mtu = mtu; }

    public void setFlags(int flags) { this.flags = flags; }

    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
}
