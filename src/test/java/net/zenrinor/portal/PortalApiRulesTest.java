/*
 * Tests PortalApi and SessionStore directly against the local portal server, without the user
 * interface. They cover how the session cookie is stored, expired and cleared, how error bodies
 * become exception messages, which addresses are refused before any connection is made, and how
 * SessionStore treats expired, altered or partial entries. Each test names its own store, so its
 * preferences file is separate from the app's and from other tests.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** PortalApi's and SessionStore's rules, as the portal stand-in answers them. */
public class PortalApiRulesTest extends PortalCase {
    private static SessionStore store(String name) {
        return new SessionStore(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Logging in through the API stores the session cookie in the given store, so other PortalApi
     * instances on that store share the session.
     */
    private static PortalApi signedIn(SessionStore store) throws Exception {
        PortalApi api = new PortalApi(store);
        api.post("/api/login", new JSONObject().put("customer_code", PAID).put("password", PAID_PASSWORD));
        return api;
    }

    @Test public void theSessionCookieIsKeptClearedByA401AndEndedByAnEmptiedCookie() throws Exception {
        SessionStore store = store("rules_session");
        PortalApi api = signedIn(store);
        assertTrue(new PortalApi(store).hasSession());
        long expires = RuntimeEnvironment.getApplication().getSharedPreferences("rules_session", 0).getLong("expires", 0);
        // The stored expiry is about 86,400,000 ms, one day, after now, with a one-minute margin
        // for timing.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 86_400_000L) < 60_000);
        assertEquals("Budi Santoso", api.get("/api/dashboard").getJSONObject("customer").getString("full_name"));

        api.post("/api/logout", new JSONObject());
        assertFalse(api.hasSession());
        assertNull(store.load());

        signedIn(store);
        // Restarting the server drops its sessions, so the stored cookie gets a 401, and that
        // response also clears the store.
        stopPortal();
        startPortal();
        PortalApi stale = new PortalApi(store);
        PortalApi.ApiException expired = assertThrows(PortalApi.ApiException.class, () -> stale.get("/api/dashboard"));
        assertEquals(401, expired.status);
        assertFalse(stale.hasSession());
        assertNull(store.load());
    }

    @Test public void errorBodiesReachTheUserAndBadAddressesAreRefusedBeforeConnecting() throws Exception {
        PortalApi api = new PortalApi(store("rules_errors"));
        // A failed login surfaces both the server's message and its error code through
        // PortalError.
        PortalError wrong = assertThrows(PortalError.class, () -> api.post("/api/login",
                new JSONObject().put("customer_code", PAID).put("password", "salah")));
        assertEquals("Kode pelanggan atau password salah.", wrong.getMessage());
        assertEquals("invalid_credentials", wrong.code);
        // Paths containing .., paths outside /api, image hosts that are not allowed and fragments
        // are all refused with a message before any request is sent.
        assertEquals("Alamat API tidak valid.", assertThrows(Exception.class, () -> api.get("/api/../static/x")).getMessage());
        assertEquals("Alamat API tidak valid.", assertThrows(Exception.class, () -> api.get("/uploads/x")).getMessage());
        assertEquals("Alamat foto tidak diizinkan.",
                assertThrows(Exception.class, () -> api.getImage("https://evil.example/p.png")).getMessage());
        assertEquals("Alamat API tidak valid.", assertThrows(Exception.class,
                () -> api.postMultipart("/api/profile/update#x", null, null)).getMessage());

        PortalApi signed = signedIn(store("rules_errors"));
        // An unknown invoice returns the server's not-found message. Asking the PDF route for
        // HTML, or parsing the HTML print page as JSON, fails with the generic mismatch and
        // unreadable-response messages.
        assertEquals("Invoice tidak ditemukan.", assertThrows(PortalApi.ApiException.class,
                () -> signed.getPdf("/api/invoices/pdf?no=NONE")).getMessage());
        assertEquals("Respons portal belum sesuai. Coba lagi nanti.", assertThrows(PortalApi.ApiException.class,
                () -> signed.getText("/api/invoices/pdf?no=INV%2F202501%2F0001", "text/html")).getMessage());
        assertTrue(signed.getText("/api/invoices/print?no=INV%2F202501%2F0001&format=thermal", "text/html").contains("Rp 222.000"));
        assertEquals("Respons portal belum dapat dibaca. Coba lagi nanti.", assertThrows(PortalApi.ApiException.class,
                () -> signed.get("/api/invoices/print?no=INV%2F202501%2F0001")).getMessage());
    }

    @Test public void theSessionStoreDropsExpiredAndAlteredEntriesButKeepsAPartialOne() throws Exception {
        SessionStore store = store("rules_store");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules_store", 0);
        store.save("portal.sid=abc", System.currentTimeMillis() + 60_000);
        assertEquals("portal.sid=abc", store.load());
        // Prefixing the stored value alters it, so load returns null and also removes the iv
        // entry.
        prefs.edit().putString("value", "AAAA" + prefs.getString("value", "")).commit();
        assertNull(store.load());
        assertFalse(prefs.contains("iv"));

        // An entry saved with an expiry already past loads as null and is removed.
        store.save("portal.sid=abc", System.currentTimeMillis() - 1);
        assertNull(store.load());
        assertFalse(prefs.contains("value"));

        // A value with an expiry but no iv loads as null but is left in place.
        prefs.edit().putString("value", "x").putLong("expires", System.currentTimeMillis() + 60_000).commit();
        assertNull(store.load());
        assertTrue(prefs.contains("value"));
    }
}
