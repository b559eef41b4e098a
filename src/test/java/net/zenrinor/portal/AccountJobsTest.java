/*
 * Drives the signed-in account screens through the user interface: the inbox and its unread badge,
 * the profile view, completing an incomplete profile, changing the password, contacting the admin
 * and signing out. Each test first signs in through PortalCase, which clears the stored session
 * and fills the sign-in form, and then clicks visible texts and reads the rendered screen as one
 * text. Actions that start other apps are checked through the next started intent, and camera or
 * location results are fed in through Robolectric shadows.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The inbox, the profile, editing it, the password, contacting the admin, signing out. */
public class AccountJobsTest extends PortalCase {
    /**
     * The unread count appears on the home bar right after the envelope: two unread at start, one
     * after opening a message, and none after marking all as read.
     */
    @Test public void theInboxReadsOneMessageMarksAllReadAndOpensFromANotification() {
        signIn(PAID, PAID_PASSWORD);
        // The screen text begins with the menu button, the title and the tab, so the line after
        // the envelope is the badge count.
        assertTrue(screen().startsWith("☰\nWifiKu\nHome\n✉\n2\n"));
        click("✉");
        assertShows("2 pesan belum dibaca");
        click("Baca pesan");
        assertShows("Upgrade ke 100 Mbps dengan harga khusus bulan ini.");
        assertTrue(screen().contains("✉\n1\n"));
        click("Kembali ke pesan");
        assertShows("1 pesan belum dibaca");
        click("Tandai semua dibaca");
        // The second click presses the confirmation dialog's button, because click looks in
        // showing dialogs before the activity.
        click("Tandai");
        assertEquals("Semua pesan ditandai sudah dibaca.", ShadowToast.getTextOfLatestToast());
        assertShows("Tidak ada pesan baru");

        // launch keeps the stored session, so these intents are handled while signed in: a message
        // id opens that message directly, and a destination of inbox opens the list.
        launch(new Intent(app, MainActivity.class).putExtra(WifiKuMessagingService.EXTRA_MESSAGE_ID, 102L));
        assertShows("Pemeliharaan jaringan pada 20 Desember pukul 01.00–03.00.");
        launch(new Intent(app, MainActivity.class).putExtra(WifiKuMessagingService.EXTRA_DESTINATION, "inbox"));
        assertShows("Pembayaran diterima");
    }

