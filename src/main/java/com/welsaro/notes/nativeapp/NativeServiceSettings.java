/*
 * Lets an admin view and edit one of two server-side service configurations, either the AI
 * channels or the mail-sending setup, as a JSON object that is fetched with GET and written back
 * with PUT. show loads the object, renders either the AI or the mail form into the app body, then
 * stores a serialized snapshot. Every toggle and text field writes straight into the shared config
 * (or an object nested in it), so the in-memory JSON always matches the form. AI channel dialogs
 * edit a copy and merge it back only on confirm. leave compares against the snapshot before
 * discarding edits.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeServiceSettings {
    private final MainActivity app;
    /**
     * Stays null until the first GET completes; leave treats null as nothing to lose.
     */
    private JSONObject config;
    /**
     * Serialized config taken after rendering; leave compares the current serialization against it
     * to detect unsaved edits.
     */
    private String initial = "";
    /**
     * Selects which endpoint and form are used, and also decides whether saveButton runs the SMTP
     * port check and which page show reloads after saving.
     */
    private boolean ai;

    NativeServiceSettings(MainActivity app) { this.app = app; }

    void show(boolean ai) {
        // Returns before touching the window or network when NativeAdmin reports the action is not
        // allowed.
        if (!new NativeAdmin(app).allowed()) return;
        this.ai = ai;
        app.shell(ai ? "AI 服务" : "邮箱注册服务", this::leave);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while
        // credentials may be on screen.
        app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.task(() -> app.api.request(ai ? "/admin/ai" : "/admin/mail", "GET", null), r -> {
            config = (JSONObject) r;
            if (ai) ai(); else mail();
            // The snapshot is taken after rendering, so defaults inserted while building the form,
            // such as an empty backups array, do not count as unsaved changes.
            initial = config.toString();
        });
    }

    private void leave() {
        Runnable back = () -> new NativeAdmin(app).show("settings", 0, "");
        if (config == null || initial.equals(config.toString())) { back.run(); return; }
        new AlertDialog.Builder(app).setTitle("有未保存的服务配置")
                .setMessage("返回会丢弃本次修改，服务器上的配置保持不变。")
                .setNegativeButton("继续修改", null)
                .setPositiveButton("丢弃并返回", (d, w) -> back.run()).show();
    }

    /**
     * The checked state is set before the listener is attached, so loading never writes a key.
     * Afterwards every change writes the boolean, including programmatic setChecked calls from
     * selectProxy and the proxy password watcher.
     */
    private Switch toggle(LinearLayout p, String label, JSONObject o, String key, boolean def) {
        Switch s = new Switch(app);
        s.setText(label);
        s.setTextColor(0xFF183E32);
        s.setMinHeight(app.dp(56));
        s.setChecked(o.optBoolean(key, def));
        s.setOnCheckedChangeListener((b, v) -> put(o, key, v));
        p.addView(s);
        return s;
    }

    /**
     * Turns the checked JSONException into an unchecked one so listeners and lambdas can call put
     * directly.
     */
    private static void put(JSONObject o, String key, Object value) {
        try { o.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /**
     * The LengthFilter caps typed or pasted text at max characters. Because the text is loaded
     * before the watcher is attached, an untouched field leaves its key absent or unchanged. After
     * that, every edit stores the full string.
     */
    private EditText input(LinearLayout p, String label, JSONObject o, String key, int max, boolean password) {
        p.addView(app.text(label, 13, 0xFF586F65));
        EditText e = new EditText(app);
        e.setContentDescription(label);
        e.setSingleLine(true);
        e.setTextSize(16);
        e.setTextColor(0xFF183E32);
        e.setBackground(app.bg(0xFFFFFFFF));
        e.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12));
        e.setMinHeight(app.dp(50));
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        e.setText(o.optString(key));
        if (password) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Disabling save keeps the secret out of the view's saved instance state.
            e.setSaveEnabled(false);
        }
        p.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            // Always stores a string, even for the port field; saveButton converts it to a number.
            public void onTextChanged(CharSequence s, int i, int b, int c) { put(o, key, s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        return e;
    }

    private void caption(String value) {
        app.body.addView(app.text(value, 14, 0xFF586F65));
    }

    /**
     * Rebuilds the whole body. It is called again after a channel is confirmed so the button
     * labels show the new model names.
     */
    private void ai() {
        app.body.removeAllViews();
        caption("兼容 OpenAI 接口。各通道独立保存密钥与代理，留空保留已有密钥；保存后对全体用户生效。");
        toggle(app.body, "启用 AI", config, "enabled", false);
        toggle(app.body, "额度耗尽或故障时自动切换", config, "autoFallback", false);
        app.body.addView(app.iconButton("主通道 · " + config.optString("model"), 10, false, () -> channel(config, true)));
        JSONArray backups = config.optJSONArray("backups");
        // The array must exist inside config so that new backups appended to it are included in
        // the PUT body.
        if (backups == null) { backups = new JSONArray(); put(config, "backups", backups); }
        for (int i = 0; i < backups.length(); i++) {
            JSONObject b = backups.optJSONObject(i);
            if (b == null) continue;
            app.body.addView(app.iconButton("备用通道 · " + b.optString("model"), 10, false, () -> channel(b, false)));
        }
        // At most three backups are allowed. With two, the add button appears; once a third is
        // confirmed, ai() re-renders without it.
        if (backups.length() < 3) {
            // An effectively final copy is needed because backups may have been reassigned above,
            // and a lambda cannot capture it.
            JSONArray nextBackups = backups;
            app.body.addView(app.iconButton("添加备用通道", 20, false, () -> {
                JSONObject b = new JSONObject();
                // A new backup gets a random id and starts disabled. It is appended only when its
                // dialog is confirmed, so cancelling leaves config untouched.
                put(b, "id", UUID.randomUUID().toString());
                put(b, "enabled", false);
                channel(b, false, () -> { nextBackups.put(b); ai(); });
            }));
        }
        saveButton("/admin/ai");
        // The test runs on the server against the stored primary channel, not against unsaved
        // edits shown here.
        app.body.addView(app.button("测试已保存的主通道", false,
                () -> new AlertDialog.Builder(app).setTitle("测试 AI 接口？")
                        .setMessage("仅发送公开的连接测试文字，不发送笔记。将使用已保存配置。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("开始测试", (d, w) -> app.task(
                                () -> app.api.request("/admin/ai/test?channel=primary", "POST", new JSONObject()),
                                x -> app.message(((JSONObject) x).optString("text"))))
                        .show()));
    }

    private void channel(JSONObject source, boolean primary) {
        channel(source, primary, this::ai);
    }

    private void channel(JSONObject source, boolean primary, Runnable onSave) {
        try {
            // Round-tripping through a string gives a deep copy, so edits made in the dialog touch
            // only o until they are confirmed.
            JSONObject o = new JSONObject(source.toString());
            ScrollView scroll = new ScrollView(app);
            LinearLayout form = new LinearLayout(app);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setPadding(app.dp(18), 0, app.dp(18), 0);
            scroll.addView(form);
            // The primary channel has no per-channel toggle; only backups carry their own enabled
            // flag.
            if (!primary) toggle(form, "启用此备用通道", o, "enabled", false);
            EditText endpoint = input(form, "API 地址", o, "endpoint", 2048, false);
            EditText model = input(form, "模型标识", o, "model", 200, false);
            input(form, source.optBoolean("hasKey") ? "API Key（留空保留）" : "API Key", o, "apiKey", 8192, true);
            JSONObject proxy = o.optJSONObject("proxy");
            // The proxy object is created inside the copy so the proxy widgets have a target, and
            // it is merged back with the other keys.
            if (proxy == null) { proxy = new JSONObject(); put(o, "proxy", proxy); }
            Switch proxyEnabled = toggle(form, "仅此通道启用代理", proxy, "enabled", false);
            EditText proxyAddress = input(form, "代理地址（http / https / socks4 / socks5）", proxy, "address", 2048, false);
            EditText proxyUser = input(form, "代理用户名（可选）", proxy, "username", 200, false);
            EditText proxyPassword = input(form, "代理密码（留空保留）", proxy, "password", 8192, true);
            Switch clearProxy = toggle(form, "清除已保存的代理密码", proxy, "clearPassword", false);
            proxyPassword.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                // Typing a new proxy password unchecks the clear option, so the copy never asks to
                // both set and clear the password.
                public void onTextChanged(CharSequence s, int i, int b, int c) { if (s.length() > 0) clearProxy.setChecked(false); }
                public void afterTextChanged(Editable s) {}
            });
            form.addView(app.button("从已验证代理池选择", false,
                    () -> selectProxy(endpoint, proxyAddress, proxyUser, proxyPassword, clearProxy, proxyEnabled)));
            AlertDialog d = new AlertDialog.Builder(app).setTitle(primary ? "主通道配置" : "备用通道配置")
                    .setView(scroll).setNegativeButton("取消", null).setPositiveButton("保留修改", null).create();
            // The positive button's handler is replaced after the dialog is shown, so a validation
            // failure keeps the dialog open instead of dismissing it.
            d.setOnShowListener(x -> d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (!NativeRichText.safeLink(endpoint.getText().toString()) || model.getText().toString().trim().isEmpty()) {
                    endpoint.setError("请填写有效 API 地址和模型"); return;
                }
                // This is a shallow merge of top-level keys: the nested proxy object in source is
                // replaced by the copy's. For a new backup, source is not in the array yet, and
                // onSave appends it.
                java.util.Iterator<String> it = o.keys();
                while (it.hasNext()) { String k = it.next(); put(source, k, o.opt(k)); }
                d.dismiss(); onSave.run();
            }));
            d.show();
            // The dialog has its own window, so the secure flag must be set on it separately from
            // the activity.
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (JSONException e) { app.message("无法打开通道配置"); }
    }

    // Fills the channel's proxy fields with an address picked from the verified pool.
    void selectProxy(EditText endpoint, EditText address, EditText username,
                     EditText password, Switch clearPassword, Switch enabled) {
        // The pool is chosen from the endpoint text. For example, an endpoint containing
        // "googleapis.com" uses "gemini"; any other endpoint uses "openrouter".
        NativeProxyPool.select(app,
                        endpoint.getText().toString().contains("googleapis.com") ? "gemini" : "openrouter", value -> {
                            address.setText(value);
                            // Clearing the password fires the watcher with length 0, which leaves
                            // the clear switch alone. The switch is then checked, so the old
                            // proxy's stored password is dropped along with the old address.
                            username.setText("");
                            password.setText("");
                            clearPassword.setChecked(true);
                            enabled.setChecked(true);
                        });
    }

    /**
     * Both providers' fields live in the same config. Switching provider re-renders the form but
     * keeps the values already entered for the other provider.
     */
    private void mail() {
        app.body.removeAllViews();
        caption("SMTP 与阿里云邮件推送分别保存。凭证留空保留原值；更换主机、用户名或 AccessKey ID 时需要重新填写对应凭证。");
        toggle(app.body, "启用邮箱验证码注册", config, "enabled", false);
        input(app.body, "发信显示名称（最多15字）", config, "fromAlias", 15, false);
        Button provider = app.button(config.optString("provider", "smtp").equals("aliyun") ? "当前：阿里云邮件推送" : "当前：SMTP", false, () ->
                new AlertDialog.Builder(app).setTitle("选择发信服务")
                        .setItems(new String[]{"SMTP", "阿里云邮件推送"}, (d, w) -> {
                            // Item 0 maps to "smtp" and item 1 to "aliyun"; a missing provider is
                            // treated as smtp throughout.
                            put(config, "provider", w == 0 ? "smtp" : "aliyun"); mail();
                        }).show());
        app.body.addView(provider);
        if (config.optString("provider", "smtp").equals("aliyun")) {
            input(app.body, "阿里云地域", config, "region", 40, false);
            input(app.body, "AccessKey ID", config, "accessKeyId", 128, false);
            input(app.body, "AccessKey Secret（留空保留）", config, "accessKeySecret", 1024, true);
            input(app.body, "阿里云发信地址", config, "aliyunFrom", 254, false);
        } else {
            input(app.body, "SMTP 主机", config, "host", 253, false);
            // The three-character limit allows ports up to 999. Setting the input type afterwards
            // replaces the plain-text type with a numeric keypad.
            input(app.body, "端口（465 SSL / 587 STARTTLS）", config, "port", 3, false).setInputType(InputType.TYPE_CLASS_NUMBER);
            input(app.body, "SMTP 用户名", config, "username", 254, false);
            input(app.body, "SMTP 密码或授权码（留空保留）", config, "password", 1024, true);
            input(app.body, "SMTP 发信邮箱", config, "from", 254, false);
        }
        saveButton("/admin/mail");
        // The recipient is not stored in config, so it is neither saved nor counted as an unsaved
        // change.
        EditText recipient = new EditText(app);
        recipient.setHint("测试收件邮箱");
        recipient.setSingleLine(true);
        recipient.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        recipient.setMinHeight(app.dp(50));
        app.body.addView(recipient);
        app.body.addView(app.button("发送测试邮件", false, () -> {
            String to = recipient.getText().toString().trim();
            // Checks the trimmed text against Android's EMAIL_ADDRESS pattern before showing the
            // dialog.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(to).matches()) {
                recipient.setError("请填写收件邮箱"); return;
            }
            // The server sends the test mail using the saved settings, not this form. If the reply
            // has no message, a default notice is shown.
            new AlertDialog.Builder(app).setTitle("发送测试邮件？")
                    .setMessage("使用已保存的发信配置，发送至 " + to)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("发送", (d, w) -> app.task(() -> app.api.request("/admin/mail/test", "POST", MainActivity.obj("email", to)),
                            r -> app.message(((JSONObject) r).optString("message", "测试邮件已发送"))))
                    .show();
        }));
    }

    private void saveButton(String path) {
        app.body.addView(app.iconButton("保存配置", 5, true, () -> {
            // The check runs only for SMTP mail settings. optInt parses the stored string, so
            // "587" becomes 587, while an empty or non-numeric value becomes 0 and is rejected.
            if (!ai && config.optString("provider", "smtp").equals("smtp")) {
                int port = config.optInt("port");
                if (port != 465 && port != 587) {
                    app.message("SMTP 端口仅支持465或587");
                    return;
                }
                // The value is written back as a number so the server receives an integer rather
                // than the string typed into the field.
                put(config, "port", port);
            }
            new AlertDialog.Builder(app).setTitle("保存系统配置？")
                    .setMessage("请确认填写的服务信息。修改会影响所有用户，密钥不会显示或复制到剪贴板。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认保存", (d, w) -> app.task(() -> app.api.request(path, "PUT", config), r -> {
                        // Reloading through show refetches the config and resets the snapshot, so
                        // leave no longer prompts after a successful save.
                        app.message("配置已保存"); show(ai);
                    })).show();
        }));
    }
}
