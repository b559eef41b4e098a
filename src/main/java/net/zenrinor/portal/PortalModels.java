/*
 * Parses JSONObjects into small immutable records for a customer, a billing summary, a service
 * plan, an account and an order, each built only through its static fromJson. Two private helpers
 * handle missing or JSON-null fields: text turns them into an empty string and bool turns them
 * into false, so no record holds a null string. Money values are read as doubles and rounded to
 * whole longs.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

final class PortalModels {
    private PortalModels() {
    }

    /**
     * A missing key also gives "" through optString's default, and non-string values come back in
     * string form, so a numeric quota of 100 becomes "100".
     */
    private static String text(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "");
    }

    private static boolean bool(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return false;
        final Object value = object.opt(key);
        // Booleans pass through unchanged. Any other value is true only when its string form is
        // "1" or "true" in any case, so 1 and "TRUE" give true, while 1.0 (string "1.0"), "yes"
        // and 0 give false.
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    static final class Customer {
        final long id;
        final String code;
        final String name;
        final String email;
        final String phone;

        private Customer(long id, String code, String name, String email, String phone) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.email = email;
            this.phone = phone;
        }

        static Customer fromJson(JSONObject object) {
            // The object must not be null, because optLong is called on it directly, unlike text.
            // A missing id gives 0.
            return new Customer(object.optLong("id"), text(object, "customer_code"), text(object, "full_name"), text(object, "email"), text(object, "phone"));
        }
    }

    static final class Billing {
        final String serviceName;
        final String username;
        final String status;
        final String isolationReason;
        final long amount;
        final boolean isolated;

        private Billing(String serviceName, String username, String status, String isolationReason, long amount, boolean isolated) {
            this.serviceName = serviceName;
            this.username = username;
            this.status = status;
            this.isolationReason = isolationReason;
            this.amount = amount;
            this.isolated = isolated;
        }

        static Billing fromJson(JSONObject object) {
            // The amount comes from total_amount, then amount, then 0, and is rounded to the
            // nearest whole unit, so 150000.6 becomes 150001. Any value that bool does not accept
            // leaves isolated false.
            return new Billing(text(object, "service_name"), text(object, "username"), text(object, "payment_status"), text(object, "isolation_reason"), Math.round(object.optDouble("total_amount", object.optDouble("amount", 0))), bool(object, "is_isolated"));
        }
    }

    static final class ServicePlan {
        final long id;
        final String name;
        final String download;
        final String upload;
        final String quota;
        final long price;

        private ServicePlan(long id, String name, String download, String upload, String quota, long price) {
            this.id = id;
            this.name = name;
            this.download = download;
            this.upload = upload;
            this.quota = quota;
            this.price = price;
        }

        /**
         * A numeric total_amount already includes the tax and is the price as it is. Otherwise
         * the base is price, then service_plan_price, else 0, with ppn_percent added: a base of
         * 100000 and ppn_percent 11 give round(100000 * 1.11) = 111000. A missing ppn_percent
         * leaves the base unchanged.
         */
        static ServicePlan fromJson(JSONObject object) {
            // optDouble without a default yields NaN when total_amount is missing or not numeric,
            // and that NaN check sends the price to the fallback chain. Speeds and quota stay as
            // the text the server sent.
            return new ServicePlan(
                    object.optLong("id"),
                    text(object, "name"),
                    text(object, "download_speed"),
                    text(object, "upload_speed"),
                    text(object, "quota_data_gb"),
                    Math.round(!Double.isNaN(object.optDouble("total_amount")) ? object.optDouble("total_amount") : object.optDouble("price", object.optDouble("service_plan_price", 0)) * (1 + object.optDouble("ppn_percent", 0) / 100d))
            );
        }
    }

    static final class PppoeAccount {
        final long id;
        final String username;
        final String plan;
        final String status;

        private PppoeAccount(long id, String username, String plan, String status) {
            this.id = id;
            this.username = username;
            this.plan = plan;
            this.status = status;
        }

        static PppoeAccount fromJson(JSONObject object) {
            // Two fields give three states. With is_active false the result is "inactive" whatever
            // isolated_at holds. An active account with an empty or null isolated_at is "active",
            // and any isolated_at text makes it "isolated".
            final String status = bool(object, "is_active") ? text(object, "isolated_at").isEmpty() ? "active" : "isolated" : "inactive";
            return new PppoeAccount(object.optLong("id"), text(object, "username"), text(object, "service_plan_name"), status);
        }
    }

    static final class PpoBOrder {
        final long id;
        final String status;
        final String target;
        final String orderNo;

        private PpoBOrder(long id, String status, String target, String orderNo) {
            this.id = id;
            this.status = status;
            this.target = target;
            this.orderNo = orderNo;
        }

        static PpoBOrder fromJson(JSONObject object) {
            // The id comes from id, then purchaseId, then 0, because optLong returns its default
            // when a key is missing or not numeric.
            return new PpoBOrder(object.optLong("id", object.optLong("purchaseId")), text(object, "status"), text(object, "target"), text(object, "order_no"));
        }
    }
}