    @Test public void theProfileShowsDetailsPhotoAndMapsOrWarnsWhenIncomplete() {
        signIn(PAID, PAID_PASSWORD);
        click("Profil");
        assertShows("Pakansari, Cibinong, Kabupaten Bogor, Jawa Barat");
        assertFalse(screen().contains("Data belum lengkap"));
        // Finds the house photo as the first image view holding a decoded bitmap rather than an
        // icon resource.
        ImageView photo = (ImageView) find(app.getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        assertNotNull("house photo", photo);
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        click("Buka Google Maps");
        // The maps address carries latitude and longitude with six decimals, joined by an encoded
        // comma.
        assertEquals("https://www.google.com/maps?q=-6.481200%2C106.854100", started().getDataString());
        // The isolated customer's profile lacks data, so the incomplete-data warning appears there
        // and not for the paid customer.
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("Profil");
        assertShows("Data belum lengkap");
    }

    /**
     * Calls the selection listener itself after setSelection so the handler runs now, and then
     * settles so any request it starts finishes before the next spinner is used.
     */
    private void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        if (spinner.getOnItemSelectedListener() != null) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        }
        Host.settle(app);
    }

    @Test public void anIncompleteProfileIsCompletedWithRegionsGpsAndACameraPhoto() {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("Profil");
        click("Edit profil");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Saving the empty form is refused with a phone-format error and leaves the dialog open,
        // so the same fields are filled next.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("Format telepon tidak valid");
        List<EditText> fields = all(edit.getWindow().getDecorView(), EditText.class);
        // Both numbers end up stored as 6281234567890: the spaces in 0812 3456 7890 are dropped
        // and its leading 0 becomes 62, while +62 812-3456-7890 loses its plus sign and dashes.
        type(fields.get(0), "0812 3456 7890");
        type(fields.get(1), "+62 812-3456-7890");
        type(field("email@domain.com"), "siti@example.net");
        type(field("Nama jalan, RT/RW, patokan"), "Jl. Kenari No. 7");
        List<Spinner> spinners = all(edit.getWindow().getDecorView(), Spinner.class);
        // The four spinners are chained region levels; each is chosen in order so the next one
        // holds the entries for the choice above it.
        choose(spinners.get(0), 2);
        choose(spinners.get(1), 1);
        choose(spinners.get(2), 1);
        choose(spinners.get(3), 1);
        assertEquals("Kaliawi", spinners.get(3).getSelectedItem());

        // Granting both permissions up front lets the GPS and camera actions go ahead without a
        // permission prompt.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-5.42);
        here.setLongitude(105.26);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click("Ambil lokasi GPS");
        // The shadowed last-known fix of -5.42, 105.26 is written into the coordinate field with
        // six decimals.
        assertEquals("-5.420000,105.260000", field("-5.123456,105.123456").getText().toString());

        click("Pilih foto rumah");
        // Item 1 of the source picker is the camera, which starts an image-capture intent, and the
        // 40 by 30 bitmap comes back in its data extra.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertShows("Foto kamera siap diunggah.");
        // Uses the saved dialog reference, not the newest showing dialog, so the profile form's
        // own save button is pressed.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(app);
        assertEquals("Profil berhasil diperbarui.", ShadowToast.getTextOfLatestToast());
        assertShows("Kaliawi, Tanjung Karang Pusat, Kota Bandar Lampung, Lampung");
        assertShows("6281234567890");
        assertFalse(screen().contains("Data belum lengkap"));

        // Reopening the form restores all four region spinners from the saved address, and saving
        // it unchanged closes the dialog.
        click("Edit profil");
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        spinners = all(edit.getWindow().getDecorView(), Spinner.class);
        assertEquals("Lampung", spinners.get(0).getSelectedItem());
        assertEquals("Kota Bandar Lampung", spinners.get(1).getSelectedItem());
        assertEquals("Tanjung Karang Pusat", spinners.get(2).getSelectedItem());
        assertEquals("Kaliawi", spinners.get(3).getSelectedItem());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen(), edit.isShowing());
    }

    /**
     * The confirmation mismatch is reported while the old password is also wrong, so that check
     * runs first. The wrong old password is reported next, and the final sign-in proves that the
     * new password was stored.
     */
    @Test public void thePasswordIsChangedAfterLocalAndServerChecks() {
        signIn(PAID, PAID_PASSWORD);
        click("☰");
        click("Ubah Password");
        type(field("Masukkan password lama"), "keliru");
        type(field("Minimal 4 karakter"), "baru123");
        type(field("Ulangi password baru"), "baru124");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("Password baru dan konfirmasi tidak cocok.");
        type(field("Ulangi password baru"), "baru123");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("Password lama tidak sesuai.");
        type(field("Masukkan password lama"), PAID_PASSWORD);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password berhasil diubah.", ShadowToast.getTextOfLatestToast());
        signIn(PAID, "baru123");
        assertShows("Halo, Kak");
    }

    @Test public void theAdminIsContactedOnWhatsapp() {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("Hubungi Admin");
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://wa.me/6281234567890", whatsapp.getDataString());
    }

    /**
     * Signing out must end the server session, and when the server is unreachable it still clears
     * the local session and says so.
     */
    @Test public void signingOutEndsTheServerSessionAndAlwaysClearsTheLocalOne() throws Exception {
        signIn(PAID, PAID_PASSWORD);
        // Keeps the cookie from before sign-out so it can be replayed later.
        String cookie = new SessionStore(app).load();
        click("☰");
        click("Keluar");
        click("Keluar");
        assertNotNull(app.findViewById(R.id.login_code));
        assertNull(new SessionStore(app).load());
        // A separately named store replays the old cookie with an expiry one minute ahead, so load
        // returns it and /api/me shows that the server no longer accepts it.
        SessionStore old = new SessionStore(app, "probe");
        old.save(cookie, System.currentTimeMillis() + 60_000);
        assertFalse(new PortalApi(old).get("/api/me").getBoolean("authenticated"));

        signIn(PAID, PAID_PASSWORD);
        click("Profil");
        // Stopping the server before signing out makes the request fail, which shows the
        // local-only sign-out message.
        stopPortal();
        click("Keluar dari akun");
        click("Keluar");
        assertShows("Anda telah keluar pada perangkat ini. Sesi server akan mengikuti masa berlakunya.");
        assertNull(new SessionStore(app).load());
    }
}
