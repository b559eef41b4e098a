/*
 * Validates profile contact, address, location and photo fields, and reports per-field errors
 * under short keys such as "phone" and "province". ProfileDraft trims every string when it is
 * built and strips non-digits from the identity number. validate then normalizes both phone
 * numbers to the 62 form and returns them in the Result's draft through withContacts. Errors keep
 * the order in which the checks run, and valid is true only when no check failed.
 */
package net.zenrinor.portal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class ProfileValidation {
    private ProfileValidation() {}

    static Result validate(ProfileDraft draft) {
        // A null draft is replaced by an all-empty one, which fails every required check.
        ProfileDraft d = draft == null ? new ProfileDraft(
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false) : draft;
        Map<String, String> errors = new LinkedHashMap<>();
        String phone = normalizePhone(d.phone);
        String whatsapp = normalizePhone(d.whatsapp);
        if (!present(phone)) errors.put("phone", "Nomor telepon wajib diisi");
        else if (!validPhone(phone)) errors.put("phone", "Format telepon tidak valid");
        if (!present(whatsapp)) errors.put("whatsapp", "Nomor WhatsApp wajib diisi");
        else if (!validPhone(whatsapp)) errors.put("whatsapp", "Format WhatsApp tidak valid");
        if (!present(d.email)) errors.put("email", "Email wajib diisi");
        else if (!validEmail(d.email)) errors.put("email", "Format email tidak valid");
        if (!present(d.provinceCode)) errors.put("province", "Provinsi wajib dipilih");
        if (!present(d.regencyCode)) errors.put("regency", "Kabupaten/kota wajib dipilih");
        if (!present(d.districtCode)) errors.put("district", "Kecamatan wajib dipilih");
        // The address must be at least 5 characters after trimming. The village fields and the
        // postal code are not checked.
        if (d.addressDetail.length() < 5) errors.put("address", "Detail alamat terlalu pendek");
        if (!validCoordinates(d.coordinates)) {
            errors.put("coordinates", coordinateError(d.coordinates));
        }
        // An empty identity number is allowed. Otherwise it must be exactly 16 digits once
        // non-digits have been stripped.
        if (!d.identityNumber.isEmpty() && d.identityNumber.length() != 16) {
            errors.put("identity", "NIK/KTP harus 16 digit");
        }
        if (!d.photoPresent) errors.put("photo", "Foto rumah wajib diunggah");
        return new Result(d.withContacts(phone, whatsapp), errors);
    }

    /**
     * Removes non-digits, then forces a 62 prefix: "0812-3456-7890" becomes "6281234567890",
     * "812345" becomes "62812345", and input with no digits gives "".
     */
    static String normalizePhone(String raw) {
        String digits = digits(raw);
        if (digits.isEmpty()) return "";
        if (digits.startsWith("0")) return "62" + digits.substring(1);
        if (digits.startsWith("62")) return digits;
        return "62" + digits;
    }

    private static boolean validPhone(String digits) {
        // Requires 62 followed by 9 to 13 digits; "6281234567890" has 11 digits after the 62 and
        // passes.
        return digits.matches("^62\\d{9,13}$");
    }

    private static boolean validEmail(String e) {
        // Requires exactly one @ with no whitespace anywhere, text before the @, and a dot with
        // text on both sides in the part after it.
        return e.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    }

    static boolean validCoordinates(String raw) {
        String[] parts = coordinateParts(raw);
        if (parts == null) return false;
        try {
            double latitude = Double.parseDouble(parts[0]);
            double longitude = Double.parseDouble(parts[1]);
            // Latitude must lie in -90 to 90 and longitude in -180 to 180, bounds included. For
            // example, "-6.2, 106.8" passes, while "95,10" fails on latitude.
            return latitude >= -90.0 && latitude <= 90.0
                    && longitude >= -180.0 && longitude <= 180.0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String coordinateError(String raw) {
        String[] parts = coordinateParts(raw);
        // validCoordinates returns false for both a format failure and a range failure, so the
        // message is chosen by checking the pattern again.
        return parts == null ? "Format koordinat tidak valid" : "Koordinat di luar rentang valid";
    }

    private static String[] coordinateParts(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        // Accepts two plain decimals separated by a comma with optional spaces around it. A
        // leading plus, an exponent or a leading dot is rejected.
        if (!text.matches("^-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?$")) {
            return null;
        }
        return text.split("\\s*,\\s*");
    }

    private static boolean present(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static final class ProfileDraft {
        final String phone, whatsapp, email, postalCode, addressDetail, identityNumber, coordinates;
        final String provinceCode, provinceName, regencyCode, regencyName;
        final String districtCode, districtName, villageCode, villageName;
        final boolean photoPresent;

        ProfileDraft(String phone, String whatsapp, String email, String postalCode,
                String addressDetail, String identityNumber, String coordinates,
                String provinceCode, String provinceName, String regencyCode, String regencyName,
                String districtCode, String districtName, String villageCode, String villageName,
                boolean photoPresent) {
            this.phone = clean(phone);
            this.whatsapp = clean(whatsapp);
            this.email = clean(email);
            this.postalCode = clean(postalCode);
            this.addressDetail = clean(addressDetail);
            this.identityNumber = digits(identityNumber);
            this.coordinates = clean(coordinates);
            this.provinceCode = clean(provinceCode);
            this.provinceName = clean(provinceName);
            this.regencyCode = clean(regencyCode);
            this.regencyName = clean(regencyName);
            this.districtCode = clean(districtCode);
            this.districtName = clean(districtName);
            this.villageCode = clean(villageCode);
            this.villageName = clean(villageName);
            this.photoPresent = photoPresent;
        }

        /**
         * Copies every other field and replaces only the two contact numbers; the constructor
         * trims these again.
         */
        ProfileDraft withContacts(String phone, String whatsapp) {
            return new ProfileDraft(phone, whatsapp, email, postalCode, addressDetail, identityNumber,
                    coordinates, provinceCode, provinceName, regencyCode, regencyName,
                    districtCode, districtName, villageCode, villageName, photoPresent);
        }
    }

    static final class Result {
        final boolean valid;
        final ProfileDraft normalized;
        private final Map<String, String> errors;

        private Result(ProfileDraft normalized, Map<String, String> errors) {
            this.normalized = normalized;
            // The map is copied before it is wrapped, so later changes to the caller's map do not
            // show through errors().
            this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
            this.valid = errors.isEmpty();
        }

        String error(String key) {
            // Returns null when that field has no error.
            return errors.get(key);
        }

        Map<String, String> errors() {
            return errors;
        }
    }
}
