/*
 * Covers the sign-in screen's jobs against a portal that the tests can stop and start. One test
 * follows the app opening to sign-in, then going home with a stored session, then offering retry
 * and a switch of account when the portal cannot be reached. Others check how the code field is
 * normalized, the refusals for empty fields and wrong passwords, the connection check, the
 * forgot-password link built from the typed code, an expired session returning to sign-in with the
 * stored session cleared, and the update notice being offered only once.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening the app, signing in, the connection check, forgotten password, expiry, update notice. */
public class SignInJobsTest extends PortalCase {
    @Test public void openGoesToSignInThenToHomeWithAStoredSessionAndOffersRetryWhenTheCheckFails() throws Exception {
        launch();
        // With no stored session, launching lands on the sign-in form.
        assertNotNull(app.findViewById(R.id.login_code));
        signIn(PAID, PAID_PASSWORD);
        // A second launch reuses the session saved by the sign-in and goes straight home.
        launch();
        assertShows("Budi Santoso");
        stopPortal();
        launch();
        assertShows("Belum terhubung");
        // The portal is still down, so the retry fails and the app offers a switch of account
        // instead.
        click("Coba lagi");
        assertShows("Masuk dengan akun lain");
        click("Masuk dengan akun lain");
        assertNotNull(app.findViewById(R.id.login_code));
        // Choosing another account also clears the stored session.
        assertNull(new SessionStore(app).load());
    }

    @Test public void signInUpperCasesTheCodeRefusesEmptyFieldsAndShowsTheServersMessage() {
        launch();
        EditText code = app.findViewById(R.id.login_code);
        // The code is trimmed and upper-cased while it is typed, not only when it is submitted.
        type(code, " ab-1");
        assertEquals("AB-1", code.getText().toString());
        type(code, "");
        click("Masuk");
        assertShows("Isi kode pelanggan dan password terlebih dahulu.");
        type(code, PAID);
        type(app.findViewById(R.id.login_password), "salah");
        click("Masuk");
        // The server's own refusal text is shown.
        assertShows("Kode pelanggan atau password salah.");
        type(app.findViewById(R.id.login_password), PAID_PASSWORD);
        click("Masuk");
        assertShows("Halo, Kak");
        assertNotNull(new SessionStore(app).load());
    }

    @Test public void connectionCheckReachesThePortal() {
        launch();
        click("Periksa koneksi portal");
        assertShows("Portal terhubung. Silakan masuk dengan akun Anda.");
    }

    @Test public void forgotPasswordOpensTheAdminsWhatsappForTheTypedCode() {
        launch();
        click("Lupa password? Hubungi admin");
        // Without a code no link is opened; a toast asks for the code first.
        assertEquals("Isi kode pelanggan terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        type(app.findViewById(R.id.login_code), PAID);
        click("Lupa password? Hubungi admin");
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://wa.me/6281234567890", whatsapp.getDataString());
    }

    @Test public void anExpiredSessionReturnsToSignIn() throws Exception {
        signIn(PAID, PAID_PASSWORD);
        stopPortal();
        // After the portal restarts, the stored session is refused on the next request.
        startPortal();
        click("Profil");
        assertShows("Sesi berakhir. Silakan masuk kembali.");
        assertNotNull(app.findViewById(R.id.login_code));
        // The rejected session is removed from storage as well as leaving the screen.
        assertNull(new SessionStore(app).load());
    }

    @Test public void aNewerVersionIsOfferedOnce() {
        launch();
        // The update notice appears on the first launch as a dialog.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertShows("Update WifiKu 0.2.31");
        click("Nanti");
        assertFalse(notice.isShowing());
        launch();
        // The second launch shows no new dialog, so the latest one is still the dismissed notice.
        assertTrue(ShadowDialog.getLatestDialog() == notice);
        // Dismissing stores the offered versionCode, which is what keeps the notice from showing
        // again.
        assertEquals(231, RuntimeEnvironment.getApplication()
                .getSharedPreferences("wifiku_update_notice", 0).getInt("dismissedVersionCode", 0));
    }
}
