/*
 * Checks that latitude and longitude are within range, writes them as a "lat,lng" string with six
 * decimals, and builds a Google Maps search link from such a string.
 */
package net.zenrinor.portal;

import java.net.URLEncoder;
import java.util.Locale;

/** Formats GPS values into the canonical portal coordinate input value. */
final class LocationFormatter {
    private LocationFormatter() {}

    static String coordinate(double latitude, double longitude) {
        if (!valid(latitude, longitude)) {
            throw new IllegalArgumentException("Koordinat di luar rentang valid");
        }
        // Locale.ROOT keeps the decimal point as '.' whatever the device locale, so the comma
        // stays the only separator.
        return String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }

    static String mapsUrl(String coordinate) {
        try {
            // A null coordinate is encoded as an empty query.
            return "https://www.google.com/maps?q="
                    + URLEncoder.encode(coordinate == null ? "" : coordinate, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("Koordinat tidak dapat dibuat menjadi tautan Maps.", e);
        }
    }

    static boolean valid(double latitude, double longitude) {
        return latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }
}
