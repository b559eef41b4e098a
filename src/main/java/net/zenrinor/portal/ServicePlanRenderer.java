/*
 * Computes what the portal shows for a service account and its plans: a status label and colour, a
 * monthly amount after tax and discount, plan selling prices, the plans priced above a given
 * amount, an account id, a switch-plan request body and the lines that describe a plan. Every
 * method is static and takes parsed org.json objects, tolerating null objects and values that may
 * arrive as numbers or numeric strings through the shared number, text and flag readers.
 * sellingPrice feeds both upgrades and the fallback branch of detailLines, so a price change there
 * alters filtering and display alike.
 */
package net.zenrinor.portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServicePlanRenderer {
    private ServicePlanRenderer() {}

    /**
     * An "isolated_at" value takes precedence over "is_active", so an isolated account shows as
     * isolated even while flagged active. A JSON null there means not isolated. A null account
     * falls through to the inactive state.
     */
    static AccountState accountStatus(JSONObject account) {
        if (account != null && !account.isNull("isolated_at") && !account.optString("isolated_at", "").isEmpty()) {
            return new AccountState("Terisolir", 0xFFC62828);
        }
        // flag accepts a JSON boolean, the value 1 or the string "1", or "true" in any case;
        // anything else, including a missing key, leaves the account inactive.
        if (account != null && flag(account, "is_active")) {
            return new AccountState("Aktif", 0xFF2E7D32);
        }
        return new AccountState("Nonaktif", 0xFF90A4AE);
    }

    static long accountAmount(JSONObject account) {
        if (account == null) {
            return 0L;
        }
        // Tax is added before any discount, so the discount is taken from the taxed amount: a
        // price of 100000 with ppn_percent 11 gives 111000, a 10 percentage discount then gives
        // 99900 and a fixed 20000 discount gives 91000.
        double base = number(account, "service_plan_price", 0);
        double amount = base + (base * number(account, "ppn_percent", 0) / 100);
        String type = account.optString("discount_type", "none");
        double value = number(account, "discount_value", 0);
        // A discount of zero or below, or any other discount_type, leaves the taxed amount
        // unchanged.
        if ("percentage".equalsIgnoreCase(type) && value > 0) {
            amount -= amount * value / 100;
        } else if ("fixed".equalsIgnoreCase(type) && value > 0) {
            amount -= value;
        }
        // A fixed discount larger than the amount would go negative, so the result is clamped to 0
        // before rounding to the nearest whole unit.
        return Math.round(Math.max(0, amount));
    }

    static long sellingPrice(JSONObject plan) {
        if (plan == null) {
            return 0L;
        }
        // An explicit selling_price wins even when price and ppn_percent are present; a JSON null
        // there falls through to the computed price, e.g. price 200000 with ppn_percent 11 gives
        // 222000.
        if (plan.has("selling_price") && !plan.isNull("selling_price")) {
            return Math.round(number(plan, "selling_price", 0));
        }
        double price = number(plan, "price", 0);
        return Math.round(price + (price * number(plan, "ppn_percent", 0) / 100));
    }

    /**
     * Keeps only plans whose selling price is strictly above currentAmount, in their original
     * order, so a plan priced the same as the current amount is not offered; entries that are not
     * JSON objects are skipped.
     */
    static JSONArray upgrades(long currentAmount, JSONArray sourcePlans) {
        JSONArray filtered = new JSONArray();
        if (sourcePlans == null) {
            return filtered;
        }
        for (int i = 0; i < sourcePlans.length(); i++) {
            JSONObject item = sourcePlans.optJSONObject(i);
            if (item != null && sellingPrice(item) > currentAmount) {
                filtered.put(item);
            }
        }
        return filtered;
    }

    static long accountId(JSONObject account) {
        if (account == null) {
            return 0L;
        }
        // Keys are tried in this order and the first one yielding a positive id wins; a Number is
        // truncated by longValue, so 3.7 gives 3.
        String[] keys = { "id", "pppoe_user_id", "pppoe_id", "user_id" };
        for (String key : keys) {
            Object value = account.opt(key);
            if (value instanceof Number && ((Number) value).longValue() > 0) {
                return ((Number) value).longValue();
            }
            long parsed = 0;
            if (value != null) {
                try {
                    // String values such as "42" parse here, but a decimal string like "42.0"
                    // throws and counts as 0, so the loop moves on to the next key.
                    parsed = Long.parseLong(String.valueOf(value));
                } catch (Exception ignored) {
                    parsed = 0;
                }
            }
            if (parsed > 0) {
                return parsed;
            }
        }
        return 0L;
    }

    static JSONObject switchPlanBody(long planId) {
        JSONObject body = new JSONObject();
        try {
            body.put("new_service_plan_id", planId);
        } catch (Exception error) {
            throw new IllegalStateException("Payload switch plan tidak dapat dibuat.", error);
        }
        return body;
    }

    static List<String> detailLines(JSONObject plan) {
        // Upper-casing with Locale.ROOT makes the title lookup case-insensitive regardless of
        // device language; a null plan yields an empty name and so an empty list.
        String name = plan == null ? "" : plan.optString("name", "").trim().toUpperCase(Locale.ROOT);
        String[] known = knownDetails(name);
        if (known != null) {
            List<String> lines = new ArrayList<>();
            Collections.addAll(lines, known);
            return Collections.unmodifiableList(lines);
        }
        List<String> fallback = new ArrayList<>();
        if (plan != null) {
            // Lines are built only when no known title matched, and the price line reuses
            // sellingPrice so it agrees with the upgrade filter.
            fallback.add("Harga " + DisplayFormat.money(String.valueOf(sellingPrice(plan))) + " (inc tax)");
            fallback.add("Kecepatan download " + text(plan, "download_speed"));
            fallback.add("Kecepatan upload " + text(plan, "upload_speed"));
            // text returns a dash for a missing or null quota, so "Unlimited kuota" appears only
            // when quota_data_gb is an empty string.
            String quota = text(plan, "quota_data_gb");
            fallback.add(quota.isEmpty() ? "Unlimited kuota" : "Kuota " + quota + " GB");
            String description = plan.isNull("description") ? "" : plan.optString("description", "");
            if (!description.isEmpty()) {
                fallback.add(description);
            }
        }
        return Collections.unmodifiableList(fallback);
    }

    private static String[] knownDetails(String name) {
        // An empty name would be contained in every plan title and match the first entry.
        if (name.isEmpty()) {
            return null;
        }
        // The first element of each row is the title that is matched; the remaining elements are
        // the lines returned.
        String[][] plans = {
            {"BASIC 100K/BULAN","Kecepatan UPTO 10 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1 perangkat saja","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 100.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"BLACK 150K/BULAN","Kecepatan UPTO 15 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-2 perangkat saja","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 150.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"IRON 200K/BULAN","Kecepatan UPTO 20 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-4 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 200.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"BRONZE 220K/BULAN","Kecepatan UPTO 22 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-5 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 220.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"SILVER 250K/BULAN","Kecepatan UPTO 30 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-6 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 250.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"GOLD 300K/BULAN","Kecepatan UPTO 32 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-7 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 300.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"PLATINUM 350K/BULAN","Kecepatan UPTO 35 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-8 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 350.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"DIAMOND 400K/BULAN","Kecepatan UPTO 35 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-9 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 400.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"TITANIUM 450K/BULAN","Kecepatan UPTO 45 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-10 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 450.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"SAPPHIRE 460K/BULAN","Kecepatan UPTO 46 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-11 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 460.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"RUBY 480K/BULAN","Kecepatan UPTO 48 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-12 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 480.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"EMERALD 500K/BULAN","Kecepatan UPTO 50 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-13 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 500.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"MYTHIC 660K/BULAN","Kecepatan UPTO 70 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-14 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 660.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"LEGEND 1JT/BULAN","Kecepatan UPTO 100 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-15 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 1.000.000/Bulan","Sudah termasuk pajak PPN 11%"},
            {"ULTIMATE 4.5JT/BULAN","Kecepatan UPTO 300 Mbps","Unlimited Kuota","Bebas FUP","Cocok untuk 1-25 perangkat sekaligus","Bandwidth Broadband","Fiber Optic","Biaya Bulanan FLAT (tetap)","Masa Aktif Paket 30 Hari (1 Bulan)","Harga Paket Rp 4.500.000/Bulan","Sudah termasuk pajak PPN 11%"}
        };
        for (String[] plan : plans) {
            // Matching is exact or by substring in either direction, and the first row in table
            // order wins: "GOLD 300K/BULAN PROMO" contains the GOLD title, and a bare "GOLD" is
            // contained in it, so both resolve to the GOLD row.
            if (plan[0].equals(name) || name.contains(plan[0]) || plan[0].contains(name)) {
                // The copy drops the title and keeps detailLines from changing the table row.
                return Arrays.copyOfRange(plan, 1, plan.length);
            }
        }
        return null;
    }

    private static String text(JSONObject object, String key) {
        // A JSON null or a missing key both show as a dash instead of an empty string.
        return object == null || object.isNull(key) ? "—" : object.optString(key, "—");
    }

    private static double number(JSONObject object, String key, double fallback) {
        Object value = object == null ? null : object.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // A JSON null arrives as JSONObject.NULL, whose string form "null" fails to parse, so it
        // falls back like any other unparsable text.
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static boolean flag(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return false;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // String.valueOf turns an Integer 1 into "1", so numeric one counts as true, while 1.0
        // becomes "1.0" and counts as false.
        return "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * Immutable pair of the label and colour value chosen by accountStatus.
     */
    static final class AccountState {
        final String label;
        final int color;

        AccountState(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }
}
