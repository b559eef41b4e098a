/*
 * Builds a ProfileValidation draft from a profile JSON object and runs it through
 * ProfileValidation, so completeness is judged by the same rules used for editing. A null profile
 * becomes an empty object, which fails validation.
 */
package net.zenrinor.portal;

import org.json.JSONObject;

final class ProfileRenderer {
    private ProfileRenderer() {}

    static ProfileValidation.ProfileDraft draft(JSONObject p, boolean pendingPhoto) {
        JSONObject s = p == null ? new JSONObject() : p;
        // The photo counts as present if the stored house photo field is non-empty or a new photo
        // is waiting to be uploaded.
        boolean existingPhoto = !text(s, "photo_rumah").isEmpty();
        return new ProfileValidation.ProfileDraft(
                text(s, "phone"), text(s, "whatsapp"), text(s, "email"),
                text(s, "postal_code"), first(s, "address_detail", "address"),
                text(s, "identity_number"), text(s, "coordinates"),
                text(s, "province_code"), text(s, "province_name"),
                text(s, "regency_code"), text(s, "regency_name"),
                text(s, "district_code"), text(s, "district_name"),
                text(s, "village_code"), text(s, "village_name"),
                existingPhoto || pendingPhoto);
    }

    static boolean incomplete(JSONObject p) {
        // No pending photo is assumed here, so only a stored photo passes that check.
        return !validate(p, false).valid;
    }

    static ProfileValidation.Result validate(JSONObject p, boolean pendingPhoto) {
        return ProfileValidation.validate(draft(p, pendingPhoto));
    }

    private static String first(JSONObject o, String k, String alt) {
        String v = text(o, k);
        return v.isEmpty() ? text(o, alt) : v;
    }

    private static String text(JSONObject o, String k) {
        return o == null || o.isNull(k) ? "" : o.optString(k, "");
    }

}
