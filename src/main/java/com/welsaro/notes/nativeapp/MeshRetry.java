/*
 * Decides whether a failed request may be retried: only while attempt is below 3, and only for
 * status 419, 429 or 503 or a timeout, unknown-host or socket error.
 */
package com.welsaro.notes.nativeapp;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class MeshRetry {
    static boolean allowed(Exception error, int status, int attempt) {
        return attempt < 3 && (status == 419 || status == 429 || status == 503
            || error instanceof SocketTimeoutException || error instanceof UnknownHostException
            || error instanceof SocketException);
    }
}
