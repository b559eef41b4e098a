/*
 * Exercises the digital store as a signed-in customer: browsing and searching the catalogue,
 * operator detection from a typed phone number, the game and token category screens, and buying a
 * token with QRIS. Purchases are paid through PortalApi from the test, then the main looper's
 * clock is advanced so the app's own status polling sees the payment. The last loop checks that an
 * order whose checkout is still running, or whose payment page was left, does not draw its status
 * over the inbox once the user has opened it.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** The digital store's catalogue and buying a product with QRIS. */
public class StoreJobsTest extends PortalCase {
    private void typeNumber(String number) {
        type(field("Nomor HP tujuan"), number);
        // Advancing the clock 300 ms lets delayed work scheduled by the number field run before
        // settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.settle(app);
    }

    @Test public void theCatalogueSearchesDetectsPhoneOperatorsAndListsOtherOperators() {
        signIn(PAID, PAID_PASSWORD);
        click("Toko");
        assertShows("14 produk siap dibeli melalui portal.");
        assertShows("Transaksi terakhir");
        // Searching narrows the categories, hiding those that do not match.
        type(field("Cari pulsa, token, game…"), "tok");
        assertShows("Token");
        assertFalse(screen().contains("Hiburan Keluarga"));
        type(field("Cari pulsa, token, game…"), "");
        click("Pulsa");
        // A number that is too short shows the validation error instead of a detected operator.
        typeNumber("0812");
        assertShows("Nomor HP tidak valid.");
        typeNumber("+62 812-3456-7801");
        assertShows("Operator terdeteksi: Telkomsel");
        assertShows("Telkomsel 25.000");
        // Products of another brand are not listed for the detected operator.
        assertFalse(screen().contains("by.U 10.000"));
        typeNumber("0838 1234 5678");
        assertShows("Operator terdeteksi: Axis");
        click("Kembali ke Toko");
        click("Game");
        // Games ask for an operator before any product is listed.
        assertShows("Pilih operator.");
        click("Lihat produk");
        assertShows("86 Diamonds");
        type(field("Cari nominal / nama produk…"), "zzz");
        assertShows("Tidak ada produk.");
        click("Kembali");
        assertShows("Pilih operator.");
        click("Kembali");
        assertShows("14 produk siap dibeli melalui portal.");
        click("Token");
        assertShows("Token PLN 20.000");
        click("Kembali");
        assertShows("14 produk siap dibeli melalui portal.");
    }

    @Test public void aProductIsBoughtWithQrisAndItsStatusFollowsThePayment() throws Exception {
        signIn(PAID, PAID_PASSWORD);
        click("Toko");
        click("Token");
        click("Beli dengan QRIS");
        EditText target = field("Nomor meter / IDPEL (11-13 digit)");
        // A short target keeps the dialog open and marks the field with an error.
        type(target, "1234");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(target.getError());
        // Spaces are removed, leaving the eleven digits 12345678901 shown on the payment page.
        type(target, "123 456 789 01");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("Bayar Toko Digital");
        assertShows("12345678901");
        assertShows("Rp 21.500");

        // One second of polling is enough for the paid order to reach success.
        payNewestOrder(1);
        assertShows("Status Pesanan");
        assertShows("Berhasil");
        assertShows("ID Provider");

        click("Kembali ke Toko");
        // The finished order can be reopened from the store's latest transactions.
        click("Lihat status");
        assertShows("Token PLN 20.000");
        assertShows("Berhasil");

        // Neither a checkout still running nor a payment page that was left draws its order's
        // status over the inbox the user opened.
        for (boolean checkoutRunning : new boolean[]{true, false}) {
            click(checkoutRunning ? "Kembali ke Toko" : "Toko");
            click("Token");
            click("Beli dengan QRIS");
            type(field("Nomor meter / IDPEL (11-13 digit)"), "12345678901");
            // With checkout still running, the positive button is clicked directly, so its request
            // is still in flight when the inbox opens; the other case waits for the payment page
            // first.
            if (checkoutRunning) ((AlertDialog) Host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            else dialogButton(AlertDialog.BUTTON_POSITIVE);
            click("✉");
            // Eleven seconds of polling gives any leftover status check time to run while the
            // inbox is showing.
            payNewestOrder(11);
            assertShows("2 pesan belum dibaca");
            assertFalse(screen().contains("Status Pesanan"));
        }
    }

    /** Pays the newest store order at the stand-in, then lets the app's polling run for these seconds. */
    private void payNewestOrder(int seconds) throws Exception {
        // The newest order is taken to be the first one in the returned list.
        PortalApi api = new PortalApi(app);
        long purchase = api.getLenient("/api/netflazz/orders").getJSONArray("orders").getJSONObject(0).getLong("id");
        JSONObject qris = api.get("/api/netflazz/status/" + purchase).getJSONObject("qris");
        // The payment must still be pending, so the payment made here is what the polling has to
        // notice.
        assertEquals("pending", qris.getString("status"));
        pay(qris.getString("order_no"));
        // Advancing the looper clock by these seconds runs the app's scheduled status polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.settle(app);
    }
}
