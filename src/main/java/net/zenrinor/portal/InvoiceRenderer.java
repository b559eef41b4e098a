/*
 * Turns invoice API fields into display text and request paths. A yyyyMM period becomes a short
 * month name and year, status codes become labels, and the paging helpers decide whether to fetch
 * more and from which offset. The path builders append only parameters that have values,
 * URL-encoding the text ones.
 */
package net.zenrinor.portal;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

final class InvoiceRenderer {
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};

    private InvoiceRenderer() {}

    static String periodLabel(String period) {
        // Null or empty gives "-", while strings shorter than six characters are returned
        // unchanged.
        if (period == null || period.length() < 6) return period == null || period.isEmpty() ? "-" : period;
        try {
            int month = Integer.parseInt(period.substring(4, 6));
            // Months outside 1 to 12 are shown as their number, followed by the first four
            // characters; a non-numeric month part goes to the catch and returns the input as
            // given.
            return (month >= 1 && month <= 12 ? MONTHS[month - 1] : String.valueOf(month))
                    + " " + period.substring(0, 4);
        } catch (Exception ignored) {
            return period;
        }
    }

    static String statusLabel(String status) {
        String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
        if (value.equals("paid")) return "Lunas";
        if (value.equals("unpaid") || value.equals("sent")) return "Belum lunas";
        if (value.equals("pending")) return "Menunggu";
        if (value.equals("expired")) return "Kedaluwarsa";
        // Unknown statuses are shown as given, in their original case.
        return status == null || status.isEmpty() ? "-" : status;
    }

    static boolean hasMore(JSONObject pagination, int itemCount) {
        // An explicit non-null hasMore value wins; without one, a page of 20 or more items is
        // taken to mean more may follow.
        if (pagination != null && pagination.has("hasMore") && !pagination.isNull("hasMore")) {
            return pagination.optBoolean("hasMore", false);
        }
        return itemCount >= 20;
    }

    static int nextOffset(int currentOffset, int itemCount) {
        // Negative inputs count as zero, so offset 40 with 20 items gives 60, and offset -5 with
        // 20 items gives 20.
        return Math.max(0, currentOffset) + Math.max(0, itemCount);
    }

    static String printPath(JSONObject invoice, String format) {
        StringBuilder path = new StringBuilder("/api/invoices/print?");
        long profileId = invoice == null ? 0 : invoice.optLong("pppoe_user_id", 0);
        if (profileId > 0) path.append("pppoe_user_id=").append(profileId).append("&");
        String number = invoice == null ? "" : invoice.optString("invoice_number", "");
        if (!number.isEmpty()) path.append("no=").append(encode(number)).append("&");
        if (format != null && !format.isEmpty()) path.append("format=").append(encode(format)).append("&");
        // The builder ends in '&' after the last parameter, or in '?' when none was added, and
        // that one character is removed.
        if (path.charAt(path.length() - 1) == '&' || path.charAt(path.length() - 1) == '?') {
            path.deleteCharAt(path.length() - 1);
        }
        return path.toString();
    }

    static String pdfPath(JSONObject invoice) {
        StringBuilder path = new StringBuilder("/api/invoices/pdf?");
        long profileId = invoice == null ? 0 : invoice.optLong("pppoe_user_id", 0);
        if (profileId > 0) path.append("pppoe_user_id=").append(profileId).append("&");
        String number = invoice == null ? "" : invoice.optString("invoice_number", "");
        if (!number.isEmpty()) path.append("no=").append(encode(number)).append("&");
        if (path.charAt(path.length() - 1) == '&' || path.charAt(path.length() - 1) == '?') {
            path.deleteCharAt(path.length() - 1);
        }
        return path.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as '+', which is replaced so that spaces are sent as %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception ignored) {
            return value;
        }
    }
}
