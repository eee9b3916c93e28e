package app.resources;

/** A font family made of font files packaged as resources. */
public final class ResourceFontFamily implements FontResult {
    public final ResourceFontFile[] entries;

    public ResourceFontFamily(ResourceFontFile[] entries) {
        this.entries = entries;
    }
}
