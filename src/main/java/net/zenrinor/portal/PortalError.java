/*
 * Turns a failed JSON response into an exception holding the status, the body's "code" and its
 * "error" text. It also classifies the failure as an auth error or a retryable one.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

/** User-safe classification for a failed portal response. */
final class PortalError extends PortalApi.ApiException {
    final int status;
    final String code;

    PortalError(int status, String code, String message) {
        super(status, message == null || message.isEmpty() ? "Permintaan belum berhasil." : message);
        this.status = status;
        this.code = code == null ? "" : code;
    }

    static PortalError fromResponse(int status, JSONObject body) {
        return new PortalError(status, body != null ? body.optString("code", "") : "",
                body != null ? body.optString("error", "Permintaan belum berhasil.")
                        : "Permintaan belum berhasil.");
    }

    boolean isAuthFailure() {
        return status == 401;
    }

    boolean isRetryable() {
        // Timeouts (408), rate limits (429) and any 5xx count as retryable.
        return status == 408 || status == 429 || status >= 500;
    }
}
