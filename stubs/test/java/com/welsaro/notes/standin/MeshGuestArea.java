/*
 * Part of the stand-in server (see StandInServer): the mesh-guest calls. The seed is one sharing
 * account's mesh, 10.77.0.0/24 with its gateway at .1, two of its own devices, and one share code.
 * A guest joins with the code and its WireGuard public key; the same key keeps its device and
 * address, and each join gets a new token and connection id. The WireGuard gateway is outside the
 * server and has a plain stand-in: a connection counts online once it has sent a heartbeat, so
 * the first heartbeat of a connection answers offline and the later ones online.
 */
package com.welsaro.notes.standin;

import static com.welsaro.notes.standin.StandInServer.json;
import static com.welsaro.notes.standin.StandInServer.obj;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MeshGuestArea implements StandInServer.Area {
    public static final String CODE = "QyMesh_share-2026-welsaro-guest1";
    private static final String GATEWAY_KEY = "s9tnWAE6NuDymLeSmkLT0uHSEwATdF+pGnjLObgQq2M=";
    /** Devices of the mesh: {id, name, address, publicKey}; the first two are the account's own. */
    private final List<JSONObject> devices = new ArrayList<>();
    /** Guest sessions by token: {device, connectionId, seen}. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    MeshGuestArea() throws Exception {
        devices.add(obj("id", "d-nas", "name", "书房 NAS", "address", "10.77.0.2", "publicKey", ""));
        devices.add(obj("id", "d-pc", "name", "家里的电脑", "address", "10.77.0.3", "publicKey", ""));
    }

    @Override public synchronized StandInServer.Reply serve(StandInServer.Call call) throws Exception {
        if (!call.path.startsWith("/api/mesh-guest/")) return null;
        String action = call.path.substring("/api/mesh-guest/".length());
        if (action.equals("join") && call.method.equals("POST")) return json(200, join(call.json()));
        JSONObject session = sessions.get(call.token);
        if (session == null) throw new StandInServer.Refused(401, "组网授权已失效");
        if (action.equals("devices") && call.method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject device : devices) list.put(obj("name", device.getString("name"), "internalIp", device.getString("address")));
            return json(200, list);
        }
        if (action.equals("heartbeat") && call.method.equals("POST")) {
            boolean online = session.optBoolean("seen");
            session.put("seen", true);
            return json(200, configuration(session).put("online", online));
        }
        if (action.equals("disconnect") && call.method.equals("POST")) {
            sessions.remove(call.token);
            return json(200, obj("ok", true));
        }
        return null;
    }

    private JSONObject join(JSONObject body) throws Exception {
        if (!CODE.equals(body.optString("code"))) throw new StandInServer.Refused(404, "分享码无效或已过期");
        JSONObject about = body.optJSONObject("device");
        String key = about == null ? "" : about.optString("publicKey");
        byte[] raw;
        try { raw = Base64.getDecoder().decode(key); } catch (IllegalArgumentException error) { raw = new byte[0]; }
        if (raw.length != 32) throw new StandInServer.Refused(400, "设备公钥无效");
        JSONObject device = null;
        for (JSONObject known : devices) if (known.getString("publicKey").equals(key)) device = known;
        if (device == null) {
            if (devices.size() >= 250) throw new StandInServer.Refused(409, "组网设备已满");
            device = obj("id", "g-" + UUID.randomUUID(), "name", about.optString("name", "访客设备"), "address", "10.77.0." + (devices.size() + 2), "publicKey", key);
            devices.add(device);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject session = obj("device", device, "connectionId", UUID.randomUUID().toString(), "seen", false);
        sessions.put(token, session);
        return obj("token", token, "configuration", configuration(session));
    }

    private static JSONObject configuration(JSONObject session) throws Exception {
        JSONObject device = session.getJSONObject("device");
        return obj("network", obj("name", "家庭组网", "cidr", "10.77.0.0/24"),
            "device", obj("id", device.get("id"), "name", device.get("name"), "address", device.get("address"), "connectionId", session.get("connectionId")),
            "gateway", obj("endpoint", "mesh.notes.example:51820", "publicKey", GATEWAY_KEY));
    }
}
