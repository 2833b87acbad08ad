/*
 * The AI and mail service settings from MainActivity signed in as the admin, against
 * the stand-in server, and the rules they rest on.
 */
package com.welsaro.notes.nativeapp;

import static com.welsaro.notes.nativeapp.MainActivity.obj;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {
    private MainActivity app;

    @Test public void aiSave() throws Exception {
        // The AI screen is ready once the primary channel's edit row shows; the switch below is
        // found by its text, since Switch is a TextView.
        open("AI 服务", "✎  主通道");
        ((Switch) Host.find(app.body, "启用 AI")).setChecked(true);
        Host.click(app.body, "✎  主通道");
        // channel fills the dialog that the edit or add button just opened, and confirms it.
        channel("https://ai.example/v1", "model-a", "sk-primary");
        Host.click(app.body, "+  添加备用通道");
        channel("https://backup.example/v1", "model-b", "sk-backup");
        save();
        JSONObject saved = get("/admin/ai");
        assertEquals("model-a", saved.getString("model"));
        assertTrue(saved.getJSONArray("backups").toString().contains("\"model-b\""));
        // The key is reported only as hasKey, and no value starting with sk- comes back in the
        // saved configuration.
        assertTrue(saved.getBoolean("hasKey") && !saved.toString().contains("sk-"));
        // Testing the saved primary channel needs a confirm and ends in a toast that names the
        // model.
        Host.click(app.body, "测试已保存的主通道");
        Host.confirm();
        Host.until(() -> toast().contains("model-a"));
    }

    @Test public void mailSave() throws Exception {
        open("邮箱注册服务", "SMTP 主机");
        fill(app.body, "SMTP 主机", "smtp.example.com", "端口", "587", "SMTP 用户名", "bot@example.com", "SMTP 密码", "mail-pass", "SMTP 发信邮箱", "bot@example.com");
        save();
        // The mail password is not returned by the GET.
        assertFalse(get("/admin/mail").toString().contains("mail-pass"));
        // The recipient input sits just before the send button in the body.
        View send = Host.find(app.body, "发送测试邮件");
        ((EditText) app.body.getChildAt(app.body.indexOfChild(send) - 1)).setText("to@example.com");
        send.performClick();
        Host.confirm();
        Host.until(() -> toast().contains("发件箱"));
    }

    @Test public void secretsPortAndBackupLimit() throws Exception {
        open("邮箱注册服务", "SMTP 主机");
        // Port 25 is refused on the device: a toast and no confirm dialog, so nothing is sent.
        fill(app.body, "端口", "25");
        Host.click(app.body, "✓  保存配置");
        assertEquals("SMTP 端口仅支持465或587", toast());
        assertNull(ShadowDialog.getLatestDialog());

        JSONObject mail = obj("provider", "smtp", "host", "smtp.example.org", "port", 465, "username", "u", "password", "p", "from", "u@example.org");
        app.api.request("/admin/mail", "PUT", mail);
        // A second PUT with an empty password is accepted, and the test mail that follows is
        // expected to still work with the stored password.
        app.api.request("/admin/mail", "PUT", mail.put("password", ""));
        app.api.request("/admin/mail/test", "POST", obj("email", "to@example.com"));
        // mail.put changes and returns the same object, so each call builds on the one before; a
        // new host with the password still empty gets 400.
        refused("/admin/mail", mail.put("host", "smtp.other.example"));
        // Port 25 is refused by the server too, even with a password set.
        refused("/admin/mail", mail.put("password", "p").put("port", 25));

        JSONObject backup = obj("id", "b1", "endpoint", "https://b.example", "model", "b", "apiKey", "bk");
        JSONObject ai = obj("enabled", true, "endpoint", "https://a.example", "model", "a", "apiKey", "k", "backups", new JSONArray().put(backup));
        app.api.request("/admin/ai", "PUT", ai);
        // Saving again with both keys blank keeps the stored ones, so no hasKey false appears.
        backup.put("apiKey", "");
        app.api.request("/admin/ai", "PUT", ai.put("apiKey", ""));
        assertFalse(get("/admin/ai").toString().contains("\"hasKey\":false"));
        // A backup under the new id b2 with a blank key has no stored key to keep, so its hasKey
        // is false.
        backup.put("id", "b2");
        app.api.request("/admin/ai", "PUT", ai);
        assertFalse(get("/admin/ai").getJSONArray("backups").getJSONObject(0).getBoolean("hasKey"));
        // The copy leaves ai unchanged for the next check; an ftp endpoint is refused.
        refused("/admin/ai", new JSONObject(ai.toString()).put("endpoint", "ftp://a.example"));
        // A list of four backups, all the same object, is refused with 400.
        refused("/admin/ai", ai.put("backups", new JSONArray().put(backup).put(backup).put(backup).put(backup)));
    }

    /** Signs in as the admin through the form and opens a settings screen. */
    private void open(String screen, String shown) throws Exception {
        Host.up();
        app = Host.signIn("admin", "admin-pass");
        Host.until(() -> Host.find(app.body, screen) != null);
        Host.click(app.body, screen);
        Host.until(() -> Host.find(app.body, shown) != null);
    }

    /** Types into inputs found by label (content description): label, text, label, text… */
    private static void fill(View root, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            // The content-description flag makes labels set as content descriptions match; the
            // first match receives the text.
            root.findViewsWithText(found, pairs[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((EditText) found.get(0)).setText(pairs[i + 1]);
        }
    }

    private void channel(String endpoint, String model, String key) {
        fill(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "API 地址", endpoint, "模型标识", model, "API Key", key);
        Host.confirm();
    }

    /** Saves after the confirm dialog and waits for the screen to load again. */
    private void save() throws Exception {
        Host.click(app.body, "✓  保存配置");
        Host.confirm();
        // Done when the saved toast shows and the save button is back, which marks the screen as
        // reloaded.
        Host.until(() -> toast().equals("配置已保存") && Host.find(app.body, "✓  保存配置") != null);
    }

    /**
     * String.valueOf turns a null toast text into "null", so the equals and contains checks don't
     * throw.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /**
     * request returns Object, and the admin settings GETs reply with JSON objects.
     */
    private JSONObject get(String path) throws Exception { return (JSONObject) app.api.request(path, "GET", null); }

    private void refused(String path, JSONObject body) throws Exception {
        // fail carries the body, so a request that should have been refused shows what was sent.
        try { app.api.request(path, "PUT", body); fail(body.toString()); }
        catch (Api.HttpError error) { assertEquals(400, error.status); }
    }
}
