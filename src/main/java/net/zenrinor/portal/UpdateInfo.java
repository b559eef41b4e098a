/*
 * Validates update metadata and holds it in immutable fields. parse reads a JSON object and passes
 * its values to fromFields. fromFields trims them, checks them, and throws
 * IllegalArgumentException with a user-facing message at the first rule that fails. newerThan then
 * compares the result with an installed package.
 */
package net.zenrinor.portal;

import android.content.pm.PackageInfo;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateInfo {
    final int versionCode;
    final String versionName;
    final String url;
    final String notes;
    final String sha256;

    private UpdateInfo(int versionCode, String versionName, String url, String notes, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.notes = notes;
        this.sha256 = sha256;
    }

    /**
     * Missing keys become 0 or empty strings, which fromFields then rejects.
     */
    static UpdateInfo parse(JSONObject version) {
        return fromFields(
                version.optInt("versionCode", 0),
                version.optString("versionName", ""),
                version.optString("apkUrl", ""),
                version.optString("notes", ""),
                version.optString("sha256", ""));
    }

    /**
     * The rules run in order: versionCode above zero, a non-blank version name, a URL that
     * NavigationPolicy.isPortal accepts, a parseable URI whose path lies under /static/downloads/
     * and ends in .apk, and exactly 64 hex digits of SHA-256. The hash is lowercased first, so
     * uppercase hex also passes.
     */
    static UpdateInfo fromFields(int versionCode, String versionName,
                                 String apkUrl, String notes, String sha256) {
        versionName = String.valueOf(versionName).trim();
        apkUrl = String.valueOf(apkUrl).trim();
        notes = String.valueOf(notes).trim();
        sha256 = String.valueOf(sha256).trim().toLowerCase(Locale.ROOT);
        if (versionCode <= 0 || versionName.isEmpty()
                || !NavigationPolicy.isPortal(apkUrl)) {
            throw new IllegalArgumentException("Info update belum valid.");
        }
        String path;
        try {
            path = new URI(apkUrl).getPath();
        } catch (Exception error) {
            throw new IllegalArgumentException("Link update belum valid.");
        }
        // getPath returns null for opaque URIs, so such links fail here.
        if (path == null
                || !path.startsWith("/static/downloads/") || !path.endsWith(".apk")) {
            throw new IllegalArgumentException("Link update belum valid.");
        }
        if (!sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Hash update belum valid.");
        }
        return new UpdateInfo(versionCode, versionName, apkUrl, notes, sha256);
    }

    /**
     * The comparison is strictly greater, so an equal versionCode is not treated as an update.
     */
    boolean newerThan(PackageInfo installed) {
        return versionCode > installed.versionCode;
    }
}
