/*
 * Sends JSON GET and POST requests, multipart uploads, and text, PDF and image downloads to a
 * single HTTPS portal origin. Each request first passes a path check and
 * NavigationPolicy.isPortal, never follows redirects, and buffers its response under a size cap.
 * The session cookie is loaded from SessionStore at construction and attached to every request. It
 * is replaced from portal.sid Set-Cookie headers on successful JSON and PDF responses, and cleared
 * on any 401. Each instance entry method is synchronized, so the cookie field and the store are
 * touched by one request at a time.
 */
package net.zenrinor.portal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** HTTPS JSON client with a persisted session cookie store. */
final class PortalApi {
    /**
     * One file part for postMultipart. The constructor swaps nulls for defaults, so writeMultipart
     * can read every field without null checks.
     */
    static final class MultipartFile {
        final String fieldName;
        final String fileName;
        final String contentType;
        final byte[] bytes;

        MultipartFile(String fieldName, String fileName, String contentType, byte[] bytes) {
            this.fieldName = fieldName == null ? "" : fieldName;
            this.fileName = fileName == null ? "upload" : fileName;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.bytes = bytes == null ? new byte[0] : bytes;
        }
    }

    /**
     * Carries the HTTP status with a user-facing message. It extends IOException, so a catch of
     * IOException also catches portal failures.
     */
    static class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final SessionStore store;
    /**
     * Holds exactly "portal.sid=<value>" or null. Null means no session, and every read and write
     * happens under the instance lock.
     */
    private String cookie;

    PortalApi(Context context) { this(new SessionStore(context)); }
    PortalApi(SessionStore store) {
        this.store = store;
        // Whatever the store returns becomes the live cookie; a null result leaves hasSession
        // false until a response sets one.
        this.cookie = store.load();
    }

    synchronized boolean hasSession() { return cookie != null; }

    /**
     * Drops both the in-memory and the persisted cookie. It runs automatically on any 401 and when
     * the portal sends an empty or Max-Age=0 portal.sid.
     */
    synchronized void clearSession() {
        cookie = null;
        store.clear();
    }

    /**
     * get requires the JSON body to carry "ok": true, while getLenient accepts any 2xx JSON body
     * whatever its ok flag.
     */
    synchronized JSONObject get(String path) throws Exception { return getJson(path, true); }
    synchronized JSONObject getLenient(String path) throws Exception { return getJson(path, false); }
    /** Dokumen statis OTA — bukan endpoint /api; tetap lewat kanal HTTPS yang sama. */
    synchronized JSONObject getStaticJson(String path) throws Exception { return getJson(path, true); }
    synchronized JSONObject post(String path, JSONObject body) throws Exception { return postJson(path, body, true); }

