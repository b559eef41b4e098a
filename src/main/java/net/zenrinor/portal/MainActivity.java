/*
 * Runs the customer portal. It checks or creates a session, then builds each screen in code (home,
 * WiFi/ONT, bill payment, digital store, inbox, profile) from JSON that PortalApi fetches on one
 * background thread and renders on the UI thread. Every screen change increments the shared
 * generation counter. Each request keeps the value it started with, so stale() can drop late
 * results for a screen the user has left. Store payments keep extra state (receipt, purchase id, a
 * tag array on page) that handler timers poll, which onStop pauses and onStart resumes.
 */
package net.zenrinor.portal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Colours are copied from PortalTheme so the render helpers can use short names. ORANGE is
     * local and is used only for the incomplete-profile warning.
     */
    private static final int INK = PortalTheme.INK, MUTED = PortalTheme.MUTED, TEAL = PortalTheme.TEAL, BG = PortalTheme.BG, ORANGE = Color.rgb(255, 145, 36);
    private static final String[] TABS = PortalShell.TABS;

    private PortalApi api;
    /**
     * A single-thread executor runs every network call one at a time in submission order, so a
     * slow request delays all later ones, including store polls and image loads. onDestroy stops
     * it with shutdownNow.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private LinearLayout root, page;
    private TextView heading;
    /**
     * Screen counter that rises whenever a method replaces the page. Background work compares the
     * copy it captured against it, through stale(), before touching any view.
     */
    private int generation;
    /**
     * Index of the current tab (0 home … 4 profile). Refresh, back navigation and the failure
     * retry use it when no reloadAction is set.
     */
    private int selected;
    /**
     * Cached customer JSON from login or /api/me. Later screens merge billing, PPPoE accounts, the
     * unread count and profile fields into this same object, and the menu state is derived from
     * it.
     */
    private JSONObject customer = new JSONObject();

    /**
     * Main-thread handler shared by the store payment poller, the countdown clock and the
     * phone-number debounce, so each removeCallbacks call must name the exact runnable.
     */
    private final Handler storeTimer = new Handler(Looper.getMainLooper());
    /**
     * True while a store checkout request is running. createPpoBCheckout returns at once while it
     * is set, which blocks a double tap.
     */
    private boolean storeBusy;
    /**
     * Gate for both store timers. Each callback checks it first, so clearing it stops further work
     * even when a post is already queued.
     */
    private boolean storePolling;
    private JSONObject storeCatalog;
    /**
     * Purchase being polled. pollStoreStatus does nothing while this is zero or negative.
     */
    private long storePurchaseId;
    /**
     * Last checkout or status response. onStart resumes polling only when this is set and the
     * payment tag array is still on page.
     */
    private JSONObject storeReceipt;
    private PortalShell.ViewState shellView;
    private PortalShell.MenuState menuState;
    private boolean signedIn;
    /**
     * What refresh and "Coba lagi" rerun. shell() sets it to reopen the tab. Sub-screens such as
     * invoices, the inbox, a single message or the store home overwrite it, so a retry returns to
     * that sub-screen.
     */
    private Runnable reloadAction;
    /**
     * Scheduled non-forced status check. pollStoreStatus reschedules it itself after every answer.
     */
    private final Runnable storePoller = () -> pollStoreStatus(false);
    /**
     * Ticks once a second while polling and redraws the countdown from the tag array that
     * renderPpoBQris puts on page: index 1 is the countdown TextView and index 2 the expiry in
     * epoch milliseconds. It reposts itself after every tick and stops only when storePolling is
     * false, page is null, or pauseStorePolling removes it.
     */
    private final Runnable storeClock = new Runnable() {
        @Override public void run() {
            if (!storePolling || page == null) return;
            Object tag = page.getTag();
            if (tag instanceof Object[] && ((Object[]) tag).length > 1
                    && ((Object[]) tag)[1] instanceof TextView && ((Object[]) tag).length > 2
                    && ((Object[]) tag)[2] instanceof Long) {
                updateStoreCountdown((TextView) ((Object[]) tag)[1], (Long) ((Object[]) tag)[2]);
            }
            storeTimer.postDelayed(this, 1000);
        }
    };

    /**
     * Creates the API client, notification channels and push token before reading the launch
     * intent's notification extras, so a tapped notification can be opened once the session is
     * confirmed. On API 33+ the system back callback goes to back(), the same path as
     * onBackPressed.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = new PortalApi(getApplicationContext());
        NotificationChannels.ensure(this);
        PushTokenStore.refresh(this);
        captureNotificationIntent(getIntent());
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        checkSession();
    }

    /**
     * With no stored session, goes straight to login. Otherwise it shows a placeholder page and
     * asks /api/me. An authenticated reply stores the customer and opens the home tab. An
     * unauthenticated reply clears the session and shows login. An error offers a retry or sign-in
     * with another account.
     */
    private void checkSession() {
        if (!api.hasSession()) { login(null); return; }
        createRoot();
        page = scrollPage(root);
        title(page, "Menghubungkan akun…", 24);
        note(page, "Memeriksa sesi portal pelanggan.");
        // Pre-incrementing makes any earlier request stale. This check's own result is dropped if
        // the user moves on before it returns.
        final int token = ++generation;
        requests.execute(() -> {
            try {
                JSONObject response = api.get("/api/me");
                runOnUiThread(() -> {
                    if (stale(token)) return;
                    if (response.optBoolean("authenticated")) {
                        customer = object(response, "customer");
                        // Lets the first dashboard render jump straight to the isolation screen
                        // when billing reports isolation. dashboard() clears the flag, so the jump
                        // happens once per sign-in.
                        initialPortalRoute = true;
                        shell(0);
                        // Push registration runs after the shell is drawn. syncPushToken returns
                        // early when PushTokenStore reports nothing to sync.
                        syncPushToken();
                    } else {
                        // The server no longer accepts this session, so the local copy is dropped
                        // before showing the sign-in form.
                        api.clearSession();
                        login(null);
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (stale(token)) return;
                    page.removeAllViews();
                    title(page, "Belum terhubung", 24);
                    note(page, error(ex));
                    button(page, "Coba lagi", v -> checkSession(), true);
                    button(page, "Masuk dengan akun lain", v -> { api.clearSession(); login(null); }, false);
                });
            }
        });
    }

    /**
     * Builds the sign-in screen from scratch. Incrementing generation first invalidates every
     * request from the signed-in screens, so none of their callbacks can draw over this page. A
     * non-null message is shown in the status line, for example the session-expired notice from
     * failure().
     */
    private void login(String message) {
        signedIn = false;
        generation++;
        createRoot();
        page = scrollPage(root);

        LinearLayout mark = column();
        mark.setGravity(Gravity.CENTER);
        mark.setPadding(0, dp(14), 0, dp(12));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.portal_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Layanan Portal Pelanggan");
        mark.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
        page.addView(mark);
        title(page, "Selamat datang", 28);
        note(page, "Masuk untuk melihat layanan dan tagihan internet Anda.");

        gap(page, 20);
        LinearLayout form = card(page);
        label(form, "Kode pelanggan");
        EditText code = field(form, "Masukkan kode pelanggan", InputType.TYPE_CLASS_TEXT);
        code.setId(R.id.login_code);
        code.setSingleLine(true);
        code.setAutofillHints("username");
        code.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Rewrites the field with the normalized code and moves the cursor to the end. setText
            // re-enters this watcher, and the loop stops on the second pass only because
            // normalizing an already normalized code must return it unchanged.
            @Override public void afterTextChanged(Editable s) {
                String normalized = PortalState.normalizeCustomerCode(s.toString());
                if (!normalized.equals(s.toString())) { code.setText(normalized); code.setSelection(code.length()); }
            }
        });
        gap(form, 12);
        label(form, "Password");
        EditText password = field(form, "Masukkan password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setId(R.id.login_password);
        // Keeping the password out of saved instance state means it is not restored after a
        // configuration change.
        password.setSaveEnabled(false);
        password.setAutofillHints("password");
        CheckBox showPassword = new CheckBox(this);
        showPassword.setText("Tampilkan password");
        showPassword.setTextSize(13);
        showPassword.setTextColor(MUTED);
        form.addView(showPassword);
        showPassword.setChecked(false);
        // Swapping the transformation method resets the cursor, so the selection is moved back to
        // the end.
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            password.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
        });
        TextView error = text(form, message == null ? "" : message, 14, MUTED);
        error.setId(R.id.connection_status);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button login = button(form, "Masuk", null, true);
        login.setId(R.id.login_submit);
        login.setOnClickListener(v -> {
            // The code is normalized again at submit with the same rule as the watcher. Nothing is
            // sent while either value is empty.
            String value = PortalState.normalizeCustomerCode(code.getText().toString());
            String pass = password.getText().toString();
            if (value.isEmpty() || pass.isEmpty()) {
                error.setText("Isi kode pelanggan dan password terlebih dahulu.");
                return;
            }
            ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(password.getWindowToken(), 0);
            // Disabling the button blocks duplicate submits. It is re-enabled only on failure,
            // because success replaces the whole screen.
            login.setEnabled(false);
            login.setText("Menghubungkan…");
            error.setText("");
            final int token = ++generation;
            requests.execute(() -> {
                try {
                    JSONObject body = new JSONObject().put("customer_code", value).put("password", pass);
                    JSONObject response = api.post("/api/login", body);
                    body.remove("password");
                    runOnUiThread(() -> {
                        if (stale(token)) return;
                        // The password field is cleared only on success. After a failure the typed
                        // value stays so the user can retry.
                        password.setText("");
                        customer = object(response, "customer");
                        initialPortalRoute = true;
                        shell(0);
                        syncPushToken();
                    });
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        if (stale(token)) return;
                        login.setEnabled(true);
                        login.setText("Masuk");
                        // error() shows the server's message for API errors and one generic
                        // connection text for everything else.
                        error.setText(error(ex));
                    });
                }
            });
        });

        // The connectivity probe reads the current generation without incrementing it, so it does
        // not cancel a login in flight. A later login or screen change still drops its result.
        button(page, "Periksa koneksi portal", v -> {
            error.setText("Memeriksa koneksi…");
            final int token = generation;
            requests.execute(() -> {
                try { api.get("/api/health"); runOnUiThread(() -> {
                    if (!stale(token)) error.setText("Portal terhubung. Silakan masuk dengan akun Anda.");
                }); }
                catch (Exception ex) { runOnUiThread(() -> { if (!stale(token)) error.setText(error(ex)); }); }
            });
        }, false);
        // Registration returns through request code 703. onActivityResult copies the returned code
        // and default password into this form.
        if (PortalFeatureFlags.registrationEnabled()) {
            button(page, "Daftar pelanggan baru",
                    v -> startActivityForResult(new Intent(this, RegistrationActivity.class), 703), false);
        }
        TextView forgot = text(page, "Lupa password? Hubungi admin", 14, TEAL);
        forgot.setGravity(Gravity.CENTER);
        // Looks up the support number for the typed code. contactAdminForCode rejects an empty
        // code before sending any request.
        forgot.setOnClickListener(v -> contactAdminForCode(code.getText().toString()));

        gap(page, 22);
        text(page, "PORTAL © 2026 EXAMPLE NET", 12, MUTED).setGravity(Gravity.CENTER);
        // checkForUpdate runs at most once per activity instance, so calling it from both login
        // and shell is harmless.
        checkForUpdate();
    }

    /**
     * Rebuilds the signed-in frame through PortalShell for tab index and loads that tab's data.
     * Pending notification targets come first: a message id opens that message, otherwise an inbox
     * flag opens the inbox. In either case this call skips the normal tab load, the update check
     * and the notification prompt. Tab 2 fetches the current bill and launches QrisActivity
     * instead of drawing a page.
     */
    private void shell(int index) {
        signedIn = true;
        selected = index;
        generation++;
        PortalShell.Listener listener = shellListener();
        menuState = currentMenuState();
        // The returned view state holds root, page, heading and drawerHost. All later render
        // methods draw into page.
        shellView = PortalShell.render(this, listener, index, customer, menuState);
        root = shellView.root; page = shellView.page;
        page.setId(R.id.page_content);
        heading = shellView.heading;
        if (pendingNotificationMessageId > 0) {
            long messageId = pendingNotificationMessageId;
            pendingNotificationMessageId = 0;
            pendingNotificationInbox = false;
            readMessage(messageId);
            return;
        }
        if (pendingNotificationInbox) {
            pendingNotificationInbox = false;
            openInbox();
            return;
        }
        reloadAction = () -> shell(index);
        loading();
        checkForUpdate();
        // Delayed 500 ms after the frame is built. A stored flag limits the prompt to one
        // appearance per install.
        root.postDelayed(this::maybeRequestNotificationPermission, 500);
        switch (index) {
            case 0: fetch(() -> api.get("/api/dashboard"), this::dashboard); break;
            // The WiFi tab reads /api/devices and renders through wifiOrPlans.
            case 1: fetch(() -> api.get("/api/devices"), this::wifiOrPlans); break;
            case 2: fetch(() -> api.get("/api/pay-bill"), this::openQris); break;
            // The store catalogue goes through getLenient. store() then shows the catalogue's own
            // error text when ok is not true.
            case 3: fetch(() -> api.getLenient("/api/netflazz/catalog"), this::store); break;
            case 4: fetch(() -> api.get("/api/profile"), this::profile); break;
        }
    }

    /**
     * Each call builds a new listener. Destinations go through navigate(). Refresh reruns
     * reloadAction, or reopens the selected tab when none is set.
     */
    private PortalShell.Listener shellListener() {
        return new PortalShell.Listener() {
            @Override public void onDestination(String action) { navigate(action); }
            @Override public void onRefresh() {
                if (reloadAction != null) reloadAction.run(); else shell(selected);
            }
        };
    }

    /**
     * Maps PortalShell action names to screens. Home, WiFi, store and profile reopen a tab through
     * shell(). The other actions only replace the page under the current frame;
     * openQrisFromLatestBill also sets selected to 2. Unknown actions are ignored, and logout asks
     * for confirmation first.
     */
    private void navigate(String action) {
        switch (action) {
            case "home": shell(0); break;
            case "wifi": shell(1); break;
            case "pay": openQrisFromLatestBill(); break;
            case "inbox": openInbox(); break;
            case "profile": shell(4); break;
            case "pulsa": shell(3); break;
            case "plans": servicePlanTab(); break;
            case "sortir": isolatedView(); break;
            case "invoices": invoices(0); break;
            case "password": changePasswordDialog(); break;
            case "support": contactAdmin(); break;
            case "logout":
                new AlertDialog.Builder(this)
                        .setTitle("Keluar dari akun?")
                        .setMessage("Anda dapat masuk kembali menggunakan kode pelanggan dan password.")
                        .setNegativeButton("Batal", null)
                        .setPositiveButton("Keluar", (d, w) -> logout())
                        .show();
                break;
        }
    }

    /**
     * Returns null when there is no cached customer or no billing object.
     * PortalState.showIsolation and isPaid receive that null as is.
     */
    private JSONObject customerBilling() {
        return customer == null ? null : customer.optJSONObject("billing");
    }

    private boolean isIsolated() { return PortalState.showIsolation(customerBilling()); }
    /**
     * True only when payment_status equals "paid", ignoring case. A missing billing object counts
     * as unpaid.
     */
    private boolean isPaid() {
        JSONObject billing = customerBilling();
        return billing != null && "paid".equalsIgnoreCase(billing.optString("payment_status"));
    }

    /**
     * The unread count is clamped at zero, so a negative server value never becomes a badge.
     */
    private PortalShell.MenuState currentMenuState() {
        JSONArray accounts = customer == null ? null : customer.optJSONArray("pppoeAccounts");
        return new PortalShell.MenuState(isIsolated(), isPaid(), PortalState.hasOnt(accounts),
                customer == null ? 0 : Math.max(0, customer.optInt("unread_messages", 0)));
    }

    /**
     * Writes fresh billing, accounts and unread count into the cached customer; a null argument
     * keeps the old value. It then copies the recomputed flags into the existing menuState object
     * rather than replacing it, and asks PortalShell to redraw the frame around the current page.
     * A JSONException from put is ignored and can leave the cache partly updated.
     */
    private void updateChromeState(JSONObject billing, JSONArray accounts, JSONObject customerSource) {
        if (customer == null) customer = new JSONObject();
        try {
            if (billing != null) customer.put("billing", billing);
            if (accounts != null) customer.put("pppoeAccounts", accounts);
            if (customerSource != null && customerSource.has("unread_messages")) {
                customer.put("unread_messages", customerSource.optInt("unread_messages", 0));
            }
        } catch (JSONException ignored) {
        }
        if (menuState == null) menuState = currentMenuState();
        PortalShell.MenuState refreshed = currentMenuState();
        menuState.showIsolation = refreshed.showIsolation;
        menuState.showInvoices = refreshed.showInvoices;
        menuState.hasOnt = refreshed.hasOnt;
        menuState.unreadCount = refreshed.unreadCount;
        PortalShell.refresh(this, shellView, customer, shellListener(), selected);
    }

    /**
     * Stores the count, clamped at zero. The frame is redrawn only once menuState exists, that is
     * after the first shell() call.
     */
    private void updateUnread(int count) {
        if (customer == null) customer = new JSONObject();
        try { customer.put("unread_messages", Math.max(0, count)); } catch (JSONException ignored) { }
        if (menuState != null) {
            menuState.unreadCount = Math.max(0, count);
            PortalShell.refresh(this, shellView, customer, shellListener(), selected);
        }
    }

    /**
     * Keeps the current tab index and the existing reloadAction, so a refresh from here reruns
     * whatever screen set reloadAction last.
     */
    private void servicePlanTab() {
        if (heading != null) heading.setText("Service Plan");
        loading();
        fetch(() -> api.get("/api/service-plans"), this::servicePlans);
    }

    /**
     * Reloads the dashboard to get current billing and updates the frame. When the service is no
     * longer isolated it falls back to the home tab; otherwise it shows the bill, a QRIS pay
     * button and the reactivation steps.
     */
    private void isolatedView() {
        if (heading != null) heading.setText("Layanan Diisolir");
        loading();
        fetch(() -> api.get("/api/dashboard"), dashboard -> {
            JSONObject billing = object(dashboard, "billingInfo");
            updateChromeState(billing, dashboard.optJSONArray("pppoeAccounts"), object(dashboard, "customer"));
            // shell(0) cannot bounce back here, because initialPortalRoute is set only by login
            // and checkSession.
            if (!PortalState.showIsolation(billing)) { shell(0); return; }
            page.removeAllViews();
            title(page, "Layanan Internet Diisolir", 23);
            // value() gives "—" for a missing reason, and isolirReason maps that to its generic
            // default text.
            String reason = isolirReason(value(billing, "isolation_reason"));
            note(page, "Koneksi internet Anda saat ini terisolir. " + reason + ".");

            LinearLayout card = card(page);
            title(card, "Tagihan", 18);
            row(card, "Paket", value(billing, "service_name"));
            row(card, "Username", value(billing, "username"));
            row(card, "Total", money(billing, "total_amount"));
            row(card, "Jatuh tempo", DisplayFormat.date(value(billing, "next_billing_date")));
            button(card, "Bayar tagihan QRIS", v -> openQrisFromLatestBill(), true);

            LinearLayout steps = card(page);
            title(steps, "Cara mengaktifkan kembali", 18);
            row(steps, "1", "Bayar tagihan melalui QRIS.");
            row(steps, "2", "Simpan bukti pembayaran jika diminta admin.");
            row(steps, "3", "Layanan aktif kembali setelah pembayaran terverifikasi.");
            button(steps, "Hubungi Admin", v -> contactAdmin(), false);
        });
    }

    private void openInbox() {
        if (heading != null) heading.setText("Inbox");
        loading();
        fetch(() -> api.get("/api/inbox"), this::inbox);
    }

    /**
     * Renders home from /api/dashboard: hero card, service summary, current bill, quota (loaded
     * separately), internet accounts and recent payments. Frame state is updated first, so the
     * menu matches the new billing even when the isolation redirect below returns early.
     */
    private void dashboard(JSONObject data) {
        page.removeAllViews();
        JSONObject info = object(data, "customer"), billing = object(data, "billingInfo");
        JSONArray accounts = data.optJSONArray("pppoeAccounts");
        updateChromeState(billing, accounts, info);
        if (initialPortalRoute) {
            initialPortalRoute = false;
            if (PortalState.showIsolation(billing)) { isolatedView(); return; }
        }
        // BillingRenderer supplies the label, the colour and the available/payable flags that
        // choose between the pay and invoice buttons below.
        BillingRenderer.BillingState bill = BillingRenderer.state(billing);

        LinearLayout hero = card(page);
        hero.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{TEAL, Color.rgb(2, 74, 97)}));
        TextView badge = text(hero, "WIFIKU  •  PORTAL PELANGGAN", 11, Color.rgb(190, 239, 244));
        badge.setLetterSpacing(0.12f);
        text(hero, "Halo, Kak", 14, Color.WHITE);
        text(hero, value(info, "full_name"), 25, Color.WHITE).setTypeface(null, Typeface.BOLD);
        String company = value(data, "companyName");
        // Hero line priority: isolation first, then a payable unpaid bill, then the welcome text.
        // The status chip colour follows the same order: danger, warning, success.
        text(hero, PortalState.showIsolation(billing)
                        ? "Layanan terisolir. Bayar tagihan untuk mengaktifkan kembali."
                        : bill.payable ? "Tagihan bulan ini belum dibayar."
                        : "Selamat Datang di Portal Pelanggan",
                13, Color.rgb(200, 235, 241));
        text(hero, company, 18, Color.WHITE);
        TextView status = text(hero, bill.label.toUpperCase(Locale.ROOT), 11, Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setTypeface(null, Typeface.BOLD);
        status.setPadding(dp(12), dp(5), dp(12), dp(5));
        status.setBackground(round(PortalState.showIsolation(billing)
                ? PortalTheme.DANGER : bill.payable ? PortalTheme.WARNING : PortalTheme.SUCCESS, 12));
        LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chip.setMargins(0, dp(10), 0, 0);
        status.setLayoutParams(chip);

        // Counts accounts whose is_active reads as "true" or "1" through flag().
        int active = 0;
        if (accounts != null) for (int i = 0; i < accounts.length(); i++) {
            if (flag(accounts.optJSONObject(i), "is_active")) active++;
        }
        LinearLayout summary = card(page);
        title(summary, "Ringkasan layanan", 19);
        row(summary, "Akun Aktif", String.valueOf(active));
        row(summary, "Status Tagihan", bill.label);

        // The bill card appears only when BillingRenderer reports billing as available. The pay
        // button replaces the invoice button when the bill is payable.
        if (bill.available) {
            LinearLayout current = card(page);
            current.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            title(current, "Tagihan Bulan Ini", 18);
            text(current, bill.label, 13, bill.color);
            row(current, "Paket", value(billing, "service_name"));
            row(current, "Username", value(billing, "username"));
            row(current, "Total", money(billing, "total_amount"));
            row(current, "Jatuh Tempo", DisplayFormat.date(value(billing, "next_billing_date")));
            if (bill.payable) button(current, "Bayar Sekarang", v -> openQrisFromLatestBill(), true);
            else button(current, "Lihat Invoice", v -> invoices(0), true);
        }

        LinearLayout quotaCard = card(page);
        title(quotaCard, "Quota Terpakai", 18);
        note(quotaCard, "Memuat kuota...");
        // loadQuota fills this card in the background and replaces the placeholder note.
        loadQuota(quotaCard);

        LinearLayout connectionCard = card(page);
        title(connectionCard, "Akun Internet", 18);
        if (accounts == null || accounts.length() == 0) note(connectionCard, "Belum ada akun.");
        else for (int i = 0; i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            if (item == null) continue;
            row(connectionCard, value(item, "username"), value(item, "service_plan_name"));
            row(connectionCard, "Status", flag(item, "is_active") ? "Aktif" : "Nonaktif");
        }

        JSONArray history = data.optJSONArray("recentBillPayments");
        if (history != null && history.length() > 0) {
            title(page, "Riwayat Pembayaran", 19);
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item == null) continue;
                LinearLayout entry = card(page);
                label(entry, item.optString("payment_channel", item.optString("payment_method", "Pembayaran")));
                // isNull is true for a missing key as well as JSON null, so either case falls back
                // to the amount field.
                text(entry, money(item, item.isNull("total_amount") ? "amount" : "total_amount"), 22, TEAL);
                row(entry, "Status", status(value(item, "status")));
                // Shows paid_at, or created_at when paid_at is missing, null or empty.
                note(entry, DisplayFormat.date(value(item, textValue(item, "paid_at").isEmpty() ? "created_at" : "paid_at")));
            }
        }
    }

    private boolean initialPortalRoute;

    /**
     * Message id carried by a tapped notification, held until a signed-in shell can open it. Zero
     * means none.
     */
    private long pendingNotificationMessageId;
    /**
     * Set when a notification asks for the inbox. A pending message id takes priority over it.
     */
    private boolean pendingNotificationInbox;

    /**
     * Reads the message id as a long extra first and falls back to parsing a string extra, so both
     * forms work. A missing or unparsable value becomes zero and leaves any earlier pending id in
     * place. The destination "inbox" matches after trimming, ignoring case.
     */
    private void captureNotificationIntent(Intent intent) {
        if (intent == null) return;
        long id = intent.getLongExtra(WifiKuMessagingService.EXTRA_MESSAGE_ID, 0);
        if (id <= 0) try { id = Long.parseLong(intent.getStringExtra(WifiKuMessagingService.EXTRA_MESSAGE_ID)); }
        catch (Exception ignored) { id = 0; }
        if (id > 0) pendingNotificationMessageId = id;
        String destination = intent.getStringExtra(WifiKuMessagingService.EXTRA_DESTINATION);
        if (destination != null && destination.trim().equalsIgnoreCase("inbox")) pendingNotificationInbox = true;
    }

    /**
     * In a running activity the target opens at once when signed in. Otherwise the pending fields
     * wait until shell() runs after login.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        captureNotificationIntent(intent);
        if (signedIn && pendingNotificationMessageId > 0) {
            long messageId = pendingNotificationMessageId;
            pendingNotificationMessageId = 0;
            pendingNotificationInbox = false;
            readMessage(messageId);
        } else if (signedIn && pendingNotificationInbox) {
            pendingNotificationInbox = false;
            openInbox();
        }
    }

    /**
     * Returns below API 33, where no runtime prompt exists, or when permission is already granted.
     * The flag is written before the dialog shows, so the explanation appears at most once even if
     * dismissed. The system prompt uses request code 706.
     */
    private void maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences("wifiku_push", MODE_PRIVATE);
        if (prefs.getBoolean("permission_education_shown", false) || isFinishing() || isDestroyed()) return;
        prefs.edit().putBoolean("permission_education_shown", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Aktifkan notifikasi WifiKu")
                .setMessage("Terima pemberitahuan tagihan, pembayaran, status layanan, dan pesan bantuan langsung di HP Anda.")
                .setNegativeButton("Nanti", null)
                .setPositiveButton("Aktifkan", (d, w) -> requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 706))
                .show();
    }

    /**
     * Reuses the dashboard's generation instead of taking a new one, so its result is dropped only
     * when the user leaves the dashboard. A non-empty summary.message replaces the period, total
     * and hours rows. Any exception shows a fixed "not available" note.
     */
    private void loadQuota(LinearLayout target) {
        final int token = generation;
        requests.execute(() -> {
            try {
                JSONObject quota = api.get("/api/quota-usage");
                DashboardRenderer.QuotaSummary summary = DashboardRenderer.quotaSummary(quota);
                runOnUiThread(() -> {
                    if (stale(token)) return;
                    target.removeAllViews();
                    title(target, "Quota Terpakai", 18);
                    if (!summary.message.isEmpty()) {
                        note(target, summary.message);
                        return;
                    }
                    row(target, "Periode", summary.period);
                    row(target, "Total", summary.total);
                    row(target, "Waktu terpakai", summary.sessionHours);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (stale(token)) return;
                    target.removeAllViews();
                    title(target, "Quota Terpakai", 18);
                    note(target, "Kuota belum tersedia.");
                });
            }
        });
    }

    /**
     * Bill screen, filed under tab index 1 and with its own reloadAction. It opens after
     * QrisActivity returns (request 501) and from the invoice list.
     */
    private void showBill() {
        selected = 1;
        reloadAction = this::showBill;
        if (heading != null)
            heading.setText("Tagihan");
        loading();
        fetch(() -> api.get("/api/pay-bill"), this::bill);
    }

    /**
     * Renders the /api/pay-bill response. Missing pu or billingStatus objects become empty JSON,
     * so their rows show "—". The QRIS button passes the whole response to QrisActivity as the
     * quote extra.
     */
    private void bill(JSONObject data) {
        page.removeAllViews();
        JSONObject pu = object(data, "pu"), billingStatus = object(data, "billingStatus");
        LinearLayout card = card(page);
        text(card, "TAGIHAN ANDA", 12, MUTED);
        TextView amount = text(card, money(data, "amount"), 34, TEAL);
        amount.setTypeface(null, Typeface.BOLD);
        row(card, "Status", value(billingStatus, "label"));
        row(card, "Paket", value(pu, "plan_name"));
        row(card, "Akun layanan", value(pu, "username"));
        row(card, "Periode", value(data, "periodMonths") + " bulan");
        note(page, "Informasi tagihan berasal dari portal pelanggan dan mengikuti akun layanan yang dipilih sistem.");
        button(page, "Riwayat invoice", v -> invoices(0), true);
        button(page, "Bayar dengan QRIS", v -> {
            Intent intent = new Intent(this, QrisActivity.class);
            intent.putExtra("quote", data.toString());
            startActivityForResult(intent, 501);
        }, true);
    }

    /**
     * Always fetches the bill again rather than reusing a cached quote, then launches QrisActivity
     * through openQris. loading() runs only when page exists.
     */
    private void openQrisFromLatestBill() {
        selected = 2;
        if (heading != null)
            heading.setText("Bayar");
        if (page != null)
            loading();
        fetch(() -> api.get("/api/pay-bill"), this::openQris);
    }

    private void openQris(JSONObject quote) {
        Intent intent = new Intent(this, QrisActivity.class);
        intent.putExtra("quote", quote.toString());
        startActivityForResult(intent, 501);
    }

    /**
     * Loads 20 invoices starting at offset. "Muat lagi" replaces the page with the next batch
     * instead of appending it, and a retry always restarts at offset 0. InvoiceRenderer uses the
     * pagination object and the row count to decide whether another batch exists and where it
     * starts.
     */
    private void invoices(int offset) {
        reloadAction = () -> invoices(0);
        heading.setText("Riwayat invoice");
        loading();
        fetch(() -> api.get("/api/invoices?limit=20&offset=" + offset), data -> {
            page.removeAllViews();
            JSONArray rows = data.optJSONArray("invoices");
            if (rows == null || rows.length() == 0) {
                empty("Belum ada invoice. Invoice akan muncul setelah pembayaran tagihan.");
            } else for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) continue;
                LinearLayout card = card(page);
                label(card, value(item, "invoice_number"));
                text(card, money(item, "total_amount"), 24, TEAL);
                row(card, "Periode", InvoiceRenderer.periodLabel(textValue(item, "year_month")));
                row(card, "Paket", value(item, "plan_name"));
                row(card, "Status", InvoiceRenderer.statusLabel(textValue(item, "status")));
                row(card, "Tanggal", DisplayFormat.date(value(item, "created_at")));
                if (!textValue(item, "payment_gateway").isEmpty())
                    row(card, "Gateway", value(item, "payment_gateway"));
                // An empty variant means the A4 PDF. "thermal" fetches printable HTML instead (see
                // downloadInvoice).
                button(card, "PDF A4", v -> downloadInvoice(item, ""), false);
                button(card, "Thermal", v -> downloadInvoice(item, "thermal"), false);
            }
            JSONObject pagination = data.optJSONObject("pagination");
            if (InvoiceRenderer.hasMore(pagination, rows == null ? 0 : rows.length()))
                button(page, "Muat lagi", v -> invoices(InvoiceRenderer.nextOffset(offset, rows == null ? 0 : rows.length())), true);
            button(page, "Muat ulang", v -> invoices(0), false);
            button(page, "Kembali ke tagihan", v -> showBill(), false);
        });
    }

    /**
     * Fetches the invoice bytes in the background, then opens the system save dialog
     * (ACTION_CREATE_DOCUMENT, request 602). The bytes and file name wait in fields because the
     * chosen destination arrives later in onActivityResult, which writes them and clears both. For
     * example, invoice number INV/7 as thermal gives a file name ending in INV-7-thermal.html.
     */
    private void downloadInvoice(JSONObject invoice, String variant) {
        String invoiceNumber = textValue(invoice, "invoice_number");
        if (invoiceNumber.isEmpty()) {
            Toast.makeText(this, "Nomor invoice belum tersedia.", Toast.LENGTH_LONG).show();
            return;
        }
        // A null or empty variant selects the PDF. Any other value goes to
        // InvoiceRenderer.printPath and is saved as UTF-8 HTML.
        boolean pdf = variant == null || variant.isEmpty();
        page.removeAllViews();
        title(page, "Menyiapkan invoice", 23);
        note(page, pdf ? "Membuat PDF A4 invoice…" : "Mengambil invoice thermal dari portal…");
        // The new generation lets this download replace any page load still in flight.
        final int token = ++generation;
        requests.execute(() -> {
            try {
                final byte[] bytes;
                final String fileName;
                final String mimeType;
                if (pdf) {
                    bytes = api.getPdf(InvoiceRenderer.pdfPath(invoice));
                    fileName = "WifiKu-Invoice-" + safeFileName(invoiceNumber) + ".pdf";
                    mimeType = "application/pdf";
                } else {
                    String html = api.getText(
                            InvoiceRenderer.printPath(invoice, variant),
                            "text/html"
                    );
                    bytes = html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    fileName = "WifiKu-Invoice-" + safeFileName(invoiceNumber) + "-"
                            + safeFileName(variant) + ".html";
                    mimeType = "text/html";
                }
                runOnUiThread(() -> {
                    if (stale(token)) return;
                    pendingInvoiceBytes = bytes;
                    pendingInvoiceFileName = fileName;
                    Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    picker.addCategory(Intent.CATEGORY_OPENABLE);
                    picker.setType(mimeType);
                    picker.putExtra(Intent.EXTRA_TITLE, fileName);
                    try {
                        startActivityForResult(picker, 602);
                    } catch (ActivityNotFoundException ex) {
                        // Without an app that handles ACTION_CREATE_DOCUMENT, the page is replaced
                        // by the failure screen with its retry button.
                        failure(new Exception("Pemilih file tidak tersedia di perangkat ini."));
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (!stale(token)) failure(ex);
                });
            }
        });
    }

    private void services(JSONObject data) {
        page.removeAllViews();
        note(page, "Semua layanan internet yang terhubung dengan akun Anda.");
        JSONArray accounts = data.optJSONArray("pppoeAccounts");
        if (accounts == null || accounts.length() == 0) {
            empty("Belum ada layanan internet terdaftar.");
        }
        else for (int i = 0; i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = card(page);
            label(card, value(item, "service_plan_name"));
            text(card, value(item, "username"), 14, MUTED);
            row(card, "Status akun", flag(item, "is_active") ? "Aktif" : "Tidak aktif");
            row(card, "Pembayaran", status(value(item, "payment_status")));
            row(card, "Download / upload", value(item, "download_speed") + " / " + value(item, "upload_speed"));
            row(card, "Jatuh tempo", DisplayFormat.date(value(item, "next_billing_ymd")));
            if (!item.isNull("ont_serial_number")) row(card, "Perangkat ONT", value(item, "ont_serial_number"));
        }
    }

    /**
     * Renders each device from /api/devices. With its genieacs block present it shows ONT status,
     * optics, every SSID with a masked password toggle and an Edit button, and the connected
     * clients. With no devices only the header card and an empty note appear.
     */
    private void wifiOrPlans(JSONObject devicePayload) {
        JSONArray devices = devicePayload.optJSONArray("devices");
        page.removeAllViews();
        if (heading != null) heading.setText("WiFi");

        LinearLayout card = card(page);
        title(card, "WiFi / ONT", 18);
        note(card, "Detail ONT & semua SSID (2.4 / 5 / 6 GHz)");
        if (devices == null || devices.length() == 0) {
            empty("Belum ada perangkat ONT");
            return;
        }

        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device == null) continue;
            LinearLayout item = card(page);
            label(item, value(device, "ont_serial_number"));
            row(item, "Username", value(device, "username"));
            row(item, "Paket", value(device, "service_plan_name"));
            if (!device.isNull("download_speed")) {
                row(item, "Kecepatan", value(device, "download_speed")
                        + " / " + value(device, "upload_speed"));
            }
            if (!device.isNull("assigned_ip")) row(item, "IP PPPoE", value(device, "assigned_ip"));

            JSONObject genieacs = device.optJSONObject("genieacs");
            // Online only when the genieacs block exists and its online value is true. A missing
            // block counts as offline.
            boolean online = genieacs != null && genieacs.optBoolean("online", false);
            row(item, "Status ONT", online ? "Online" : "Offline");
            if (genieacs != null) {
                row(item, "Model", value(genieacs, "productClass"));
                // value() returns "—" for missing data, so the unit is added only to real
                // readings.
                row(item, "RX Power", value(genieacs, "rxPower").equals("—") ? "—" : value(genieacs, "rxPower") + " dBm");
                row(item, "Suhu", value(genieacs, "temp").equals("—") ? "—" : value(genieacs, "temp") + " °C");
                row(item, "PON", value(genieacs, "pon"));
                row(item, "Uptime", value(genieacs, "uptime"));
                row(item, "Client", String.valueOf(WifiRenderer.connectedCount(genieacs)));
            } else {
                note(item, "Data GenieACS belum tersedia untuk ONT ini.");
            }

            JSONArray ssids = genieacs == null ? null : genieacs.optJSONArray("ssidList");
            gap(item, 8);
            label(item, "SSID (semua band)");
            if (ssids == null || ssids.length() == 0) {
                note(item, "Tidak ada SSID terdeteksi.");
            } else for (int j = 0; j < ssids.length(); j++) {
                JSONObject ssid = ssids.optJSONObject(j);
                if (ssid == null) continue;
                // WifiRenderer picks the WLAN index, with the 1-based list position as fallback.
                // The index goes to the edit dialog.
                int wlan = WifiRenderer.ssidIndex(ssid, j + 1);
                String name = textValue(ssid, "ssid");
                row(item, "SSID " + (textValue(ssid, "bandLabel").isEmpty() ? "WiFi" : textValue(ssid, "bandLabel")),
                        name.isEmpty() ? "(kosong)" : name);
                row(item, "Channel / security",
                        (textValue(ssid, "channel").isEmpty() ? "-" : textValue(ssid, "channel"))
                                + " / " + (textValue(ssid, "security").isEmpty() ? "-" : textValue(ssid, "security")));
                row(item, "Status / client",
                        (WifiRenderer.ssidEnabled(ssid) ? "Aktif" : "Nonaktif") + " / " + ssid.optInt("connected", 0));

                String password = textValue(ssid, "password");
                LinearLayout passwordRow = column();
                TextView passwordText = text(passwordRow, "Password: "
                        + (password.isEmpty() ? "—" : "••••••••"), 14, MUTED);
                if (!password.isEmpty()) {
                    Button toggle = button(passwordRow, "Tampilkan password", null, false);
                    toggle.setOnClickListener(v -> {
                        // The toggle's label holds the state. A label starting with "Sembunyikan"
                        // means the password is visible now, so this click hides it.
                        boolean visible = toggle.getText().toString().startsWith("Sembunyikan");
                        passwordText.setText("Password: " + (visible ? "••••••••" : password));
                        toggle.setText(visible ? "Tampilkan password" : "Sembunyikan password");
                    });
                }
                item.addView(passwordRow);

                button(item, "Edit", v -> wifiDialog(device, ssid, wlan), false);
            }

            if (genieacs != null) appendConnectedClients(item, genieacs);
        }
    }

    /**
     * Edit form for one SSID. The positive button is rewired in the show listener so that a
     * validation error keeps the dialog open; AlertDialog dismisses on any button click otherwise.
     * The password is sent only when typed, so leaving it empty changes just the name. On success
     * the device list reloads.
     */
    private void wifiDialog(JSONObject device, JSONObject ssid, int fallbackIndex) {
        String serial = value(device, "ont_serial_number");
        // The initial name prefers "name" over "ssid". The index prefers wlanIndex, then index,
        // then the caller's fallback.
        String currentName = ssid.optString("name", ssid.optString("ssid", ""));
        int wlanIndex = ssid.optInt("wlanIndex", ssid.optInt("index", fallbackIndex));

        LinearLayout form = column();
        form.setPadding(dp(18), dp(8), dp(18), 0);
        note(form, "Perubahan dikirim ke ONT melalui portal pelanggan. Pastikan pelanggan siap terhubung ulang ke WiFi baru.");
        label(form, "Nama WiFi / SSID");
        EditText name = field(form, "Contoh: WifiKu Rumah", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (!currentName.isEmpty()) name.setText(currentName);
        label(form, "Password WiFi baru");
        EditText password = field(form, "Kosongkan jika tidak diubah", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setSaveEnabled(false);
        TextView error = text(form, "", 13, MUTED);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Ubah WiFi")
                .setView(form)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String nextName = name.getText().toString().trim();
                String nextPassword = password.getText().toString();
                String validationError = WifiValidation.validate(
                        nextName, nextPassword, wlanIndex);
                if (validationError != null) {
                    error.setText(validationError);
                    return;
                }
                save.setEnabled(false);
                error.setText("Mengirim perubahan WiFi…");
                // A new generation also drops any page load still running underneath the dialog.
                final int token = ++generation;
                requests.execute(() -> {
                    try {
                        JSONObject body = new JSONObject().put("ssid", nextName).put("wlanIndex", wlanIndex);
                        if (!nextPassword.isEmpty()) body.put("password", nextPassword);
                        // The serial is encoded as a single path segment. A missing serial comes
                        // from value() as "—".
                        JSONObject response = api.post("/api/devices/" + Uri.encode(serial) + "/wifi", body);
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            password.setText("");
                            dialog.dismiss();
                            Toast.makeText(this,
                                    response.optString("message", "Perubahan WiFi dikirim ke perangkat."),
                                    Toast.LENGTH_LONG).show();
                            if (heading != null)
                                heading.setText("WiFi");
                            loading();
                            fetch(() -> api.get("/api/devices"), this::wifiOrPlans);
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            save.setEnabled(true);
                            error.setText(error(ex));
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * The header shows the full client count, but at most the first 20 rows are listed.
     */
    private void appendConnectedClients(LinearLayout card, JSONObject genieacs) {
        JSONArray clients = WifiRenderer.connectedClients(genieacs);
        if (clients.length() == 0) {
            gap(card, 8);
            label(card, "Perangkat terhubung");
            note(card, "Belum ada client terdeteksi di GenieACS (AssociatedDevice belum ter-collect).");
            return;
        }
        gap(card, 8);
        label(card, "Perangkat terhubung (" + clients.length() + ")");
        for (int i = 0; i < clients.length() && i < 20; i++) {
            JSONObject item = clients.optJSONObject(i);
            connectedClientRow(card, item, clientKind(item));
        }
    }

    private void connectedClientRow(LinearLayout card, JSONObject item, String kind) {
        if (item == null) return;
        String name = WifiRenderer.clientName(item), detail = WifiRenderer.clientDetail(item, kind);
        row(card, name + " · " + kind, detail.isEmpty() ? "—" : detail);
    }

    private static String clientKind(JSONObject item) {
        return WifiRenderer.clientKind(item);
    }

    /**
     * Lists the customer's accounts, then only the plans priced strictly above the highest current
     * account price. For example, accounts at 150000 and 200000 give a threshold of 200000: a plan
     * at 200000 is hidden and one at 250000 is shown. With no accounts the threshold is 0, so
     * every plan with a positive price appears.
     */
    private void servicePlans(JSONObject data) {
        page.removeAllViews();
        note(page, "Paket aktif dan opsi upgrade dari portal web.");
        JSONArray accounts = data.optJSONArray("pppoeAccounts");
        JSONArray servicePlans = data.optJSONArray("servicePlans");

        title(page, "Akun Internet Saya", 19);
        if (accounts == null || accounts.length() == 0) empty("Belum ada akun internet.");
        else for (int i = 0; i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = card(page);
            label(card, value(item, "service_plan_name"));
            note(card, value(item, "username"));
            row(card, "Status", ServicePlanRenderer.accountStatus(item).label);
            row(card, "Harga termasuk pajak", DisplayFormat.money(String.valueOf(
                    ServicePlanRenderer.accountAmount(item))));
            row(card, "Jatuh tempo", DisplayFormat.date(value(item, "next_billing_date")));
            row(card, "Download / upload", value(item, "download_speed") + " / " + value(item, "upload_speed"));
            row(card, "Kuota", quotaLabel(item));
            button(card, "Detail paket", v -> showPlanDetail(item), false);
            // Switch Plan is offered only when the account has a positive id for the switch-plan
            // endpoint.
            if (ServicePlanRenderer.accountId(item) > 0)
                button(card, "Switch Plan", v -> chooseUpgrade(item, servicePlans), false);
        }

        long currentAmount = 0;
        if (accounts != null) for (int i = 0; i < accounts.length(); i++)
            currentAmount = Math.max(currentAmount, ServicePlanRenderer.accountAmount(accounts.optJSONObject(i)));

        title(page, "Daftar Service Plan", 19);
        int shown = 0;
        if (servicePlans != null) for (int i = 0; i < servicePlans.length(); i++) {
            JSONObject paket = servicePlans.optJSONObject(i);
            if (paket == null || ServicePlanRenderer.sellingPrice(paket) <= currentAmount) continue;
            shown++;
            LinearLayout card = card(page);
            label(card, value(paket, "name"));
            text(card, DisplayFormat.money(String.valueOf(
                    ServicePlanRenderer.sellingPrice(paket))), 22, TEAL);
            row(card, "Download / upload", value(paket, "download_speed") + " / " + value(paket, "upload_speed"));
            row(card, "Kuota", quotaLabel(paket));
            button(card, "Detail paket", v -> showPlanDetail(paket), false);
        }
        if (shown == 0) empty(currentAmount > 0
                ? "Tidak ada paket di atas harga berlangganan saat ini."
                : "Tidak ada paket yang dapat ditampilkan.");
    }

    /**
     * Applies the same strictly-higher price filter, but against this account's own price. Labels
     * and ids are collected into arrays sized for the whole list and trimmed to count, so the
     * dialog's index points at the same plan in both. A null plan list gives zero-length arrays
     * and ends in the no-upgrade toast.
     */
    private void chooseUpgrade(JSONObject account, JSONArray servicePlans) {
        long currentAmount = ServicePlanRenderer.accountAmount(account);
        String[] labels = new String[servicePlans == null ? 0 : servicePlans.length()];
        long[] planIds = new long[labels.length];
        int count = 0;
        for (int i = 0; i < labels.length; i++) {
            JSONObject paket = servicePlans.optJSONObject(i);
            if (paket == null || ServicePlanRenderer.sellingPrice(paket) <= currentAmount) continue;
            labels[count] = value(paket, "name") + " — "
                    + DisplayFormat.money(String.valueOf(
                            ServicePlanRenderer.sellingPrice(paket)));
            planIds[count] = paket.optLong("id", 0);
            count++;
        }
        if (count == 0) {
            Toast.makeText(this, "Belum ada paket upgrade yang tersedia.", Toast.LENGTH_LONG).show();
            return;
        }
        String[] upgradeLabels = Arrays.copyOf(labels, count);
        long[] upgradeIds = Arrays.copyOf(planIds, count);
        // The confirmation name is the label text before " — ", so a plan name that itself
        // contains that separator is shown cut short.
        new AlertDialog.Builder(this)
                .setTitle("Pilih upgrade paket")
                .setItems(upgradeLabels, (dialog, which) ->
                        confirmSwitchPlan(ServicePlanRenderer.accountId(account),
                                upgradeIds[which], upgradeLabels[which].split(" — ")[0]))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Builds one bullet per line from ServicePlanRenderer, joined with newlines.
     */
    private void showPlanDetail(JSONObject paket) {
        List<String> lines = ServicePlanRenderer.detailLines(paket);
        StringBuilder message = new StringBuilder();
        for (String itemLine : lines) {
            if (message.length() > 0) message.append("\n");
            message.append("• ").append(itemLine);
        }
        new AlertDialog.Builder(this).setTitle("PAKET : " + value(paket, "name"))
                .setMessage(message.toString()).setPositiveButton("Tutup", null).show();
    }

    /**
     * A missing or empty quota_data_gb reads as unlimited or unavailable. Otherwise "100" becomes
     * "100 GB".
     */
    private static String quotaLabel(JSONObject source) {
        String gb = textValue(source, "quota_data_gb");
        return gb.isEmpty() ? "Tanpa batas / tidak tersedia" : gb + " GB";
    }

    private static long planAmount(JSONObject source) {
        return ServicePlanRenderer.sellingPrice(source);
    }

    /**
     * Matches lowercased reason codes. Anything else, including "—", gives the combined generic
     * reason.
     */
    private static String isolirReason(String value) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "unpaid": return "Tagihan belum dibayar";
            case "suspended": return "Layanan dinonaktifkan sementara";
            case "violation": return "Pelanggaran ketentuan layanan";
            case "manual": return "Isolir manual oleh admin";
            default: return "Tagihan belum dibayar atau layanan dinonaktifkan sementara";
        }
    }

    /**
     * Sends the switch request only after confirmation. The result page shows the server's message
     * and offers a way back to the plan list.
     */
    private void confirmSwitchPlan(long pppoeAccountId, long planId, String planName) {
        new AlertDialog.Builder(this)
                .setTitle("Switch Plan?")
                .setMessage("Ajukan perubahan paket ke " + planName + "?\n\n"
                        + "Perhatian:\n"
                        + "• User dapat dikeluarkan dari MikroTik jika sedang online.\n"
                        + "• Tagihan berikutnya mengikuti harga paket baru.\n"
                        + "• User perlu login atau reconnect ulang.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Ajukan", (dialog, which) -> {
                    loading();
                    fetch(() -> api.post("/api/pppoe/" + pppoeAccountId + "/switch-plan",
                            ServicePlanRenderer.switchPlanBody(planId)), response -> {
                        page.removeAllViews();
                        title(page, "Pengajuan terkirim", 23);
                        note(page, response.optString("message", "Permintaan switch plan sudah diproses."));
                        button(page, "Kembali ke Service Plan", v -> {
                            if (heading != null) heading.setText("Service Plan");
                            loading();
                            fetch(() -> api.get("/api/service-plans"), this::servicePlans);
                        }, true);
                    });
                })
                .show();
    }

    /**
     * Entry point for tab 3. Stops any running payment poll and keeps the catalogue. When ok is
     * not true it shows the catalogue's error; otherwise it loads recent orders leniently and
     * renders the store home.
     */
    private void store(JSONObject catalog) {
        stopStorePolling();
        storeCatalog = catalog;
        page.removeAllViews();
        if (!catalog.optBoolean("ok", false)) {
            title(page, "Toko belum aktif", 23);
            note(page, catalog.optString("error", "Layanan Toko Digital belum aktif."));
            button(page, "Hubungi Admin", v -> contactAdmin(), true);
            return;
        }
        fetch(() -> api.getLenient("/api/netflazz/orders"), orders -> renderStoreHome(catalog, orders));
    }

    /**
     * Sets reloadAction to fetch the catalogue again, then draws a searchable category grid and up
     * to 8 recent orders. Every keystroke rebuilds the grid from StoreRenderer.filterCategories.
     */
    private void renderStoreHome(JSONObject catalog, JSONObject orders) {
        stopStorePolling();
        reloadAction = () -> {
            loading();
            fetch(() -> api.getLenient("/api/netflazz/catalog"), this::store);
        };
        page.removeAllViews();
        title(page, "Toko Digital", 23);
        note(page, catalog.optInt("total", 0) + " produk siap dibeli melalui portal.");
        EditText search = field(page, "Cari pulsa, token, game…",
                InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);

        LinearLayout categories = new LinearLayout(this);
        categories.setOrientation(LinearLayout.VERTICAL);
        page.addView(categories, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Runnable paint = () -> {
            categories.removeAllViews();
            JSONArray items = StoreRenderer.filterCategories(catalog.optJSONArray("categories"),
                    search.getText().toString());
            if (items.length() == 0) {
                emptyIn(categories, "Tidak ada layanan.");
                return;
            }
            LinearLayout grid = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Five category tiles per row.
                if (i % 5 == 0) {
                    grid = new LinearLayout(this);
                    grid.setGravity(Gravity.TOP);
                    categories.addView(grid, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                StoreRenderer.CategoryMeta meta = StoreRenderer.categoryMeta(item);
                LinearLayout tile = column();
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dp(3), dp(6), dp(3), dp(8));
                tile.setClickable(true);
                tile.setFocusable(true);
                tile.setContentDescription(meta.label + " - buka kategori");
                tile.setOnClickListener(v -> storeCategory(item));
                ImageView icon = new ImageView(this);
                icon.setImageResource(meta.iconResource);
                icon.setColorFilter(Color.parseColor(meta.color));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setPadding(dp(14), dp(14), dp(14), dp(14));
                icon.setBackground(round(Color.parseColor(meta.softColor), 18));
                tile.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));
                TextView label = text(tile, meta.label, 11, INK);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
                labelParams.setMargins(0, dp(4), 0, 0);
                label.setLayoutParams(labelParams);
                grid.addView(tile, new LinearLayout.LayoutParams(0, dp(92), 1));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                paint.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        paint.run();

        JSONArray orderItems = orders == null ? null : orders.optJSONArray("orders");
        if (orderItems != null && orderItems.length() > 0) {
            title(page, "Transaksi terakhir", 19);
            // At most 8 orders are shown, in the order the server returned them.
            for (int i = 0; i < Math.min(orderItems.length(), 8); i++) {
                JSONObject order = orderItems.optJSONObject(i);
                if (order == null)
                    continue;
                LinearLayout card = card(page);
                StoreRenderer.BrandMeta brand = StoreRenderer.brandMeta(order.optString("operator",
                        order.optString("layanan", "")));
                TextView title = text(card,
                        brand.shortLabel + "  " + order.optString("layanan",
                                order.optString("sid", "Produk")),
                        16, Color.parseColor(brand.color));
                title.setTypeface(null, Typeface.BOLD);
                row(card, "Tujuan", order.optString("target", "—"));
                row(card, "Status",
                        PpoBStatusRenderer.state(order.optString("status", "")).label);
                row(card, "Total", StoreRenderer.price(order));
                long orderId = order.optLong("id", 0);
                // The status button appears only for orders with a positive id.
                if (orderId > 0)
                    button(card, "Lihat status", v -> storeOrderStatus(orderId), false);
            }
        }
    }

    /**
     * Categories that PpoBValidation treats as phone-based go to the number-entry screen. Other
     * categories list operators, and skip that step when the products response yields zero or one
     * operator. An empty category id does nothing.
     */
    private void storeCategory(JSONObject category) {
        stopStorePolling();
        String categoryId = category.optString("id", "");
        if (categoryId.isEmpty())
            return;
        String path = "/api/netflazz/products?category=" + encode(categoryId);
        if (PpoBValidation.isPhoneCategory(categoryId)) {
            loading();
            fetch(() -> api.getLenient(path), products -> renderPhoneTarget(category, products));
            return;
        }
        loading();
        fetch(() -> api.getLenient(path), products -> {
            JSONArray operators = operators(products, category);
            if (operators.length() <= 1) {
                renderStoreProducts(category, operators.length() == 0 ? ""
                        : operators.optString(0), "", v -> shell(3));
                return;
            }
            renderStoreOperators(category, operators);
        });
    }

    /**
     * The user types a number. 220 ms after the last change it is validated, matched to a
     * catalogue operator, and that operator's products load into productsHost. An invalid number
     * or an unknown operator clears the product list and shows the reason.
     */
    private void renderPhoneTarget(JSONObject category, JSONObject products) {
        page.removeAllViews();
        title(page, StoreRenderer.categoryLabel(category), 23);
        note(page, "Masukkan nomor HP untuk mendeteksi operator.");
        EditText target = field(page, PpoBValidation.hint(category.optString("id", "")),
                InputType.TYPE_CLASS_PHONE);
        TextView detected = text(page, "Operator akan ditampilkan setelah nomor cukup.",
                13, MUTED);
        LinearLayout productsHost = column();
        page.addView(productsHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        JSONArray operators = operators(products, category);
        // One-element arrays let the watcher and the detect lambda share changing state. detect
        // has to refer to itself for removeCallbacks, so it is held in an array too.
        final String[] selectedOperator = {""};
        final Runnable[] detect = new Runnable[1];
        detect[0] = () -> {
            // A detection still queued when the user has left this page does nothing.
            if (!target.isAttachedToWindow())
                return;
            PpoBValidation.Result result = PpoBValidation.validate(category.optString("id", ""),
                    target.getText().toString());
            if (!result.valid) {
                detected.setText(result.error);
                productsHost.removeAllViews();
                return;
            }
            String operator = PpoBValidation.matchCatalogOperator(operators, result.normalized);
            if (operator.isEmpty()) {
                detected.setText("Operator nomor belum tersedia di katalog.");
                productsHost.removeAllViews();
                return;
            }
            // Skips a reload when detection runs again for the operator already loaded since the
            // last edit.
            if (operator.equals(selectedOperator[0]))
                return;
            selectedOperator[0] = operator;
            detected.setText("Operator terdeteksi: " + operator);
            String productPath = "/api/netflazz/products?category=" + encode(category.optString("id", ""))
                    + "&operator=" + encode(operator);
            productsHost.removeAllViews();
            note(productsHost, "Memuat produk " + operator + "…");
            // The product load goes through fetch(), which takes a new generation, so an older
            // load for a previous number is discarded once a newer one starts.
            fetch(() -> api.getLenient(productPath), response -> {
                StoreRenderer.BrandMeta brand = StoreRenderer.brandMeta(operator);
                detected.setText("Operator terdeteksi: " + operator);
                productsHost.removeAllViews();
                TextView label = text(productsHost, brand.shortLabel + "  " + operator, 18,
                        Color.parseColor(brand.color));
                label.setTypeface(null, Typeface.BOLD);
                renderProductButtons(productsHost, category, operator, result.normalized, response);
            });
        };
        target.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the remembered operator on every edit makes the next detection load
                // products again.
                selectedOperator[0] = "";
                // Debounce operator detection while the number is typed.
                storeTimer.removeCallbacks(detect[0]);
                storeTimer.postDelayed(detect[0], 220);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        button(page, "Kembali ke Toko", v -> shell(3), false);
    }

    /**
     * Filters operator names by case-insensitive substring and redraws on each keystroke. A
     * placeholder note appears when nothing matches.
     */
    private void renderStoreOperators(JSONObject category, JSONArray operators) {
        page.removeAllViews();
        title(page, StoreRenderer.categoryLabel(category), 23);
        note(page, "Pilih operator.");
        EditText search = field(page, "Cari operator / brand…", InputType.TYPE_CLASS_TEXT);
        LinearLayout list = column();
        page.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Runnable paint = () -> {
            list.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (int i = 0; i < operators.length(); i++) {
                String operator = operators.optString(i);
                if (!query.isEmpty() && !operator.toLowerCase(Locale.ROOT).contains(query))
                    continue;
                shown++;
                LinearLayout card = card(list);
                StoreRenderer.BrandMeta brand = StoreRenderer.brandMeta(operator);
                TextView label = text(card, brand.shortLabel + "  " + operator, 18,
                        Color.parseColor(brand.color));
                label.setTypeface(null, Typeface.BOLD);
                button(card, "Lihat produk", v -> renderStoreProducts(category, operator, "",
                        ignored -> renderStoreOperators(category, operators)), false);
            }
            if (shown == 0)
                emptyIn(list, "Tidak ada operator.");
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                paint.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        paint.run();
        button(page, "Kembali", v -> shell(3), false);
    }

    /**
     * Product list for the category and an optional operator. An empty operator leaves out that
     * query parameter and titles the page with the category label. target passes through to
     * checkout and is "" when no number was entered. back is what "Kembali" does.
     */
    private void renderStoreProducts(JSONObject category, String operator, String target,
                                     View.OnClickListener back) {
        StringBuilder path = new StringBuilder("/api/netflazz/products").append("?category=")
                .append(encode(category.optString("id", "")));
        if (!operator.isEmpty())
            path.append("&operator=").append(encode(operator));
        loading();
        fetch(() -> api.getLenient(path.toString()), products -> {
            page.removeAllViews();
            title(page, operator.isEmpty() ? StoreRenderer.categoryLabel(category) : operator, 23);
            renderProductButtons(page, category, operator, target, products);
            button(page, "Kembali", back, false);
        });
    }

    /**
     * Products come from "services", or from "products" when that is absent, or else an empty
     * list. Each buy button is disabled when StoreRenderer says the product is unavailable. Buying
     * opens PpoBCheckoutDialog, which calls back into createPpoBCheckout.
     */
    private void renderProductButtons(LinearLayout parent, JSONObject category, String operator,
            String target, JSONObject products) {
        EditText search = field(parent, "Cari nominal / nama produk…", InputType.TYPE_CLASS_TEXT);
        LinearLayout list = column();
        parent.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        JSONArray source = products.optJSONArray("services");
        if (source == null)
            source = products.optJSONArray("products");
        final JSONArray items = source == null ? new JSONArray() : source;
        Runnable paint = () -> {
            list.removeAllViews();
            JSONArray filtered = StoreRenderer.filterProducts(items, search.getText().toString());
            if (filtered.length() == 0) {
                emptyIn(list, "Tidak ada produk.");
                return;
            }
            for (int i = 0; i < filtered.length(); i++) {
                JSONObject product = filtered.optJSONObject(i);
                if (product == null)
                    continue;
                LinearLayout card = card(list);
                label(card, StoreRenderer.productName(product));
                text(card, StoreRenderer.price(product), 21, TEAL);
                row(card, "Status", StoreRenderer.available(product) ? "Aktif" : "Gangguan");
                if (!product.optString("catatan", "").isEmpty())
                    note(card, product.optString("catatan"));
                Button buy = button(card, "Beli dengan QRIS", v -> PpoBCheckoutDialog.open(this,
                        product, category.optString("id", ""), target,
                        this::createPpoBCheckout), true);
                buy.setEnabled(StoreRenderer.available(product));
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                paint.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
        });
        paint.run();
    }

    /**
     * Posts the product sid and the target. The whole response becomes storeReceipt and its
     * purchaseId the polled id, then the QRIS page renders. storeBusy is cleared on both paths so
     * a later purchase can start.
     */
    private void createPpoBCheckout(JSONObject product, String target) {
        if (storeBusy)
            return;
        storeBusy = true;
        stopStorePolling();
        loading();
        // A new generation drops this result once the user moves to another screen.
        final int token = ++generation;
        requests.execute(() -> {
            try {
                JSONObject response = api.post("/api/netflazz/checkout", new JSONObject()
                        .put("sid", product.optString("sid")).put("target", target));
                runOnUiThread(() -> {
                    storeBusy = false;
                    if (stale(token)) return;
                    storeReceipt = response;
                    storePurchaseId = response.optLong("purchaseId", 0);
                    renderPpoBQris();
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    storeBusy = false;
                    if (!stale(token)) failure(ex);
                });
            }
        });
    }

    /**
     * Shows product, target, amounts, the QR image from order.qris_dynamic and a countdown to
     * expired_at, then starts the one-second clock and the first status poll one second later. A
     * response without an order object shows only a back button and starts no polling.
     */
    private void renderPpoBQris() {
        stopStorePolling();
        page.removeAllViews();
        title(page, "Bayar Toko Digital", 23);
        JSONObject order = storeReceipt == null ? null : storeReceipt.optJSONObject("order");
        JSONObject product = storeReceipt == null ? null : storeReceipt.optJSONObject("product");
        if (order == null) {
            note(page, "Respons pembayaran tidak lengkap.");
            button(page, "Kembali ke Toko", v -> shell(3), true);
            return;
        }
        row(page, "Produk", StoreRenderer.productName(product));
        row(page, "Tujuan", storeReceipt.optString("target", "—"));
        row(page, "Harga", DisplayFormat.money(order.optString("amount", "0")));
        row(page, "Total bayar", DisplayFormat.money(order.optString("total_bayar", "0")));
        String payload = order.optString("qris_dynamic", "");
        if (!payload.isEmpty())
            try {
                // If the QR cannot be rendered, a note replaces the image and polling still
                // starts.
                Bitmap qr = QrRenderer.toBitmap(payload);
                ImageView image = new ImageView(this);
                image.setImageBitmap(qr);
                image.setAdjustViewBounds(true);
                page.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
            } catch (Exception ignored) {
                note(page, "QRIS belum dapat ditampilkan.");
            }
        TextView status = text(page, "Menunggu pembayaran…", 15, MUTED);
        TextView countdown = text(page, "", 15, TEAL);
        // Zero when expired_at is missing or unparsable, which the countdown shows as not yet
        // available.
        long expiresAt = timestamp(order.optString("expired_at", ""));
        updateStoreCountdown(countdown, expiresAt);
        Button refresh = button(page, "Cek status sekarang", v -> {
            storePolling = true;
            pollStoreStatus(true);
        }, false);
        button(page, "Kembali ke Toko", v -> {
            stopStorePolling();
            shell(3);
        }, false);
        // storePolling must be true before posting, because both callbacks return at once when it
        // is false. The tag is set after the posts but before either callback runs, since both
        // wait a second on this same thread.
        storePolling = true;
        storeTimer.postDelayed(storePoller, 1000);
        storeTimer.postDelayed(storeClock, 1000);
        // Status label, countdown label, expiry time and refresh button, read by the polling callbacks.
        page.setTag(new Object[]{status, countdown, expiresAt, refresh});
    }

    /**
     * Returns unless polling is on, the purchase id is positive and the tag array is on page. It
     * removes any queued poll first, so a forced check does not start a second chain. A
     * non-terminal state updates status and countdown from the qris expiry and polls again after
     * 10 s. An error shows its message and retries after 15 s. A terminal state renders the final
     * page, which stops polling.
     */
    private void pollStoreStatus(boolean force) {
        if (!storePolling || storePurchaseId <= 0)
            return;
        storeTimer.removeCallbacks(storePoller);
        if (page == null)
            return;
        Object tag = page.getTag();
        if (!(tag instanceof Object[]))
            return;
        if (((Object[]) tag).length > 0
                && ((Object[]) tag)[0] instanceof TextView)
            ((TextView) ((Object[]) tag)[0]).setText(force
                    ? "Memeriksa status…"
                    : "Memeriksa pembayaran…");
        // Captures the generation without incrementing it, so any navigation that takes a new
        // token discards this poll's result.
        int token = generation;
        // force adds ?force=1 to ask the server for a fresh check. The scheduled poller sends it
        // without the flag.
        String path = "/api/netflazz/status/" + storePurchaseId + (force ? "?force=1" : "");
        requests.execute(() -> {
            try {
                JSONObject response = api.get(path);
                runOnUiThread(() -> {
                    if (stale(token) || !storePolling)
                        return;
                    storeReceipt = response;
                    JSONObject purchase = response.optJSONObject("purchase");
                    JSONObject qris = response.optJSONObject("qris");
                    PpoBStatusRenderer.State state = PpoBStatusRenderer.state(purchase, qris);
                    if (state.terminal)
                        renderPpoBStatus(state, purchase, qris);
                    else {
                        if (tag instanceof Object[] && ((Object[]) tag).length > 0
                                && ((Object[]) tag)[0] instanceof TextView)
                            ((TextView) ((Object[]) tag)[0]).setText(state.label);
                        if (tag instanceof Object[] && ((Object[]) tag).length > 1
                                && ((Object[]) tag)[1] instanceof TextView)
                            updateStoreCountdown((TextView) ((Object[]) tag)[1], timestamp(
                                    qris == null ? "" : qris.optString("expired_at", "")));
                        storeTimer.postDelayed(storePoller, 10_000);
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (stale(token) || !storePolling)
                        return;
                    if (tag instanceof Object[] && ((Object[]) tag).length > 0
                            && ((Object[]) tag)[0] instanceof TextView)
                        ((TextView) ((Object[]) tag)[0]).setText(error(ex));
                    storeTimer.postDelayed(storePoller, 15_000);
                });
            }
        });
    }

    /**
     * Final order page. Stopping the poll also clears the tag, so onStart cannot resume it. The
     * provider id and note rows appear only when non-empty. "Perbarui status" runs a forced status
     * lookup again.
     */
    private void renderPpoBStatus(PpoBStatusRenderer.State state, JSONObject purchase,
            JSONObject qris) {
        stopStorePolling();
        page.removeAllViews();
        title(page, "Status Pesanan", 23);
        text(page, state.label, 20, state.color);
        row(page, "Produk", purchase == null ? "—" : purchase.optString("layanan", "—"));
        row(page, "Tujuan", purchase == null ? "—" : purchase.optString("target", "—"));
        row(page, "Total", purchase == null ? "—"
                : DisplayFormat.money(purchase.optString("sell_price", "0")));
        if (purchase != null && !purchase.optString("netflazz_order_id", "").isEmpty())
            row(page, "ID Provider", purchase.optString("netflazz_order_id"));
        if (purchase != null && !purchase.optString("netflazz_note", "").isEmpty())
            note(page, purchase.optString("netflazz_note"));
        if (purchase != null && purchase.optLong("id", 0) > 0)
            button(page, "Perbarui status", v -> storeOrderStatus(purchase.optLong("id")), false);
        button(page, "Kembali ke Toko", v -> shell(3), true);
    }

    /**
     * Forced status lookup for an existing order. A terminal state shows the result. A
     * still-pending QRIS that has a payload is rebuilt into a receipt shaped like a checkout
     * response (purchaseId, target, product, order), so renderPpoBQris can show the payment again.
     * Anything else shows the status page.
     */
    private void storeOrderStatus(long purchaseId) {
        stopStorePolling();
        loading();
        storePurchaseId = purchaseId;
        fetch(() -> api.get("/api/netflazz/status/" + purchaseId + "?force=1"), response -> {
            JSONObject purchase = response.optJSONObject("purchase");
            JSONObject qris = response.optJSONObject("qris");
            PpoBStatusRenderer.State state = PpoBStatusRenderer.state(purchase, qris);
            if (state.terminal) {
                renderPpoBStatus(state, purchase, qris);
                return;
            }
            if (qris != null && "pending".equalsIgnoreCase(qris.optString("status", ""))
                    && !qris.optString("qris_dynamic", "").isEmpty()) {
                storeReceipt = new JSONObject();
                try {
                    storeReceipt.put("purchaseId", purchaseId).put("target",
                            purchase == null ? "" : purchase.optString("target", ""));
                    storeReceipt.put("product", new JSONObject()
                            .put("sid", purchase == null ? "" : purchase.optString("sid", ""))
                            .put("layanan", purchase == null ? "Produk" : purchase.optString("layanan", "Produk"))
                            .put("sell_price", purchase == null ? "0" : purchase.optString("sell_price", "0")));
                    storeReceipt.put("order", qris == null ? new JSONObject() : qris);
                } catch (JSONException ignored) {
                }
                renderPpoBQris();
            } else
                renderPpoBStatus(state, purchase, qris);
        });
    }

    /**
     * Builds the operator list from the first source that yields any names: the top-level
     * "operators" strings, then operators nested in "categories" (objects with a name, or plain
     * strings), then each service's operator field. The nested and service sources skip names
     * already present, compared ignoring case. The top-level list is taken as it is.
     */
    private JSONArray operators(JSONObject products, JSONObject category) {
        JSONArray operators = new JSONArray();
        JSONArray loaded = products == null ? null : products.optJSONArray("operators");
        if (loaded != null)
            for (int i = 0; i < loaded.length(); i++)
                if (!loaded.optString(i).isEmpty())
                    operators.put(loaded.optString(i));
        if (operators.length() == 0 && products != null) {
            JSONArray categories = products.optJSONArray("categories");
            if (categories != null)
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject categoryGroup = categories.optJSONObject(i);
                    if (categoryGroup == null)
                        continue;
                    JSONArray nested = categoryGroup.optJSONArray("operators");
                    if (nested != null)
                        for (int j = 0; j < nested.length(); j++) {
                            JSONObject item = nested.optJSONObject(j);
                            String name = item == null ? nested.optString(j)
                                    : item.optString("name", "");
                            if (!name.isEmpty() && !contains(operators, name))
                                operators.put(name);
                        }
                }
        }
        if (operators.length() == 0 && products != null) {
            JSONArray services = products.optJSONArray("services");
            if (services != null)
                for (int i = 0; i < services.length(); i++) {
                    String operator = services.optJSONObject(i) == null ? ""
                            : services.optJSONObject(i).optString("operator");
                    if (!operator.isEmpty() && !contains(operators, operator))
                        operators.put(operator);
                }
        }
        return operators;
    }

    /**
     * Membership test that ignores case.
     */
    private boolean contains(JSONArray source, String value) {
        for (int i = 0; i < source.length(); i++)
            if (value.equalsIgnoreCase(source.optString(i)))
                return true;
        return false;
    }

    private String matchOperator(JSONArray operators, String target) {
        return PpoBValidation.matchCatalogOperator(operators, target);
    }

    /**
     * URL-encodes a query value as UTF-8, so a space becomes "+". Returns "" if encoding throws.
     */
    private String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Accepts an ISO-8601 instant with a zone designator. Otherwise it tries "yyyy-MM-dd HH:mm:ss"
     * read in the device's default time zone, and returns 0 when neither parses.
     */
    private long timestamp(String source) {
        try {
            return java.time.Instant.parse(source).toEpochMilli();
        } catch (Exception ex) {
            try {
                return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .parse(source).getTime();
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * Rounds the time left up to whole seconds and clamps at zero. Example: 90,500 ms left gives
     * (90500 + 999) / 1000 = 91 s, shown as 01:31. 400 ms overdue gives 599 / 1000 = 0, shown as
     * expired.
     */
    private void updateStoreCountdown(TextView target, long expiresAt) {
        if (expiresAt <= 0) {
            target.setText("Batas waktu dari server belum tersedia.");
            return;
        }
        long seconds = Math.max(0, (expiresAt - System.currentTimeMillis() + 999) / 1000);
        target.setText(seconds > 0 ? String.format(Locale.ROOT, "Sisa waktu %02d:%02d",
                seconds / 60, seconds % 60) : "QRIS kedaluwarsa; cek status server.");
    }

    /**
     * Like empty(), but into a given container and without a card frame.
     */
    private void emptyIn(LinearLayout parent, String value) {
        LinearLayout box = column();
        note(box, value);
        parent.addView(box);
    }

    /**
     * Stops both timers but keeps the page tag, so onStart can resume on the same payment page.
     */
    private void pauseStorePolling() {
        storePolling = false;
        storeTimer.removeCallbacks(storePoller);
        storeTimer.removeCallbacks(storeClock);
    }

    /**
     * Also clears the tag, which stops onStart from resuming polling.
     */
    private void stopStorePolling() {
        pauseStorePolling();
        if (page != null)
            page.setTag(null);
    }

    /**
     * Asks /api/me for the support number through fetch(), then opens a WhatsApp chat with it.
     */
    private void contactAdmin() {
        fetch(() -> api.get("/api/me"), data -> openWhatsapp(data.optString("supportWhatsapp", "")));
    }

    /**
     * Signed-out version: normalizes the code, refuses an empty one, and looks up the number by
     * code. It reuses the current generation, so it does not cancel other login-page requests.
     */
    private void contactAdminForCode(String value) {
        String code = PortalState.normalizeCustomerCode(value);
        if (code.isEmpty()) {
            Toast.makeText(this, "Isi kode pelanggan terlebih dahulu.", Toast.LENGTH_LONG).show();
            return;
        }
        final int token = generation;
        requests.execute(() -> {
            try {
                JSONObject response = api.get("/api/support-whatsapp?code=" + encode(code));
                runOnUiThread(() -> {
                    if (!stale(token)) openWhatsapp(response.optString("supportWhatsapp", ""));
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (!stale(token)) Toast.makeText(this, error(ex), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Keeps only digits, for example "+12 345-678" becomes "12345678", builds a wa.me link and
     * opens it only if NavigationPolicy accepts it as external.
     */
    private void openWhatsapp(String number) {
        String clean = number == null ? "" : number.replaceAll("\\D", "");
        if (clean.isEmpty()) {
            Toast.makeText(this, "Nomor admin belum tersedia.", Toast.LENGTH_LONG).show();
            return;
        }
        String url = "https://wa.me/" + clean;
        if (!NavigationPolicy.isExternal(url)) {
            Toast.makeText(this, "Nomor admin belum valid.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Toast.makeText(this, "Belum dapat membuka WhatsApp.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the unread badge from the response, then lists messages with a status tag coloured
     * by type, a plain-text preview cut at 110 characters, and a read button for messages with a
     * positive id. Unread messages get a tinted background.
     */
    private void inbox(JSONObject data) {
        reloadAction = () -> {
            if (heading != null)
                heading.setText("Pesan");
            loading();
            fetch(() -> api.get("/api/inbox"), this::inbox);
        };
        int unread = PortalState.unreadCount(data);
        updateUnread(unread);
        page.removeAllViews();
        title(page, "Inbox", 23);
        note(page, unread > 0 ? unread + " pesan belum dibaca" : "Tidak ada pesan baru");
        if (unread > 0)
            button(page, "Tandai semua dibaca", v -> confirmReadAllMessages(), false);
        JSONArray messages = data.optJSONArray("messages");
        if (messages == null || messages.length() == 0)
            empty("Belum ada pesan dari pengelola layanan.");
        else
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null)
                    continue;
                long id = message.optLong("id", -1);
                LinearLayout card = card(page);
                boolean read = flag(message, "is_read");
                // Type to accent: success green, warning amber, danger or error red, anything else
                // teal.
                int accent = "success".equals(PortalState.inboxType(message))
                        ? Color.rgb(46, 125, 50)
                        : "warning".equals(PortalState.inboxType(message)) ? Color.rgb(249, 168, 37)
                                : "danger".equals(PortalState.inboxType(message))
                                        || "error".equals(PortalState.inboxType(message))
                                                ? Color.rgb(198, 40, 40) : TEAL;
                if (!read)
                    card.setBackground(round(Color.rgb(255, 245, 245), 12));
                TextView status = text(card, read ? "SUDAH DIBACA" : "PESAN BARU", 10,
                        read ? MUTED : accent);
                label(card, PortalState.inboxSubject(message));
                note(card, DisplayFormat.dateTime(value(message, "created_at")));
                // The HTML body is flattened to text before trimming and cutting, so the
                // 110-character limit counts visible characters, not markup.
                String body = Html.fromHtml(PortalState.inboxBody(message), Html.FROM_HTML_MODE_LEGACY)
                        .toString().trim();
                if (body.length() > 110)
                    body = body.substring(0, 110) + "…";
                if (!body.isEmpty())
                    note(card, body);
                if (id > 0)
                    button(card, "Baca pesan", v -> readMessage(id), false);
            }
    }

    /**
     * After the server confirms, the badge is set to zero locally before the inbox reloads.
     */
    private void confirmReadAllMessages() {
        new AlertDialog.Builder(this)
                .setTitle("Tandai semua dibaca?")
                .setMessage("Semua pesan yang belum dibaca akan ditandai sudah dibaca di portal pelanggan.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Tandai", (dialog, which) -> {
                    if (heading != null)
                        heading.setText("Pesan");
                    loading();
                    fetch(() -> api.post("/api/inbox/read-all", new JSONObject()), response -> {
                        updateUnread(0);
                        Toast.makeText(this,
                                response.optString("message", "Semua pesan ditandai dibaca."),
                                Toast.LENGTH_LONG).show();
                        if (heading != null)
                            heading.setText("Pesan");
                        loading();
                        fetch(() -> api.get("/api/inbox"), this::inbox);
                    });
                })
                .show();
    }

    /**
     * Shows one message's full body as selectable text and lowers the cached unread count by one,
     * never below zero.
     */
    private void readMessage(long id) {
        reloadAction = () -> readMessage(id);
        heading.setText("Pesan");
        loading();
        fetch(() -> api.get("/api/inbox/" + id), data -> {
            page.removeAllViews();
            JSONObject message = object(data, "message");
            LinearLayout card = card(page);
            title(card, PortalState.inboxSubject(message), 22);
            note(card, value(message, "sender_name") + " · "
                    + DisplayFormat.dateTime(value(message, "created_at")));
            String rawBody = PortalState.inboxBody(message);
            if (rawBody.isEmpty()) rawBody = "—";
            gap(card, 12);
            TextView body = text(card, Html.fromHtml(rawBody, Html.FROM_HTML_MODE_LEGACY).toString(),
                    16, INK);
            body.setTextIsSelectable(true);
            if (customer != null)
                updateUnread(Math.max(0, customer.optInt("unread_messages", 0) - 1));
            button(page, "Kembali ke pesan", v -> {
                if (heading != null)
                    heading.setText("Pesan");
                loading();
                fetch(() -> api.get("/api/inbox"), this::inbox);
            }, false);
        });
    }

    /**
     * Copies every key of the response's customer into the cached customer object itself, so later
     * screens and the edit form see the newest values. ProfileRenderer decides whether the profile
     * is incomplete, which adds a warning card. The house photo loads in the background and is
     * shown only if the page is still current and the bytes decode.
     */
    private void profile(JSONObject data) {
        page.removeAllViews();
        JSONObject source = object(data, "customer");
        JSONObject merged = customer == null ? new JSONObject() : customer;
        try {
            for (java.util.Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, source.opt(key));
            }
        } catch (JSONException ignored) {
        }
        customer = merged;
        if (ProfileRenderer.incomplete(merged)) {
            LinearLayout warning = card(page);
            warning.setBackground(round(Color.rgb(255, 248, 225), 12));
            text(warning, "Data belum lengkap", 16, ORANGE).setTypeface(null, Typeface.BOLD);
            note(warning, "Lengkapi kontak, wilayah, alamat, koordinat GPS, dan foto rumah.");
        }

        LinearLayout card = card(page);
        title(card, "Informasi Profil", 20);
        row(card, "Kode", value(merged, "customer_code"));
        row(card, "Nama", value(merged, "full_name"));
        gap(card, 12);
        row(card, "NIK / KTP", value(merged, "identity_number"));
        row(card, "Telepon", value(merged, "phone"));
        row(card, "WhatsApp", value(merged, "whatsapp"));
        row(card, "Email", value(merged, "email"));
        // Shows address_detail, or the address key when address_detail is empty.
        row(card, "Detail alamat", value(merged, textValue(merged, "address_detail").isEmpty()
                ? "address" : "address_detail"));
        // Joins village, district, regency and province with ", ". The regex removes one leading
        // or trailing separator, so an empty village turns ", D, R, P" into "D, R, P".
        String region = String.join(", ", Arrays.asList(
                textValue(merged, "village_name"), textValue(merged, "district_name"),
                textValue(merged, "regency_name"), textValue(merged, "province_name")))
                .replaceAll("^, |, $", "");
        row(card, "Wilayah", region.isEmpty() ? "—" : region);
        row(card, "Kode pos", value(merged, "postal_code"));
        String coordinates = textValue(merged, "coordinates");
        row(card, "Koordinat", value(merged, "coordinates"));
        row(card, "Status", flag(merged, "is_active") ? "Aktif" : "Nonaktif");
        if (!coordinates.isEmpty())
            button(card, "Buka Google Maps", v -> openMaps(coordinates), false);
        String photo = textValue(merged, "photo_rumah");
        if (!photo.isEmpty()) {
            note(card, "Foto rumah");
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
            // Reuses the profile page's generation, so leaving the page drops the image.
            final int token = generation;
            requests.execute(() -> {
                try {
                    byte[] bytes = api.getImage(photo);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    runOnUiThread(() -> {
                        if (!stale(token) && bitmap != null) image.setImageBitmap(bitmap);
                    });
                } catch (Exception ignored) {
                }
            });
        }
        row(card, "Saldo akun", money(merged, "balance"));
        button(page, "Edit profil", v -> editProfileDialog(), false);
        button(page, "Ubah password", v -> changePasswordDialog(), false);
        button(page, "Pesan dari pengelola", v -> {
            if (heading != null) heading.setText("Pesan");
            loading();
            fetch(() -> api.get("/api/inbox"), this::inbox);
        }, false);
        button(page, "Hubungi Admin", v -> contactAdmin(), false);
        button(page, "Keluar dari akun", v -> new AlertDialog.Builder(this)
                .setTitle("Keluar dari akun?")
                .setMessage("Anda dapat masuk kembali menggunakan kode pelanggan dan password.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Keluar", (d, w) -> logout()).show(), false);
    }

    /**
     * Builds the map link with LocationFormatter and does nothing when NavigationPolicy rejects
     * it.
     */
    private void openMaps(String coordinates) {
        String url = LocationFormatter.mapsUrl(coordinates);
        if (!NavigationPolicy.isExternal(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Toast.makeText(this, "Google Maps belum tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Edit form prefilled from the cached customer. The region spinners start with a placeholder
     * and fill when loadProfileRegions returns. Save validates everything through
     * ProfileValidation first. A photo counts as present when one is already stored or a new
     * gallery or camera image was picked. Save posts multipart fields plus the optional photo, and
     * on success closes the dialog and reloads the profile.
     */
    private void editProfileDialog() {
        // Clears photo picks left from an earlier opening, so an old selection is not uploaded
        // with this form.
        profileUser = customer == null ? new JSONObject() : customer;
        profilePhotoUri = null;
        profileCameraPhoto = null;
        LinearLayout form = column();
        form.setPadding(dp(18), dp(8), dp(18), 0);
        note(form, "Lengkapi kontak, wilayah, alamat, koordinat, dan foto rumah sesuai data portal pelanggan.");
        label(form, "Telepon");
        EditText phone = field(form, "0812xxxx", InputType.TYPE_CLASS_PHONE);
        phone.setText(textValue(profileUser, "phone"));
        label(form, "WhatsApp");
        EditText whatsapp = field(form, "0812xxxx", InputType.TYPE_CLASS_PHONE);
        whatsapp.setText(textValue(profileUser, "whatsapp"));
        label(form, "Email");
        EditText email = field(form, "email@domain.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(textValue(profileUser, "email"));
        label(form, "Provinsi");
        Spinner province = profileSpinner(form, "-- Pilih provinsi --");
        label(form, "Kabupaten/kota");
        Spinner regency = profileSpinner(form, "-- Pilih kabupaten/kota --");
        label(form, "Kecamatan");
        Spinner district = profileSpinner(form, "-- Pilih kecamatan --");
        label(form, "Kelurahan/desa");
        Spinner village = profileSpinner(form, "-- Pilih kelurahan/desa --");
        label(form, "NIK / KTP");
        EditText identity = field(form, "16 digit, boleh kosong", InputType.TYPE_CLASS_NUMBER);
        identity.setText(textValue(profileUser, "identity_number"));
        label(form, "Detail alamat");
        EditText address = field(form, "Nama jalan, RT/RW, patokan",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        address.setText(textValue(profileUser, textValue(profileUser, "address_detail").isEmpty()
                ? "address" : "address_detail"));
        label(form, "Kode pos");
        EditText postal = field(form, "Kode pos", InputType.TYPE_CLASS_NUMBER);
        postal.setText(textValue(profileUser, "postal_code"));
        label(form, "Koordinat GPS");
        EditText coordinates = field(form, "-5.123456,105.123456", InputType.TYPE_CLASS_TEXT);
        coordinates.setText(textValue(profileUser, "coordinates"));
        final Button locationButton = button(form, "Ambil lokasi GPS", null, false);
        button(form, "Pilih foto rumah", v -> chooseProfilePhoto(), false);
        profilePhotoStatus = text(form, textValue(profileUser, "photo_rumah").isEmpty()
                ? "Foto rumah wajib jika belum pernah diunggah."
                : "Foto rumah tersimpan; pilih foto baru jika ingin menggantinya.", 13, MUTED);
        TextView error = text(form, "", 13, MUTED);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        locationButton.setOnClickListener(v -> requestCurrentLocation(coordinates, error));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Edit Profil")
                .setView(scroller)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", null)
                .create();
        RegionPicker regions = new RegionPicker(api);
        // One-element holders let the background loaders swap in new lists that the save handler
        // reads when clicked.
        final JSONArray[] provinces = new JSONArray[]{new JSONArray()};
        final JSONArray[] regencies = new JSONArray[]{new JSONArray()};
        final JSONArray[] districts = new JSONArray[]{new JSONArray()};
        final JSONArray[] villages = new JSONArray[]{new JSONArray()};
        loadProfileRegions(regions, profileUser, province, regency, district, village,
                provinces, regencies, districts, villages);
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                boolean photoReady = profilePhotoUri != null || profileCameraPhoto != null;
                ProfileValidation.Result result = ProfileValidation.validate(
                        new ProfileValidation.ProfileDraft(
                                phone.getText().toString(), whatsapp.getText().toString(),
                                email.getText().toString(), postal.getText().toString(),
                                address.getText().toString(), identity.getText().toString(),
                                coordinates.getText().toString(),
                                spinnerCode(province, provinces[0]), spinnerName(province, provinces[0]),
                                spinnerCode(regency, regencies[0]), spinnerName(regency, regencies[0]),
                                spinnerCode(district, districts[0]), spinnerName(district, districts[0]),
                                spinnerCode(village, villages[0]), spinnerName(village, villages[0]),
                                !textValue(profileUser, "photo_rumah").isEmpty() || photoReady));
                if (!result.valid) {
                    error.setText(firstProfileError(result));
                    return;
                }
                save.setEnabled(false);
                error.setText("Menyimpan profil…");
                final int token = ++generation;
                requests.execute(() -> {
                    try {
                        JSONObject body = new JSONObject().put("phone", result.normalized.phone)
                                .put("whatsapp", result.normalized.whatsapp)
                                .put("email", result.normalized.email)
                                .put("identity_number", result.normalized.identityNumber)
                                .put("address_detail", result.normalized.addressDetail)
                                .put("postal_code", result.normalized.postalCode)
                                .put("coordinates", result.normalized.coordinates)
                                .put("province_code", result.normalized.provinceCode)
                                .put("province_name", result.normalized.provinceName)
                                .put("regency_code", result.normalized.regencyCode)
                                .put("regency_name", result.normalized.regencyName)
                                .put("district_code", result.normalized.districtCode)
                                .put("district_name", result.normalized.districtName)
                                .put("village_code", result.normalized.villageCode)
                                .put("village_name", result.normalized.villageName);
                        // Multipart fields are the body's keys with string values, kept in the
                        // order the keys are iterated.
                        Map<String, String> fields = new LinkedHashMap<>();
                        for (java.util.Iterator<String> k = body.keys(); k.hasNext(); ) {
                            String key = k.next();
                            fields.put(key, body.optString(key, ""));
                        }
                        // A gallery URI wins over a camera bitmap. With neither, photo is null and
                        // only the fields are sent.
                        PortalApi.MultipartFile photo = profilePhotoUri != null
                                ? PhotoUploadController.fromUri(this, profilePhotoUri)
                                : profileCameraPhoto == null ? null
                                : PhotoUploadController.fromCameraBitmap(profileCameraPhoto);
                        JSONObject response = api.postMultipart("/api/profile/update",
                                fields, photo);
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            dialog.dismiss();
                            Toast.makeText(this, response.optString("message",
                                    "Profil berhasil diperbarui."), Toast.LENGTH_LONG).show();
                            if (heading != null) heading.setText("Profil");
                            loading();
                            fetch(() -> api.get("/api/profile"), this::profile);
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            save.setEnabled(true);
                            error.setText(error(ex));
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Customer snapshot the open edit form was built from. It is shared with the region loader.
     */
    private JSONObject profileUser;
    /**
     * Gallery pick. onActivityResult clears the camera bitmap when this is set, and the other way
     * round.
     */
    private Uri profilePhotoUri;
    private Bitmap profileCameraPhoto;
    /**
     * Status line of the open form. It also reports region load failures and a refused camera
     * permission.
     */
    private TextView profilePhotoStatus;
    /**
     * Location target kept across the permission prompt (request 704).
     */
    private EditText pendingLocationField;
    private TextView pendingLocationStatus;
    /**
     * Set when the camera option is chosen, so a 705 result is acted on only once.
     */
    private boolean pendingCameraRequest;

    /**
     * A spinner that holds only the placeholder until region data arrives.
     */
    private Spinner profileSpinner(LinearLayout parent, String placeholder) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, new String[]{placeholder}));
        parent.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        return spinner;
    }

    /**
     * Either fine or coarse permission is enough. Without both, it asks for both and continues in
     * onRequestPermissionsResult.
     */
    private void requestCurrentLocation(EditText field, TextView status) {
        pendingLocationField = field;
        pendingLocationStatus = status;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 704);
        } else readCurrentLocation(field, status);
    }

    /**
     * Uses the newest last-known fix from any enabled provider. With none, it listens on every
     * enabled provider and takes the first fix, giving up after 12 s. The finished flag lets
     * whichever comes first, fix or timeout, win and unregister the listener.
     */
    private void readCurrentLocation(EditText field, TextView status) {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                try {
                    Location candidate = manager.getLastKnownLocation(provider);
                    // The newest fix by timestamp wins, whatever its accuracy.
                    if (candidate != null && (best == null
                            || candidate.getTime() > best.getTime())) best = candidate;
                } catch (SecurityException ignored) {
                }
            }
            if (best != null) {
                applyLocation(field, status, best);
                return;
            }
            status.setText("Mencari lokasi perangkat…");
            final boolean[] finished = new boolean[]{false};
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (finished[0]) return;
                    finished[0] = true;
                    removeLocationUpdates(manager, this);
                    applyLocation(field, status, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Zero minimum time and distance ask for every update. The listener unregisters after
            // the first one.
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestLocationUpdates(provider, 0, 0,
                            listener, Looper.getMainLooper());
                } catch (SecurityException ignored) {
                }
            }
            // Give up on a fresh fix after 12 seconds.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (finished[0]) return;
                finished[0] = true;
                removeLocationUpdates(manager, listener);
                status.setText("Lokasi terbaru belum tersedia. Pastikan GPS aktif lalu coba lagi.");
            }, 12_000);
        } catch (Exception ex) {
            status.setText("Lokasi perangkat belum dapat dibaca.");
        }
    }

    /**
     * LocationFormatter formats the coordinate pair. If it throws, the field keeps its value and
     * the status reports invalid coordinates.
     */
    private void applyLocation(EditText field, TextView status, Location location) {
        try {
            field.setText(LocationFormatter.coordinate(
                    location.getLatitude(), location.getLongitude()));
            status.setText("Lokasi GPS berhasil diambil.");
        } catch (Exception ex) {
            status.setText("Koordinat GPS tidak valid.");
        }
    }

    private void removeLocationUpdates(LocationManager manager, LocationListener listener) {
        try {
            manager.removeUpdates(listener);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Gallery uses PICK_GALLERY. Camera first needs permission (705) and then uses TAKE_CAMERA.
     */
    private void chooseProfilePhoto() {
        new AlertDialog.Builder(this)
                .setTitle("Foto rumah")
                .setItems(new String[]{"Pilih dari galeri", "Ambil dengan kamera"}, (dialog, which) -> {
                    if (which == 0) {
                        startActivityForResult(PhotoUploadController.galleryIntent(),
                                PhotoUploadController.PICK_GALLERY);
                    } else {
                        pendingCameraRequest = true;
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 705);
                        } else startActivityForResult(PhotoUploadController.cameraIntent(),
                                PhotoUploadController.TAKE_CAMERA);
                    }
                }).show();
    }

    /**
     * Loads the provinces and, for each saved code, the next level down, in sequence on the
     * request thread. It then fills the four spinners and only after that attaches the change
     * listeners. Any failure leaves placeholder-only spinners and is reported in
     * profilePhotoStatus.
     */
    private void loadProfileRegions(RegionPicker regions, JSONObject user, Spinner province,
                                    Spinner regency, Spinner district, Spinner village,
                                    JSONArray[] provinces, JSONArray[] regencies,
                                    JSONArray[] districts, JSONArray[] villages) {
        requests.execute(() -> {
            try {
                provinces[0] = regions.loadProvinces();
                if (!textValue(user, "province_code").isEmpty())
                    regencies[0] = regions.loadRegencies(textValue(user, "province_code"));
                if (!textValue(user, "regency_code").isEmpty())
                    districts[0] = regions.loadDistricts(textValue(user, "regency_code"));
                if (!textValue(user, "district_code").isEmpty())
                    villages[0] = regions.loadVillages(textValue(user, "district_code"));
                runOnUiThread(() -> {
                    fillRegionSpinner(province, provinces[0], "-- Pilih provinsi --", textValue(user, "province_code"));
                    fillRegionSpinner(regency, regencies[0], "-- Pilih kabupaten/kota --", textValue(user, "regency_code"));
                    fillRegionSpinner(district, districts[0], "-- Pilih kecamatan --", textValue(user, "district_code"));
                    fillRegionSpinner(village, villages[0], "-- Pilih kelurahan/desa --", textValue(user, "village_code"));
                    wireProfileRegions(regions, province, regency, district, village,
                            regencies, districts, villages);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (profilePhotoStatus != null)
                        profilePhotoStatus.setText("Wilayah belum dapat dimuat. Coba buka form lagi.");
                });
            }
        });
    }

    /**
     * Choosing a province reloads the regencies and empties district and village. Choosing a
     * regency reloads the districts and empties village. Choosing a district reloads the villages.
     * Selecting the placeholder (position 0) changes nothing below. A failed load empties the level
     * below. Each spinner's option list is read from its tag, which fillRegionSpinner sets.
     */
    private void wireProfileRegions(RegionPicker regions, Spinner province, Spinner regency,
                                    Spinner district, Spinner village, JSONArray[] regencies,
                                    JSONArray[] districts, JSONArray[] villages) {
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= 0)
                    return;
                String code = spinnerCode(province, (JSONArray) province.getTag());
                requests.execute(() -> {
                    try {
                        regencies[0] = regions.loadRegencies(code);
                        runOnUiThread(() -> {
                            fillRegionSpinner(regency, regencies[0], "-- Pilih kabupaten/kota --", "");
                            fillRegionSpinner(district, new JSONArray(), "-- Pilih kecamatan --", "");
                            fillRegionSpinner(village, new JSONArray(), "-- Pilih kelurahan/desa --", "");
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> regionLoadFailed(regency, "-- Pilih kabupaten/kota --"));
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        regency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= 0)
                    return;
                String code = spinnerCode(regency, (JSONArray) regency.getTag());
                requests.execute(() -> {
                    try {
                        districts[0] = regions.loadDistricts(code);
                        runOnUiThread(() -> {
                            fillRegionSpinner(district, districts[0], "-- Pilih kecamatan --", "");
                            fillRegionSpinner(village, new JSONArray(), "-- Pilih kelurahan/desa --", "");
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> regionLoadFailed(district, "-- Pilih kecamatan --"));
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= 0)
                    return;
                String code = spinnerCode(district, (JSONArray) district.getTag());
                requests.execute(() -> {
                    try {
                        villages[0] = regions.loadVillages(code);
                        runOnUiThread(() -> fillRegionSpinner(village, villages[0], "-- Pilih kelurahan/desa --", ""));
                    } catch (Exception ex) {
                        runOnUiThread(() -> regionLoadFailed(village, "-- Pilih kelurahan/desa --"));
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Position 0 is always the placeholder, so option i sits at position i + 1. The items array is
     * stored as the spinner tag for spinnerCode and spinnerName. A code not in the list leaves the
     * placeholder selected.
     */
    private void fillRegionSpinner(Spinner spinner, JSONArray items, String placeholder, String selectedCode) {
        ArrayList<String> labels = new ArrayList<>();
        labels.add(placeholder);
        for (int i = 0; i < items.length(); i++)
            labels.add(RegionPicker.optionName(items.optJSONObject(i)));
        spinner.setTag(items);
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        int index = findRegionIndex(items, selectedCode);
        if (index >= 0) spinner.setSelection(index + 1, false);
    }

    /**
     * A failed load leaves only the placeholder in the level below the changed one, so no option
     * of the old parent can be saved, and says so in profilePhotoStatus.
     */
    private void regionLoadFailed(Spinner spinner, String placeholder) {
        fillRegionSpinner(spinner, new JSONArray(), placeholder, "");
        if (profilePhotoStatus != null)
            profilePhotoStatus.setText("Wilayah belum dapat dimuat. Coba buka form lagi.");
    }

    /**
     * Returns -1 when no option has this code.
     */
    private int findRegionIndex(JSONArray items, String code) {
        for (int i = 0; i < items.length(); i++)
            if (RegionPicker.optionCode(items.optJSONObject(i)).equals(code)) return i;
        return -1;
    }

    /**
     * The placeholder (position 0) or no selection (-1) gives "". Any other position maps to
     * items[position - 1].
     */
    private String spinnerCode(Spinner spinner, JSONArray items) {
        int position = spinner.getSelectedItemPosition();
        return position <= 0 ? "" : RegionPicker.optionCode(items.optJSONObject(position - 1));
    }

    private String spinnerName(Spinner spinner, JSONArray items) {
        int position = spinner.getSelectedItemPosition();
        return position <= 0 ? "" : RegionPicker.optionName(items.optJSONObject(position - 1));
    }

    /**
     * Reports one error at a time, checking fields in this fixed order. The fallback text covers
     * errors on keys outside the list.
     */
    private String firstProfileError(ProfileValidation.Result result) {
        for (String field : new String[]{
                "phone", "whatsapp", "email", "province", "regency", "district",
                "address", "coordinates", "identity", "photo"}) {
            if (result.error(field) != null) return result.error(field);
        }
        return "Lengkapi data profil.";
    }

    /**
     * Checks locally before any request: all three fields filled, the new password at least 4
     * characters, and the confirmation equal to it. On success the fields are cleared and the
     * dialog closes, leaving the current screen as it is.
     */
    private void changePasswordDialog() {
        LinearLayout form = column();
        form.setPadding(dp(18), dp(8), dp(18), 0);
        label(form, "Password lama");
        EditText current = field(form, "Masukkan password lama",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        current.setSaveEnabled(false);
        current.setAutofillHints("password");
        label(form, "Password baru");
        EditText next = field(form, "Minimal 4 karakter",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        next.setSaveEnabled(false);
        next.setAutofillHints("password");
        label(form, "Konfirmasi password baru");
        EditText confirm = field(form, "Ulangi password baru",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm.setSaveEnabled(false);
        confirm.setAutofillHints("password");
        TextView error = text(form, "", 13, MUTED);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Ubah Password")
                .setView(form)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Simpan", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String oldPassword = current.getText().toString();
                String newPassword = next.getText().toString();
                String confirmed = confirm.getText().toString();
                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmed.isEmpty()) {
                    error.setText("Semua field harus diisi.");
                    return;
                }
                if (newPassword.length() < 4) {
                    error.setText("Password minimal 4 karakter.");
                    return;
                }
                if (!newPassword.equals(confirmed)) {
                    error.setText("Password baru dan konfirmasi tidak cocok.");
                    return;
                }
                save.setEnabled(false);
                error.setText("Menyimpan password…");
                final int token = ++generation;
                requests.execute(() -> {
                    try {
                        JSONObject body = new JSONObject()
                                .put("current_password", oldPassword)
                                .put("new_password", newPassword)
                                .put("confirm_password", confirmed);
                        JSONObject response = api.post("/api/profile/change-password", body);
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            current.setText("");
                            next.setText("");
                            confirm.setText("");
                            dialog.dismiss();
                            Toast.makeText(this,
                                    response.optString("message", "Password berhasil diubah."),
                                    Toast.LENGTH_LONG).show();
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> {
                            if (stale(token)) return;
                            save.setEnabled(true);
                            error.setText(error(ex));
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Per-instance guard, so a recreated activity checks again.
     */
    private boolean updateChecked;

    /**
     * Reads the static update manifest and compares it with the installed package. A version the
     * user already dismissed or downloaded, with a stored versionCode at or above it, is not
     * offered again. All failures are silent.
     */
    private void checkForUpdate() {
        if (updateChecked) return;
        updateChecked = true;
        requests.execute(() -> {
            try {
                UpdateInfo update = UpdateInfo.parse(api.getStaticJson(PortalApi.updateManifestPath()));
                android.content.pm.PackageInfo installed = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                if (!update.newerThan(installed)) return;
                SharedPreferences prefs = getSharedPreferences("wifiku_update_notice", MODE_PRIVATE);
                if (prefs.getInt("dismissedVersionCode", 0) >= update.versionCode) return;
                runOnUiThread(() -> showUpdateNotice(update, prefs));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Both buttons store the version code, so each version is offered once.
     */
    private void showUpdateNotice(UpdateInfo update, SharedPreferences prefs) {
        if (isFinishing() || isDestroyed()) return;
        String message = update.notes.isEmpty()
                ? "Versi baru WifiKu sudah tersedia."
                : "Versi baru WifiKu sudah tersedia.\n\n" + update.notes;
        new AlertDialog.Builder(this)
                .setTitle("Update WifiKu " + update.versionName)
                .setMessage(message)
                .setNegativeButton("Nanti", (dialog, which) ->
                        prefs.edit().putInt("dismissedVersionCode", update.versionCode).apply())
                .setPositiveButton("Download", (dialog, which) -> {
                    prefs.edit().putInt("dismissedVersionCode", update.versionCode).apply();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this,
                                "Browser tidak tersedia untuk membuka link update.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Unbinds push and signs out on the server, then always clears the local session in finally.
     * If the server call failed, the login screen explains that only this device was signed out.
     */
    private void logout() {
        loading();
        final int token = ++generation;
        requests.execute(() -> {
            boolean serverLoggedOut = false;
            try {
                unbindPushToken();
                api.post("/api/logout", new JSONObject());
                serverLoggedOut = true;
            } catch (Exception ignored) {
                // Clear the local session even if the request cannot reach the portal.
            } finally {
                api.clearSession();
            }
            final boolean loggedOutOnServer = serverLoggedOut;
            runOnUiThread(() -> {
                if (!stale(token)) {
                    login(loggedOutOnServer ? null
                            : "Anda telah keluar pada perangkat ini. Sesi server akan mengikuti masa berlakunya.");
                }
            });
        });
    }

    /**
     * Registers the push token with platform, app id, version name and whether notifications are
     * allowed. It is marked synced only after the post succeeds, so a failure is tried again on
     * the next sign-in.
     */
    private void syncPushToken() {
        if (!PushTokenStore.needsSync(this)) return;
        String token = PushTokenStore.current(this);
        if (token.isEmpty()) return;
        requests.execute(() -> {
            try {
                android.content.pm.PackageInfo info = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                boolean allowed = Build.VERSION.SDK_INT < 33
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
                JSONObject body = new JSONObject()
                        .put("token", token)
                        .put("platform", "android")
                        .put("appId", getPackageName())
                        .put("appVersion", info.versionName == null ? "" : info.versionName)
                        .put("notificationsAllowed", allowed);
                api.post("/api/push/devices", body);
                PushTokenStore.markSynced(this);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs on the request thread inside logout. Errors are ignored so that logout goes on. The
     * token is left marked as not sent, so the next sign-in registers it again.
     */
    private void unbindPushToken() {
        String token = PushTokenStore.current(this);
        if (token.isEmpty()) return;
        try {
            api.post("/api/push/devices/unbind", new JSONObject().put("token", token));
        } catch (Exception ignored) {
        }
        PushTokenStore.markUnsynced(this);
    }

    /**
     * Background producer and UI-thread consumer used by fetch.
     */
    private interface Job { JSONObject run() throws Exception; }
    private interface Done { void accept(JSONObject data) throws Exception; }

    /**
     * Takes a new generation, runs job on the request thread, and passes the result to done on the
     * UI thread only if nothing newer has started. Exceptions from either side go to failure().
     */
    private void fetch(Job job, Done done) {
        final int token = ++generation;
        requests.execute(() -> {
            try {
                JSONObject data = job.run();
                runOnUiThread(() -> { if (!stale(token)) {
                    try { done.accept(data); } catch (Exception ex) { failure(ex); }
                } });
            } catch (Exception ex) {
                runOnUiThread(() -> { if (!stale(token)) failure(ex); });
            }
        });
    }

    /**
     * An HTTP 401 from the API returns to the login screen. Anything else replaces the page with
     * the error and a retry that reruns reloadAction, or reopens the selected tab.
     */
    private void failure(Exception ex) {
        if (ex instanceof PortalApi.ApiException && ((PortalApi.ApiException) ex).status == 401) {
            login("Sesi berakhir. Silakan masuk kembali."); return;
        }
        page.removeAllViews();
        title(page, "Belum dapat memuat data", 23);
        note(page, error(ex));
        button(page, "Coba lagi", v -> { if (reloadAction != null) reloadAction.run(); else shell(selected); }, true);
    }

    // Results of requests started before the latest screen change are dropped.
    private boolean stale(int token) {
        // isFinishing and isDestroyed make every result stale during teardown as well.
        return isFinishing() || isDestroyed() || token != generation;
    }

    /**
     * ApiException messages come from the server and are shown as they are. Every other exception,
     * such as a timeout or parse error, gets one generic connection message.
     */
    private String error(Exception ex) {
        if (ex instanceof PortalApi.ApiException) return ex.getMessage();
        return "Koneksi belum berhasil. Periksa internet lalu coba kembali.";
    }

    /**
     * When the shell has a drawer host, back goes to PortalShell.closeDrawer. Without one, a
     * non-home tab returns home. Otherwise the task moves to the background instead of the
     * activity finishing.
     */
    private void back() {
        if (signedIn && shellView != null && shellView.drawerHost != null) {
            PortalShell.closeDrawer(shellView);
        } else if (signedIn && selected != 0) shell(0);
        else moveTaskToBack(true);
    }

    @Override public void onBackPressed() { back(); }

    /**
     * 704 location: fine at index 0 or coarse at index 1 granted is enough. 705 camera is handled
     * once, through pendingCameraRequest. 706 notifications only shows a toast.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 704 && pendingLocationField != null) {
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            granted = granted || results.length > 1 && results[1] == PackageManager.PERMISSION_GRANTED;
            if (granted) readCurrentLocation(pendingLocationField, pendingLocationStatus);
            else if (pendingLocationStatus != null)
                pendingLocationStatus.setText("Izin lokasi diperlukan untuk mengambil GPS.");
        }
        if (request == 705 && pendingCameraRequest) {
            pendingCameraRequest = false;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                startActivityForResult(PhotoUploadController.cameraIntent(),
                        PhotoUploadController.TAKE_CAMERA);
            else if (profilePhotoStatus != null)
                profilePhotoStatus.setText("Izin kamera diperlukan untuk mengambil foto.");
        }
        if (request == 706)
            Toast.makeText(this, results.length > 0
                            && results[0] == PackageManager.PERMISSION_GRANTED
                            ? "Notifikasi WifiKu aktif." : "Notifikasi belum diaktifkan.",
                    Toast.LENGTH_LONG).show();
    }

    /**
     * 501 reopens the bill after QrisActivity, whatever its result. 703 fills the login form from
     * the registration extras. PICK_GALLERY and TAKE_CAMERA keep the picked photo only while the
     * profile form exists (status view set). 602 writes the waiting invoice bytes to the chosen
     * document, then always clears them and reloads the invoice list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501 && signedIn) showBill();
        if (requestCode == 703 && resultCode == RESULT_OK && data != null) {
            EditText code = findViewById(R.id.login_code);
            EditText password = findViewById(R.id.login_password);
            if (code != null) code.setText(data.getStringExtra("customer_code"));
            if (password != null)
                password.setText(data.getStringExtra("default_password"));
        }
        if (requestCode == PhotoUploadController.PICK_GALLERY && resultCode == RESULT_OK
                && data != null && data.getData() != null && profilePhotoStatus != null) {
            profilePhotoUri = data.getData();
            profileCameraPhoto = null;
            profilePhotoStatus.setText("Foto galeri siap diunggah.");
        }
        if (requestCode == PhotoUploadController.TAKE_CAMERA && resultCode == RESULT_OK
                && data != null && profilePhotoStatus != null) {
            // The camera returns a thumbnail bitmap in the "data" extra, or null when the camera
            // app supplies none.
            profileCameraPhoto = data.getParcelableExtra("data");
            profilePhotoUri = null;
            profilePhotoStatus.setText(profileCameraPhoto == null ? "Foto kamera belum tersedia."
                    : "Foto kamera siap diunggah.");
        }
        if (requestCode == 602) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null
                    && pendingInvoiceBytes != null) {
                // try-with-resources closes the stream. A null stream is turned into an
                // IOException, and because error() passes only ApiException messages through, any
                // write failure is reported with the generic text.
                try (java.io.OutputStream output = getContentResolver()
                        .openOutputStream(data.getData())) {
                    if (output == null) throw new java.io.IOException(
                            "File tujuan tidak dapat dibuka.");
                    output.write(pendingInvoiceBytes);
                    Toast.makeText(this, "Invoice tersimpan: "
                            + pendingInvoiceFileName, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(this, error(ex), Toast.LENGTH_LONG).show();
                }
            }
            pendingInvoiceBytes = null;
            pendingInvoiceFileName = null;
            if (signedIn) invoices(0);
        }
    }

    /**
     * Held from downloadInvoice until the 602 result.
     */
    private byte[] pendingInvoiceBytes;
    private String pendingInvoiceFileName;

    /**
     * Incrementing generation makes queued UI callbacks see themselves as stale. shutdownNow then
     * interrupts the request thread.
     */
    @Override protected void onDestroy() {
        generation++;
        requests.shutdownNow();
        super.onDestroy();
    }

    /**
     * Resumes payment polling only on a payment page, meaning the tag array is still on page and a
     * receipt exists: a forced poll now and the clock after one second.
     */
    @Override protected void onStart() {
        super.onStart();
        if (storeReceipt != null && page != null && page.getTag() instanceof Object[]) {
            storePolling = true;
            pollStoreStatus(true);
            storeTimer.postDelayed(storeClock, 1000);
        }
    }

    /**
     * Pauses without clearing the tag, so onStart can resume.
     */
    @Override protected void onStop() { pauseStorePolling(); super.onStop(); }

    /**
     * Draws edge-to-edge on API 30+ and pads root by the system bars, display cutout and keyboard
     * insets, so content stays above the keyboard. Older versions use the legacy system-window
     * insets. setContentView replaces any previous screen.
     */
    private void createRoot() {
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        root = column();
        root.setBackgroundColor(BG);
        root.setFocusableInTouchMode(true);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        root.requestFocus();
    }

    /**
     * Zero height with weight 1 makes the scroll area take whatever space parent has left.
     */
    private LinearLayout scrollPage(LinearLayout parent) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout inner = column();
        inner.setPadding(dp(20), dp(12), dp(20), dp(28));
        scroll.addView(inner);
        parent.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return inner;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Full-width card with wrap-content height and vertical margins, added to parent.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout value = column();
        value.setPadding(dp(18), dp(18), dp(18), dp(18));
        value.setBackground(PortalTheme.outlined(this, Color.WHITE, 20, PortalTheme.BORDER));
        value.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(7), 0, dp(10));
        parent.addView(value, params);
        return value;
    }

    private GradientDrawable round(int color, int radius) {
        return PortalTheme.round(this, color, radius);
    }

    private TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        view.setIncludeFontPadding(true);
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private ImageView navIcon(LinearLayout parent, int icon, int color, int size) {
        ImageView view = new ImageView(this);
        view.setImageResource(icon);
        view.setColorFilter(color);
        view.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size));
        params.gravity = Gravity.CENTER;
        parent.addView(view, params);
        return view;
    }

    private void title(LinearLayout parent, String value, int size) {
        TextView view = text(parent, value, size, INK);
        view.setTypeface(null, Typeface.BOLD);
        view.setLetterSpacing(0.01f);
        view.setPadding(0, dp(5), 0, dp(5));
    }

    private void label(LinearLayout parent, String value) {
        TextView view = text(parent, value, 15, INK);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
    }

    private void note(LinearLayout parent, String value) {
        text(parent, value, 13, MUTED).setPadding(0, dp(5), 0, dp(5));
    }

    private void row(LinearLayout parent, String key, String value) {
        gap(parent, 7);
        text(parent, key, 12, MUTED);
        TextView valueView = text(parent, value, 16, INK);
        valueView.setTypeface(null, Typeface.BOLD);
        valueView.setTextIsSelectable(true);
    }

    /**
     * Invisible spacer 1 px wide and height dp tall.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * listener may be null when the caller attaches it later.
     */
    private Button button(LinearLayout parent, String label,
                          View.OnClickListener listener, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        PortalTheme.styleButton(this, button, primary);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        params.setMargins(0, dp(8), 0, dp(4));
        parent.addView(button, params);
        return button;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(MUTED);
        field.setTextSize(16);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setPadding(dp(14), dp(10), dp(14), dp(10));
        field.setTextColor(INK);
        field.setBackground(PortalTheme.input(this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        params.setMargins(0, dp(8), 0, dp(4));
        parent.addView(field, params);
        return field;
    }

    /**
     * Replaces the page with a spinner and a note, so page must already exist. A store payment
     * page that it replaces stops polling and loses its tag.
     */
    private void loading() {
        stopStorePolling();
        page.removeAllViews();
        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(36), dp(36));
        params.gravity = Gravity.CENTER;
        params.setMargins(0, dp(30), 0, dp(12));
        page.addView(spinner, params);
        note(page, "Memuat data dari portal…");
    }

    private void empty(String value) {
        LinearLayout card = card(page);
        note(card, value);
    }

    /**
     * Converts dp to pixels and rounds, for example 52 at density 2.75 gives 143.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A missing or non-object value becomes a new empty object, so renderers can read from it
     * without null checks, and value() on it gives "—".
     */
    private static JSONObject object(JSONObject source, String key) {
        JSONObject value = source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Display form: "—" for a missing, null or empty value. For example {"a": ""} gives "—" and
     * {"a": 0} gives "0".
     */
    private static String value(JSONObject source, String key) {
        return source.isNull(key) || !source.has(key) || source.optString(key).isEmpty()
                ? "—" : source.optString(key);
    }

    /**
     * Same checks as value() but returns "" instead of "—", and also accepts a null source. It is
     * used for tests and for building strings.
     */
    private static String textValue(JSONObject source, String key) {
        return source == null || source.isNull(key) || !source.has(key)
                ? "" : source.optString(key, "");
    }

    /**
     * Replaces each run of characters other than letters, digits, dot, underscore and hyphen with
     * one hyphen, for example "INV/2 A" becomes "INV-2-A". An empty result becomes "invoice".
     */
    private static String safeFileName(String value) {
        String safe = value.replaceAll("[^A-Za-z0-9._-]+", "-");
        return safe.isEmpty() ? "invoice" : safe;
    }

    /**
     * A missing amount reaches DisplayFormat.money as "—".
     */
    private static String money(JSONObject source, String key) {
        return DisplayFormat.money(value(source, key));
    }

    /**
     * True only for "true" or "1". JSON booleans come through optString as "true".
     */
    private static boolean flag(JSONObject source, String key) {
        String value = source.optString(key);
        return value.equals("true") || value.equals("1");
    }

    private static String planPrice(JSONObject source) {
        return DisplayFormat.money(String.valueOf(ServicePlanRenderer.sellingPrice(source)));
    }

    /**
     * Maps payment status codes to labels, ignoring case. Unknown codes, including "—", are shown
     * unchanged.
     */
    private static String status(String status) {
        switch (status.toLowerCase(Locale.ROOT)) {
            case "paid":
            case "success":
                return "Lunas";
            case "pending":
                return "Menunggu";
            case "expired":
                return "Kedaluwarsa";
            case "unpaid":
            case "sent":
                return "Belum lunas";
            default:
                return status;
        }
    }
}
