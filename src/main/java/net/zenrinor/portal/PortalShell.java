/*
 * Builds the portal's screen frame in code and then keeps it up to date. render replaces the
 * activity's content with a column holding a toolbar, a scrolling page that callers fill, and a
 * five-slot bottom bar, and it returns a ViewState. Later calls use that ViewState: refresh
 * redraws the unread badge and rebuilds the bottom bar from the current MenuState, and openDrawer
 * and closeDrawer add and remove a side-drawer overlay, recording it in drawerHost. Every tap is
 * reported to a Listener as a destination string or as a refresh request.
 */
package net.zenrinor.portal;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class PortalShell {
    /**
     * Each position is both a bottom-bar slot and the heading for that tab, so selectedTab must be
     * 0 to 4; slot 2 is the raised pay button.
     */
    static final String[] TABS = {"Home", "WiFi", "Bayar", "Toko", "Profil"};

    /**
     * Receives destination strings from the bottom bar ("home", "wifi" or "plans", "pay", "pulsa",
     * "profile"), from the inbox button ("inbox") and from drawer items.
     */
    interface Listener {
        void onDestination(String destination);

        void onRefresh();
    }

    /**
     * The fields stay writable so a caller can change them and then call refresh to redraw the
     * badge and bottom bar.
     */
    static final class MenuState {
        boolean showIsolation;
        boolean showInvoices;
        boolean hasOnt;
        int unreadCount;

        MenuState(boolean showIsolation, boolean showInvoices) {
            // Without the extra arguments, hasOnt defaults to true and there are no unread items.
            this(showIsolation, showInvoices, true, 0);
        }

        MenuState(boolean showIsolation, boolean showInvoices, boolean hasOnt, int unreadCount) {
            this.showIsolation = showIsolation;
            this.showInvoices = showInvoices;
            this.hasOnt = hasOnt;
            // Negative counts are clamped to 0, which keeps the badge hidden.
            this.unreadCount = Math.max(0, unreadCount);
        }
    }

    /**
     * root, page and heading stay fixed for the life of the screen. refresh swaps bottomNav, and
     * drawerHost is non-null only while the drawer is shown.
     */
    static final class ViewState {
        final LinearLayout root;
        final LinearLayout page;
        final TextView heading;
        final MenuState menuState;
        LinearLayout bottomNav;
        TextView inboxBadge;
        FrameLayout drawerHost;

        ViewState(LinearLayout root, LinearLayout page, TextView heading, MenuState menuState) {
            this.root = root;
            this.page = page;
            this.heading = heading;
            this.menuState = menuState;
        }
    }

    private PortalShell() {
    }

    /**
     * TABS[selectedTab] throws if selectedTab lies outside 0 to 4.
     */
    static ViewState render(Activity activity, Listener listener, int selectedTab, JSONObject customer, MenuState menuState) {
        final LinearLayout root = column(activity);
        root.setBackgroundColor(PortalTheme.BG);
        // Turning off clipping here and in the bottom bar lets the pay button, which is shifted
        // 25dp upward, draw above the bar's top edge.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setFocusableInTouchMode(true);
        // The insets listener pads root by the system bars, so it is installed before the view
        // goes on screen.
        applyInsets(activity, root);
        activity.setContentView(root);

        final LinearLayout toolbar = column(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(PortalTheme.dp(activity, 20), PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 10));
        toolbar.setBackgroundColor(Color.WHITE);
        // Elevation plus translationZ make the toolbar cast a shadow over the scrolling page
        // beneath it.
        toolbar.setElevation(PortalTheme.dp(activity, 12));
        toolbar.setTranslationZ(PortalTheme.dp(activity, 12));

        final Button menuButton = new Button(activity);
        menuButton.setText("☰");
        menuButton.setTextSize(20);
        menuButton.setTextColor(PortalTheme.TEAL);
        menuButton.setContentDescription("Buka menu navigasi");
        PortalTheme.styleIconButton(activity, menuButton);
        // This first handler works on a placeholder ViewState with a null page. It is replaced
        // further down once the real state exists, so that the drawer is recorded on the state
        // that render returns.
        menuButton.setOnClickListener(unused -> openDrawer(activity, customer, menuState, listener, new ViewState(root, null, null, menuState)));
        toolbar.addView(menuButton, new LinearLayout.LayoutParams(PortalTheme.dp(activity, 56), PortalTheme.dp(activity, 48)));

        final LinearLayout headingStack = column(activity);
        final TextView kicker = text(activity, activity.getString(R.string.app_name), 11, PortalTheme.TEAL);
        kicker.setLetterSpacing(0.12f);
        final TextView heading = text(activity, TABS[selectedTab], 22, PortalTheme.INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setLetterSpacing(0.01f);
        headingStack.addView(kicker);
        headingStack.addView(heading);
        // Weight 1 with zero width makes the heading stack take all the width left between the
        // buttons.
        toolbar.addView(headingStack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final FrameLayout inboxWrapper = new FrameLayout(activity);
        final Button inbox = new Button(activity);
        inbox.setText("✉");
        inbox.setTextSize(18);
        inbox.setContentDescription("Buka Inbox");
        inbox.setTextColor(PortalTheme.TEAL);
        PortalTheme.styleIconButton(activity, inbox);
        inbox.setOnClickListener(unused -> listener.onDestination("inbox"));
        inboxWrapper.addView(inbox, new FrameLayout.LayoutParams(PortalTheme.dp(activity, 54), PortalTheme.dp(activity, 48)));
        final TextView inboxBadge = badge(activity);
        // The badge sits at the top-right corner of the inbox button inside the FrameLayout and
        // stays hidden until updateBadge finds a positive count.
        inboxWrapper.addView(inboxBadge, badgeParams(activity));
        toolbar.addView(inboxWrapper, new LinearLayout.LayoutParams(PortalTheme.dp(activity, 56), PortalTheme.dp(activity, 48)));

        final Button refresh = new Button(activity);
        refresh.setText("↻");
        refresh.setTextSize(22);
        refresh.setContentDescription("Muat ulang data");
        refresh.setTextColor(PortalTheme.TEAL);
        PortalTheme.styleIconButton(activity, refresh);
        refresh.setOnClickListener(unused -> listener.onRefresh());
        toolbar.addView(refresh, new LinearLayout.LayoutParams(PortalTheme.dp(activity, 68), PortalTheme.dp(activity, 48)));
        root.addView(toolbar);

        final ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches a short page to the full visible height.
        scroll.setFillViewport(true);
        scroll.setElevation(0f);

        final LinearLayout page = column(activity);
        page.setPadding(PortalTheme.dp(activity, 20), PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 20), PortalTheme.dp(activity, 24));
        scroll.addView(page);
        // Zero height with weight 1 gives the scroll view all the height left between the toolbar
        // and the bottom bar.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        final LinearLayout nav = bottomNav(activity, listener, selectedTab, menuState);
        root.addView(nav);
        final ViewState state = new ViewState(root, page, heading, menuState);
        state.bottomNav = nav;
        state.inboxBadge = inboxBadge;
        // This runs only after inboxBadge is set, because updateBadge does nothing while that
        // field is null.
        updateBadge(activity, state);
        // Swaps in the real state, so a drawer opened from here is recorded where closeDrawer and
        // later openDrawer calls can see it.
        menuButton.setOnClickListener(unused -> openDrawer(activity, customer, menuState, listener, state));
        return state;
    }

    /**
     * Only the badge and bottom bar are redrawn. The heading and page keep their content, and
     * customer is not read.
     */
    static void refresh(Activity activity, ViewState state, JSONObject customer, Listener listener, int selectedTab) {
        if (state == null) return;
        updateBadge(activity, state);
        // A bottom bar that has been detached, or was never set, is left alone, though the badge
        // is still updated.
        final ViewParent parent = state.bottomNav == null ? null : state.bottomNav.getParent();
        if (parent instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) parent;
            // The new bar goes back in at the old bar's index, so it stays below the scroll view.
            final int index = group.indexOfChild(state.bottomNav);
            group.removeView(state.bottomNav);
            state.bottomNav = bottomNav(activity, listener, selectedTab, state.menuState);
            group.addView(state.bottomNav, index);
        }
    }

    static void openDrawer(Activity activity, JSONObject customer, MenuState menuState, Listener listener, ViewState state) {
        // While a drawer is shown this call does nothing, so repeated taps never stack overlays.
        if (state.drawerHost != null) return;
        final FrameLayout host = new FrameLayout(activity);
        host.setBackgroundColor(Color.TRANSPARENT);

        final View scrim = new View(activity);
        // A black scrim at alpha 70 of 255 dims the screen, and a tap on it closes the drawer.
        scrim.setBackgroundColor(Color.argb(70, 0, 0, 0));
        scrim.setOnClickListener(unused -> closeDrawer(state));
        host.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout drawer = column(activity);
        drawer.setBackgroundColor(Color.WHITE);
        drawer.setPadding(PortalTheme.dp(activity, 20), PortalTheme.dp(activity, 22), PortalTheme.dp(activity, 20), PortalTheme.dp(activity, 18));
        drawer.setElevation(PortalTheme.dp(activity, 12));

        final TextView close = text(activity, "×", 32, PortalTheme.TEAL);
        close.setGravity(Gravity.RIGHT);
        close.setContentDescription("Tutup menu");
        close.setOnClickListener(unused -> closeDrawer(state));
        drawer.addView(close);

        // A null customer becomes an empty object, so value shows "-" for the name and "ID -" for
        // the code.
        final JSONObject profile = customer != null ? customer : new JSONObject();
        final LinearLayout profileBox = new LinearLayout(activity);
        profileBox.setPadding(PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 12), PortalTheme.dp(activity, 12));
        profileBox.setBackground(PortalTheme.outlined(activity, PortalTheme.SURFACE_ALT, 18, PortalTheme.BORDER));
        profileBox.setGravity(Gravity.CENTER_VERTICAL);
        final ImageView avatar = new ImageView(activity);
        avatar.setImageResource(R.drawable.profile_zenrinor_transparent);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileBox.addView(avatar, new LinearLayout.LayoutParams(PortalTheme.dp(activity, 64), PortalTheme.dp(activity, 64)));
        final LinearLayout details = column(activity);
        final TextView name = text(activity, value(profile, "full_name"), 19, PortalTheme.INK);
        name.setTypeface(null, Typeface.BOLD);
        details.addView(name);
        details.addView(text(activity, "ID " + value(profile, "customer_code"), 13, PortalTheme.MUTED));
        profileBox.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        drawer.addView(profileBox);
        addGap(activity, drawer, 10);

        final ScrollView menuScroll = new ScrollView(activity);
        final LinearLayout menuList = column(activity);
        for (DrawerMenu.MenuItem item : DrawerMenu.render(profile, menuState)) {
            // Dividers go in before the invoices and logout items, which splits the list into
            // groups.
            if ("invoices".equals(item.destination) || "logout".equals(item.destination)) addDivider(activity, menuList);
            final LinearLayout row = menuRow(activity, item);
            row.setOnClickListener(unused -> {
                // The drawer is removed and drawerHost cleared before the listener runs, so a
                // screen change made by the listener starts with no overlay left behind.
                closeDrawer(state);
                listener.onDestination(item.destination);
            });
            menuList.addView(row);
        }
        menuScroll.addView(menuList);
        drawer.addView(menuScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        final TextView version = text(activity, activity.getString(R.string.app_name) + " " + installedVersionName(activity), 11, PortalTheme.MUTED);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, PortalTheme.dp(activity, 8), 0, 0);
        drawer.addView(version);
        final TextView copyright = text(activity, "IMACS © 2026 EXAMPLENET", 11, PortalTheme.MUTED);
        copyright.setGravity(Gravity.CENTER);
        drawer.addView(copyright);
        // The drawer panel is 330dp wide and pinned to the left, and the scrim fills the rest of
        // the screen.
        host.addView(drawer, new FrameLayout.LayoutParams(
                PortalTheme.dp(activity, 330), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        // addContentView stacks the host above the content set by render, so the overlay covers
        // the toolbar and bottom bar as well.
        activity.addContentView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Recording the host is what lets closeDrawer find it and what blocks a second open.
        state.drawerHost = host;
    }

    /**
     * If package lookup throws any exception, the result is "", and the drawer then shows the app
     * name followed by a space.
     */
    private static String installedVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * The null checks allow this to be called when nothing is open. drawerHost is cleared even if
     * the host was already detached, so the next openDrawer goes ahead.
     */
    static void closeDrawer(ViewState state) {
        if (state == null || state.drawerHost == null) return;
        final ViewParent parent = state.drawerHost.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(state.drawerHost);
        state.drawerHost = null;
    }

    private static LinearLayout bottomNav(Activity activity, Listener listener, int selectedTab, MenuState menu) {
        final LinearLayout nav = new LinearLayout(activity);
        nav.setPadding(PortalTheme.dp(activity, 4), 0, PortalTheme.dp(activity, 4), PortalTheme.dp(activity, 4));
        nav.setGravity(Gravity.BOTTOM);
        nav.setClipChildren(false);
        nav.setClipToPadding(false);
        nav.setBackground(PortalTheme.outlined(activity, Color.WHITE, 18, PortalTheme.BORDER));
        nav.setElevation(PortalTheme.dp(activity, 8));
        // The icons run in the same order as TABS. Slot 1 shows the WiFi icon and label only when
        // hasOnt is set and the plans icon otherwise.
        final int[] icons = {R.drawable.ic_nav_home, menu.hasOnt ? R.drawable.ic_nav_wifi : R.drawable.ic_nav_plans, R.drawable.ic_nav_qris, R.drawable.ic_nav_store, R.drawable.ic_nav_profile};
        final String wifiLabel = menu.hasOnt ? "WiFi" : "Service Plan";
        for (int index = 0; index < TABS.length; index++) {
            final LinearLayout item = column(activity);
            item.setGravity(Gravity.CENTER);
            item.setClipChildren(false);
            item.setClipToPadding(false);
            // The pay slot gets no top padding, unlike the others.
            item.setPadding(0, index == 2 ? 0 : PortalTheme.dp(activity, 5), 0, PortalTheme.dp(activity, 3));
            if (index == 2) {
                // Raised round pay button in the middle of the bar
                final ImageView pay = icon(activity, item, icons[index], Color.WHITE, 54);
                // 13dp padding on each side of the 54dp view leaves 28dp for the glyph.
                pay.setPadding(PortalTheme.dp(activity, 13), PortalTheme.dp(activity, 13), PortalTheme.dp(activity, 13), PortalTheme.dp(activity, 13));
                pay.setBackground(PortalTheme.round(activity, PortalTheme.PAY, 27));
                pay.setElevation(PortalTheme.dp(activity, 4));
                // The pay circle rises 25dp above its 64dp slot, which is taller than the 56dp of
                // the other slots.
                pay.setTranslationY(-PortalTheme.dp(activity, 25));
                item.setContentDescription("Bayar tagihan QRIS");
                // The pay slot never gets the selected background, even when selectedTab is 2.
                item.setOnClickListener(unused -> listener.onDestination("pay"));
                nav.addView(item, new LinearLayout.LayoutParams(0, PortalTheme.dp(activity, 64), 1));
            } else {
                // Only the selected slot gets the soft teal outline, and its icon and label turn
                // teal.
                if (index == selectedTab) item.setBackground(PortalTheme.outlined(activity, PortalTheme.SOFT_TEAL, 16, PortalTheme.BORDER));
                icon(activity, item, icons[index], index == selectedTab ? PortalTheme.TEAL : PortalTheme.MUTED, 24);
                final String label = index == 1 ? wifiLabel : TABS[index];
                final TextView labelView = text(activity, label, 10, index == selectedTab ? PortalTheme.TEAL : PortalTheme.MUTED);
                if (index == selectedTab) labelView.setTypeface(null, Typeface.BOLD);
                labelView.setGravity(Gravity.CENTER);
                item.addView(labelView);
                item.setContentDescription(label);
                // The loop variable keeps changing, so the lambda needs this effectively final
                // copy.
                final int destination = index;
                // Slot 0 maps to "home", slot 1 to "wifi" or "plans", slot 3 to "pulsa" and slot 4
                // to "profile". hasOnt is read when the tap happens, while the icon and label use
                // its value at build time, so calling refresh after changing it keeps the two in
                // step.
                item.setOnClickListener(unused -> listener.onDestination(destination == 0 ? "home" : destination == 1 ? menu.hasOnt ? "wifi" : "plans" : destination == 3 ? "pulsa" : "profile"));
                nav.addView(item, new LinearLayout.LayoutParams(0, PortalTheme.dp(activity, 56), 1));
            }
        }
        return nav;
    }

    private static TextView badge(Activity activity) {
        final TextView view = text(activity, "0", 10, Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setBackground(PortalTheme.round(activity, Color.rgb(198, 40, 40), 12));
        // The badge starts hidden, and updateBadge supplies the real count.
        view.setVisibility(View.GONE);
        return view;
    }

    private static FrameLayout.LayoutParams badgeParams(Activity a) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PortalTheme.dp(a, 22), PortalTheme.dp(a, 22), Gravity.RIGHT | Gravity.TOP);
        params.setMargins(0, PortalTheme.dp(a, 1), PortalTheme.dp(a, 1), 0);
        return params;
    }

    private static void updateBadge(Activity a, ViewState state) {
        if (state.inboxBadge == null) return;
        final int n = state.menuState.unreadCount;
        // A count of 5 shows "5", 150 shows "99+", and 0 hides the badge.
        state.inboxBadge.setText(n > 99 ? "99+" : String.valueOf(n));
        state.inboxBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    private static void applyInsets(Activity activity, View view) {
        // On API 30 and later the window stops fitting system windows, so content draws edge to
        // edge and the listener below must add the padding itself.
        if (Build.VERSION.SDK_INT >= 30) activity.getWindow().setDecorFitsSystemWindows(false);
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                // The keyboard (ime) inset is included, so the bottom padding grows while the
                // keyboard is open and lifts the bottom bar above it.
                final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are returned rather than consumed, so child views still receive them.
            return insets;
        });
        // Root was made focusable in touch mode in render, which is what allows it to take focus
        // here.
        view.requestFocus();
    }

    private static LinearLayout column(Activity activity) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        final TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Every text view gets 3dp of extra line spacing.
        view.setLineSpacing(PortalTheme.dp(activity, 3), 1f);
        return view;
    }

    private static ImageView icon(Activity activity, LinearLayout parent, int resource, int color, int dp) {
        final ImageView image = new ImageView(activity);
        image.setImageResource(resource);
        image.setColorFilter(color);
        image.setScaleType(ImageView.ScaleType.CENTER);
        // The icon is hidden from accessibility because its slot already carries a content
        // description.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PortalTheme.dp(activity, dp), PortalTheme.dp(activity, dp));
        params.gravity = Gravity.CENTER;
        parent.addView(image, params);
        return image;
    }

    private static Button button(Activity activity, String text, boolean primary) {
        final Button button = new Button(activity);
        button.setText(text);
        PortalTheme.styleButton(activity, button, primary);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, PortalTheme.dp(activity, 52));
        params.setMargins(0, PortalTheme.dp(activity, 5), 0, PortalTheme.dp(activity, 4));
        button.setLayoutParams(params);
        return button;
    }

    private static LinearLayout menuRow(Activity activity, DrawerMenu.MenuItem item) {
        final LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(PortalTheme.dp(activity, 10), 0, PortalTheme.dp(activity, 10), 0);
        // A 48dp minimum height keeps each row a comfortable touch target even when its label is
        // short.
        row.setMinimumHeight(PortalTheme.dp(activity, 48));
        row.setContentDescription(item.label);
        final ImageView icon = new ImageView(activity);
        icon.setImageResource(item.iconResource);
        // The logout item is drawn in red, both icon and label; all other items use the theme
        // colours.
        icon.setColorFilter("logout".equals(item.destination) ? Color.rgb(198, 40, 40) : PortalTheme.TEAL);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(PortalTheme.dp(activity, 28), PortalTheme.dp(activity, 28)));
        final TextView label = text(activity, item.label, 15, "logout".equals(item.destination) ? Color.rgb(198, 40, 40) : PortalTheme.INK);
        label.setPadding(PortalTheme.dp(activity, 12), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private static void addDivider(Activity activity, LinearLayout parent) {
        final View divider = new View(activity);
        divider.setBackgroundColor(PortalTheme.DIVIDER);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, PortalTheme.dp(activity, 8), 0, PortalTheme.dp(activity, 8));
        parent.addView(divider, params);
    }

    private static void addGap(Activity activity, LinearLayout parent, int dp) {
        // An empty view 1px wide serves as a vertical spacer of the given dp height.
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, PortalTheme.dp(activity, dp)));
    }

    private static String value(JSONObject object, String key) {
        // A null object, a missing or JSON-null key, or an empty string all display as "-".
        return object == null || object.isNull(key) || object.optString(key).isEmpty() ? "-" : object.optString(key);
    }
}
