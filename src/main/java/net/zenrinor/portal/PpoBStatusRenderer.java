/*
 * Maps backend order and payment status strings to a display label, an ARGB color and a terminal
 * flag that tells callers whether the status can still change. The two-argument state merges the
 * payment status with the order status and passes the result through the single-string mapping.
 */
package net.zenrinor.portal;

import java.util.Locale;

import org.json.JSONObject;

final class PpoBStatusRenderer {
    static final class State {
        final String label;
        final int color;
        final boolean terminal;
        State(String label, int color, boolean terminal) {
            this.label = label;
            this.color = color;
            this.terminal = terminal;
        }
    }

    private PpoBStatusRenderer() {}

    static State state(String status) {
        // Matching ignores case. Null, empty or unknown values fall through to the non-terminal
        // waiting-for-payment state.
        String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if ("success".equals(s) || "sukses".equals(s) || "done".equals(s) || "completed".equals(s)) {
            return new State("Berhasil", 0xFF167853, true);
        }
        if ("failed".equals(s) || "gagal".equals(s) || "error".equals(s)
                || "cancelled".equals(s) || "canceled".equals(s)) {
            return new State("Gagal", 0xFFB3261E, true);
        }
        if ("paid".equals(s) || "ordered".equals(s) || "processing".equals(s)
                || "process".equals(s) || "pending_fulfill".equals(s)) {
            return new State("Diproses provider", 0xFFB26A00, false);
        }
        if ("expired".equals(s)) {
            return new State("QRIS kedaluwarsa", 0xFF6B7280, true);
        }
        return new State("Menunggu pembayaran", 0xFF6B7280, false);
    }

    static State state(JSONObject ppob, JSONObject payment) {
        if (payment != null) {
            String ps = payment.optString("status", "");
            // An expired payment takes precedence over any order status.
            if ("expired".equalsIgnoreCase(ps)) return state("expired");
            if ("paid".equalsIgnoreCase(ps)) {
                String ord = ppob == null ? "" : ppob.optString("status", "");
                // Once a payment is paid, an order status is used only if it is exactly success or
                // failed, ignoring case. For example, order "sukses" with payment "paid" still
                // shows as processing.
                if ("success".equalsIgnoreCase(ord) || "failed".equalsIgnoreCase(ord)) {
                    return state(ord);
                }
                return state("paid");
            }
        }
        return state(ppob == null ? "" : ppob.optString("status", ""));
    }

    static boolean terminal(String status) {
        return state(status).terminal;
    }
}
