/*
 * Shared palette and drawable builders give portal screens one look. Colors are plain ARGB ints,
 * and each size argument of these builders is in dp and goes through dp before reaching a drawable
 * or view. round builds a filled rounded rectangle and outlined adds a 1dp stroke on top. The
 * button stylers combine these with text settings, so callers only choose primary or secondary.
 */
package net.zenrinor.portal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

final class PortalTheme {
    static final int INK = Color.rgb(19, 42, 58);
    static final int MUTED = Color.rgb(100, 120, 132);
    static final int TEAL = Color.rgb(0, 128, 152);
    static final int TEAL_DARK = Color.rgb(0, 83, 108);
    static final int BG = Color.rgb(244, 248, 250);
    static final int SURFACE = Color.WHITE;
    static final int SURFACE_ALT = Color.rgb(237, 247, 249);
    static final int SOFT_TEAL = Color.rgb(228, 246, 248);
    static final int BUTTON_SOFT = Color.rgb(235, 247, 249);
    static final int BORDER = Color.rgb(218, 231, 235);
    static final int SUCCESS = Color.rgb(20, 145, 91);
    static final int WARNING = Color.rgb(214, 126, 22);
    static final int DANGER = Color.rgb(204, 55, 71);
    static final int WHITE = Color.WHITE;
    static final int PURPLE = Color.rgb(112, 82, 188);
    static final int PAY = Color.rgb(238, 35, 73);
    static final int DIVIDER = Color.rgb(225, 235, 238);

    private PortalTheme() {}

    /**
     * Multiplies by screen density and rounds to the nearest pixel; at density 2.75, 18dp gives
     * 49.5, which rounds to 50px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static GradientDrawable outlined(Context context, int color, int radius, int strokeColor) {
        GradientDrawable drawable = round(context, color, radius);
        // The stroke width is always 1dp, whatever the radius.
        drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    static GradientDrawable input(Context context) {
        return outlined(context, WHITE, 14, BORDER);
    }

    static void styleButton(Context context, Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? WHITE : TEAL);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setPadding(dp(context, 18), 0, dp(context, 18), 0);
        // Primary buttons get a diagonal teal-to-dark-teal gradient with white text. Secondary
        // ones get a soft fill, a border stroke and teal text. Both use 15dp corners.
        button.setBackground(primary
                ? gradient(context, TEAL, TEAL_DARK, 15)
                : outlined(context, BUTTON_SOFT, 15, BORDER));
        // Clearing the tint keeps a theme button tint from recoloring the custom drawable that was
        // just set.
        button.setBackgroundTintList(null);
        button.setElevation(primary ? dp(context, 2) : 0);
        button.setMinHeight(dp(context, 52));
    }


    static void styleIconButton(Context context, Button button) {
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(TEAL);
        TypedValue value = new TypedValue();
        // Uses the theme's borderless selectable background when the attribute resolves, so the
        // icon button shows touch feedback without a box. Otherwise it falls back to a transparent
        // background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                value, true)) {
            button.setBackgroundResource(value.resourceId);
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
        button.setBackgroundTintList(null);
        button.setPadding(0, 0, 0, 0);
        button.setElevation(0f);
    }

    static GradientDrawable gradient(Context context, int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {start, end});
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }
}
