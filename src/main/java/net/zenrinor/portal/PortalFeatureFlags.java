package net.zenrinor.portal;

/** Compile-time product flags. */
final class PortalFeatureFlags {
    private PortalFeatureFlags() {}

    /** Pendaftaran akun baru dinonaktifkan. */
    static boolean registrationEnabled() {
        // Fixed at false. Enabling registration means changing this return value.
        return false;
    }
}
