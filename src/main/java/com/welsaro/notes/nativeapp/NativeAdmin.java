/*
 * The admin area's entry: the role check every admin screen makes before it draws, and the
 * settings page that leads to the AI service, mail service and AI proxy pool screens.
 */
package com.welsaro.notes.nativeapp;

final class NativeAdmin {
    private final MainActivity app;

    NativeAdmin(MainActivity app) { this.app = app; }

    /**
     * True for a signed-in admin; anyone else gets a message and false, and the caller draws
     * nothing.
     */
    boolean allowed() {
        if ("admin".equals(app.user.optString("role"))) return true;
        app.message("需要管理员权限");
        return false;
    }

    /**
     * Draws the named page. "settings" is the only page of this app; the number and text
     * arguments carry a page's position and query and are unused by it.
     */
    void show(String page, int position, String query) {
        app.shell("系统设置", app::finish);
        app.body.addView(app.text(app.user.optString("name"), 15, 0xFF586F65));
        app.body.addView(app.button("AI 服务", false, () -> new NativeServiceSettings(app).show(true)));
        app.body.addView(app.button("邮箱注册服务", false, () -> new NativeServiceSettings(app).show(false)));
        app.body.addView(app.button("AI 代理池", false, () -> new NativeProxyPool(app).show()));
    }
}
