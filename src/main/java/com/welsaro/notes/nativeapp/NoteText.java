/*
 * Text helpers for showing server values: an ISO-8601 instant as a local date and time.
 */
package com.welsaro.notes.nativeapp;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

final class NoteText {
    /**
     * "2026-12-16T09:30:00Z" becomes "2026-12-16 17:30" in UTC+8. Empty stays empty, and text that
     * is not such an instant is shown as it is.
     */
    static String date(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (RuntimeException error) {
            return iso;
        }
    }
}
