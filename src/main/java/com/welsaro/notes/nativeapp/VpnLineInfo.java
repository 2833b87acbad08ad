/*
 * What may be shown of a connected VPN line: the line's name and region from the caller's info,
 * and the kind and server host from its profile. Passwords, keys and pre-shared keys never leave
 * the profile.
 */
package com.welsaro.notes.nativeapp;

import org.json.JSONObject;

final class VpnLineInfo {
    static JSONObject safe(String options, JSONObject info) throws Exception {
        JSONObject profile = new JSONObject(options);
        return MainActivity.obj("name", info.optString("name"), "region", info.optString("region"),
            "protocol", profile.optString("type"), "server", profile.optString("server"));
    }
}
