/*
 * Part of the stand-in server (see StandInServer): notes with versions, files attached to notes,
 * and the preview of a batch import (a zip whose entries are listed with their sizes).
 */
package com.welsaro.notes.standin;

import static com.welsaro.notes.standin.StandInServer.json;
import static com.welsaro.notes.standin.StandInServer.obj;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotesArea implements StandInServer.Area {
    private static final Pattern NOTE = Pattern.compile("/api/notes/([A-Za-z0-9_-]+)(/files(?:/([^/]+))?)?");
    private final Map<String, JSONObject> notes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override public StandInServer.Reply serve(StandInServer.Call call) throws Exception {
        if (call.path.equals("/api/imports/batch/preview") && call.method.equals("POST")) {
            Map<String, byte[]> parts = multipart(call);
            if (!parts.containsKey("files")) throw new StandInServer.Refused(400, "缺少文件");
            JSONArray entries = new JSONArray();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("files")))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    if (!entry.isDirectory()) entries.put(obj("path", entry.getName(), "size", zip.readAllBytes().length));
                }
            }
            return json(200, obj("name", new String(parts.getOrDefault("paths", new byte[0]), StandardCharsets.UTF_8), "entries", entries));
        }
        Matcher matcher = NOTE.matcher(call.path);
        if (!matcher.matches()) return null;
        String id = matcher.group(1);
        if (matcher.group(2) == null && call.method.equals("GET")) {
            JSONObject note = notes.get(id);
            if (note == null) throw new StandInServer.Refused(404, "笔记不存在");
            return json(200, note);
        }
        if (matcher.group(2) == null && call.method.equals("PUT")) {
            synchronized (notes) {
                JSONObject body = call.json(), note = notes.get(id);
                if (note != null && body.optInt("version") != note.getInt("version")) throw new StandInServer.Refused(409, "其他设备已修改此笔记");
                body.put("id", id).put("version", note == null ? 1 : note.getInt("version") + 1);
                notes.put(id, body);
                return json(200, body);
            }
        }
        if (matcher.group(3) == null && call.method.equals("POST")) {
            Map<String, byte[]> parts = multipart(call);
            byte[] data = parts.get("file"), name = parts.get("file.filename");
            if (data == null || name == null || name.length == 0) throw new StandInServer.Refused(400, "缺少文件");
            String filename = new String(name, StandardCharsets.UTF_8);
            files.put(id + "/" + filename, data);
            return json(200, obj("name", filename, "size", data.length, "url", "/api/notes/" + id + "/files/" + filename));
        }
        if (matcher.group(3) != null && call.method.equals("GET")) {
            byte[] data = files.get(id + "/" + matcher.group(3));
            if (data == null) throw new StandInServer.Refused(404, "文件不存在");
            return new StandInServer.Reply(200, data, "application/octet-stream");
        }
        return null;
    }

    /**
     * Splits a multipart/form-data body into its parts by name; a part's file name goes under its
     * name plus ".filename".
     */
    private Map<String, byte[]> multipart(StandInServer.Call call) {
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(call.contentType);
        if (!call.contentType.startsWith("multipart/form-data") || !boundary.find()) throw new StandInServer.Refused(400, "需要 multipart/form-data");
        byte[] separator = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(call.body, separator, 0);
        while (at >= 0) {
            int start = at + separator.length + 2, next = indexOf(call.body, separator, start);
            if (next < 0) break;
            int split = indexOf(call.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(call.body, start, split - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(call.body, split + 4, next - 2));
                if (file.find()) parts.put(name.group(1) + ".filename", file.group(1).getBytes(StandardCharsets.UTF_8));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] value, int from) {
        outer:
        for (int i = from; i <= data.length - value.length; i++) {
            for (int j = 0; j < value.length; j++) if (data[i + j] != value[j]) continue outer;
            return i;
        }
        return -1;
    }
}
