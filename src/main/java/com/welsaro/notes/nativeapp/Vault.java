/*
 * Keeps the app's small secrets and pending state (tokens, WireGuard keys, pending profiles) in
 * private app storage. Every write is committed at once, so a value put on one thread is there for
 * the next reader, even in another process start.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

final class Vault {
    private final SharedPreferences values;

    Vault(Context context) { values = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    /**
     * An absent name reads as the empty string, which callers treat as "not set".
     */
    String get(String name) { return values.getString(name, ""); }

    /**
     * A null value removes the name.
     */
    void put(String name, String value) {
        if (value == null) values.edit().remove(name).commit();
        else values.edit().putString(name, value).commit();
    }
}
