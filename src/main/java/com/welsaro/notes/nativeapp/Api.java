/*
 * Sends the app's HTTP requests to a fixed origin over a chosen non-VPN network and turns the
 * replies into JSON values, byte arrays, uploads or files on disk. Every call goes through open,
 * which checks the path, picks a network, and sets timeouts and headers. The JSON helpers then go
 * through exchange, which can hand the body to the shared ApiTransportClient to be wrapped and
 * unwrapped. Failing JSON replies surface as HttpError with their status so callers can branch on
 * it, as createNote does.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class Api {
    static final String ORIGIN = "https://notes.example";
    private static final ApiTransportClient transport = new ApiTransportClient();
    /**
     * Read on every open, and an empty value sends no Authorization header. It is volatile, so a
     * token set on one thread is seen by requests made on another.
     */
    volatile String token = "";
    /**
     * Static, so all Api instances share it. It only changes when the active network is both
     * outside a VPN and validated, and it adds 2 to that network's rank during selection.
     */
    private static volatile Network lastPhysical;
    private final ConnectivityManager networks;

    Api(Context context) { networks = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); }

    /**
     * Callers must pass the full path including /api/. The origin is fixed, so the argument can
     * never change the host. The connection is returned unconnected, so callers can still add
     * headers, a method and a body.
     */
    private HttpURLConnection open(String path) throws Exception {
        // 只接受 /api/ 路径，拒绝换行和片段。
        if (!path.startsWith("/api/") || path.contains("\r")
            || path.contains("\n") || path.contains("#")) {
            throw new IOException("无效接口");
        }
        URL url = new URL(ORIGIN + path);
        // 选择非 VPN 且可上网的网络，优先已验证、当前活动、上次使用的物理网络及 Wi-Fi/以太网。
        Network active = networks.getActiveNetwork();
        NetworkCapabilities activeCapabilities =
            active == null ? null : networks.getNetworkCapabilities(active);
        // Remembers the active network only while it is non-VPN and validated, so a later request
        // can still favour it after the active network changes.
        if (activeCapabilities != null
            && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            lastPhysical = active;
        }
        Network selected = null;
        int selectedRank = -1;
        for (Network candidate : networks.getAllNetworks()) {
            NetworkCapabilities capabilities = networks.getNetworkCapabilities(candidate);
            if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            // The weights are powers of two, so a higher flag always beats all lower flags
            // combined: validated 8, active 4, last physical 2, Wi-Fi or Ethernet 1. For example,
            // a validated cellular network that is not active scores 8 and wins over an active
            // unvalidated Wi-Fi at 4 + 1 = 5.
            int rank = (candidate.equals(active) ? 4 : 0)
                + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 8 : 0)
                + (candidate.equals(lastPhysical) ? 2 : 0)
                + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                   || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1 : 0);
            // Strict comparison keeps the first network seen when ranks are equal.
            if (rank > selectedRank) {
                selected = candidate;
                selectedRank = rank;
            }
        }
        HttpURLConnection connection = selected == null
            ? null : (HttpURLConnection) selected.openConnection(url);
        if (connection == null) {
            // 不回退系统默认网络。
            throw new IOException("未找到可用的直连网络，请检查 Wi-Fi 或移动网络");
        }
        connection.setConnectTimeout(15000);
        // These paths get a 90 second read timeout instead of 25 seconds; upload and download
        // raise it again to 180 seconds after open returns.
        boolean aiPath = path.startsWith("/api/ai/")
            || path.startsWith("/api/admin/ai/")
            || path.startsWith("/api/vpn/");
        connection.setReadTimeout(aiPath ? 90000 : 25000);
        // Redirects are not followed, so a 3xx reply reaches exchange as a non-2xx status and
        // becomes an HttpError.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Characters other than digits and dots are stripped from the Android release string
        // before it goes into the header.
        connection.setRequestProperty("User-Agent", "QynoteNative/0.25.1"
            + " (Android " + Build.VERSION.RELEASE.replaceAll("[^0-9.]", "") + ")");
        connection.setRequestProperty("Cache-Control", "no-store");
        return connection;
    }

    /**
     * A null or empty meeting token sends no header. Any other value must be exactly 64 lowercase
     * hex characters, and the connection is disconnected before the rejection is thrown.
     */
    private HttpURLConnection open(String path, String meetingToken) throws Exception {
        HttpURLConnection connection = open(path);
        if (meetingToken != null && !meetingToken.isEmpty()) {
            if (!meetingToken.matches("[0-9a-f]{64}")) {
                connection.disconnect();
                throw new IOException("会议凭证无效");
            }
            connection.setRequestProperty("X-Meeting-Token", meetingToken);
        }
        return connection;
    }

    /**
     * Unlike the other helpers, the path is used as given, so it must already start with /api/;
     * the reply is not routed through the transport.
     */
    byte[] bytes(String path, int limit) throws Exception {
        return exchange(path, "GET", null, limit);
    }

    /**
     * Uses the transport wrapper with a 20 MiB limit. An empty reply becomes an empty JSONObject;
     * otherwise the result may be an object, an array or a scalar, depending on the text.
     */
    Object request(String path, String method, JSONObject body) throws Exception {
        byte[] data = exchange("/api" + path, method, body, 20 * 1024 * 1024, null, true);
        String text = new String(data, StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
    }

    /**
     * Skips the transport wrapper and caps the reply at 64 KiB. There is no empty-body fallback
     * here, so an empty reply goes to JSONTokener as is.
     */
    Object plain(String path, String method, JSONObject body) throws Exception {
        byte[] data = exchange("/api" + path, method, body, 64 * 1024);
        return new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue();
    }

    /**
     * Same as request, but with a 1 MiB limit and the meeting token header.
     */
    Object meeting(String path, String method, JSONObject body, String meetingToken) throws Exception {
        byte[] data = exchange("/api" + path, method, body, 1024 * 1024, meetingToken, true);
        String text = new String(data, StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
    }

    private byte[] exchange(String path, String method, JSONObject body, int limit) throws Exception {
        return exchange(path, method, body, limit, null);
    }

    private byte[] exchange(
        String path,
        String method,
        JSONObject body,
        int limit,
        String meetingToken
    ) throws Exception {
        return exchange(path, method, body, limit, meetingToken, false);
    }

    /**
     * The limit applies to the decoded reply. With a transport session, the raw bytes may be up to
     * a third larger plus 1024 bytes before decryption.
     */
    private byte[] exchange(
        String path,
        String method,
        JSONObject body,
        int limit,
        String meetingToken,
        boolean encryptedJson
    ) throws Exception {
        // prepare runs before the connection is opened because it may replace the JSON body that
        // is written below.
        ApiTransportClient.Context session = encryptedJson
            ? transport.prepare(this, path, method, body) : null;
        if (session != null) body = session.body();
        HttpURLConnection connection = open(path, meetingToken);
        try {
            // Session headers are set before the method and body so they go out with the request.
            if (session != null) session.headers(connection);
            connection.setRequestMethod(method);
            if (body != null) {
                // 只在提供 JSON 体时写定长请求体。
                connection.setDoOutput(true);
                connection.setRequestProperty(
                    "Content-Type",
                    session == null ? "application/json; charset=utf-8"
                        : "application/vnd.qynote.aes+json"
                );
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends a Content-Length header instead of chunking, and
                // the length is taken from the UTF-8 bytes, not the character count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream, which can be null; out then stays
            // empty.
            InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
            // 按实际读取的字节数限制响应大小；加密响应按密文膨胀放宽。
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (stream != null) {
                try (stream) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = stream.read(buffer)) != -1;) {
                        // Worked number: with the 20 MiB request limit, 20971520 * 4 / 3 + 1024
                        // allows 27963050 bytes on the wire. The check runs before each write, so
                        // the buffer never exceeds the cap.
                        int wireLimit = session == null ? limit
                            : limit * 4 / 3 + 1024;
                        if (out.size() + read > wireLimit) {
                            throw new IOException("内容过大，请使用网页版处理");
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }
            byte[] plaintext = out.toByteArray();
            if (session != null) {
                // A 419 drops the session id from the transport before any decryption is tried, so
                // the next call prepares a fresh session.
                if (status == 419) {
                    transport.expire(session.id);
                    throw new HttpError(419, "加密会话已更新，请重试；本机修改仍保留");
                }
                // The status is passed to decrypt, so error replies are decrypted too. out is
                // refilled with the plaintext so the error parsing below reads decoded text.
                plaintext = session.decrypt(plaintext, status);
                if (plaintext.length > limit) throw new IOException("内容过大，请使用网页版处理");
                out.reset();
                out.write(plaintext);
            }
            // The default message depends on the status. A message field in a JSON reply replaces
            // it, and a body that is not a JSON object keeps the default.
            if (status < 200 || status >= 300) {
                String error = status == 401 ? "登录已失效，请重新登录"
                    : status == 409 ? "其他设备已修改此笔记，请先同步；本机草稿仍保留"
                    : "请求失败（" + status + "）";
                try {
                    error = new JSONObject(
                        new String(out.toByteArray(), StandardCharsets.UTF_8)
                    ).optString("message", error);
                } catch (Exception ignored) {}
                throw new HttpError(status, error);
            }
            return plaintext;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads first and only writes when the server answers 404, so an existing note is returned
     * unchanged. If the PUT hits 409, the server's copy is fetched and returned instead; any other
     * status propagates as HttpError.
     */
    JSONObject createNote(String id, JSONObject note) throws Exception {
        try {
            return (JSONObject) request("/notes/" + id, "GET", null);
        } catch (HttpError error) {
            if (error.status != 404) throw error;
        }
        try {
            return (JSONObject) request("/notes/" + id, "PUT", note);
        } catch (HttpError error) {
            if (error.status != 409) throw error;
            // 冲突时重新读取服务端版本。
            return (JSONObject) request("/notes/" + id, "GET", null);
        }
    }

    JSONObject upload(
        String path,
        File file,
        String name,
        String type,
        String noteToken
    ) throws Exception {
        return upload(path, file, name, type, noteToken, false);
    }

    JSONObject uploadZip(File file, String name) throws Exception {
        return upload("/imports/batch/preview", file, name, "application/zip", null, true);
    }

    private JSONObject upload(
        String path,
        File file,
        String name,
        String type,
        String noteToken,
        boolean batch
    ) throws Exception {
        // Size is checked before any request, so empty or missing files and files of 200 MiB or
        // more are refused.
        if (file.length() <= 0 || file.length() >= 200L * 1024 * 1024) {
            throw new IOException("文件必须大于 0 且小于 200MB");
        }
        // A random UUID without hyphens makes it unlikely that the boundary also appears inside
        // the file data.
        String boundary = "Qy" + UUID.randomUUID().toString().replace("-", "");
        String filename = NativeFiles.filename(name).replace('"', '_');
        // 只接受简单的 MIME 类型，否则按二进制上传。
        String mime = type == null || !type.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
            ? "application/octet-stream" : type;
        // For a batch, an extra paths part carrying the file name comes first and the file part is
        // named files; otherwise there is a single part named file.
        byte[] head = ((batch
            ? "--" + boundary + "\r\nContent-Disposition: form-data; name=\"paths\"\r\n\r\n"
                + filename + "\r\n" : "")
            + "--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"" + (batch ? "files" : "file")
            + "\"; filename=\"" + filename
            + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection connection = open("/api" + path, noteToken);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout(180000);
            connection.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=" + boundary
            );
            // The declared length is the head, the file length measured here and the tail, summed
            // as a long, so the bytes written below must add up to exactly this.
            connection.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
            try (OutputStream output = connection.getOutputStream();
                 FileInputStream input = new FileInputStream(file)) {
                output.write(head);
                // 复制时封顶，防止文件在上传过程中变长。
                NativeFiles.copy(input, output, (200L * 1024 * 1024) - 1);
                output.write(tail);
            }
            // Any non-2xx status becomes a plain IOException, not HttpError, so callers cannot
            // read the status from it.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("上传失败（" + status + "），请检查文件大小和编辑权限");
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // 限制响应读取大小。
                NativeFiles.copy(stream, output, batch ? 2L * 1024 * 1024 : 64 * 1024);
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only a 200 counts as success. On any failure, including a status error, the connection is
     * closed and destination is deleted before the error is rethrown.
     */
    void download(String path, File destination, String noteToken) throws Exception {
        HttpURLConnection connection = open("/api" + path, noteToken);
        try {
            connection.setReadTimeout(180000);
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("下载失败（" + status + "），请检查文件访问权限");
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes the
            // pre-check and skips the truncation check below.
            long declared = connection.getContentLengthLong();
            // Content-Length 只做预检，复制时仍按实际字节封顶。
            if (declared >= 200L * 1024 * 1024) {
                throw new IOException("文件必须小于 200MB");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                long copied = NativeFiles.copy(input, output, 200L * 1024 * 1024 - 1);
                // 与声明长度不符说明下载被截断。
                if (declared >= 0 && copied != declared) {
                    throw new IOException("下载未完成，请重试");
                }
            }
        } catch (Throwable error) {
            connection.disconnect();
            destination.delete();
            throw error;
        }
        connection.disconnect();
    }

    /**
     * Carries the HTTP status so callers can branch on it, as createNote does with 404 and 409.
     */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
