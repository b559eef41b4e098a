/*
 * Covers paying the bill by QRIS, the invoice list and saving invoices. QRIS tests open
 * QrisActivity from the intent that MainActivity started, so that activity gets the same extras.
 * The test server can be frozen to force a timeout and asked to mark an order paid. Files are
 * saved by answering the document picker intent with a URI whose output stream Robolectric
 * captures.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Paying the bill with QRIS, the bill and invoice list, saving an invoice. */
public class BillJobsTest extends PortalCase {
    /**
     * setup runs the activity through its start-up stages, and settle waits for the requests it
     * starts.
     */
    private QrisActivity openQris(Intent intent) {
        QrisActivity qris = Robolectric.buildActivity(QrisActivity.class, intent).setup().get();
        Host.settle(qris);
        return qris;
    }

    @Test public void theBillIsPaidWithQrisAndTheStoredOrderComesBackOnReopen() throws Exception {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("Bayar tagihan QRIS");
        Intent bill = started();
        // Freezing the server before opening makes the first load fail with the retry screen;
        // after unfreezing, Coba Lagi reloads the bill.
        freezePortal(true);
        QrisActivity qris = openQris(bill);
        assertShows(qris, "Pembayaran belum dapat dilanjutkan");
        freezePortal(false);
        click(qris, "Coba Lagi");
        assertShows(qris, "Konfirmasi tagihan");
        assertShows(qris, "Rp 149.850");
        click(qris, "Buat QRIS");
        assertShows(qris, "Sisa waktu 00:1");
        assertNotNull(find(qris.getWindow().getDecorView(), v -> v instanceof ImageView
                && "Kode QRIS pembayaran".contentEquals(v.getContentDescription())));
        // The created order is kept as JSON in a SessionStore named qris_payment_2, and that
        // stored order number is what a reopened screen must show.
        String orderNo = new JSONObject(new SessionStore(qris, "qris_payment_2").load())
                .getJSONObject("order").getString("order_no");

        click(qris, "Simpan QRIS");
        Intent save = shadowOf(qris).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("image/png", save.getType());
        Uri target = Uri.parse("content://documents/qris.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(qris.getContentResolver()).registerOutputStream(target, png);
        shadowOf(qris).receiveResult(save, Activity.RESULT_OK, new Intent().setData(target));
        Host.settle(qris);
        assertEquals("QRIS tersimpan. Perhatikan total dan batas pembayarannya.", ShadowToast.getTextOfLatestToast());
        // A PNG file starts with one signature byte followed by the ASCII letters PNG, so bytes 1
        // to 3 prove that an image was written.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, StandardCharsets.US_ASCII));

        // Reopening with the same intent shows the stored order instead of asking for a new one.
        QrisActivity reopened = openQris(bill);
        assertShows(reopened, orderNo);

        assertTrue(pay(orderNo).contains("\"paid\""));
        // After the order is paid, advancing the main looper by 11 seconds runs any delayed status
        // check, so the first screen shows the payment as received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Host.settle(qris);
        assertShows(qris, "Diterima pada");
        click(qris, "Kembali ke tagihan");
        assertTrue(qris.isFinishing());
        // Delivering RESULT_OK for the bill intent makes the main screen reload and show the bill
        // as paid.
        shadowOf(app).receiveResult(bill, Activity.RESULT_OK, null);
        Host.settle(app);
        assertShows("TAGIHAN ANDA");
        assertShows("Lunas");
    }

    /**
     * A quote holding only an amount cannot be paid, so the screen offers the admin's WhatsApp
     * instead.
     */
    @Test public void aQuoteWithoutServiceOffersTheAdminsWhatsapp() {
        signIn(PAID, PAID_PASSWORD);
        QrisActivity qris = openQris(new Intent(app, QrisActivity.class).putExtra("quote", "{\"amount\": 1000}"));
        assertShows(qris, "Layanan pembayaran tidak tersedia. Muat ulang tagihan.");
        click(qris, "Hubungi Admin");
        assertEquals("https://wa.me/6281234567890", shadowOf(qris).getNextStartedActivity().getDataString());
    }

    /**
     * The first page lists the newest invoice and hides older ones until Muat lagi is pressed, and
     * the button disappears once nothing is left to load.
     */
    @Test public void theInvoiceListPagesWithMuatLagi() {
        signIn(PAID, PAID_PASSWORD);
        click("☰");
        click("Invoice Saya");
        assertShows("INV/202611/0001");
        assertFalse(screen().contains("INV/202503/0001"));
        click("Muat lagi");
        assertShows("INV/202501/0001");
        assertShows("Mar 2025");
        assertFalse(screen().contains("Muat lagi"));
        click("Kembali ke tagihan");
        assertShows("TAGIHAN ANDA");
    }

    @Test public void anInvoiceIsSavedAsPdfAndAsThermalHtml() {
        signIn(PAID, PAID_PASSWORD);
        click("Lihat Invoice");
        ByteArrayOutputStream pdf = saveFirstInvoice("PDF A4", "application/pdf");
        // Every PDF begins with %PDF-. The file name comes from the invoice number with slashes
        // turned into dashes: INV/202611/0001 becomes WifiKu-Invoice-INV-202611-0001.pdf.
        assertEquals("%PDF-", new String(pdf.toByteArray(), 0, 5, StandardCharsets.US_ASCII));
        assertEquals("Invoice tersimpan: WifiKu-Invoice-INV-202611-0001.pdf", ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream html = saveFirstInvoice("Thermal", "text/html");
        assertTrue(html.toString().contains("INVOICE INV/202611/0001"));
    }

    /**
     * Clicks the first button with this text, checks the picker's MIME type and answers it with a
     * URI built from the button text, whose output stream collects what the app writes.
     */
    private ByteArrayOutputStream saveFirstInvoice(String button, String type) {
        click(button);
        Intent picker = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(type, picker.getType());
        Uri target = Uri.parse("content://documents/" + button);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, out);
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        Host.settle(app);
        return out;
    }
}
