/*
 * Turns store JSON into display values: text search over category and product arrays, a formatted
 * price, a product name, an availability flag, and display metadata for categories and operator
 * brands. Every method is static and reads only its arguments, so calls need no order. Null inputs
 * give empty results or fallback values. The category and brand lookups return small immutable
 * holders that pair a label with colors and a short label, plus an icon resource for categories.
 */
package net.zenrinor.portal;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class StoreRenderer {
    private StoreRenderer() {}

    /**
     * Keeps the categories whose id, name and label, joined with spaces and lowercased, contain
     * the trimmed lowercased query. A null or blank query keeps every object entry, a null array
     * gives an empty array, and entries that aren't objects are dropped in every case. Example:
     * query " PUL " becomes "pul" and matches a category with id "pulsa".
     */
    static JSONArray filterCategories(JSONArray categories, String rawQuery) {
        JSONArray result = new JSONArray();
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (categories == null) return result;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            // The spaces between fields stop a query without spaces from matching the end of one
            // field joined to the start of the next.
            String haystack = (category.optString("id", "") + " "
                    + category.optString("name", "") + " "
                    + category.optString("label", "")).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || haystack.contains(query)) {
                result.put(category);
            }
        }
        return result;
    }

    /**
     * Uses the same matching as filterCategories but searches sid, layanan, catatan and operator,
     * so a product matches when the query appears in any of them.
     */
    static JSONArray filterProducts(JSONArray products, String rawQuery) {
        JSONArray result = new JSONArray();
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (products == null) return result;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) continue;
            String haystack = (product.optString("sid", "") + " "
                    + product.optString("layanan", "") + " "
                    + product.optString("catatan", "") + " "
                    + product.optString("operator", "")).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || haystack.contains(query)) {
                result.put(product);
            }
        }
        return result;
    }

    /**
     * Uses sell_price when that key exists and isn't JSON null, and otherwise reads price. A
     * missing value is passed to DisplayFormat.money as "0". Example:
     * {"sell_price":null,"price":12500} formats "12500".
     */
    static String price(JSONObject product) {
        if (product == null) return DisplayFormat.money("0");
        Object value = product.opt(product.has("sell_price") && !product.isNull("sell_price")
                ? "sell_price" : "price");
        return DisplayFormat.money(value == null ? "0" : String.valueOf(value));
    }

    static String categoryLabel(JSONObject category) {
        return categoryMeta(category).label;
    }

    /**
     * The id is trimmed and lowercased before the switch, so " PULSA " picks the same entry as
     * "pulsa". A null category gets the generic Layanan entry.
     */
    static CategoryMeta categoryMeta(JSONObject category) {
        if (category == null) {
            return new CategoryMeta("Layanan", "#008098", "LY",
                    R.drawable.ic_store_services, "#E6F1F3");
        }
        String id = category.optString("id", "").trim().toLowerCase(Locale.ROOT);
        switch (id) {
            case "pulsa":
                return new CategoryMeta("Pulsa", "#0D7377", "PU", R.drawable.ic_store_phone, "#E0F0F2");
            case "data":
                return new CategoryMeta("Data", "#1565C0", "DA", R.drawable.ic_store_data, "#E3EDF9");
            case "esim":
                return new CategoryMeta("eSIM", "#1565C0", "ES", R.drawable.ic_store_esim, "#E3EDF9");
            case "internasional":
                return new CategoryMeta("Roaming", "#455A64", "RO", R.drawable.ic_store_flight, "#E9EFF1");
            case "voucher_kuota":
                return new CategoryMeta("Kuota", "#00838F", "KU", R.drawable.ic_store_sim, "#E0F0F2");
            case "aktivasi":
                return new CategoryMeta("Perdana", "#546E7A", "PE", R.drawable.ic_store_card, "#E9EFF1");
            case "token_listrik":
                return new CategoryMeta("Token", "#F9A825", "TO", R.drawable.ic_store_bolt, "#FFF3DA");
            case "ewallet":
                return new CategoryMeta("E-Wallet", "#2E7D32", "E-", R.drawable.ic_store_wallet, "#E2F0E4");
            case "streaming":
                return new CategoryMeta("Streaming", "#C62828", "ST", R.drawable.ic_store_play, "#F8E1E3");
            case "voucher_game":
                return new CategoryMeta("Game", "#7B1FA2", "GA", R.drawable.ic_store_game, "#F1E3F6");
            case "voucher_lain":
                return new CategoryMeta("Voucher", "#EF6C00", "VO", R.drawable.ic_store_gift, "#FFEADC");
            case "tv":
                return new CategoryMeta("TV", "#3949AB", "TV", R.drawable.ic_store_tv, "#E3E7F5");
            case "masa_aktif":
                return new CategoryMeta("Masa Aktif", "#00897B", "MA", R.drawable.ic_store_schedule, "#E0F2EF");
            case "lainnya":
                return new CategoryMeta("Lainnya", "#607D8B", "LA", R.drawable.ic_store_services, "#E6F1F3");
            default:
                // Unknown ids build their entry from the data: the label comes from label, else
                // name, else Layanan, and the color from color, else a default. A label of up to
                // two characters is used unchanged as the short label. A longer label gives its
                // first two characters uppercased, e.g. "asuransi" gives "AS".
                String label = category.optString("label", category.optString("name", "Layanan"));
                String shortLabel = label.length() <= 2
                        ? label : label.substring(0, 2).toUpperCase(Locale.ROOT);
                return new CategoryMeta(label, category.optString("color", "#008098"), shortLabel,
                        R.drawable.ic_store_services, "#E6F1F3");
            }
    }

    /**
     * Tests keyword patterns against the trimmed lowercased text in a fixed order, so when the
     * text holds keywords of more than one brand, the first matching test wins. String.matches
     * must match the whole string, which is why each pattern is wrapped in .*. Short keywords are
     * anchored with \b or whitespace so they don't fire inside longer words. The returned name
     * keeps the original case.
     */
    static BrandMeta brandMeta(String operator) {
        String label = operator == null ? "" : operator.trim();
        String key = label.toLowerCase(Locale.ROOT);
        if (key.matches(".*(telkomsel|simpati|kartu as).*")) {
            return new BrandMeta(label, "#ED1C24", "#FFFFFF", "TS");
        }
        if (key.matches(".*by\\.?u\\b.*")) {
            return new BrandMeta(label, "#00A9E0", "#FFFFFF", "BY");
        }
        // This keyword must start the text or follow whitespace, and must be followed by
        // whitespace, a hyphen or the end, so it matches as its own word but not inside a longer
        // one.
        if (key.matches("(^|.*\\s)xl(\\s|$|-).*")) {
            return new BrandMeta(label, "#1E22AA", "#FFFFFF", "XL");
        }
        if (key.contains("axis")) {
            return new BrandMeta(label, "#6D2C91", "#FFFFFF", "AX");
        }
        if (key.matches(".*(indosat|im3).*")) {
            return new BrandMeta(label, "#FFC107", "#1A1A1A", "IM");
        }
        if (key.matches("(^|.*\\s)(tri|three)(\\s|$|-).*")) {
            return new BrandMeta(label, "#111111", "#FFFFFF", "3");
        }
        if (key.contains("smartfren")) {
            return new BrandMeta(label, "#EE2E24", "#FFFFFF", "SF");
        }
        if (key.matches(".*(pln|listrik|token).*")) {
            return new BrandMeta(label, "#00A651", "#FFFFFF", "PL");
        }
        if (key.matches(".*\\bdana\\b.*")) {
            return new BrandMeta(label, "#108EE9", "#FFFFFF", "DN");
        }
        if (key.matches(".*\\bovo\\b.*")) {
            return new BrandMeta(label, "#4C2A86", "#FFFFFF", "OV");
        }
        if (key.matches(".*(gopay|gojek).*")) {
            return new BrandMeta(label, "#00AED6", "#FFFFFF", "GP");
        }
        if (key.contains("shopee")) {
            return new BrandMeta(label, "#EE4D2D", "#FFFFFF", "SP");
        }
        if (key.matches(".*(linkaja|link aja).*")) {
            return new BrandMeta(label, "#ED1C24", "#FFFFFF", "LA");
        }
        if (key.matches(".*(free fire|\\bff\\b).*")) {
            return new BrandMeta(label, "#FF6D00", "#FFFFFF", "FF");
        }
        if (key.matches(".*(mobile legends|\\bmlbb\\b).*")) {
            return new BrandMeta(label, "#1565C0", "#FFFFFF", "ML");
        }
        if (key.contains("steam")) {
            return new BrandMeta(label, "#171A21", "#FFFFFF", "ST");
        }
        if (key.contains("spotify")) {
            return new BrandMeta(label, "#1DB954", "#FFFFFF", "ST");
        }
        if (key.contains("netflix")) {
            return new BrandMeta(label, "#E50914", "#FFFFFF", "NF");
        }
        if (key.contains("vidio")) {
            return new BrandMeta(label, "#F57C00", "#FFFFFF", "VD");
        }
        if (key.contains("pubg")) {
            return new BrandMeta(label, "#F9A825", "#1A1A1A", "PG");
        }
        if (key.contains("garena")) {
            return new BrandMeta(label, "#111111", "#FFFFFF", "GR");
        }

        // With no keyword match, the short label is built from initials. Runs of characters other
        // than ASCII letters and digits become spaces, and the first letters of the first two
        // words are uppercased, e.g. "mega net" gives "MN". Text with nothing left after cleaning,
        // including a null operator, gives "?".
        String[] words = label.replaceAll("[^A-Za-z0-9]+", " ").trim().split("\\s+");
        String first = words.length == 0 || words[0].isEmpty() ? "?" : words[0];
        String second = words.length > 1 ? words[1] : first;
        String shortLabel = (first.substring(0, 1)
                + (words.length > 1 || second.length() > 1 ? second.substring(0, 1) : "")).toUpperCase(Locale.ROOT);
        return new BrandMeta(label, "#008098", "#FFFFFF", shortLabel);
    }

    /**
     * Takes the first non-empty value of layanan, name and product_name, falling back to Produk.
     * An empty string counts as missing at each step.
     */
    static String productName(JSONObject product) {
        if (product == null) return "Produk";
        String name = product.optString("layanan", "");
        if (name.isEmpty()) name = product.optString("name", "");
        if (name.isEmpty()) name = product.optString("product_name", "Produk");
        return name;
    }

    /**
     * Only a buyer_product_status that reads as false marks a product unavailable. A null product,
     * a missing key, or a value optBoolean can't read as a boolean all count as available.
     */
    static boolean available(JSONObject product) {
        return product == null
                || !product.has("buyer_product_status")
                || product.optBoolean("buyer_product_status", true);
    }

    /**
     * Immutable display data for one category. The colors are hex strings as given, and
     * iconResource is a drawable id.
     */
    static final class CategoryMeta {
        final String label;
        final String color;
        final String shortLabel;
        final int iconResource;
        final String softColor;

        CategoryMeta(String label, String color, String shortLabel, int iconResource, String softColor) {
            this.label = label;
            this.color = color;
            this.shortLabel = shortLabel;
            this.iconResource = iconResource;
            this.softColor = softColor;
        }
    }

    /**
     * Immutable display data for one brand. The name is the trimmed operator text, and the colors
     * are hex strings.
     */
    static final class BrandMeta {
        final String name;
        final String color;
        final String textColor;
        final String shortLabel;

        BrandMeta(String name, String color, String textColor, String shortLabel) {
            this.name = name;
            this.color = color;
            this.textColor = textColor;
            this.shortLabel = shortLabel;
        }
    }
}
