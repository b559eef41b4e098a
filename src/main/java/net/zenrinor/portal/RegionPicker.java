/*
 * Walks a four-level region choice for a form: province, then regency, then district, then
 * village. Each load call fetches the child list of the given code through PortalApi and keeps the
 * trimmed code. Choosing a level clears every level below it, so a stale lower choice cannot
 * survive a change higher up. The getters return the current codes, which are empty until chosen.
 */
package net.zenrinor.portal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class RegionPicker {
    private final PortalApi api;
    private String provinceCode = "";
    private String regencyCode = "";
    private String districtCode = "";
    private String villageCode = "";

    RegionPicker(PortalApi api) {
        this.api = api;
    }

    JSONArray loadProvinces() throws Exception {
        return data(api.get("/api/wilayah/provinces"));
    }

    JSONArray loadRegencies(String province) throws Exception {
        // The lower codes are reset because they belonged to the previous province.
        provinceCode = clean(province);
        regencyCode = "";
        districtCode = "";
        villageCode = "";
        return data(api.get("/api/wilayah/regencies/" + encoded(provinceCode)));
    }

    JSONArray loadDistricts(String regency) throws Exception {
        regencyCode = clean(regency);
        districtCode = "";
        villageCode = "";
        return data(api.get("/api/wilayah/districts/" + encoded(regencyCode)));
    }

    JSONArray loadVillages(String district) throws Exception {
        districtCode = clean(district);
        villageCode = "";
        return data(api.get("/api/wilayah/villages/" + encoded(districtCode)));
    }

    void selectVillage(String village) {
        villageCode = clean(village);
    }

    String provinceCode() {
        return provinceCode;
    }

    String regencyCode() {
        return regencyCode;
    }

    String districtCode() {
        return districtCode;
    }

    String villageCode() {
        return villageCode;
    }

    static String optionCode(JSONObject option) {
        if (option == null) {
            return "";
        }
        return option.optString("code", "");
    }

    static String optionName(JSONObject option) {
        if (option == null) {
            return "";
        }
        return option.optString("name", "");
    }

    /**
     * A response without a "data" array gives an empty list rather than null.
     */
    private static JSONArray data(JSONObject response) {
        JSONArray value = response.optJSONArray("data");
        return value == null ? new JSONArray() : value;
    }

    /**
     * Percent-encodes the code for use as a path segment. If encoding throws, the raw value is
     * used.
     */
    private static String encoded(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
