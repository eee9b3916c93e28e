package app.resources;

/** A parsed font-family resource: either a provider request or a list of font files. */
public interface FontResult {
}
