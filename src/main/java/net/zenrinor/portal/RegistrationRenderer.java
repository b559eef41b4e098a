/*
 * Turns a validated registration draft into the flat JSON field set posted to the register
 * endpoint. Phone and WhatsApp are taken from the draft's fallback methods, so either one fills in
 * for the other when it is blank.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

final class RegistrationRenderer {
    private RegistrationRenderer() {}

    static JSONObject fields(RegistrationValidation.RegistrationDraft draft) throws Exception {
        JSONObject fields = new JSONObject()
                .put("full_name", draft.fullName).put("customer_code", draft.customerCode).put("code_prefix", draft.districtPrefix)
                .put("phone", draft.normalizedPhone()).put("whatsapp", draft.normalizedWhatsapp()).put("email", draft.email)
                .put("province_code", draft.provinceCode).put("province_name", draft.provinceName).put("regency_code", draft.regencyCode)
                .put("regency_name", draft.regencyName).put("district_code", draft.districtCode).put("district_name", draft.districtName)
                .put("village_code", draft.villageCode).put("village_name", draft.villageName).put("address_detail", draft.addressDetail)
                .put("identity_number", draft.identityNumber).put("coordinates", draft.coordinates);
        // An empty password leaves the key out entirely rather than sending "", so no password
        // field reaches the server.
        if (!draft.password.isEmpty()) fields.put("password", draft.password);
        return fields;
    }
}
