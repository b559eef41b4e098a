/*
 * Checks what the home screen, the isolation page, the WiFi page, the service plans and the
 * navigation drawer show for a paid customer and for an isolated one. Each test signs in through
 * PortalCase and then asserts on visible text or on the intents and dialogs the clicks produce.
 * Edits made in dialogs are checked both by the toast shown and by the refreshed screen.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, the isolation page, WiFi/ONT and its SSIDs, service plans, the frame. */
public class HomeJobsTest extends PortalCase {
    @Test public void homeShowsCustomerBillAccountsQuotaAndPayments() {
        signIn(PAID, PAID_PASSWORD);
        for (String shown : new String[]{"Budi Santoso", "LUNAS", "Lihat Invoice", "Akun Aktif", "150 GB",
                "Riwayat Pembayaran", "Rp 222.000", "10 Jan 2027"}) {
            assertShows(shown);
        }
    }

    /**
     * An isolated customer lands on the isolation page, and its pay button passes the bill quote
     * as JSON in the quote extra of the QrisActivity intent.
     */
    @Test public void anIsolatedCustomerLandsOnTheIsolationPageWithBillAndSteps() {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        assertShows("Layanan Internet Diisolir");
        assertShows("Koneksi internet Anda saat ini terisolir. Tagihan belum dibayar.");
        assertShows("Cara mengaktifkan kembali");
        click("Bayar tagihan QRIS");
        Intent qris = started();
        assertEquals(QrisActivity.class.getName(), qris.getComponent().getClassName());
        assertTrue(qris.getStringExtra("quote").contains("\"username\":\"siti@lite\""));
    }

    @Test public void wifiShowsTheOntItsSsidsWithMaskedPasswordsAndClients() {
        signIn(PAID, PAID_PASSWORD);
        click("WiFi");
        for (String shown : new String[]{"ZTEG1A2B3C4D", "Online", "F670L", "Budi-Home", "Budi-Home-5G", "android-budi"}) {
            assertShows(shown);
        }
        // Passwords stay hidden until Tampilkan password is pressed.
        assertFalse(screen().contains("melati2024"));
        click("Tampilkan password");
        assertShows("Password: melati2024");
    }

    @Test public void anSsidIsRenamedAfterTheDialogRefusesAShortPassword() {
        signIn(PAID, PAID_PASSWORD);
        click("WiFi");
        click("Edit");
        // pendek has 6 characters, under the 8 to 63 rule, so the dialog stays open and the next
        // attempt types into the same fields.
        type(field("Kosongkan jika tidak diubah"), "pendek");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertShows("Password WiFi harus 8-63 karakter jika diisi.");
        type(field("Contoh: WifiKu Rumah"), "Rumah Budi");
        type(field("Kosongkan jika tidak diubah"), "kembang2026");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pengaturan WiFi Rumah Budi dikirim ke perangkat.", ShadowToast.getTextOfLatestToast());
        // After a valid edit the dialog closes, and both the new name and the new password show on
        // the refreshed page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertShows("Rumah Budi");
        click("Tampilkan password");
        assertShows("Password: kembang2026");
    }

    @Test public void servicePlansListUpgradesAboveThePriceAndSwitchThePlan() {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("Service Plan");
        assertShows("Home 100 Mbps");
        assertFalse(screen().contains("Hemat 10 Mbps"));
        // The plan chooser lists three entries labelled as name, a dash and the price. Picking
        // item 1 and submitting switches the plan, which then shows in the plan details.
        click("Switch Plan");
        ShadowAlertDialog choices = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(3, choices.getItems().length);
        assertEquals("Home 50 Mbps — Rp 222.000", choices.getItems()[1].toString());
        choices.clickOnItem(1);
        Host.settle(app);
        click("Ajukan");
        assertShows("Pengajuan terkirim");
        assertShows("Paket siti@lite diganti ke Home 50 Mbps.");
        click("Kembali ke Service Plan");
        click("Detail paket");
        assertShows("PAKET : Home 50 Mbps");
        assertShows("• Harga Rp 222.000 (inc tax)");
        assertShows("• Kecepatan download 50 Mbps");
        assertShows("• Untuk keluarga dan streaming.");
    }

    /**
     * The drawer's entries follow the account state: the isolated customer sees the isolation
     * entry and no invoices, and the paid customer sees the reverse. Back first closes an open
     * drawer, and from a drawer page it returns home.
     */
    @Test public void theFrameFollowsTheBillingAndOntStateAndBackClosesTheDrawerThenGoesHome() {
        signIn(ISOLATED, ISOLATED_PASSWORD);
        click("☰");
        assertShows("Layanan Diisolir");
        assertFalse(screen().contains("Invoice Saya"));
        back();
        assertFalse(screen().contains("Toko Digital"));
        signIn(PAID, PAID_PASSWORD);
        click("☰");
        assertShows("Invoice Saya");
        assertFalse(screen().contains("Layanan Diisolir"));
        click("Toko Digital");
        assertShows("Transaksi terakhir");
        click("↻");
        assertShows("Transaksi terakhir");
        back();
        assertShows("Halo, Kak");
    }
}
