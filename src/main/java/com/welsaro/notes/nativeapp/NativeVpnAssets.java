/*
 * Small view pieces shared by the admin screens: a confirm dialog and a rounded card.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.widget.LinearLayout;

final class NativeVpnAssets {
    private final MainActivity app;

    NativeVpnAssets(MainActivity app) { this.app = app; }

    /**
     * Runs action only when the user confirms; cancelling does nothing.
     */
    void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(app).setTitle(title).setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (d, w) -> action.run()).show();
    }

    /**
     * Adds a padded white card below the views already in parent and returns it for its content.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(app);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(app.dp(16), app.dp(8), app.dp(16), app.dp(12));
        card.setBackground(app.bg(0xFFFFFFFF));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, app.dp(12), 0, 0);
        parent.addView(card, p);
        return card;
    }
}
