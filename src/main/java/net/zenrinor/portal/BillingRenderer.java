/*
 * Maps a subscription JSON object to a billing display state: whether there is data, a status
 * label, an ARGB color, and whether payment should be offered. The isolated flag is checked before
 * payment status, so an isolated subscription is shown as payable even when its payment status is
 * paid.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

final class BillingRenderer {
    private BillingRenderer() {}

    static BillingState state(JSONObject subscription) {
        if (subscription == null || subscription.length() == 0) {
            return new BillingState(false, "-", 0xFF607D8B, false);
        }
        // is_isolated counts as set when it is stored as a JSON boolean, as the string "1", or as
        // "true" in any letter case.
        boolean isolated = subscription.optBoolean("is_isolated", false)
                || "1".equals(subscription.optString("is_isolated"))
                || "true".equalsIgnoreCase(subscription.optString("is_isolated"));
        boolean paid = "paid".equalsIgnoreCase(subscription.optString("payment_status", ""));
        if (isolated) return new BillingState(true, "TERISOLIR", 0xFFC62828, true);
        if (!paid) return new BillingState(true, "Belum Bayar", 0xFFF9A825, true);
        return new BillingState(true, "Lunas", 0xFF2E7D32, false);
    }

    static final class BillingState {
        final boolean available;
        final String label;
        final int color;
        final boolean payable;

        BillingState(boolean available, String label, int color, boolean payable) {
            this.available = available;
            this.label = label;
            this.color = color;
            this.payable = payable;
        }
    }
}
