/*
 * Static helpers turn loosely typed JSON from the portal backend into plain values, returning a
 * default for a null object, a JSON null or a missing key. The private text and flag readers
 * underpin the public checks, so string checks see trimmed text and flags accept several
 * encodings.
 */
package net.zenrinor.portal;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalState {
    private PortalState() {}

    /**
     * Both flags must be truthy, and a missing key counts as false.
     */
    static boolean showIsolation(JSONObject s) {
        return s != null && flag(s, "is_isolated") && flag(s, "show_sortir_view");
    }

    static boolean hasOnt(JSONArray onts) {
        if (onts == null) return false;
        for (int i = 0; i < onts.length(); i++) {
            JSONObject o = onts.optJSONObject(i);
            // Serials are trimmed, so an entry whose serial is only whitespace does not count.
            if (o != null && !text(o, "ont_serial_number").isEmpty()) return true;
        }
        return false;
    }

    static String normalizeCustomerCode(String v) {
        return v == null ? "" : v.trim().toUpperCase(Locale.ROOT);
    }

    static String inboxSubject(JSONObject m) {
        String v = text(m, "subject");
        return v.isEmpty() ? "Tanpa judul" : v;
    }

    static String inboxBody(JSONObject m) {
        String v = text(m, "body");
        return v.isEmpty() ? text(m, "message") : v;
    }

    static String inboxType(JSONObject m) {
        String t = text(m, "message_type").toLowerCase(Locale.ROOT);
        return t.isEmpty() ? "info" : t;
    }

    static int unreadCount(JSONObject d) {
        // Negative counts are clamped to 0.
        return d == null ? 0 : Math.max(0, d.optInt("unreadCount", 0));
    }

    private static String text(JSONObject o, String k) {
        return o == null || o.isNull(k) ? "" : o.optString(k, "").trim();
    }

    private static boolean flag(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return false;
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        // Other values are compared by their string form, so the number 1, "1" and "TRUE" are
        // true, while 0, "yes" or 2 are false.
        return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }
}
