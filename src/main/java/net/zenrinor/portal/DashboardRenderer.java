/*
 * Builds the quota card text from a quota JSON object and reads only its "current" object. When
 * that object is absent, including for a null quota, only the message is filled and the other
 * fields are empty strings. Byte totals become short strings in 1024-based units.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

final class DashboardRenderer {
    private DashboardRenderer() {}

    static QuotaSummary quotaSummary(JSONObject quota) {
        JSONObject current = quota == null ? null : quota.optJSONObject("current");
        if (current == null) {
            return new QuotaSummary("Belum ada data kuota.", "", "", "");
        }
        return new QuotaSummary("",
                current.optString("period_label", "-"),
                bytes(current.optDouble("total_octets", 0)),
                current.optString("session_hours_label", "0 jam"));
    }

    static String bytes(double value) {
        if (value <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of the base-1024 logarithm, capped at the TB index; for
        // example, 1536 gives a ratio of about 1.06, so unit 1, scaled 1.5, shown as "1.5 KB".
        int unit = Math.min(4, (int) Math.floor(Math.log(value) / Math.log(1024)));
        double scaled = value / Math.pow(1024, unit);
        double rounded = Math.round(scaled * 100) / 100d;
        // Whole results drop the decimal part, so 1048576 becomes "1 MB" rather than "1.0 MB".
        String number = rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded)
                : String.valueOf(rounded);
        return number + " " + units[unit];
    }

    static final class QuotaSummary {
        final String message;
        final String period;
        final String total;
        final String sessionHours;

        QuotaSummary(String message, String period, String total, String sessionHours) {
            this.message = message;
            this.period = period;
            this.total = total;
            this.sessionHours = sessionHours;
        }
    }
}
