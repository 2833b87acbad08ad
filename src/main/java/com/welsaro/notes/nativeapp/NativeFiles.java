/*
 * File helpers shared by uploads and downloads: a safe bare file name for a multipart header, and
 * a capped stream copy that refuses to write more than the caller allows.
 */
package com.welsaro.notes.nativeapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class NativeFiles {
    /**
     * Keeps only the last path segment and drops control characters, so "../a\nb.txt" becomes
     * "ab.txt". A name that is empty afterwards, or only dots, becomes "file".
     */
    static String filename(String name) {
        String value = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        value = value.replaceAll("\\p{Cntrl}", "").trim();
        return value.isEmpty() || value.matches("\\.+") ? "file" : value;
    }

    /**
     * Returns the bytes copied. The check runs before each write, so at most max bytes ever reach
     * output.
     */
    static long copy(InputStream input, OutputStream output, long max) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            if (total + read > max) throw new IOException("文件过大");
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
