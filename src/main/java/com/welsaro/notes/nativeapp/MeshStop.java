/*
 * Reports that an owner's own device left the mesh, as MeshGuestActivity.reportStop does for a
 * guest: on its own thread, with the signed-in token, and only while the signed-in account is
 * still the device's owner. A failed report is not retried; the server also ends a connection
 * whose heartbeats stop.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;

import org.json.JSONObject;

final class MeshStop {
    static void stopped(Context context, String owner, String device, String session) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                Api api = new Api(app);
                api.token = new Vault(app).get("token");
                JSONObject user = (JSONObject) api.request("/auth/me", "GET", null);
                if (owner.equals(user.optString("id"))) api.request("/mesh/devices/" + device + "/disconnect", "POST", MainActivity.obj("connectionId", session));
            } catch (Exception ignored) { }
        }, "mesh-stop").start();
    }
}
