/*
 * Wraps JSON request and reply bodies in an end-to-end session agreed with the server. The first
 * wrapped call posts an X25519 public key to /api/transport/session through Api.plain; the SHA-256
 * of the shared secret is the AES-256-GCM key for every later call until the server answers 419,
 * when Api calls expire and the next call agrees a new session. A wrapped body is JSON with base64
 * iv and data; the additional data binds the method and path, and for replies the status too, so a
 * reply can't be moved to another call or given another status.
 */
package com.welsaro.notes.nativeapp;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class ApiTransportClient {
    private final SecureRandom random = new SecureRandom();
    private String id = "";
    private SecretKey key;

    /**
     * Agrees a session when there is none, then binds it to this call. The returned context keeps
     * the key it was made with, so an expire from another thread doesn't change a call in flight.
     */
    synchronized Context prepare(Api api, String path, String method, JSONObject body) throws Exception {
        if (key == null) {
            KeyPair pair = KeyPairGenerator.getInstance("XDH").generateKeyPair();
            JSONObject reply = (JSONObject) api.plain("/transport/session", "POST", MainActivity.obj(
                "publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())));
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(pair.getPrivate());
            // The server's key is read by the agreement's own provider, which may not be the
            // first provider that offers XDH.
            agreement.doPhase(KeyFactory.getInstance("XDH", agreement.getProvider()).generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(reply.getString("publicKey")))), true);
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
            id = reply.getString("id");
        }
        return new Context(id, key, path, method, body);
    }

    /**
     * Only the session that got the 419 is dropped; a newer one agreed meanwhile stays.
     */
    synchronized void expire(String id) {
        if (id.equals(this.id)) { this.id = ""; key = null; }
    }

    final class Context {
        final String id;
        private final SecretKey key;
        private final String call;
        private final JSONObject body;

        private Context(String id, SecretKey key, String path, String method, JSONObject body) {
            this.id = id;
            this.key = key;
            this.call = method + " " + path;
            this.body = body;
        }

        /**
         * A call without a body stays without one, so a GET is never turned into a POST.
         */
        JSONObject body() throws Exception {
            if (body == null) return null;
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, call);
            byte[] data = cipher.doFinal(body.toString().getBytes(StandardCharsets.UTF_8));
            return MainActivity.obj("iv", Base64.getEncoder().encodeToString(iv), "data", Base64.getEncoder().encodeToString(data));
        }

        void headers(HttpURLConnection connection) { connection.setRequestProperty("X-Qynote-Session", id); }

        /**
         * Every status comes wrapped, so error messages are read after decryption too.
         */
        byte[] decrypt(byte[] reply, int status) throws Exception {
            JSONObject wrapped = new JSONObject(new String(reply, StandardCharsets.UTF_8));
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(wrapped.getString("iv")), call + " " + status);
            return cipher.doFinal(Base64.getDecoder().decode(wrapped.getString("data")));
        }

        private Cipher cipher(int mode, byte[] iv, String associated) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
            return cipher;
        }
    }
}
