/*
 * Part of the stand-in server (see StandInServer): the admin's AI and mail service settings. It
 * starts empty (AI off, no keys, SMTP on port 465) and keeps secrets without ever sending them
 * back. The AI provider and the mail services are outside the server and get plain stand-ins:
 * the AI test answers a text about the saved primary channel, and a test mail goes into an outbox
 * the server keeps.
 */
package com.welsaro.notes.standin;

import static com.welsaro.notes.standin.StandInServer.json;
import static com.welsaro.notes.standin.StandInServer.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceArea implements StandInServer.Area {
    private final StandInServer server;
    /** AI settings with secrets: {enabled, autoFallback, primary, backups}, channels as channel() gives them. */
    private JSONObject ai;
    /** Mail settings with secrets, the fields of the PUT body. */
    private JSONObject mail;
    /** Test mails: {to, provider, from}. */
    private final List<JSONObject> outbox = new ArrayList<>();

    ServiceArea(StandInServer server) throws Exception {
        this.server = server;
        ai = obj("enabled", false, "autoFallback", false, "primary", channel(new JSONObject(), null), "backups", new JSONArray());
        mail = obj("enabled", false, "provider", "smtp", "port", 465);
    }

    @Override public synchronized StandInServer.Reply serve(StandInServer.Call call) throws Exception {
        if (!call.path.matches("/api/admin/(ai|mail)(/test)?")) return null;
        server.admin(call);
        switch (call.method + " " + call.path) {
            case "GET /api/admin/ai": return json(200, shownAi());
            case "PUT /api/admin/ai": return json(200, putAi(call.json()));
            case "POST /api/admin/ai/test": return json(200, testAi(call.query.get("channel")));
            case "GET /api/admin/mail": return json(200, shownMail());
            case "PUT /api/admin/mail": return json(200, putMail(call.json()));
            case "POST /api/admin/mail/test": return json(200, testMail(call.json().optString("email")));
            default: return null;
        }
    }

    /**
     * One channel of a PUT body as stored, over the stored one (null when new): an empty or absent
     * apiKey or proxy password keeps the stored secret, and clearPassword drops the proxy password.
     */
    private static JSONObject channel(JSONObject in, JSONObject old) throws Exception {
        String endpoint = in.optString("endpoint");
        if (!endpoint.isEmpty() && !endpoint.matches("https?://[^/?#\\s]+([/?#]\\S*)?")) throw new StandInServer.Refused(400, "API 地址须为 http 或 https 网址");
        JSONObject proxy = in.optJSONObject("proxy"), oldProxy = old == null ? new JSONObject() : old.getJSONObject("proxy");
        if (proxy == null) proxy = new JSONObject();
        String key = in.optString("apiKey"), password = proxy.optString("password");
        if (key.isEmpty() && old != null) key = old.getString("apiKey");
        if (password.isEmpty()) password = proxy.optBoolean("clearPassword") ? "" : oldProxy.optString("password");
        return obj("id", in.optString("id"), "enabled", in.optBoolean("enabled"), "endpoint", endpoint, "model", in.optString("model"), "apiKey", key,
            "proxy", obj("enabled", proxy.optBoolean("enabled"), "address", proxy.optString("address"), "username", proxy.optString("username"), "password", password));
    }

    /** A stored channel as GET shows it: hasKey instead of the key, no proxy password. */
    private static JSONObject shown(JSONObject channel) throws Exception {
        JSONObject proxy = channel.getJSONObject("proxy");
        return obj("id", channel.get("id"), "enabled", channel.get("enabled"), "endpoint", channel.get("endpoint"), "model", channel.get("model"),
            "hasKey", !channel.getString("apiKey").isEmpty(),
            "proxy", obj("enabled", proxy.get("enabled"), "address", proxy.get("address"), "username", proxy.get("username")));
    }

    /** The primary channel's fields at the top level, beside enabled, autoFallback and backups. */
    private JSONObject shownAi() throws Exception {
        JSONObject out = shown(ai.getJSONObject("primary"));
        out.remove("id");
        JSONArray backups = new JSONArray(), stored = ai.getJSONArray("backups");
        for (int i = 0; i < stored.length(); i++) backups.put(shown(stored.getJSONObject(i)));
        return out.put("enabled", ai.get("enabled")).put("autoFallback", ai.get("autoFallback")).put("backups", backups);
    }

    /** Backups are matched to the stored ones by id; more than three is refused. */
    private JSONObject putAi(JSONObject in) throws Exception {
        JSONArray given = in.optJSONArray("backups"), backups = new JSONArray(), stored = ai.getJSONArray("backups");
        if (given != null && given.length() > 3) throw new StandInServer.Refused(400, "最多三个备用通道");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject backup = given.getJSONObject(i), old = null;
            for (int j = 0; j < stored.length(); j++) if (stored.getJSONObject(j).getString("id").equals(backup.optString("id"))) old = stored.getJSONObject(j);
            backups.put(channel(backup, old));
        }
        ai = obj("enabled", in.optBoolean("enabled"), "autoFallback", in.optBoolean("autoFallback"),
            "primary", channel(in, ai.getJSONObject("primary")), "backups", backups);
        return shownAi();
    }

    private JSONObject testAi(String channel) throws Exception {
        JSONObject primary = ai.getJSONObject("primary");
        if (!"primary".equals(channel)) throw new StandInServer.Refused(400, "只能测试主通道");
        if (!ai.getBoolean("enabled")) throw new StandInServer.Refused(400, "AI 服务未启用");
        if (primary.getString("apiKey").isEmpty()) throw new StandInServer.Refused(400, "主通道未配置 API Key");
        JSONObject proxy = primary.getJSONObject("proxy");
        return obj("text", "主通道连接正常：" + primary.getString("model") + " @ " + primary.getString("endpoint")
            + (proxy.getBoolean("enabled") ? "，经代理 " + proxy.getString("address") : ""));
    }

    private JSONObject shownMail() throws Exception {
        JSONObject out = new JSONObject(mail.toString());
        out.remove("password");
        out.remove("accessKeySecret");
        return out;
    }

    /**
     * An empty secret keeps the stored one unless one of the named fields changed, which is
     * refused: the old secret belongs to the old account.
     */
    private String secret(JSONObject in, String key, String message, String... account) {
        if (!in.optString(key).isEmpty()) return in.optString(key);
        for (String field : account) if (!in.optString(field).equals(mail.optString(field))) throw new StandInServer.Refused(400, message);
        return mail.optString(key);
    }

    private JSONObject putMail(JSONObject in) throws Exception {
        String provider = in.optString("provider", "smtp");
        if (!provider.equals("smtp") && !provider.equals("aliyun")) throw new StandInServer.Refused(400, "发信服务无效");
        int port = in.optInt("port");
        if (provider.equals("smtp") && port != 465 && port != 587) throw new StandInServer.Refused(400, "SMTP 端口仅支持465或587");
        JSONObject next = new JSONObject(mail.toString());
        for (String key : new String[]{"fromAlias", "host", "username", "from", "region", "accessKeyId", "aliyunFrom"}) next.put(key, in.optString(key));
        next.put("enabled", in.optBoolean("enabled")).put("provider", provider).put("port", port)
            .put("password", secret(in, "password", "更换主机或用户名时需要重新填写 SMTP 密码", "host", "username"))
            .put("accessKeySecret", secret(in, "accessKeySecret", "更换 AccessKey ID 时需要重新填写 AccessKey Secret", "accessKeyId"));
        mail = next;
        return shownMail();
    }

    private JSONObject testMail(String to) throws Exception {
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StandInServer.Refused(400, "请填写收件邮箱");
        boolean smtp = mail.optString("provider").equals("smtp");
        for (String key : smtp ? new String[]{"host", "username", "password", "from"} : new String[]{"region", "accessKeyId", "accessKeySecret", "aliyunFrom"}) {
            if (mail.optString(key).isEmpty()) throw new StandInServer.Refused(400, "发信配置不完整，请先保存完整配置");
        }
        outbox.add(obj("to", to, "provider", mail.get("provider"), "from", mail.get(smtp ? "from" : "aliyunFrom")));
        return obj("message", "测试邮件已放入发件箱（第 " + outbox.size() + " 封），收件人 " + to);
    }
}
