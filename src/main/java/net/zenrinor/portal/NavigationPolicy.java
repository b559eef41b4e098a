/*
 * Classifies URLs for navigation. isPortal accepts only https links to the portal host on the
 * default port with no user info. isExternal accepts https links that have a host and no user
 * info, plus the tel, mailto and whatsapp schemes. Null or unparseable input returns false from
 * both.
 */
package net.zenrinor.portal;

import java.net.URI;
import java.util.Locale;

public final class NavigationPolicy {
    public static final String HOME = "https://portal.provider.example/";

    private NavigationPolicy() {}

    public static boolean isPortal(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "portal.provider.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isExternal(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            // A URI without a scheme makes getScheme return null, and the resulting exception is
            // caught and gives false.
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("https")) {
                return uri.getHost() != null && uri.getRawUserInfo() == null;
            }
            return scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("whatsapp");
        } catch (Exception ignored) {
            return false;
        }
    }
}
