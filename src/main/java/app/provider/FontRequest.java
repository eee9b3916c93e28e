package app.provider;

/** A font to fetch from a font provider; id names the request in caches. */
public final class FontRequest {
    public final String authority;
    public final String packageName;
    public final String query;
    public final String id;

    public FontRequest(String authority, String packageName, String query) {
        this.authority = authority;
        this.packageName = packageName;
        this.query = query;
        this.id = authority + "-" + packageName + "-" + query;
    }
}
