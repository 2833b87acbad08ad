package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    @Before
    public void setUp() throws Exception { Host.up(); }

    private static String screen(MainActivity app) { return Host.text(app.getWindow().getDecorView()); }

    @Test
    public void adminSignsInToTheSettingsAndItsScreens() throws Exception {
        MainActivity app = Host.signIn("admin", "");
        Host.until(() -> "请输入用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) app.body.getChildAt(4)).setText("wrong");
        Host.click(app.body, "登录");
        Host.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) app.body.getChildAt(4)).setText("admin-pass");
        Host.click(app.body, "登录");
        Host.until(() -> screen(app).startsWith("返回\n系统设置\n"));
        for (String page : new String[]{"AI 服务", "邮箱注册服务", "AI 代理池"}) {
            Host.click(app.body, page);
            assertTrue(screen(app).startsWith("返回\n" + page + "\n"));
            Host.until(() -> app.body.getChildCount() > 1);
            app.onBackPressed();
            Host.until(() -> screen(app).startsWith("返回\n系统设置\n"));
        }
        // A relaunch goes through /auth/me with the stored token and skips the form.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> screen(again).startsWith("返回\n系统设置\n"));
        // After a server restart (session and sign-in lost) the start renews the session and ends on the form.
        Host.restart();
        MainActivity renewed = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> screen(renewed).startsWith("返回\n管理员登录\n"));
    }

    @Test
    public void aNonAdminIsRefusedEveryScreen() throws Exception {
        MainActivity app = Host.signIn("reader", "reader-pass");
        Host.until(() -> screen(app).startsWith("返回\n系统设置\n"));
        for (String page : new String[]{"AI 服务", "邮箱注册服务", "AI 代理池"}) {
            ShadowToast.reset();
            Host.click(app.body, page);
            assertEquals("需要管理员权限", ShadowToast.getTextOfLatestToast());
            assertTrue(screen(app).startsWith("返回\n系统设置\n"));
        }
    }

    @Test
    public void safeLinkTakesOnlyWellFormedWebAddresses() {
        for (String good : new String[]{"https://api.example.com/v1", "HTTP://a.example:8080/x?y=1"}) assertTrue(good, NativeRichText.safeLink(good));
        for (String bad : new String[]{"", "javascript:alert(1)", "ftp://a.example", "https:///path", "https://a b.example", "https://a.example/\n", "https://a.example/\u3000x", "api.example.com"}) assertFalse(bad, NativeRichText.safeLink(bad));
    }

    @Test
    public void dateIsLocalAndReadable() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals("", NoteText.date(""));
        assertEquals("2026-12-16 17:30", NoteText.date("2026-12-16T09:30:00Z"));
        assertEquals("2026-12-16 17:30", NoteText.date("2026-12-16T10:30:00.250+01:00"));
        assertEquals("soon", NoteText.date("soon"));
    }
}
