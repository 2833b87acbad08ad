/*
 * Builds the admin screens for a server-side AI proxy pool: a list filtered by target service and
 * protocol, a form for the fetch interval and excluded regions, and a paging dialog that lets
 * other screens pick a verified proxy address. Each view is rebuilt from scratch by calling show()
 * or schedule() again after every action, which reloads fresh JSON from the admin API through
 * app.task. The fields target, protocol and page are the only state kept between rebuilds.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProxyPool {
    private final MainActivity app;
    /**
     * Target picks which server list is fetched, and protocol picks which address prefix is kept;
     * every switch also resets page to 0, so an old page index never points past a shorter list.
     */
    private String target = "gemini", protocol = "http";
    private int page;
    NativeProxyPool(MainActivity app) { this.app = app; }
    void show() {
        // The permission check comes before app.shell, so a disallowed user gets no redraw at all.
        if (!new NativeAdmin(app).allowed()) return;
        app.shell("AI 代理池", () -> new NativeAdmin(app).show("settings", 0, ""));
        app.body.addView(app.text("按目标服务验证 · 每种协议最多100条", 15, 0xFF586F65));
        LinearLayout targets = new LinearLayout(app);
        app.body.addView(targets);
        for (String key : new String[]{"gemini", "openrouter"}) targets.addView(app.button(key.equals("gemini") ? "Gemini" : "OpenRouter", key.equals(target), () -> { target = key; page = 0; show(); }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout protocols = new LinearLayout(app);
        app.body.addView(protocols);
        for (String key : new String[]{"http", "https", "socks4", "socks5"}) {
            Button button = app.button(key.toUpperCase(Locale.ROOT), key.equals(protocol), () -> { protocol = key; page = 0; show(); });
            button.setTextSize(13); button.setPadding(app.dp(4), app.dp(8), app.dp(4), app.dp(8)); protocols.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The refresh request is sent only after the user confirms; its result triggers show(),
        // which reloads the running, tested and total counts.
        app.body.addView(app.button("重新抓取并测速", true, () -> new NativeVpnAssets(app).confirm("启动代理抓取？", "会访问代理来源并检测目标服务，不发送笔记或 AI 密钥。", () -> app.task(() -> app.api.request("/admin/ai/proxies/refresh?target=" + target, "POST", new JSONObject()), result -> show()))));
        app.body.addView(app.button("抓取频率与排除地区", false, this::schedule));
        app.body.addView(app.button("刷新状态", false, this::show));
        app.task(() -> app.api.request("/admin/ai/proxies?target=" + target, "GET", null), response -> {
            JSONObject status = (JSONObject) response;
            app.body.addView(app.text((status.optBoolean("running") ? "检测中" : "已完成") + " · " + status.optInt("tested") + " / " + status.optInt("total") + "\n" + status.optString("error"), 13, 0xFF586F65));
            JSONArray candidates = status.getJSONArray("candidates");
            List<JSONObject> filtered = new ArrayList<>();
            for (int index = 0; index < candidates.length(); index++) { JSONObject candidate = candidates.getJSONObject(index); if (candidate.optString("address").startsWith(protocol + "://")) filtered.add(candidate); }
            // Pages hold 20 entries. For example, page 2 with 45 filtered entries shows indices 40
            // to 44, because the min bound stops the loop at the end of the list.
            for (int index = page * 20; index < Math.min(filtered.size(), (page + 1) * 20); index++) {
                JSONObject candidate = filtered.get(index);
                JSONObject check = candidate.getJSONObject("check");
                LinearLayout card = new NativeVpnAssets(app).card(app.body);
                card.addView(app.text(candidate.optString("address"), 16, 0xFF183E32));
                card.addView(app.text(candidate.optString("location", "未知位置") + " · " + check.optLong("latencyMs") + " ms\n" + NoteText.date(check.optString("checkedAt")) + "\n" + candidate.optString("source"), 13, 0xFF586F65));
                // Retesting sends a one-element addresses array for the current target, then
                // redraws the list with the updated check.
                card.addView(app.button("重新测试此代理", false, () -> app.task(() -> app.api.request("/admin/ai/proxies/test", "POST", MainActivity.obj("target", target, "addresses", new JSONArray().put(candidate.getString("address")))), result -> show())));
            }
            if (filtered.isEmpty()) app.body.addView(app.text("暂无已通过检测的此类代理。", 15, 0xFF586F65));
            if (page > 0) app.body.addView(app.button("上一页", false, () -> { page--; show(); }));
            // Next appears only when entries remain past this page: with 40 entries, page 1 gives
            // 40 < 40, so no button.
            if ((page + 1) * 20 < filtered.size()) app.body.addView(app.button("下一页", false, () -> { page++; show(); }));
        });
    }
    void schedule() {
        app.shell("代理抓取设置", this::show);
        app.task(() -> app.api.request("/admin/ai/proxies/schedule", "GET", null), response -> {
            JSONObject state = (JSONObject) response;
            // The interval defaults to 10 when the server omits it, and the field accepts digits
            // only.
            EditText interval = app.field("抓取间隔（1–1440分钟）", String.valueOf(state.optInt("intervalMinutes", 10)), false); interval.setInputType(InputType.TYPE_CLASS_NUMBER);
            JSONArray excludedArray = state.optJSONArray("excludedCountries");
            List<String> current = new ArrayList<>();
            if (excludedArray != null) for (int index = 0; index < excludedArray.length(); index++) current.add(excludedArray.optString(index));
            EditText excluded = app.field("排除地区代码（逗号或空格分隔）", String.join(",", current), true);
            app.body.addView(app.text("CN 中国大陆，HK 香港，MO 澳门。只保留已检测可连接的代理，位置显示中文。", 13, 0xFF586F65));
            app.body.addView(app.button("保存抓取设置", true, () -> {
                try {
                    // A blank or non-numeric value throws NumberFormatException, which the catch
                    // below shows as a message, like the range error.
                    int minutes = Integer.parseInt(interval.getText().toString());
                    if (minutes < 1 || minutes > 1440) throw new IllegalArgumentException("间隔须为1至1440分钟");
                    Set<String> countries = new LinkedHashSet<>();
                    // Input is uppercased first, then split on ASCII commas, fullwidth commas or
                    // whitespace. Empty pieces from leading separators are skipped, and the
                    // LinkedHashSet drops repeats while keeping first order, so "cn, hk cn"
                    // becomes CN, HK.
                    for (String item : excluded.getText().toString().toUpperCase(Locale.ROOT).split("[,，\\s]+")) if (!item.isEmpty()) { if (!item.matches("[A-Z]{2}")) throw new IllegalArgumentException("地区代码应为两位字母"); countries.add(item); }
                    JSONObject body = MainActivity.obj("intervalMinutes", minutes, "excludedCountries", new JSONArray(countries));
                    // The body is built before confirm, so invalid input never reaches the dialog,
                    // and the PUT is sent only after the user confirms.
                    new NativeVpnAssets(app).confirm("保存全局抓取设置？", "更改会影响系统代理池。", () -> app.task(() -> app.api.request("/admin/ai/proxies/schedule", "PUT", body), saved -> { app.message("抓取设置已保存"); show(); }));
                } catch (Exception error) { app.message(error.getMessage()); }
            }));
        });
    }
    /**
     * Lists every candidate for the target without any protocol filter, and hands the chosen
     * address to consumer.
     */
    static void select(MainActivity app, String target, Consumer<String> consumer) { showPage(app, target, 0, consumer); }
    private static void showPage(MainActivity app, String target, int page, Consumer<String> consumer) {
        app.task(() -> app.api.request("/admin/ai/proxies?target=" + target, "GET", null), response -> {
            JSONArray candidates = ((JSONObject) response).getJSONArray("candidates");
            // Size is clamped to zero when start is past the end. For example, count 25 on page 1
            // gives start 20 and size 5.
            int count = candidates.length(), start = page * 20, size = Math.min(20, Math.max(0, count - start));
            String[] labels = new String[size];
            for (int i = 0; i < size; i++) { JSONObject candidate = candidates.getJSONObject(start + i); labels[i] = candidate.optString("address") + "\n" + candidate.optString("location") + " · " + candidate.getJSONObject("check").optLong("latencyMs") + " ms"; }
            // The dialog reports an index within the current page, so page * 20 is added to find
            // the entry in the full array.
            AlertDialog.Builder builder = new AlertDialog.Builder(app).setTitle("选择已验证代理 · " + target).setItems(labels, (dialog, index) -> consumer.accept(candidates.optJSONObject(page * 20 + index).optString("address"))).setNegativeButton("取消", null);
            // Each page button calls showPage again, which makes a fresh request, so the list can
            // change between pages.
            if ((page + 1) * 20 < candidates.length()) builder.setPositiveButton("下一页", (dialog, value) -> showPage(app, target, page + 1, consumer));
            if (page > 0) builder.setNeutralButton("上一页", (dialog, value) -> showPage(app, target, page - 1, consumer));
            builder.show();
        });
    }
}
