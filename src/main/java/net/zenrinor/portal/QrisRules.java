/*
 * Checks QRIS payment data for a portal and formats it for display. timestamp turns server time
 * text into epoch milliseconds and timeLabel turns it back into a Jakarta-time label. pending,
 * regeneratable and label map status strings to flags and Indonesian messages. orderPath builds
 * the status URL from a checked payment id. validatePayload splits a QRIS string into
 * tag-length-value records and checks several fixed tags. It also checks that the amount matches
 * via positiveAmount and that the trailing checksum matches crc.
 */
package net.zenrinor.portal;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class QrisRules {
    static long timestamp(String value) {
        // The literal text "null" counts as missing, like null or blank.
        if (value == null || value.isBlank() || "null".equals(value)) {
            throw new IllegalArgumentException("Waktu pembayaran tidak tersedia.");
        }
        // Formats are tried from strictest to loosest. First a UTC instant ending in Z, then a
        // date-time with an explicit offset.
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        // If the text has neither, it is read as a local date-time in Asia/Jakarta, and a space
        // between date and time is accepted. Any parse error from this last attempt reaches the
        // caller.
        return LocalDateTime.parse(value.replace(' ', 'T'))
                .atZone(ZoneId.of("Asia/Jakarta"))
                .toInstant()
                .toEpochMilli();
    }

    static String timeLabel(long timestamp) {
        return Instant.ofEpochMilli(timestamp)
                .atZone(ZoneId.of("Asia/Jakarta"))
                .format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm:ss 'WIB'", Locale.forLanguageTag("id-ID")));
    }

    static boolean pending(String status) {
        return "pending".equalsIgnoreCase(status);
    }

    static boolean regeneratable(String status) {
        return "expired".equalsIgnoreCase(status);
    }

    static String label(String status) {
        // The status must not be null. Matching ignores case, and both spellings of cancelled give
        // the same label.
        return switch (status.toLowerCase(Locale.ROOT)) {
            case "paid" -> "Pembayaran diterima";
            case "pending" -> "Menunggu pembayaran";
            case "expired" -> "QRIS kedaluwarsa";
            case "canceled", "cancelled" -> "Pembayaran dibatalkan";
            case "failed" -> "Pembayaran gagal";
            default -> "Status belum dikenal — periksa kembali";
        };
    }

    static String orderPath(String paymentId) {
        // Only letters, digits, underscore and hyphen, 1 to 128 characters, are accepted, so the
        // id is appended to the path unencoded.
        if (paymentId == null || !paymentId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Nomor pembayaran tidak valid.");
        }
        return "/api/qris/status/" + paymentId;
    }

    static BigDecimal positiveAmount(String amount) {
        // A text that is not a number throws NumberFormatException. The accepted range is above
        // zero up to and including 1000000000.
        BigDecimal value = new BigDecimal(amount);
        if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000")) > 0) {
            throw new IllegalArgumentException("Nominal pembayaran tidak valid.");
        }
        return value;
    }

    static void validatePayload(String payload, String amount) {
        if (payload == null || payload.length() < 20 || payload.length() > 4096) {
            throw new IllegalArgumentException("Isi QRIS tidak valid.");
        }
        Map<String, String> tags = new HashMap<>();
        int index = 0;
        // Each record is a two-digit tag, a two-digit length and that many characters. For example
        // "5406150000" gives tag 54 with value "150000" and moves index forward by 10. Only
        // top-level records are read, and a repeated tag is rejected.
        while (index < payload.length()) {
            if (index + 4 > payload.length()) {
                throw new IllegalArgumentException("QRIS tidak lengkap.");
            }
            String tag = payload.substring(index, index + 2);
            String lengthText = payload.substring(index + 2, index + 4);
            if (!tag.matches("[0-9]{2}") || !lengthText.matches("[0-9]{2}")) {
                throw new IllegalArgumentException("Format QRIS tidak valid.");
            }
            int length = Integer.parseInt(lengthText);
            int valueStart = index + 4;
            int valueEnd = valueStart + length;
            if (valueEnd > payload.length() || tags.containsKey(tag)) {
                throw new IllegalArgumentException("QRIS tidak lengkap.");
            }
            tags.put(tag, payload.substring(valueStart, valueEnd));
            index = valueEnd;
        }

        // compareTo ignores scale, so "150000" in tag 54 matches an amount of "150000.00".
        if (!"01".equals(tags.get("00")) || !"12".equals(tags.get("01")) || !"360".equals(tags.get("53")) || !"ID".equals(tags.get("58")) || tags.get("54") == null || positiveAmount(tags.get("54")).compareTo(positiveAmount(amount)) != 0) {
            throw new IllegalArgumentException("Nominal atau mata uang QRIS tidak sesuai. Hubungi admin.");
        }
        // The checksum record must be last: "6304" followed by four characters.
        if (!payload.substring(payload.length() - 8, payload.length() - 4).equals("6304")) {
            throw new IllegalArgumentException("Pemeriksaan isi QRIS gagal. Muat ulang status.");
        }
        // The checksum covers everything up to and including "6304". It is compared with tag 63
        // regardless of hex letter case.
        String crc = String.format(Locale.ROOT, "%04X", crc(payload.substring(0, payload.length() - 4)));
        if (!crc.equalsIgnoreCase(tags.get("63"))) {
            throw new IllegalArgumentException("Pemeriksaan isi QRIS gagal. Muat ulang status.");
        }
    }

    /**
     * Computes CRC-16 over the UTF-8 bytes, most significant bit first, with start value 0xFFFF
     * and polynomial 0x1021. Each byte is XORed into the high byte and then shifted eight times.
     */
    static int crc(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int crc = 0xFFFF;
        for (byte item : bytes) {
            crc ^= (item & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                // Masking keeps the register at 16 bits after each left shift.
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
