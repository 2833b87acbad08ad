/*
 * Link checks for text the app turns into links or sends as service addresses.
 */
package com.welsaro.notes.nativeapp;

import java.net.URI;

final class NativeRichText {
    /**
     * True only for an absolute http or https URL with a host and no whitespace or control
     * characters anywhere, so "https://api.example/v1" passes and "javascript:x",
     * "https:///path" and "https://a b" do not.
     */
    static boolean safeLink(String url) {
        if (url == null || url.codePoints().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c) || Character.isSpaceChar(c))) return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception error) {
            return false;
        }
    }
}
