/*
 * Stand-in of the app's server at https://notes.example, for runs and tests on this machine: its
 * own JVM process serving HTTPS on 127.0.0.1 (port 443 unless a second argument says otherwise)
 * with the certificate for notes.example from the PKCS12 file named by the first argument. It
 * keeps real state in memory: transport sessions, signed-in users and what each area below
 * stores. The transport is the app's: POST /api/transport/session agrees an X25519 session; a
 * request that names a session must be wrapped (AES-256-GCM over method and path) and gets a
 * wrapped reply of any status, an unknown session gets 419; requests without one are served
 * plain. Every request is logged as one line on standard output, with how its body came.
 */
package com.welsaro.notes.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    /** A refusal that handlers throw; it becomes a reply of its status with a JSON message. */
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    static final class Call {
        final String method, path, target;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String contentType, token;

        Call(String method, String target, byte[] body, String contentType, String authorization) {
            this.method = method;
            this.target = target;
            int mark = target.indexOf('?');
            path = mark < 0 ? target : target.substring(0, mark);
            if (mark >= 0) for (String pair : target.substring(mark + 1).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        }

        JSONObject json() {
            try { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (Exception error) { throw new Refused(400, "请求格式无效"); }
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    /** One part of the server's API; answers null for a path that isn't its own. */
    interface Area { Reply serve(Call call) throws Exception; }

    static Reply json(int status, Object value) {
        return new Reply(status, String.valueOf(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static JSONObject obj(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    private static final SecureRandom random = new SecureRandom();
    private final Map<String, SecretKey> sessions = new ConcurrentHashMap<>();
    /** Seed users: name → {id, name, role, password}. */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> signedIn = new ConcurrentHashMap<>();
    private final List<Area> areas;

    StandInServer() throws Exception {
        users.put("admin", obj("id", "u-admin", "name", "admin", "role", "admin", "password", "admin-pass"));
        users.put("reader", obj("id", "u-reader", "name", "reader", "role", "user", "password", "reader-pass"));
        areas = List.of(this::core, new NotesArea(), new MeshGuestArea(), new ServiceArea(this), new ProxyPoolArea(this));
    }

    /** The signed-in user of the call's bearer token, else 401. */
    JSONObject user(Call call) {
        JSONObject user = signedIn.get(call.token);
        if (user == null) throw new Refused(401, "登录已失效，请重新登录");
        return user;
    }

    /** The signed-in admin, else 401 or 403. */
    JSONObject admin(Call call) {
        JSONObject user = user(call);
        if (!"admin".equals(user.optString("role"))) throw new Refused(403, "需要管理员权限");
        return user;
    }

    private Reply core(Call call) throws Exception {
        if (call.path.equals("/api/health")) return json(200, obj("status", "ok"));
        if (call.path.equals("/api/transport/session") && call.method.equals("POST")) {
            KeyPair pair = KeyPairGenerator.getInstance("XDH").generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(pair.getPrivate());
            try {
                agreement.doPhase(KeyFactory.getInstance("XDH").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(call.json().getString("publicKey")))), true);
            } catch (Exception error) { throw new Refused(400, "公钥无效"); }
            String id = UUID.randomUUID().toString();
            sessions.put(id, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES"));
            return json(200, obj("id", id, "publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
        }
        if (call.path.equals("/api/auth/login") && call.method.equals("POST")) {
            JSONObject body = call.json();
            JSONObject user = users.get(body.optString("username"));
            if (body.optString("username").isEmpty() || body.optString("password").isEmpty()) throw new Refused(400, "请输入用户名和密码");
            if (user == null || !user.getString("password").equals(body.optString("password"))) throw new Refused(401, "用户名或密码错误");
            String token = UUID.randomUUID().toString().replace("-", "");
            JSONObject shown = obj("id", user.get("id"), "name", user.get("name"), "role", user.get("role"));
            signedIn.put(token, shown);
            return json(200, obj("token", token, "user", shown));
        }
        if (call.path.equals("/api/auth/me") && call.method.equals("GET")) return json(200, user(call));
        return null;
    }

    private Reply dispatch(Call call) {
        try {
            for (Area area : areas) {
                Reply reply = area.serve(call);
                if (reply != null) return reply;
            }
            throw new Refused(404, "接口不存在");
        } catch (Refused refused) {
            return json(refused.status, new JSONObject(Map.of("message", refused.getMessage())));
        } catch (Exception error) {
            error.printStackTrace(System.out);
            return json(500, new JSONObject(Map.of("message", "服务器错误")));
        }
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] iv, String associated) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod(), target = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            String id = exchange.getRequestHeaders().getFirst("X-Qynote-Session");
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            SecretKey key = id == null ? null : sessions.get(id);
            Reply reply;
            if (id != null && key == null) reply = json(419, new JSONObject(Map.of("message", "加密会话已过期")));
            else if (key != null && body.length > 0 && !"application/vnd.qynote.aes+json".equals(contentType)) reply = json(400, new JSONObject(Map.of("message", "请求未加密")));
            else {
                if (key != null && body.length > 0) {
                    try {
                        JSONObject wrapped = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        body = cipher(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(wrapped.getString("iv")), method + " " + target)
                            .doFinal(Base64.getDecoder().decode(wrapped.getString("data")));
                        contentType = "application/json";
                    } catch (Exception error) { body = null; }
                }
                reply = body == null ? json(400, new JSONObject(Map.of("message", "加密内容无效")))
                    : dispatch(new Call(method, target, body, contentType, exchange.getRequestHeaders().getFirst("Authorization")));
            }
            byte[] out = reply.body;
            String type = reply.type;
            if (key != null) {
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv, method + " " + target + " " + reply.status).doFinal(out);
                out = obj("iv", Base64.getEncoder().encodeToString(iv), "data", Base64.getEncoder().encodeToString(data)).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.qynote.aes+json";
            }
            System.out.println(method + " " + target + " " + (key != null ? "wrapped" : "plain") + " " + contentType + " → " + reply.status);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) exchange.getResponseBody().write(out);
        } catch (Exception error) {
            error.printStackTrace(System.out);
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInServer app = new StandInServer();
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on https://notes.example (127.0.0.1:" + server.getAddress().getPort() + ")");
    }
}
