/*
 * Part of the stand-in server (see StandInServer): the admin AI proxy pool, one pool per target
 * service. The proxy sources on the internet are outside the server; their stand-in is the seed
 * list read at each refresh from the JSON file named by the system property proxy.seed
 * (stubs/test/proxy-seed.json by default): [{address, country, location, source}], country being the
 * candidate's two-letter region code. A refresh tests each candidate with a TCP connect, so a
 * candidate answers when something listens at its address. One schedule serves both targets.
 */
package com.welsaro.notes.standin;

import static com.welsaro.notes.standin.StandInServer.json;
import static com.welsaro.notes.standin.StandInServer.obj;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProxyPoolArea implements StandInServer.Area {
    private static final String BASE = "/api/admin/ai/proxies";
    private final StandInServer server;
    /** Target → {running, tested, total, error, candidates}. */
    private final Map<String, JSONObject> pools = new HashMap<>();
    private int interval = 10;
    private Set<String> excluded = new LinkedHashSet<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> next;

    ProxyPoolArea(StandInServer server) throws Exception {
        this.server = server;
        for (String target : new String[]{"gemini", "openrouter"}) pools.put(target, obj("running", false, "tested", 0, "total", 0, "error", "", "candidates", new JSONArray()));
        plan();
    }

    @Override public StandInServer.Reply serve(StandInServer.Call call) throws Exception {
        if (!call.path.equals(BASE) && !call.path.startsWith(BASE + "/")) return null;
        server.admin(call);
        String action = call.path.substring(BASE.length());
        if (action.equals("/schedule") && call.method.equals("GET")) return json(200, schedule());
        if (action.equals("/schedule") && call.method.equals("PUT")) {
            JSONObject body = call.json();
            Object minutes = body.opt("intervalMinutes");
            if (!(minutes instanceof Integer) || (Integer) minutes < 1 || (Integer) minutes > 1440) throw new StandInServer.Refused(400, "间隔须为1至1440分钟");
            JSONArray codes = body.optJSONArray("excludedCountries");
            Set<String> countries = new LinkedHashSet<>();
            for (int i = 0; codes != null && i < codes.length(); i++) {
                if (!codes.optString(i).matches("[A-Z]{2}")) throw new StandInServer.Refused(400, "地区代码应为两位字母");
                countries.add(codes.optString(i));
            }
            synchronized (this) { interval = (Integer) minutes; excluded = countries; plan(); }
            return json(200, schedule());
        }
        if (action.isEmpty() && call.method.equals("GET")) return state(call.query.get("target"));
        if (action.equals("/refresh") && call.method.equals("POST")) {
            refresh(call.query.get("target"));
            return state(call.query.get("target"));
        }
        if (action.equals("/test") && call.method.equals("POST")) {
            JSONObject body = call.json();
            JSONArray addresses = body.optJSONArray("addresses");
            JSONObject pool = pool(body.optString("target"));
            Map<String, JSONObject> checks = new HashMap<>();
            for (int i = 0; addresses != null && i < addresses.length(); i++) checks.put(addresses.optString(i), check(addresses.optString(i)));
            synchronized (this) {
                JSONArray kept = new JSONArray();
                JSONArray list = pool.getJSONArray("candidates");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject candidate = list.getJSONObject(i);
                    String address = candidate.getString("address");
                    if (!checks.containsKey(address)) kept.put(candidate);
                    else if (checks.get(address) != null) kept.put(candidate.put("check", checks.get(address)));
                }
                pool.put("candidates", kept);
            }
            return state(body.optString("target"));
        }
        return null;
    }

    private synchronized JSONObject schedule() throws Exception {
        return obj("intervalMinutes", interval, "excludedCountries", new JSONArray(excluded));
    }

    private synchronized StandInServer.Reply state(String target) {
        return json(200, pool(target));
    }

    private JSONObject pool(String target) {
        JSONObject pool = pools.get(target);
        if (pool == null) throw new StandInServer.Refused(400, "目标服务无效");
        return pool;
    }

    /** Runs a refresh of every target each interval, counted from the last schedule change. */
    private synchronized void plan() {
        if (next != null) next.cancel(false);
        next = timer.scheduleAtFixedRate(() -> {
            for (String target : pools.keySet()) try { refresh(target); } catch (Exception failure) { failure.printStackTrace(System.out); }
        }, interval, interval, TimeUnit.MINUTES);
    }

    /**
     * Starts a refresh in the background unless one is running for the target. It reads the seed,
     * leaves out the excluded regions, keeps the candidates that answered, fastest first, at most
     * 100 per protocol, and replaces the list at the end; a seed that can't be read keeps the old
     * list and sets error.
     */
    private void refresh(String target) throws Exception {
        JSONObject pool = pool(target);
        Set<String> leftOut;
        synchronized (this) {
            if (pool.getBoolean("running")) return;
            pool.put("running", true).put("tested", 0).put("total", 0).put("error", "");
            leftOut = excluded;
        }
        new Thread(() -> {
            List<JSONObject> kept = new ArrayList<>();
            String error = "";
            try {
                List<JSONObject> seed = new ArrayList<>();
                JSONArray list = new JSONArray(Files.readString(Path.of(System.getProperty("proxy.seed", "stubs/test/proxy-seed.json"))));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject candidate = list.getJSONObject(i);
                    if (!leftOut.contains(candidate.optString("country")) && candidate.optString("address").matches("(https?|socks[45])://.+:\\d+")) seed.add(candidate);
                }
                synchronized (this) { pool.put("total", seed.size()); }
                for (JSONObject candidate : seed) {
                    JSONObject check = check(candidate.getString("address"));
                    if (check != null) kept.add(obj("address", candidate.getString("address"), "location", candidate.optString("location"), "source", candidate.optString("source"), "check", check));
                    synchronized (this) { pool.put("tested", pool.getInt("tested") + 1); }
                }
            } catch (Exception failure) { error = "代理来源读取失败"; }
            kept.sort(Comparator.comparingLong(candidate -> candidate.optJSONObject("check").optLong("latencyMs")));
            Map<String, Integer> perProtocol = new HashMap<>();
            kept.removeIf(candidate -> perProtocol.merge(candidate.optString("address").split(":")[0], 1, Integer::sum) > 100);
            synchronized (this) {
                try {
                    if (error.isEmpty()) pool.put("candidates", new JSONArray(kept));
                    pool.put("running", false).put("error", error);
                } catch (Exception failure) { failure.printStackTrace(System.out); }
            }
        }).start();
    }

    /** A TCP connect to the address, within 3 s: {latencyMs, checkedAt}, or null when it fails. */
    private static JSONObject check(String address) {
        try (Socket socket = new Socket()) {
            URI uri = URI.create(address);
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
            return obj("latencyMs", (System.nanoTime() - start) / 1000000, "checkedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        } catch (Exception failure) {
            return null;
        }
    }
}
