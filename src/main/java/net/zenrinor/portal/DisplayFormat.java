/*
 * Formats raw API strings for display with Indonesian locale rules: amounts as rupiah with at most
 * two decimals, and dates and date-times with short month names. Input that cannot be parsed gives
 * an em dash instead of an exception.
 */
package net.zenrinor.portal;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class DisplayFormat {
    private static final Locale ID = Locale.forLanguageTag("id-ID");

    static String money(String value) {
        try {
            NumberFormat formatter = NumberFormat.getNumberInstance(ID);
            formatter.setMaximumFractionDigits(2);
            // Non-numeric text and null make BigDecimal throw, which leads to the dash.
            return "Rp " + formatter.format(new BigDecimal(value));
        } catch (Exception e) {
            return "—";
        }
    }

    static String date(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return "—";
        DateTimeFormatter output = DateTimeFormatter.ofPattern("dd MMM yyyy", ID);
        try {
            // Strings ending in Z or a ±hh:mm offset are read as instants and shifted to
            // Asia/Jakarta, so the day shown may differ from the day written in the string.
            if (value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return OffsetDateTime.parse(value)
                        .atZoneSameInstant(ZoneId.of("Asia/Jakarta"))
                        .format(output);
            }
            // Other values use only their first ten characters as yyyy-MM-dd, so any time part is
            // dropped and shorter strings end in the dash.
            return LocalDate.parse(value.substring(0, 10)).format(output);
        } catch (Exception ignored) {
            return "—";
        }
    }

    static String dateTime(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return "—";
        DateTimeFormatter output = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", ID);
        try {
            if (value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return OffsetDateTime.parse(value)
                        .atZoneSameInstant(ZoneId.of("Asia/Jakarta"))
                        .format(output);
            }
            // Swapping the space for T lets space-separated date-times parse as ISO local
            // date-times.
            return LocalDateTime.parse(value.replace(' ', 'T')).format(output);
        } catch (Exception ignored) {
            return "—";
        }
    }
}
