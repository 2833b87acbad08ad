/*
 * Stand-in of libbox, the proxy core library, which no registry serves: the tun interface a
 * configuration's tun inbound asks for, read from its "address" list and "mtu".
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
    private final int mtu;

    TunOptions(JSONObject inbound) {
        mtu = inbound.optInt("mtu", 9000);
        JSONArray addresses = inbound.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] parts = addresses.optString(i).split("/");
            RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
            (parts[0].contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    public int getMTU() { return mtu; }

    public RoutePrefixIterator getInet4Address() { return iterator(inet4); }

    public RoutePrefixIterator getInet6Address() { return iterator(inet6); }

    private static RoutePrefixIterator iterator(List<RoutePrefix> values) {
        Iterator<RoutePrefix> iterator = values.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return iterator.hasNext(); }
            public RoutePrefix next() { return iterator.next(); }
        };
    }
}
