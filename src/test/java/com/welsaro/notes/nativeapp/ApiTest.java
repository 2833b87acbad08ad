package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Api api;
    /**
     * JUnit makes a new instance for each test method, so each test gets a note id the server has
     * not stored yet.
     */
    private final String id = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        // Host.up starts the server process only on its first call in the JVM, but it sets the
        // Wi-Fi network capabilities again on every call.
        Host.up();
        api = new Api(RuntimeEnvironment.getApplication());
    }

    @Test
    public void requestGoesWrappedAndCreateNoteKeepsTheServersCopy() throws Exception {
        // request returns the parsed body as an Object, so a JSON object reply has to be cast
        // before reading status.
        assertEquals("ok", ((JSONObject) api.request("/health", "GET", null)).getString("status"));
        JSONObject created = api.createNote(id, MainActivity.obj("title", "first"));
        assertEquals("first", created.getString("title"));
        assertEquals(1, created.getInt("version"));
        // A second create of the same id must not overwrite the note: the test expects the stored
        // title first back, not the second one sent.
        JSONObject again = api.createNote(id, MainActivity.obj("title", "second"));
        assertEquals("first", again.getString("title"));
        // Two devices creating one note at once: the loser's PUT gets 409 and it returns the winner's.
        String shared = UUID.randomUUID().toString();
        ExecutorService devices = Executors.newFixedThreadPool(2);
        // Device A uses its own Api instance, so the two creates run in parallel through separate
        // clients.
        Future<JSONObject> a = devices.submit(() -> new Api(RuntimeEnvironment.getApplication()).createNote(shared, MainActivity.obj("title", "A")));
        Future<JSONObject> b = devices.submit(() -> api.createNote(shared, MainActivity.obj("title", "B")));
        assertEquals(a.get().toString(), b.get().toString());
        // The server log records method, path, the word wrapped and the content type; the check
        // confirms createNote sent a wrapped JSON PUT to /api/notes/<id>.
        String log = new String(Files.readAllBytes(new File("target/standin.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("PUT /api/notes/" + id + " wrapped application/json"));
    }

    @Test
    public void filesGoUpAndComeBackWhole() throws Exception {
        File file = File.createTempFile("note", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
        // 70000 bytes cycling through all 256 byte values, which is more than 65536, so a transfer
        // cut at a 64 KiB boundary or reordered fails the array comparison.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(file.toPath(), data);
        // The test expects the name ../dir/a\nb.bin to be stored as ab.bin, without the directory
        // part or the newline, and the download then fetches it by that stored name.
        JSONObject sent = api.upload("/notes/" + id + "/files", file, "../dir/a\nb.bin", "application/octet-stream", null);
        assertEquals("ab.bin", sent.getString("name"));
        File back = File.createTempFile("back", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
        api.download("/notes/" + id + "/files/ab.bin", back, null);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));

        File zip = File.createTempFile("batch", ".zip", RuntimeEnvironment.getApplication().getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"a.md", "b/c.md"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Each entry holds its own name as UTF-8, so b/c.md has size 6; entries come back in zip
        // order with the nested path kept.
        JSONArray entries = api.uploadZip(zip, "batch.zip").getJSONArray("entries");
        assertEquals(2, entries.length());
        assertEquals("b/c.md", entries.getJSONObject(1).getString("path"));
        assertEquals(6, entries.getJSONObject(1).getInt("size"));
    }

    @Test
    public void errorsCarryStatusAndMessage() throws Exception {
        // An id that was never created gives HttpError with status 404, and getMessage carries the
        // server's message text.
        try { api.request("/notes/" + id, "GET", null); fail(); }
        catch (Api.HttpError error) { assertEquals(404, error.status); assertEquals("笔记不存在", error.getMessage()); }
        // meeting with the credential ABC must fail with the server's invalid-credential message;
        // only the message is checked, not the exception type.
        try { api.meeting("/health", "GET", null, "ABC"); fail(); }
        catch (Exception error) { assertEquals("会议凭证无效", error.getMessage()); }
        File file = File.createTempFile("note", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), new byte[2000]);
        api.upload("/notes/" + id + "/files", file, "big.bin", null, null);
        // Unlike request and upload, bytes takes the path with its /api prefix; with a 1000-byte
        // cap, the 2000-byte file fails with the too-large message rather than returning part of
        // it.
        try { api.bytes("/api/notes/" + id + "/files/big.bin", 1000); fail(); }
        catch (Exception error) { assertEquals("内容过大，请使用网页版处理", error.getMessage()); }
    }

    @Test
    public void aLostSessionIsRenewedAfterOne419() throws Exception {
        // This first request sets up a session with the running server.
        api.request("/health", "GET", null);
        // The new server process knows no earlier session, so exactly one call gets 419 back, and
        // the call after it succeeds on a renewed session.
        Host.restart();
        try { api.request("/health", "GET", null); fail(); }
        catch (Api.HttpError error) { assertEquals(419, error.status); }
        assertEquals("ok", ((JSONObject) api.request("/health", "GET", null)).getString("status"));
    }
}
