/*
 * Shows a confirmation dialog for buying a PPOB product, collects the destination number or ID,
 * and hands the validated value to the caller's listener. The keyboard type and hint follow the
 * category. Checking and normalizing are delegated to PpoBValidation, so the listener receives the
 * form that validate returns, such as a phone number rewritten to start with 0.
 */
package net.zenrinor.portal;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class PpoBCheckoutDialog {
    interface Listener {
        void onConfirm(JSONObject product, String target);
    }

    private PpoBCheckoutDialog() {}

    static void open(Context context, JSONObject product, String category, String prefill,
            Listener listener) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 18dp to pixels with the same formula as PortalTheme.dp.
        int padding = Math.round(18 * context.getResources().getDisplayMetrics().density);
        box.setPadding(padding, 0, padding, 0);
        EditText target = new EditText(context);
        target.setSingleLine(true);
        target.setInputType(targetInputType(category));
        target.setHint(PpoBValidation.hint(category));
        if (prefill != null) target.setText(prefill);
        box.addView(target, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Konfirmasi pembelian")
                .setMessage(StoreRenderer.productName(product) + "\nHarga: "
                        + StoreRenderer.price(product))
                .setView(box)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Bayar dengan QRIS", null)
                .create();
        // getButton only returns a button once the dialog is showing, hence the show listener. An
        // invalid target keeps the dialog open and shows the error on the field.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            PpoBValidation.Result result = PpoBValidation.validate(category, target.getText().toString());
            if (!result.valid) {
                target.setError(result.error);
                return;
            }
            dialog.dismiss();
            listener.onConfirm(product, result.normalized);
        }));
        dialog.show();
    }

    private static int targetInputType(String category) {
        if ("token_listrik".equals(category)) {
            return InputType.TYPE_CLASS_NUMBER;
        }
        if (PpoBValidation.isPhoneCategory(category) || "ewallet".equals(category)) {
            return InputType.TYPE_CLASS_PHONE;
        }
        return InputType.TYPE_CLASS_TEXT;
    }
}
