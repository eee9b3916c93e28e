package app.resources;

import app.provider.FontRequest;

/**
 * A font family fetched from a font provider. fetchStrategy 0 waits for the font, any other value
 * loads it asynchronously; timeout is in milliseconds, -1 for no limit.
 */
public final class ProviderFontResult implements FontResult {
    public final FontRequest request;
    public final int fetchStrategy;
    public final int timeout;
    public final String systemFontFamilyName;

    public ProviderFontResult(FontRequest request, int fetchStrategy, int timeout, String systemFontFamilyName) {
        this.request = request;
        this.fetchStrategy = fetchStrategy;
        this.timeout = timeout;
        this.systemFontFamilyName = systemFontFamilyName;
    }
}
