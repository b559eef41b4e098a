/*
 * Builds the navigation drawer entries. render returns them in a fixed order and adds the
 * isolation entry after plans, and the invoices entry after profile, only when the menu state
 * flags ask for them. Each item carries a destination key, a visible label and a drawable chosen
 * from that key. The key constants therefore serve both as routing identifiers and as the icon
 * lookup, so a new destination needs a constant, a line in render and usually a case in
 * iconResource.
 */
package net.zenrinor.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class DrawerMenu {
    static final String HOME = "home";
    static final String WIFI = "wifi";
    static final String PLANS = "plans";
    static final String PULSA = "pulsa";
    static final String SORTIR = "sortir";
    static final String INBOX = "inbox";
    static final String PROFILE = "profile";
    static final String INVOICES = "invoices";
    static final String PAY = "pay";
    static final String PASSWORD = "password";
    static final String SUPPORT = "support";
    static final String LOGOUT = "logout";

    private DrawerMenu() {}

    /**
     * The profile argument is not read here; only the two flags of the menu state change which
     * items appear.
     */
    static List<MenuItem> render(JSONObject profile, PortalShell.MenuState state) {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(HOME, "Beranda"));
        items.add(new MenuItem(WIFI, "WiFi / ONT"));
        items.add(new MenuItem(PLANS, "Service Plan"));
        if (state.showIsolation) items.add(new MenuItem(SORTIR, "Layanan Diisolir"));
        items.add(new MenuItem(PULSA, "Toko Digital"));
        items.add(new MenuItem(INBOX, "Inbox"));
        items.add(new MenuItem(PROFILE, "Profil"));
        if (state.showInvoices) items.add(new MenuItem(INVOICES, "Invoice Saya"));
        items.add(new MenuItem(PAY, "Bayar Tagihan QRIS"));
        items.add(new MenuItem(PASSWORD, "Ubah Password"));
        items.add(new MenuItem(SUPPORT, "Hubungi Admin"));
        items.add(new MenuItem(LOGOUT, "Keluar"));
        // The returned list rejects add and remove calls, so callers must copy it to change
        // entries.
        return Collections.unmodifiableList(items);
    }

    /**
     * Keys with no case, as well as the home key, fall back to the home icon, so a new destination
     * still gets an icon.
     */
    private static int iconResource(String destination) {
        switch (destination) {
            case WIFI:
                return R.drawable.ic_nav_wifi;
            case PLANS:
                return R.drawable.ic_nav_plans;
            case PULSA:
                return R.drawable.ic_nav_store;
            case PROFILE:
                return R.drawable.ic_nav_profile;
            case PAY:
                return R.drawable.ic_nav_qris;
            case INBOX:
                return R.drawable.ic_menu_inbox;
            case INVOICES:
                return R.drawable.ic_menu_invoice;
            case PASSWORD:
                return R.drawable.ic_menu_password;
            case SUPPORT:
                return R.drawable.ic_menu_support;
            case SORTIR:
                return R.drawable.ic_menu_ban;
            case LOGOUT:
                return R.drawable.ic_menu_logout;
            case HOME:
            default:
                return R.drawable.ic_nav_home;
        }
    }

    static final class MenuItem {
        final String destination;
        final String label;
        final int iconResource;

        /**
         * render uses this constructor for every item, so each icon always follows from its
         * destination key.
         */
        MenuItem(String destination, String label) {
            this(destination, label, iconResource(destination));
        }

        MenuItem(String destination, String label, int iconResource) {
            this.destination = destination;
            this.label = label;
            this.iconResource = iconResource;
        }
    }
}
