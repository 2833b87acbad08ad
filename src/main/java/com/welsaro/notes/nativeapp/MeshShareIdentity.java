/*
 * Turns a share code into a Vault key name, rejecting anything but 32 letters, digits, underscores
 * or hyphens.
 */
package com.welsaro.notes.nativeapp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class MeshShareIdentity {
    static String keyName(String code) throws Exception {
        if (code == null || !code.matches("[A-Za-z0-9_-]{32}")) throw new IllegalArgumentException("分享码无效");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.US_ASCII));
        StringBuilder hex = new StringBuilder("mesh-guest-key-");
        // The SHA-256 digest's 32 bytes become 64 lowercase hex characters after the
        // mesh-guest-key- prefix.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
