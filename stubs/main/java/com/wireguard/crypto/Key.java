/*
 * Stand-in of WireGuard's Key (com.wireguard.android:tunnel, which no registry here serves): a
 * 32-byte Curve25519 key, written as base64 of its raw bytes.
 */
package com.wireguard.crypto;

import java.util.Base64;

public final class Key {
    private final byte[] key;

    Key(byte[] key) { this.key = key.clone(); }

    /**
     * Throws IllegalArgumentException for text that isn't base64 of exactly 32 bytes.
     */
    public static Key fromBase64(String base64) {
        byte[] key = Base64.getDecoder().decode(base64);
        if (key.length != 32) throw new IllegalArgumentException("Key must be 32 bytes");
        return new Key(key);
    }

    public String toBase64() { return Base64.getEncoder().encodeToString(key); }

    byte[] getBytes() { return key.clone(); }
}
