package net.zenrinor.portal;

/** Build constants; this is the release channel's application id. */
public final class BuildConfig {
    private BuildConfig() {
    }

    public static final String APPLICATION_ID = "net.zenrinor.portal";
}
