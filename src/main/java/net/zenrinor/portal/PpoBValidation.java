/*
 * Checks and normalizes PPOB purchase targets per category, and guesses an Indonesian mobile
 * operator from a number so it can be matched to a catalog entry. normalize runs first in both
 * validate and detectMsisdnBrand, so length limits and prefix checks see the cleaned number.
 * validate lowercases its own category, but isPhoneCategory and the other category checks compare
 * strings exactly.
 */
package net.zenrinor.portal;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PpoBValidation {
    static final class Result {
        final boolean valid;
        final String normalized;
        final String error;
        Result(boolean valid, String normalized, String error) {
            this.valid = valid;
            this.normalized = normalized;
            this.error = error;
        }
    }

    private PpoBValidation() {}

    static Result validate(String category, String rawTarget) {
        String cat = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        String target = normalize(cat, rawTarget);
        if (target.isEmpty() || target.length() < 3) {
            return invalid(target, "Nomor / ID tujuan tidak valid.");
        }
        if ("token_listrik".equals(cat)) {
            // Meter and customer IDs must be 11 to 13 digits after non-digits are stripped.
            if (!target.matches("\\d{11,13}")) {
                return invalid(target, "Nomor meter / IDPEL PLN biasanya 11-13 digit.");
            }
        } else if (isPhoneCategory(cat)) {
            // Length is counted after normalization: "+62 812-345" becomes "0812345", which has 7
            // characters and is rejected.
            if (target.length() < 8 || target.length() > 15) {
                return invalid(target, "Nomor HP tidak valid.");
            }
        } else if ("voucher_game".equals(cat) && target.length() < 3) {
            return invalid(target, "Masukkan Player ID / User ID game.");
        }
        return new Result(true, target, null);
    }

    static String normalize(String category, String raw) {
        String value = raw == null ? "" : raw.trim();
        // Non-digits are stripped only for numeric categories. Other targets, such as game IDs,
        // keep letters and inner spaces and are only trimmed.
        if (isNumericCategory(category)) value = value.replaceAll("\\D", "");
        if (isPhoneCategory(category)) {
            // Both rewrites produce a 0 prefix: "6281234" becomes "081234", and "81234" becomes
            // "081234".
            if (value.startsWith("62")) value = "0" + value.substring(2);
            if (value.startsWith("8") && !value.startsWith("08")) value = "0" + value;
        }
        return value;
    }

    static String detectMsisdnBrand(String msisdn) {
        String p = normalize("pulsa", msisdn);
        // At least four characters are needed to read the prefix, so shorter input has no brand.
        if (p.length() < 4) return "";
        String s4 = p.substring(0, 4);
        if (s4.matches("0811|0812|0813|0821|0822|0823|0851|0852|0853")) return "telkomsel";
        if (s4.matches("0814|0815|0816|0855|0856|0857|0858")) return "indosat";
        if (s4.matches("0817|0818|0819|0859|0877|0878|0879")) return "xl";
        if (s4.matches("0831|0832|0833|0838")) return "axis";
        if (s4.matches("0895|0896|0897|0898|0899")) return "tri";
        if (s4.matches("0881|0882|0883|0884|0885|0886|0887|0888|0889")) return "smartfren";
        return "";
    }

    static String matchCatalogOperator(JSONArray catalog, String msisdn) {
        String brand = detectMsisdnBrand(msisdn);
        if (brand.isEmpty() || catalog == null || catalog.length() == 0) return "";
        String[] keys;
        switch (brand) {
            case "telkomsel": keys = new String[] {"telkomsel", "simpati"}; break;
            case "indosat": keys = new String[] {"indosat", "im3"}; break;
            case "xl": keys = new String[] {"xl"}; break;
            case "axis": keys = new String[] {"axis"}; break;
            case "tri": keys = new String[] {"tri", "three"}; break;
            case "smartfren": keys = new String[] {"smartfren"}; break;
            default: return "";
        }
        String best = "";
        boolean bestExact = false;
        for (int i = 0; i < catalog.length(); i++) {
            Object item = catalog.opt(i);
            String name = item instanceof JSONObject
                    ? ((JSONObject) item).optString("name", "") : String.valueOf(item);
            String lower = name.toLowerCase(Locale.ROOT);
            // For telkomsel, names containing "by.u" or "byu" are skipped. For xl, names
            // mentioning axis are skipped. Those entries are never picked for those brands.
            if ("telkomsel".equals(brand) && lower.matches(".*by\\.?u.*")) continue;
            if ("xl".equals(brand) && lower.contains("axis")) continue;
            for (String key : keys) {
                if (lower.contains(key)) {
                    // An exact name is the brand alone, or the brand prefixed by "pulsa " or "data
                    // ". The first matching name is kept until an exact one appears and replaces
                    // it. Later exact names do not replace it.
                    boolean exact = lower.equals(brand)
                            || lower.equals("pulsa " + brand)
                            || lower.equals("data " + brand);
                    if (best.isEmpty() || (exact && !bestExact)) {
                        best = name;
                        bestExact = exact;
                    }
                    break;
                }
            }
        }
        // When no axis entry matches, the search is retried with a number whose prefix 0818 is in
        // the xl list. It returns a matching xl entry if there is one, otherwise an empty string.
        if (best.isEmpty() && "axis".equals(brand)) return matchCatalogOperator(catalog, "081812345678");
        return best;
    }

    static boolean isPhoneCategory(String category) {
        return "pulsa".equals(category) || "data".equals(category)
                || "voucher_kuota".equals(category) || "masa_aktif".equals(category);
    }

    private static boolean isNumericCategory(String category) {
        return isPhoneCategory(category) || "token_listrik".equals(category)
                || "ewallet".equals(category);
    }

    private static Result invalid(String value, String error) {
        return new Result(false, value, error);
    }

    /**
     * The hint is display text only; unrecognized categories get the phone-number hint.
     */
    static String hint(String category) {
        String cat = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if ("token_listrik".equals(cat)) return "Nomor meter / IDPEL (11-13 digit)";
        if ("voucher_game".equals(cat)) return "Player ID / User ID (ikuti catatan produk)";
        if ("ewallet".equals(cat)) return "Nomor HP e-wallet";
        if ("tv".equals(cat) || "streaming".equals(cat)) return "Nomor pelanggan / ID akun";
        return "Nomor HP tujuan";
    }
}
