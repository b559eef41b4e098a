/*
 * Checks WiFi form input and returns the message of the first rule that fails, or null when the
 * SSID, password and WLAN index are all acceptable.
 */
package net.zenrinor.portal;

final class WifiValidation {
    private WifiValidation() {}

    static String validate(String rawSsid, String rawPassword, int wlanIndex) {
        String ssid = rawSsid == null ? "" : rawSsid.trim();
        // The password is not trimmed, so spaces count toward its length, and an empty password
        // skips the length rule.
        String password = rawPassword == null ? "" : rawPassword;
        if (ssid.isEmpty()) return "SSID wajib diisi.";
        if (ssid.length() > 32) return "Nama WiFi maksimal 32 karakter.";
        if (!password.isEmpty()
                && (password.length() < 8 || password.length() > 63)) {
            return "Password WiFi harus 8-63 karakter jika diisi.";
        }
        if (wlanIndex < 1 || wlanIndex > 16) {
            return "WLAN Index harus antara 1-16.";
        }
        return null;
    }
}
