/*
 * Reads a VPN line's profile: one JSON object whose "type" names its kind. "l2tp" needs server,
 * username, password and psk; "ssr" needs the SSR client's server, server_port, password, method,
 * protocol and obfs (protocol_param and obfs_param may follow); any other type is a libbox
 * outbound used as it is, and needs server and server_port. The libbox configurations made here
 * route all traffic through a tun inbound into that outbound, or into a SOCKS outbound on the
 * local port of the SSR client.
 */
package com.welsaro.notes.nativeapp;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnProfile {
    private static final String[] L2TP = {"server", "username", "password", "psk"};
    private static final String[] SSR = {"server", "server_port", "password", "method", "protocol", "obfs"};
    private static final String[] OUTBOUND = {"server", "server_port"};

    /**
     * Throws IllegalArgumentException with a readable message when options isn't such a profile.
     */
    static void validate(String options) { profile(options); }

    static String protocol(String options) { return profile(options).optString("type"); }

    static JSONObject l2tp(String options) throws Exception {
        JSONObject profile = profile(options), value = new JSONObject();
        for (String field : L2TP) value.put(field, profile.getString(field));
        return value;
    }

    /**
     * The SSR client's JSON: the profile without its type; the caller adds local_port.
     */
    static JSONObject ssr(String options) {
        JSONObject value = profile(options);
        value.remove("type");
        return value;
    }

    static String configuration(String options) throws Exception {
        return tun(profile(options).put("tag", "proxy"));
    }

    static String tunnel(int localPort) throws Exception {
        return tun(MainActivity.obj("type", "socks", "tag", "proxy", "server", "127.0.0.1", "server_port", localPort));
    }

    private static String tun(JSONObject outbound) {
        return MainActivity.obj(
            "log", MainActivity.obj("level", "warn"),
            "inbounds", new JSONArray().put(MainActivity.obj("type", "tun", "tag", "tun", "address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"), "mtu", 9000, "auto_route", true, "stack", "system")),
            "outbounds", new JSONArray().put(outbound).put(MainActivity.obj("type", "direct", "tag", "direct")),
            "route", MainActivity.obj("final", "proxy", "auto_detect_interface", true)
        ).toString();
    }

    private static JSONObject profile(String options) {
        JSONObject profile;
        try { profile = new JSONObject(options); }
        catch (Exception error) { throw new IllegalArgumentException("线路配置无效"); }
        String type = profile.optString("type");
        if (type.isEmpty()) throw new IllegalArgumentException("线路配置缺少类型");
        for (String field : type.equals("l2tp") ? L2TP : type.equals("ssr") ? SSR : OUTBOUND) {
            if (profile.optString(field).isEmpty()) throw new IllegalArgumentException("线路配置缺少 " + field);
        }
        int port = profile.optInt("server_port", profile.has("server_port") ? 0 : 1);
        if (port < 1 || port > 65535) throw new IllegalArgumentException("线路端口无效");
        return profile;
    }
}
