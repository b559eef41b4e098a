/*
 * Checks a registration draft and returns a result holding a normalized draft plus field-keyed
 * error messages. The draft constructor trims every text value and strips code-like values to
 * digits. validate then normalizes the phone numbers, lets each contact number fall back to the
 * other, and applies one rule per field. Optional fields are checked only when filled in.
 */
package net.zenrinor.portal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class RegistrationValidation {
    /**
     * Immutable snapshot of the form. Null inputs become empty strings, so every later check can
     * test isEmpty without null guards.
     */
    static final class RegistrationDraft {
        final String fullName, districtPrefix, customerCode, phone, whatsapp, email, coordinates;
        final String provinceCode, provinceName, regencyCode, regencyName, districtCode, districtName;
        final String villageCode, villageName, addressDetail, identityNumber, password, confirmPassword;
        final boolean termsAccepted;
        RegistrationDraft(String fullName, String prefix, String customerCode, String phone, String whatsapp, String email, String coordinates,
                String provinceCode, String provinceName, String regencyCode, String regencyName, String districtCode, String districtName,
                String villageCode, String villageName, String addressDetail, String identityNumber, String password, String confirmPassword,
                boolean termsAccepted) {
            // districtPrefix, districtCode and identityNumber keep digits only, for example
            // "18.01.01" becomes "180101". The customer code is upper-cased with the root locale.
            // Passwords are not trimmed.
            this.fullName = clean(fullName); this.districtPrefix = digits(prefix); this.customerCode = clean(customerCode).toUpperCase(Locale.ROOT);
            this.phone = clean(phone); this.whatsapp = clean(whatsapp); this.email = clean(email); this.coordinates = clean(coordinates);
            this.provinceCode = clean(provinceCode); this.provinceName = clean(provinceName); this.regencyCode = clean(regencyCode);
            this.regencyName = clean(regencyName); this.districtCode = digits(districtCode); this.districtName = clean(districtName);
            this.villageCode = clean(villageCode); this.villageName = clean(villageName); this.addressDetail = clean(addressDetail);
            this.identityNumber = digits(identityNumber); this.password = password == null ? "" : password;
            this.confirmPassword = confirmPassword == null ? "" : confirmPassword; this.termsAccepted = termsAccepted;
        }
        /**
         * Builds a copy with the given contact numbers. The copy passes through the constructor
         * again, so the cleaning is reapplied to values that are already clean.
         */
        RegistrationDraft withContacts(String normalizedPhone, String normalizedWhatsapp) {
            return new RegistrationDraft(fullName, districtPrefix, customerCode, normalizedPhone, normalizedWhatsapp, email, coordinates,
                    provinceCode, provinceName, regencyCode, regencyName, districtCode, districtName, villageCode, villageName,
                    addressDetail, identityNumber, password, confirmPassword, termsAccepted);
        }
        /**
         * Falls back to the normalized WhatsApp number when the phone normalizes to empty;
         * normalizedWhatsapp mirrors this the other way.
         */
        String normalizedPhone() { String normalized = ProfileValidation.normalizePhone(phone); return normalized.isEmpty() ? ProfileValidation.normalizePhone(whatsapp) : normalized; }
        String normalizedWhatsapp() { String normalized = ProfileValidation.normalizePhone(whatsapp); return normalized.isEmpty() ? ProfileValidation.normalizePhone(phone) : normalized; }
    }

    static final class Result {
        private final Map<String, String> errors; final RegistrationDraft normalized; final boolean valid;
        /**
         * The errors are copied into an unmodifiable, insertion-ordered map, and valid is true
         * only when no rule added an entry.
         */
        private Result(RegistrationDraft normalized, LinkedHashMap<String, String> errors) { this.normalized = normalized; this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors)); this.valid = errors.isEmpty(); }
        String error(String field) { return errors.get(field); }
        Map<String, String> errors() { return errors; }
    }

    private RegistrationValidation() {}

    static Result validate(RegistrationDraft input) {
        // A null input becomes an all-empty draft with terms unchecked, so it yields the
        // required-field errors instead of throwing.
        RegistrationDraft draft = input == null ? new RegistrationDraft("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false) : input;
        LinkedHashMap<String, String> errors = new LinkedHashMap<>();
        // After these fallbacks, phone and WhatsApp are either both empty or both filled, copying
        // whichever one was given.
        String phone = ProfileValidation.normalizePhone(draft.phone), whatsapp = ProfileValidation.normalizePhone(draft.whatsapp);
        if (phone.isEmpty()) phone = whatsapp;
        if (whatsapp.isEmpty()) whatsapp = phone;
        if (!draft.termsAccepted) errors.put("terms", "Persetujuan wajib dicentang");
        if (draft.fullName.isEmpty()) errors.put("full_name", "Nama lengkap wajib diisi");
        if (draft.provinceCode.isEmpty()) errors.put("province", "Provinsi wajib dipilih");
        if (draft.regencyCode.isEmpty()) errors.put("regency", "Kabupaten/kota wajib dipilih");
        if (draft.districtCode.isEmpty()) errors.put("district", "Kecamatan wajib dipilih");
        // The code must begin with the digits-only district code, for example district 180101
        // accepts 180101001. The prefix test is skipped when no district is chosen, because the
        // district error already covers that case.
        if (draft.customerCode.isEmpty()) errors.put("customer_code", "Kode pelanggan wajib diisi");
        else if (!draft.districtCode.isEmpty() && !draft.customerCode.startsWith(draft.districtCode)) errors.put("customer_code", "Kode pelanggan tidak sesuai prefix kecamatan");
        // Both numbers must be 62 followed by 9 to 12 digits, so "62812345678" (9 digits after 62)
        // passes. A number rejected here still falls back to the other number in the check, so a
        // bad phone also yields a WhatsApp error when WhatsApp was blank.
        if (phone.isEmpty() && whatsapp.isEmpty()) errors.put("phone", "Nomor telepon atau WhatsApp wajib diisi");
        else { if (!phone.isEmpty() && !phone.matches("^62\\d{9,12}$")) errors.put("phone", "Format nomor telepon tidak valid"); if (!whatsapp.isEmpty() && !whatsapp.matches("^62\\d{9,12}$")) errors.put("whatsapp", "Format WhatsApp tidak valid"); }
        if (!draft.email.isEmpty() && !draft.email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) errors.put("email", "Format email tidak valid");
        // When the text has the shape of two numbers separated by a comma but validCoordinates
        // rejects it, the range message is used; any other shape gets the format message.
        if (!draft.coordinates.isEmpty() && !ProfileValidation.validCoordinates(draft.coordinates)) errors.put("coordinates", draft.coordinates.matches("^-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?$") ? "Koordinat di luar rentang valid" : "Format koordinat tidak valid");
        if (!draft.identityNumber.isEmpty() && draft.identityNumber.length() != 16) errors.put("identity", "NIK/KTP harus 16 digit");
        if (!draft.password.isEmpty() && draft.password.length() < 4) errors.put("password", "Password minimal 4 karakter");
        // A confirmation is compared only when it is typed, so a password with an empty
        // confirmation raises no error here.
        if (!draft.confirmPassword.isEmpty() && !draft.password.equals(draft.confirmPassword)) errors.put("confirm_password", "Konfirmasi password tidak cocok");
        // The returned draft carries the normalized, cross-filled numbers even when errors exist.
        return new Result(draft.withContacts(phone, whatsapp), errors);
    }
    private static String clean(String value) { return value == null ? "" : value.trim(); }
    /**
     * Removes every non-digit character, so a value with no digits becomes empty and is treated as
     * missing.
     */
    private static String digits(String value) { return value == null ? "" : value.replaceAll("\\D", ""); }
}
