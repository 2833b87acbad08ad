/*
 * Turns the mesh configuration the server hands a device into the libbox JSON that carries only
 * the mesh: a tun inbound with the device's address, a WireGuard endpoint to the mesh gateway and
 * a route for the mesh CIDR, so ordinary traffic never enters the tunnel. The configuration holds
 * network.cidr, device.address (IPv4 inside the CIDR), gateway.endpoint ("host:port") and
 * gateway.publicKey; anything missing or malformed throws before a caller stores or starts it.
 */
package com.welsaro.notes.nativeapp;

import com.wireguard.crypto.Key;

import org.json.JSONArray;
import org.json.JSONObject;

final class MeshProfile {
    /**
     * The mesh's IPv4 CIDR with a prefix from 8 to 30 and no host bits set, such as
     * "10.77.0.0/24"; the gateway takes its first host address.
     */
    static String cidr(JSONObject configuration) throws Exception {
        String cidr = configuration.getJSONObject("network").getString("cidr");
        String[] parts = cidr.split("/");
        if (parts.length != 2 || !parts[1].matches("\\d{1,2}")) throw new IllegalArgumentException("组网网段无效");
        int prefix = Integer.parseInt(parts[1]);
        if (prefix < 8 || prefix > 30 || (ipv4(parts[0]) & (0xffffffffL >>> prefix)) != 0) throw new IllegalArgumentException("组网网段无效");
        return cidr;
    }

    static String configuration(JSONObject configuration, String privateKeyBase64) throws Exception {
        String cidr = cidr(configuration);
        JSONObject device = configuration.getJSONObject("device"), gateway = configuration.getJSONObject("gateway");
        String address = device.getString("address");
        String[] network = cidr.split("/");
        int prefix = Integer.parseInt(network[1]);
        if ((ipv4(address) ^ ipv4(network[0])) >> (32 - prefix) != 0) throw new IllegalArgumentException("设备地址不在组网网段内");
        String privateKey = Key.fromBase64(privateKeyBase64).toBase64(), publicKey = Key.fromBase64(gateway.getString("publicKey")).toBase64();
        String endpoint = gateway.getString("endpoint");
        int colon = endpoint.lastIndexOf(':');
        int port = colon < 1 ? 0 : Integer.parseInt(endpoint.substring(colon + 1));
        if (port < 1 || port > 65535) throw new IllegalArgumentException("组网网关地址无效");
        JSONArray mesh = new JSONArray().put(cidr), own = new JSONArray().put(address + "/32");
        return MainActivity.obj(
            "log", MainActivity.obj("level", "warn"),
            "inbounds", new JSONArray().put(MainActivity.obj("type", "tun", "tag", "mesh-tun", "address", own, "mtu", 1420, "route_address", mesh, "auto_route", true, "stack", "system")),
            "endpoints", new JSONArray().put(MainActivity.obj("type", "wireguard", "tag", "mesh", "address", own, "private_key", privateKey, "mtu", 1420,
                "peers", new JSONArray().put(MainActivity.obj("address", endpoint.substring(0, colon), "port", port, "public_key", publicKey, "allowed_ips", mesh, "persistent_keepalive_interval", 25)))),
            "outbounds", new JSONArray().put(MainActivity.obj("type", "direct", "tag", "direct")),
            "route", MainActivity.obj("rules", new JSONArray().put(MainActivity.obj("ip_cidr", mesh, "outbound", "mesh")), "final", "direct")
        ).toString();
    }

    /**
     * A dotted IPv4 address as an unsigned number; anything else throws.
     */
    private static long ipv4(String address) {
        if (!address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) throw new IllegalArgumentException("IPv4 地址无效");
        long value = 0;
        for (String part : address.split("\\.")) {
            int octet = Integer.parseInt(part);
            if (octet > 255) throw new IllegalArgumentException("IPv4 地址无效");
            value = value << 8 | octet;
        }
        return value;
    }
}
