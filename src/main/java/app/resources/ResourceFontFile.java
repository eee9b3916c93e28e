package app.resources;

/** One font file of a resource font family and how to load it. */
public final class ResourceFontFile {
    public final int resourceId;
    public final int weight;
    public final boolean italic;
    public final int ttcIndex;
    public final String variationSettings;

    public ResourceFontFile(int resourceId, int weight, boolean italic, int ttcIndex, String variationSettings) {
        this.resourceId = resourceId;
        this.weight = weight;
        this.italic = italic;
        this.ttcIndex = ttcIndex;
        this.variationSettings = variationSettings;
    }
}