    /** Unggah multipart ke route API portal tanpa menerima alamat lintas-domain. */
    synchronized JSONObject postMultipart(String path, Map<String, String> fields, MultipartFile file)
            throws Exception {
        // Only /api/ routes are allowed, and the path must be free of "..", "#" and backslashes.
        // For example, "/api/../admin" and "/api/x#y" are both rejected before any connection
        // opens.
        if (!path.startsWith("/api/") || path.contains("..") || path.contains("#") || path.contains("\\")) {
            throw new IOException("Alamat API tidak valid.");
        }
        // The size limit is checked before connecting, so an oversized photo costs no network
        // traffic.
        if (file != null && file.bytes.length > PhotoUploadController.MAX_BYTES) throw new IOException("Ukuran foto maksimal 10 MB.");
        final String url = "https://portal.provider.example" + path;
        if (!NavigationPolicy.isPortal(url)) throw new IOException("Alamat API tidak diizinkan.");
        // The boundary is a fixed prefix plus System.nanoTime in hex, so it changes from call to
        // call.
        final String boundary = "----WifiKuAndroid" + Long.toHexString(System.nanoTime());
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // With redirects off, a 3xx reaches readJsonResponse and is reported as an error
            // instead of being followed silently.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.30-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setDoOutput(true);
            // Closing the output stream finishes the request body before readJsonResponse asks for
            // the status.
            try (OutputStream out = connection.getOutputStream()) {
                writeMultipart(out, boundary, fields, file);
            }
            // Upload replies are always held to the "ok": true rule.
            return readJsonResponse(connection, true);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * checkOk selects whether a 2xx body must carry "ok": true.
     */
    synchronized JSONObject getJson(String path, boolean checkOk) throws Exception { return request("GET", path, null, checkOk); }
    synchronized JSONObject postJson(String path, JSONObject body, boolean checkOk) throws Exception {
        return request("POST", path, body, checkOk);
    }
    /** GET teks (mis. CSV) dari route API portal dengan header Accept yang diberikan. */
    synchronized String getText(String path, String accept) throws Exception {
        return requestText(path, accept);
    }

    /** Unduh dokumen PDF dari route API portal; memakai kanal ber-cookie yang sama. */
    synchronized byte[] getPdf(String path) throws Exception { return requestPdf(path); }
    /** Unduh foto profil dari origin portal; kode tidak menerima host lain atau mengikuti pengalihan. */
    synchronized byte[] getImage(String path) throws Exception {
        // An absolute https URL is used as given; anything else is prefixed with the portal
        // origin, with a leading slash added when missing. For example, "avatars/a.jpg" becomes
        // origin + "/avatars/a.jpg".
        final String url = path != null && path.startsWith("https://")
                ? path
                : "https://portal.provider.example" + (path != null && path.startsWith("/") ? path : "/" + path);
        // For absolute URLs this policy call is the only host check.
        if (!NavigationPolicy.isPortal(url)) throw new IOException("Alamat foto tidak diizinkan.");
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.30-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            final int code = connection.getResponseCode();
            // The session is cleared first; the 401 then falls into the error branch below and
            // still throws.
            if (code == 401) clearSession();
            if (code >= 300 && code < 400) throw new ApiException(code, "Alamat foto berubah. Silakan coba lagi.");
            final String type = connection.getContentType();
            // Both the status and the image content type are checked before any body bytes are
            // read.
            if (code >= 400 || type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new ApiException(code, "Foto profil belum dapat dibaca.");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The cap is 10 × 1024 × 1024 = 10,485,760 bytes and is tested before each
                    // write. An image of exactly that size is accepted; one more byte throws.
                    if (out.size() + read > 10 * 1024 * 1024) throw new IOException("Foto profil terlalu besar.");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject request(String method, String path, JSONObject body, boolean checkOk)
            throws Exception {
        // Besides /api/ routes, only the two exact update-manifest paths returned by
        // updateManifestPath are allowed.
        final boolean policyPath = path.startsWith("/api/");
        final boolean staticUpdatePath = path.equals("/static/downloads/wifiku-version.json")
                || path.equals("/static/downloads/wifiku-release-version.json");
        // The same ".." / "#" / backslash rejection applies to both kinds of path.
        if ((!policyPath && !staticUpdatePath) || path.contains("..") || path.contains("#") || path.contains("\\")) {
            throw new IOException("Alamat API tidak valid.");
        }
        final String url = "https://portal.provider.example" + path;
        if (!NavigationPolicy.isPortal(url)) throw new IOException("Alamat API tidak diizinkan.");

        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.30-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);

            // GET calls pass a null body, so they send no Content-Type and open no output stream.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count, not the character count. For example,
                // {"a":"é"} is 9 characters but 10 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }

            return readJsonResponse(connection, checkOk);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Status handling runs in a fixed order: 401 cleanup, redirect rejection, content-type check,
     * bounded read, JSON parse, ok check, and only then cookie saving.
     */
    private JSONObject readJsonResponse(HttpsURLConnection connection, boolean checkOk) throws Exception {
        final int status = connection.getResponseCode();
        // The 401 cleanup runs before the content-type check, so the session is dropped even when
        // the 401 body is not JSON.
        if (status == 401) clearSession();
        if (status >= 300 && status < 400) {
            throw new ApiException(status, "Alamat layanan berubah. Silakan hubungi admin.");
        }

        final String contentType = connection.getContentType();
        // A value such as "application/json; charset=utf-8" passes. An HTML error page throws here
        // without its body being read.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
            throw new ApiException(status, "Respons portal belum dapat dibaca. Coba lagi nanti.");
        }

        // Statuses of 400 and above carry their body on getErrorStream, which can return null.
        // That case is reported just below.
        final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) throw new ApiException(status, "Portal tidak memberikan respons.");

        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream input = stream) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is 2 × 1024 × 1024 = 2,097,152 bytes, checked before each write.
                if (raw.size() + read > 2 * 1024 * 1024) throw new IOException("Respons terlalu besar.");
                raw.write(buffer, 0, read);
            }
        }

        // A body that is not a JSON object makes the JSONObject constructor throw JSONException.
        final JSONObject json = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
        // Error statuses, and 2xx bodies lacking ok:true when checkOk is set, become a PortalError
        // carrying the body's code and error fields.
        if (status >= 400 || (checkOk && !json.optBoolean("ok", false))) {
            throw PortalError.fromResponse(status, json);
        }
        // Cookies are stored only after the response is accepted, so a failed response never
        // replaces a working session.
        saveSessionCookies(connection);
        return json;
    }

    private void saveSessionCookies(HttpsURLConnection connection) throws Exception {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // getHeaderFields can include an entry with a null key, hence the null test. The
            // header name is matched without regard to case.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String setCookie : header.getValue()) {
                for (HttpCookie parsed : HttpCookie.parse(setCookie)) {
                    // Only the portal.sid cookie is kept; any other cookie is ignored, and the
                    // name match is case-sensitive.
                    if (!parsed.getName().equals("portal.sid")) continue;
                    // An empty value or Max-Age=0 is treated as the portal ending the session.
                    if (parsed.getValue().isEmpty() || parsed.getMaxAge() == 0) {
                        clearSession();
                    } else {
                        cookie = "portal.sid=" + parsed.getValue();
                        // Without Max-Age (getMaxAge returns -1) the expiry is 86,400 s, giving
                        // now + 86,400,000 ms. A Max-Age of 63,072,000 is capped to 31,536,000.
                        long seconds = parsed.getMaxAge() < 0 ? 86_400
                                : Math.min(parsed.getMaxAge(), 31_536_000);
                        store.save(cookie, System.currentTimeMillis() + seconds * 1_000L);
                    }
                }
            }
        }
    }

    /**
     * Writes each text field as its own part, then the optional file part, then the closing
     * delimiter. Part bodies end with CRLF before the next boundary line.
     */
    private static void writeMultipart(OutputStream out, String boundary,
                                       Map<String, String> fields, MultipartFile file)
            throws IOException {
        final byte[] crlf = "\r\n".getBytes(StandardCharsets.UTF_8);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                writeAscii(out, "--" + boundary + "\r\n");
                // The field name is stripped to a safe token, while the value is written as raw
                // UTF-8; a null value becomes an empty part.
                writeAscii(out, "Content-Disposition: form-data; name=\"" + safeToken(field.getKey()) + "\"\r\n\r\n");
                out.write((field.getValue() == null ? "" : field.getValue()).getBytes(StandardCharsets.UTF_8));
                out.write(crlf);
            }
        }
        if (file != null) {
            writeAscii(out, "--" + boundary + "\r\n");
            writeAscii(out, "Content-Disposition: form-data; name=\"" + safeToken(file.fieldName)
                    + "\"; filename=\"" + safeFileName(file.fileName) + "\"\r\n");
            writeAscii(out, "Content-Type: " + safeContentType(file.contentType) + "\r\n\r\n");
            out.write(file.bytes);
            out.write(crlf);
        }
        // The trailing "--" marks the final boundary, which is required even when there are no
        // fields and no file.
        writeAscii(out, "--" + boundary + "--\r\n");
    }

    /**
     * Callers pass only the fixed prefix, hex digits and already-sanitized tokens, so UTF-8 and
     * ASCII encodings give the same bytes here.
     */
    private static void writeAscii(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String safeToken(String value) {
        if (value == null) return "field";
        // Disallowed characters are deleted: "user name!" becomes "username". An all-invalid name
        // yields "".
        return value.replaceAll("[^A-Za-z0-9_.-]", "");
    }

    private static String safeFileName(String value) {
        // Disallowed characters become dashes: "my photo.jpg" becomes "my-photo.jpg", and an empty
        // result falls back to "upload".
        final String clean = value == null ? "upload" : value.replaceAll("[^A-Za-z0-9_.-]", "-");
        return clean.isEmpty() ? "upload" : clean;
    }

    private static String safeContentType(String value) {
        final String type = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // Matching ignores case, so "IMAGE/PNG" gives "image/png". Any other type, such as
        // "image/gif", is sent as application/octet-stream.
        return type.equals("image/jpeg") || type.equals("image/png") || type.equals("image/webp")
                ? type : "application/octet-stream";
    }

    private String requestText(String path, String accept) throws Exception {
        if (!path.startsWith("/api/") || path.contains("..") || path.contains("#") || path.contains("\\")) {
            throw new IOException("Alamat API tidak valid.");
        }
        final String url = "https://portal.provider.example" + path;
        if (!NavigationPolicy.isPortal(url)) throw new IOException("Alamat API tidak diizinkan.");
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.30-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            final int status = connection.getResponseCode();
            if (status == 401) clearSession();
            if (status >= 300 && status < 400) {
                throw new ApiException(status, "Alamat layanan berubah. Silakan hubungi admin.");
            }
            final String type = connection.getContentType();
            // The content type is checked only on success, by substring. With accept "text/csv",
            // the type "text/csv; charset=utf-8" passes.
            if (status < 400 && (type == null || !type.toLowerCase(Locale.ROOT).contains(accept.toLowerCase(Locale.ROOT)))) {
                throw new ApiException(status, "Respons portal belum sesuai. Coba lagi nanti.");
            }
            final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new ApiException(status, "Portal tidak memberikan respons.");
            final ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (raw.size() + read > 2 * 1024 * 1024) throw new IOException("Respons terlalu besar.");
                    raw.write(buffer, 0, read);
                }
            }
            final String text = raw.toString(StandardCharsets.UTF_8.name());
            // The raw error body, which may be plain text, becomes the exception message; an empty
            // body gets a default message.
            if (status >= 400) throw new ApiException(status, text.isEmpty() ? "Permintaan belum berhasil." : text);
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Route APK OTA mengikuti channel instalasi build yang masing-masing memiliki applicationId
     * terpisah: .debug mengarah ke channel debug, sedangkan APK rilis membaca channel rilis.
     */
    static String updateManifestPath() {
        // An application id ending in ".debug" reads the first manifest; every other id reads the
        // release manifest. Both paths are on request's allow-list.
        return BuildConfig.APPLICATION_ID.endsWith(".debug")
                ? "/static/downloads/wifiku-version.json"
                : "/static/downloads/wifiku-release-version.json";
    }

    private byte[] requestPdf(String path) throws Exception {
        if (!path.startsWith("/api/") || path.contains("..") || path.contains("#") || path.contains("\\")) {
            throw new IOException("Alamat API tidak valid.");
        }
        final String url = "https://portal.provider.example" + path;
        if (!NavigationPolicy.isPortal(url)) throw new IOException("Alamat API tidak diizinkan.");
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            // The read timeout is 60 s rather than the 25 s used elsewhere, since generated PDFs
            // may be slow to arrive.
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("Accept", "application/pdf, application/json");
            connection.setRequestProperty("User-Agent", "WifiKu-Android/0.2.30-native");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            final int status = connection.getResponseCode();
            if (status == 401) clearSession();
            if (status >= 300 && status < 400) {
                throw new ApiException(status, "Alamat layanan berubah. Silakan hubungi admin.");
            }
            final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new ApiException(status, "Portal tidak memberikan respons.");
            final ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is 20 × 1024 × 1024 = 20,971,520 bytes.
                    if (raw.size() + read > 20 * 1024 * 1024) throw new IOException("Ukuran PDF invoice terlalu besar.");
                    raw.write(buffer, 0, read);
                }
            }
            if (status >= 400) {
                String message = "PDF invoice belum dapat dibuat. Silakan coba lagi.";
                // An error body is read as JSON for its "error" field; if parsing fails, the
                // default message stays.
                try {
                    message = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()))
                            .optString("error", message);
                } catch (Exception ignored) {
                }
                throw new ApiException(status, message);
            }
            final String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/pdf")) {
                throw new ApiException(status, "Respons portal bukan PDF.");
            }
            // The cookie is saved before the magic-byte check, so a refreshed session survives
            // even when the file is then rejected.
            saveSessionCookies(connection);
            final byte[] bytes = raw.toByteArray();
            // A real PDF starts with the five ASCII bytes "%PDF-"; anything shorter or different
            // is refused despite the header.
            if (bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
                throw new IOException("File yang diterima bukan PDF yang valid.");
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
    }
}
