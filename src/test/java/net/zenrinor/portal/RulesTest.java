/*
 * Unit checks of the pure rules the portal screens use, each test grouping one area: QRIS payload,
 * time and amount checks, store target normalization and operator matching, profile and
 * registration drafts, WiFi settings, plan pricing, invoices, order and billing states, the drawer
 * menu, update manifests, navigation, push channels and date formats. Each test calls static
 * validators and renderers with built JSON or draft objects and asserts the value returned or the
 * message of the IllegalArgumentException thrown. The helpers only build input: tag-length-value
 * strings with a real checksum, drafts with fixed region codes, and JSON copies. No test depends
 * on another; the update test reads the installed package info from the Robolectric application.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, related cases grouped. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds one tag-length-value field with a two-digit length, e.g. tlv("54", "150000") gives
     * "5406150000"; a value of 100 or more characters would get a three-digit length.
     */
    private static String tlv(String tag, String value) {
        return String.format(Locale.ROOT, "%s%02d%s", tag, value.length(), value);
    }

    /**
     * The body ends with "6304", the checksum field's tag and length, and the CRC is computed over
     * everything up to and including it before four uppercase hex digits are appended.
     */
    private static String qris(String amount) {
        String body = tlv("00", "01") + tlv("01", "12") + tlv("53", "360") + tlv("54", amount) + tlv("58", "ID") + "6304";
        return body + String.format(Locale.ROOT, "%04X", QrisRules.crc(body));
    }

    /**
     * Runs the action, requires an IllegalArgumentException and returns its message for
     * comparison.
     */
    private static String message(Runnable action) {
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    @Test public void qrisPayloadsNeedTheTagsTheAmountAndTheChecksum() {
        // 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for the nine ASCII digits.
        assertEquals(0x29B1, QrisRules.crc("123456789"));
        QrisRules.validatePayload(qris("150000"), "150000");
        // "150000.00" in the payload still matches 150000, so amounts are compared by value and
        // not as text.
        QrisRules.validatePayload(qris("150000.00"), "150000");
        // Lowercasing turns the checksum's hex letters lowercase; the country code is restored, so
        // lowercase checksum digits must still validate.
        QrisRules.validatePayload(qris("150000").toLowerCase(Locale.ROOT).replace("id", "ID"), "150000");
        assertEquals("Nominal atau mata uang QRIS tidak sesuai. Hubungi admin.", message(() -> QrisRules.validatePayload(qris("150000"), "150001")));
        String payload = qris("150000");
        // Changes only the last checksum character, so the body stays intact and only the CRC
        // comparison can fail.
        String wrongCrc = payload.substring(0, payload.length() - 1) + (payload.endsWith("0") ? "1" : "0");
        assertEquals("Pemeriksaan isi QRIS gagal. Muat ulang status.", message(() -> QrisRules.validatePayload(wrongCrc, "150000")));
        // Both a repeated leading tag and trailing characters after the checksum are refused with
        // the incompleteness message rather than the checksum message.
        assertEquals("QRIS tidak lengkap.", message(() -> QrisRules.validatePayload(tlv("00", "01") + payload, "150000")));
        assertEquals("QRIS tidak lengkap.", message(() -> QrisRules.validatePayload(payload + "99", "150000")));
        // Without a tag 63 at the end, the payload fails the checksum check, not the completeness
        // check.
        String noCrcLast = tlv("00", "01") + tlv("01", "12") + tlv("53", "360") + tlv("54", "5") + tlv("58", "ID") + tlv("62", "ABCD");
        assertEquals("Pemeriksaan isi QRIS gagal. Muat ulang status.", message(() -> QrisRules.validatePayload(noCrcLast, "5")));
    }

    @Test public void qrisTimesOrderNumbersAndAmountsAreChecked() {
        long utc = QrisRules.timestamp("2026-12-16T05:00:00Z");
        // An explicit +07:00 offset and a bare date-time without a zone both give the same instant
        // as 05:00Z, so zoneless text is read as UTC+7.
        assertEquals(utc, QrisRules.timestamp("2026-12-16T12:00:00+07:00"));
        assertEquals(utc, QrisRules.timestamp("2026-12-16 12:00:00"));
        assertEquals("16 Des 2026, 12:00:00 WIB", QrisRules.timeLabel(utc));
        // The literal text "null" is refused instead of being parsed.
        assertEquals("Waktu pembayaran tidak tersedia.", message(() -> QrisRules.timestamp("null")));
        assertEquals("/api/qris/status/BILL-1_a", QrisRules.orderPath("BILL-1_a"));
        // An order number containing path characters is refused before any path is built.
        assertEquals("Nomor pembayaran tidak valid.", message(() -> QrisRules.orderPath("../me")));
        assertEquals("Nominal pembayaran tidak valid.", message(() -> QrisRules.positiveAmount("0")));
        // Both zero and 1000000000.01 fail as amounts.
        assertEquals("Nominal pembayaran tidak valid.", message(() -> QrisRules.positiveAmount("1000000000.01")));
        assertTrue(QrisRules.regeneratable("EXPIRED"));
        assertEquals("Pembayaran dibatalkan", QrisRules.label("Cancelled"));
    }

    @Test public void storeTargetsAreNormalizedAndMatchedToCatalogueOperators() throws Exception {
        // The category is matched without regard to case, and a +62 number becomes the 08 form.
        assertEquals("081234567890", PpoBValidation.validate("Pulsa", "+62 812-3456-7890").normalized);
        // A number given without its leading 0 gets one, so 8123456 becomes 08123456; with seven
        // digits, 0812345 on the next line is refused.
        assertEquals("08123456", PpoBValidation.validate("data", "8123456").normalized);
        assertEquals("Nomor HP tidak valid.", PpoBValidation.validate("pulsa", "0812345").error);
        // Ten digits fail the 11-13 digit meter rule, while eleven digits with dashes pass once
        // the dashes are removed.
        assertEquals("Nomor meter / IDPEL PLN biasanya 11-13 digit.", PpoBValidation.validate("token_listrik", "1234567890").error);
        assertTrue(PpoBValidation.validate("token_listrik", "1234-5678-901").valid);
        // E-wallet targets are normalized to the 62 form, unlike phone credit, which uses 08.
        assertEquals("6281234", PpoBValidation.validate("ewallet", "+62 812 34").normalized);
        assertEquals("Nomor / ID tujuan tidak valid.", PpoBValidation.validate("voucher_game", " ab ").error);

        String[][] brands = {{"0821", "telkomsel"}, {"0857", "indosat"}, {"0859", "xl"}, {"0838", "axis"},
                {"0899", "tri"}, {"0881", "smartfren"}, {"0810", ""}};
        // The prefix is passed as the assertion message so that a failure names the prefix; 0810
        // maps to no brand at all.
        for (String[] brand : brands) assertEquals(brand[0], brand[1], PpoBValidation.detectMsisdnBrand(brand[0] + "1234567"));
        // The catalogue mixes plain strings with an object, and the object is read through its
        // name key.
        JSONArray catalogue = new JSONArray().put("Telkomsel Promo").put("by.U").put(new JSONObject().put("name", "Pulsa Telkomsel"))
                .put("XL Axis").put("XL");
        assertEquals("Pulsa Telkomsel", PpoBValidation.matchCatalogOperator(catalogue, "081312345678"));
        // For 0877 the exact single-brand entry is chosen over the combined one, while 0838 on the
        // next line takes the combined entry.
        assertEquals("XL", PpoBValidation.matchCatalogOperator(catalogue, "087712345678"));
        assertEquals("XL Axis", PpoBValidation.matchCatalogOperator(catalogue, "083812345678"));
        // With no combined entry, 0838 falls back to the single brand; a number that matches
        // nothing returns the empty string.
        assertEquals("XL", PpoBValidation.matchCatalogOperator(new JSONArray().put("XL"), "083812345678"));
        assertEquals("", PpoBValidation.matchCatalogOperator(new JSONArray().put("by.U"), "081312345678"));
    }

    /**
     * The same phone fills both contact fields; the region codes are fixed and only coordinates,
     * NIK and the photo flag vary.
     */
    private static ProfileValidation.ProfileDraft profile(String phone, String coordinates, String nik, boolean photo) {
        return new ProfileValidation.ProfileDraft(phone, phone, "a@b.id", "16911", "Jl. Melati 5", nik, coordinates,
                "32", "Jawa Barat", "32.01", "Bogor", "32.01.01", "Cibinong", "", "", photo);
    }

    @Test public void profilesNeedContactsRegionsCoordinatesNikAndPhoto() {
        // A space after the comma is accepted, an empty NIK passes, and the phone comes out in the
        // 62 form.
        ProfileValidation.Result ok = ProfileValidation.validate(profile("0812-3456-7890", "-6.5, 106.8", "", true));
        assertTrue(ok.errors().toString(), ok.valid);
        assertEquals("6281234567890", ok.normalized.phone);
        assertEquals("62812345678", ProfileValidation.normalizePhone("812345678"));
        // Each error is read per field key, so one Result can carry several errors.
        assertEquals("Format telepon tidak valid", ProfileValidation.validate(profile("0812", "-6.5,106.8", "", true)).error("phone"));
        assertEquals("Koordinat di luar rentang valid", ProfileValidation.validate(profile("081234567890", "-91,106.8", "", true)).error("coordinates"));
        assertEquals("Format koordinat tidak valid", ProfileValidation.validate(profile("081234567890", "-6.5;106.8", "", true)).error("coordinates"));
        // "3201 0101 0190 000" has only 15 digits once spaces are dropped, so it fails the
        // 16-digit rule, and the missing photo is reported in the same Result.
        ProfileValidation.Result bad = ProfileValidation.validate(profile("081234567890", "-6.5,106.8", "3201 0101 0190 000", false));
        assertEquals("NIK/KTP harus 16 digit", bad.error("identity"));
        assertEquals("Foto rumah wajib diunggah", bad.error("photo"));
        // An empty profile JSON counts as incomplete.
        assertTrue(ProfileRenderer.incomplete(new JSONObject()));
    }

    /**
     * The district is fixed at 32.01.01, so a matching code must begin 320101.
     */
    private static RegistrationValidation.RegistrationDraft registration(String code, String phone, String whatsapp, String password, String confirm) {
        return new RegistrationValidation.RegistrationDraft("Dewi", "32.01.01", code, phone, whatsapp, "", "", "32", "Jawa Barat",
                "32.01", "Bogor", "32.01.01", "Cibinong", "", "", "", "", password, confirm, true);
    }

    @Test public void registrationsCrossFillContactsAndCheckTheDistrictPrefix() {
        // The empty phone is filled from the WhatsApp number, and empty passwords are accepted
        // here while "abc" below is refused as too short.
        RegistrationValidation.Result ok = RegistrationValidation.validate(registration("3201010009", "", "0813 1111 2222", "", ""));
        assertTrue(ok.errors().toString(), ok.valid);
        assertEquals("6281311112222", ok.normalized.phone);
        assertEquals("Kode pelanggan tidak sesuai prefix kecamatan",
                RegistrationValidation.validate(registration("3201020009", "081311112222", "", "", "")).error("customer_code"));
        // WhatsApp is empty here but still reports a format error, in line with it being filled
        // from the invalid phone.
        RegistrationValidation.Result bad = RegistrationValidation.validate(registration("3201010009", "0813", "", "abc", "abd"));
        assertEquals("Format nomor telepon tidak valid", bad.error("phone"));
        assertEquals("Format WhatsApp tidak valid", bad.error("whatsapp"));
        assertEquals("Password minimal 4 karakter", bad.error("password"));
        assertEquals("Konfirmasi password tidak cocok", bad.error("confirm_password"));
        // A null draft is handled and reported as missing consent.
        assertEquals("Persetujuan wajib dicentang", RegistrationValidation.validate(null).error("terms"));
    }

    @Test public void wifiSettingsAreChecked() throws Exception {
        // Null means valid; surrounding spaces and an empty password are allowed.
        assertNull(WifiValidation.validate(" Rumah ", "", 1));
        assertEquals("SSID wajib diisi.", WifiValidation.validate("  ", "rahasia123", 1));
        assertEquals("Nama WiFi maksimal 32 karakter.", WifiValidation.validate("x".repeat(33), "", 1));
        // Passwords are checked only when given, and 64 characters is one over the limit.
        assertEquals("Password WiFi harus 8-63 karakter jika diisi.", WifiValidation.validate("Rumah", "x".repeat(64), 1));
        assertEquals("WLAN Index harus antara 1-16.", WifiValidation.validate("Rumah", "rahasia123", 17));
        // The wlanIndex in the JSON wins over the fallback argument.
        assertEquals(5, WifiRenderer.ssidIndex(new JSONObject().put("wlanIndex", 5), 2));
        assertEquals("WiFi", WifiRenderer.clientKind(new JSONObject().put("interfaceType", "IEEE 802.11")));
        assertEquals(2, WifiRenderer.connectedCount(new JSONObject().put("lanHosts", new JSONArray().put(1).put(2))));
    }

    @Test public void planPricesTaxBeforeDiscountAndUpgradesAreStrictlyAbove() throws Exception {
        JSONObject account = new JSONObject().put("service_plan_price", 100000).put("ppn_percent", 11)
                .put("discount_type", "percentage").put("discount_value", 10);
        // 100000 plus 11% tax is 111000; 10% off that gives 99900.
        assertEquals(99900, ServicePlanRenderer.accountAmount(account));
        // A fixed discount of 200000 exceeds the 111000 total, so the amount stops at zero instead
        // of going negative.
        assertEquals(0, ServicePlanRenderer.accountAmount(account.put("discount_type", "fixed").put("discount_value", 200000)));
        // An explicit selling_price, even given as a string, replaces price plus tax (111000).
        assertEquals(150000, ServicePlanRenderer.sellingPrice(new JSONObject().put("price", 100000).put("ppn_percent", 11).put("selling_price", "150000")));
        JSONArray plans = new JSONArray().put(new JSONObject().put("price", 100000)).put(new JSONObject().put("price", 100001));
        // Only a price strictly above the current 100000 counts as an upgrade.
        assertEquals(1, ServicePlanRenderer.upgrades(100000, plans).length());
        // An id of 0 and a non-numeric pppoe_user_id are skipped until pppoe_id "7" parses.
        assertEquals(7, ServicePlanRenderer.accountId(new JSONObject().put("id", 0).put("pppoe_user_id", "x").put("pppoe_id", "7")));
        assertEquals("Aktif", ServicePlanRenderer.accountStatus(new JSONObject().put("is_active", true).put("isolated_at", JSONObject.NULL)).label);
        // total_amount is taken as the price as it stands, with no tax added again.
        assertEquals(111000, PortalModels.ServicePlan.fromJson(new JSONObject().put("total_amount", 111000).put("ppn_percent", 11)).price);
        assertEquals("{\"new_service_plan_id\":3}", ServicePlanRenderer.switchPlanBody(3).toString());
    }

    @Test public void invoicesLabelPeriodsBuildPathsAndPage() throws Exception {
        assertEquals("Mar 2024", InvoiceRenderer.periodLabel("202403"));
        // Month 13 has no name, so its number is kept as it stands.
        assertEquals("13 2024", InvoiceRenderer.periodLabel("202413"));
        assertEquals("-", InvoiceRenderer.periodLabel(null));
        assertEquals("Belum lunas", InvoiceRenderer.statusLabel("SENT"));
        JSONObject invoice = new JSONObject().put("pppoe_user_id", 11).put("invoice_number", "INV 7/A");
        // The invoice number is URL-encoded with %20 for the space and %2F for the slash.
        assertEquals("/api/invoices/pdf?pppoe_user_id=11&no=INV%207%2FA", InvoiceRenderer.pdfPath(invoice));
        // A pppoe_user_id of 0 leaves that parameter out.
        assertEquals("/api/invoices/print?no=INV%207%2FA&format=thermal",
                InvoiceRenderer.printPath(invoice.put("pppoe_user_id", 0), "thermal"));
        assertEquals("/api/invoices/pdf", InvoiceRenderer.pdfPath(null));
        // An explicit hasMore flag wins; without one, 20 items gives true and 19 gives false, and
        // a null response is treated as having no flag.
        assertFalse(InvoiceRenderer.hasMore(new JSONObject().put("hasMore", false), 20));
        assertTrue(InvoiceRenderer.hasMore(null, 20));
        assertFalse(InvoiceRenderer.hasMore(new JSONObject(), 19));
        // The next offset is the current offset plus the page size.
        assertEquals(40, InvoiceRenderer.nextOffset(20, 20));
    }

    @Test public void storeOrdersTakeThePaymentStateBeforeTheOrderState() throws Exception {
        JSONObject paid = new JSONObject().put("status", "PAID"), pending = new JSONObject().put("status", "pending");
        // A paid order whose order status reads "sukses" is still shown as being processed by the
        // provider and is not terminal.
        PpoBStatusRenderer.State processing = PpoBStatusRenderer.state(new JSONObject().put("status", "sukses"), paid);
        assertEquals("Diproses provider", processing.label);
        assertFalse(processing.terminal);
        assertEquals("Gagal", PpoBStatusRenderer.state(new JSONObject().put("status", "failed"), paid).label);
        // An expired payment outranks a successful order status, which is why the payment state is
        // read first.
        assertEquals("QRIS kedaluwarsa", PpoBStatusRenderer.state(new JSONObject().put("status", "success"), new JSONObject().put("status", "expired")).label);
        // "Completed" gives success even while the payment is pending.
        assertEquals("Berhasil", PpoBStatusRenderer.state(new JSONObject().put("status", "Completed"), pending).label);
        assertTrue(PpoBStatusRenderer.terminal("canceled"));
        assertEquals("Menunggu pembayaran", PpoBStatusRenderer.state(null, null).label);
    }

    @Test public void billingStateAndPortalStateReadTheirFlags() throws Exception {
        assertFalse(BillingRenderer.state(new JSONObject()).available);
        // The string "1" counts as isolated, and an isolated account stays payable even when its
        // status says paid.
        BillingRenderer.BillingState isolated = BillingRenderer.state(new JSONObject().put("is_isolated", "1").put("payment_status", "paid"));
        assertEquals("TERISOLIR", isolated.label);
        assertTrue(isolated.payable);
        assertEquals("Belum Bayar", BillingRenderer.state(new JSONObject().put("payment_status", "unpaid")).label);
        // "PAID" in upper case makes a non-isolated account not payable.
        assertFalse(BillingRenderer.state(new JSONObject().put("payment_status", "PAID")).payable);
        // Isolation alone does not show the isolation view; show_sortir_view is also needed, and
        // "TRUE" is accepted as a flag.
        assertFalse(PortalState.showIsolation(new JSONObject().put("is_isolated", true)));
        assertTrue(PortalState.showIsolation(new JSONObject().put("is_isolated", "TRUE").put("show_sortir_view", 1)));
        // A blank serial and a non-object entry both count as no ONT.
        assertFalse(PortalState.hasOnt(new JSONArray().put(new JSONObject().put("ont_serial_number", " ")).put("x")));
        assertEquals(0, PortalState.unreadCount(new JSONObject().put("unreadCount", -3)));
        assertEquals("teks", PortalState.inboxBody(new JSONObject().put("body", JSONObject.NULL).put("message", "teks")));
        assertEquals("Belum ada data kuota.", DashboardRenderer.quotaSummary(new JSONObject()).message);
        // 1536 / 1024 = 1.5, so sizes use 1024 steps.
        assertEquals("1.5 KB", DashboardRenderer.bytes(1536));
    }

    @Test public void theStoreFiltersCategoriesAndProductsAndReadsAvailability() throws Exception {
        JSONArray categories = new JSONArray().put(new JSONObject().put("id", "pulsa")).put(new JSONObject().put("id", "x").put("label", "Hiburan"));
        // The query is trimmed and matched against the label without regard to case.
        assertEquals(1, StoreRenderer.filterCategories(categories, " HIB ").length());
        JSONArray products = new JSONArray().put(new JSONObject().put("sid", "ML86").put("catatan", "Isi ID pemain"));
        // Product search also looks in the note field.
        assertEquals(1, StoreRenderer.filterProducts(products, "pemain").length());
        assertEquals(0, StoreRenderer.filterProducts(products, "pulsa").length());
        assertEquals("Hiburan", StoreRenderer.categoryLabel(categories.getJSONObject(1)));
        // A null sell_price falls back to price, and thousands are separated by dots.
        assertEquals("Rp 5.000", StoreRenderer.price(new JSONObject().put("sell_price", JSONObject.NULL).put("price", 5000)));
        assertFalse(StoreRenderer.available(new JSONObject().put("buyer_product_status", false)));
        // Only an explicit false hides a product; an unrecognized value leaves it available.
        assertTrue(StoreRenderer.available(new JSONObject().put("buyer_product_status", "maybe")));
        assertEquals("Produk", StoreRenderer.productName(new JSONObject()));
    }

    /**
     * Renders the drawer for an empty profile and keeps only each item's destination, in order.
     */
    private static List<String> menu(boolean isolation, boolean invoices) {
        List<String> destinations = new ArrayList<>();
        for (DrawerMenu.MenuItem item : DrawerMenu.render(new JSONObject(), new PortalShell.MenuState(isolation, invoices))) {
            destinations.add(item.destination);
        }
        return destinations;
    }

    @Test public void theDrawerFollowsTheIsolationAndInvoiceFlags() {
        // Isolation puts "sortir" after "plans" and drops "invoices", while the invoice flag adds
        // "invoices" before "pay".
        assertEquals(List.of("home", "wifi", "plans", "sortir", "pulsa", "inbox", "profile", "pay", "password", "support", "logout"),
                menu(true, false));
        assertEquals(List.of("home", "wifi", "plans", "pulsa", "inbox", "profile", "invoices", "pay", "password", "support", "logout"),
                menu(false, true));
        // A negative unread count given to the four-argument state is clamped to zero.
        assertEquals(0, new PortalShell.MenuState(false, false, true, -4).unreadCount);
    }

    @Test public void updatesNeedAPortalApkLinkAHashAndANewerVersion() throws Exception {
        String hash = "AB".repeat(32);
        // The version name is trimmed, and an uppercase host in the link is still accepted.
        JSONObject manifest = new JSONObject().put("versionCode", 231).put("versionName", " 0.2.31 ")
                .put("apkUrl", "https://PORTAL.provider.example/static/downloads/wifiku.apk").put("sha256", hash);
        UpdateInfo update = UpdateInfo.parse(manifest);
        assertEquals("0.2.31", update.versionName);
        PackageInfo installed = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("net.zenrinor.portal", 0);
        assertTrue(update.newerThan(installed));
        // An equal versionCode is not newer. This put changes the shared manifest, so the copies
        // below carry the installed version while testing only the link and hash.
        assertFalse(UpdateInfo.parse(manifest.put("versionCode", installed.versionCode)).newerThan(installed));
        assertEquals("Info update belum valid.", message(() -> UpdateInfo.parse(copy(manifest, "apkUrl", "https://evil.example/static/downloads/wifiku.apk"))));
        // The right host with a path outside /static/downloads fails with the link message, not
        // the info message.
        assertEquals("Link update belum valid.", message(() -> UpdateInfo.parse(copy(manifest, "apkUrl", "https://portal.provider.example/static/wifiku.apk"))));
        assertEquals("Hash update belum valid.", message(() -> UpdateInfo.parse(copy(manifest, "sha256", "abc"))));
        assertEquals("/static/downloads/wifiku-release-version.json", PortalApi.updateManifestPath());
    }

    private static JSONObject copy(JSONObject source, String key, String value) {
        try {
            // Round-trips through text so the shared manifest is not changed by the put.
            return new JSONObject(source.toString()).put(key, value);
        } catch (Exception e) {
            // Wrapped unchecked so that copy can be called inside the Runnable passed to message.
            throw new IllegalStateException(e);
        }
    }

    @Test public void navigationAcceptsOnlyThePortalAndKnownExternalSchemes() {
        // An uppercase host and the default port 443 written out are both accepted as the portal.
        assertTrue(NavigationPolicy.isPortal("https://PORTAL.provider.example:443/api/me"));
        assertTrue(NavigationPolicy.isPortal(NavigationPolicy.HOME));
        // Plain http, another port, user info, a longer host and non-URL text are all refused.
        for (String url : new String[]{"http://portal.provider.example/", "https://portal.provider.example:8443/",
                "https://user@portal.provider.example/", "https://portal.provider.example.evil/", "not a url"}) {
            assertFalse(url, NavigationPolicy.isPortal(url));
        }
        assertTrue(NavigationPolicy.isExternal("https://wa.me/62812"));
        assertTrue(NavigationPolicy.isExternal("tel:0812"));
        // Only the listed schemes open externally; a javascript link and a link without a scheme
        // are refused.
        assertFalse(NavigationPolicy.isExternal("javascript:alert(1)"));
        assertFalse(NavigationPolicy.isExternal("wa.me/62812"));
    }

    @Test public void pushCategoriesResolveToTheirChannels() {
        // Categories are trimmed and matched without regard to case, and null falls back to the
        // general channel.
        assertEquals(NotificationChannels.BILLING, NotificationChannels.resolve(" INVOICE "));
        assertEquals(NotificationChannels.SERVICE, NotificationChannels.resolve("isolation"));
        assertEquals(NotificationChannels.SUPPORT, NotificationChannels.resolve("ticket"));
        assertEquals(NotificationChannels.GENERAL, NotificationChannels.resolve(null));
    }

    @Test public void displayFormatsReadDatesInJakartaTime() {
        // 17:30 UTC on 31 Dec is 00:30 on 1 Jan in Jakarta (UTC+7), while a plain date on the next
        // line is not shifted.
        assertEquals("01 Jan 2027", DisplayFormat.date("2026-12-31T17:30:00Z"));
        assertEquals("10 Jan 2027", DisplayFormat.date("2027-01-10"));
        assertEquals("Rp 222.000", DisplayFormat.money("222000"));
    }
}
