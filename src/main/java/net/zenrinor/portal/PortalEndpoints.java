/*
 * Holds the route paths the app calls on the portal as string constants. All of them begin with
 * "/api/", so they pass PortalApi's path checks.
 */
package net.zenrinor.portal;

/** Typed surface for the portal API routes used by the app. */
final class PortalEndpoints {
    /**
     * The private constructor keeps the class a constant holder that cannot be instantiated.
     */
    private PortalEndpoints() {}

    static final String HEALTH = "/api/health";

    static final String ME = "/api/me";
    static final String DASHBOARD = "/api/dashboard";
    static final String QUOTA_USAGE = "/api/quota-usage";
    static final String PAY_BILL = "/api/pay-bill";
    static final String INBOX = "/api/inbox";
    static final String SERVICE_PLANS = "/api/service-plans";
    static final String SUPPORT_WHATSAPP = "/api/support-whatsapp";
    static final String INVOICES = "/api/invoices";

    static final String PROFILE = "/api/profile";
    static final String DEVICES = "/api/devices";
    static final String PROFILE_UPDATE = "/api/profile/update";
    static final String PROFILE_PASSWORD = "/api/profile/change-password";
    static final String REGISTER = "/api/register";
    static final String REGISTER_CHECK_CODE = "/api/register/check-code";
    static final String REGISTER_GENERATE_CODE = "/api/register/generate-code";
    static final String REGIONS_PROVINCES = "/api/wilayah/provinces";
    /**
     * This and the next two routes end in a slash, so a further path segment must be appended
     * before use.
     */
    static final String REGIONS_REGENCIES = "/api/wilayah/regencies/";
    static final String REGIONS_DISTRICTS = "/api/wilayah/districts/";
    static final String REGIONS_VILLAGES = "/api/wilayah/villages/";
    static final String NETFLAZZ_STATUS = "/api/netflazz/status";
    static final String NETFLAZZ_CATALOG = "/api/netflazz/catalog";
    static final String NETFLAZZ_PRODUCTS = "/api/netflazz/products";
    static final String NETFLAZZ_CHECKOUT = "/api/netflazz/checkout";
    static final String NETFLAZZ_ORDERS = "/api/netflazz/orders";
}
