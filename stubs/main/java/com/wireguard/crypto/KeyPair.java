/*
 * Stand-in of WireGuard's KeyPair (com.wireguard.android:tunnel, which no registry here serves):
 * an X25519 private key and its public key, computed through the JDK's XDH: the public key is the
 * agreement of the private key with the curve's base point 9.
 */
package com.wireguard.crypto;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public final class KeyPair {
    /** The DER prefixes of an X25519 key in PKCS#8 and X.509 form; the raw 32 bytes follow. */
    private static final byte[] PRIVATE = {0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20};
    private static final byte[] PUBLIC = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00};
    private final Key privateKey, publicKey;

    public KeyPair() { this(random()); }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        try {
            byte[] base = new byte[32];
            base[0] = 9;
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(join(PRIVATE, privateKey.getBytes()))));
            agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(join(PUBLIC, base))), true);
            publicKey = new Key(agreement.generateSecret());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** A random private key, clamped as X25519 private keys are. */
    private static Key random() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        key[0] &= (byte) 248;
        key[31] = (byte) ((key[31] & 127) | 64);
        return new Key(key);
    }

    private static byte[] join(byte[] prefix, byte[] key) {
        byte[] value = new byte[prefix.length + key.length];
        System.arraycopy(prefix, 0, value, 0, prefix.length);
        System.arraycopy(key, 0, value, prefix.length, key.length);
        return value;
    }

    public Key getPrivateKey() { return privateKey; }

    public Key getPublicKey() { return publicKey; }
}
