package app.resources;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Xml;

import app.provider.FontRequest;
import ui.styles.StyleableIds;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses a font-family XML resource. Provider attributes (authority, package, query) give a
 * ProviderFontResult; otherwise the font children give a ResourceFontFamily.
 */
public final class FontResourceParser {

    private FontResourceParser() {
    }

    /** Returns null when the root is not a font-family or the family has no font. */
    public static FontResult parse(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!"font-family".equals(parser.getName())) {
            skip(parser);
            return null;
        }
        // StyleableIds.fontFamily: authority, certificates, fetch strategy, fetch timeout,
        // package, query, system family name.
        TypedArray family = resources.obtainAttributes(Xml.asAttributeSet(parser), StyleableIds.fontFamily);
        String authority = family.getString(0);
        int fetchStrategy = family.getInt(2, 1);
        int timeout = family.getInt(3, 500);
        String packageName = family.getString(4);
        String query = family.getString(5);
        String systemFontFamilyName = family.getString(6);
        family.recycle();
        if (authority != null && packageName != null && query != null) {
            while (parser.next() != XmlPullParser.END_TAG) {
                skip(parser);
            }
            return new ProviderFontResult(new FontRequest(authority, packageName, query), fetchStrategy, timeout, systemFontFamilyName);
        }
        ArrayList files = new ArrayList();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("font".equals(parser.getName())) {
                files.add(readFont(parser, resources));
            } else {
                skip(parser);
            }
        }
        return files.isEmpty() ? null : new ResourceFontFamily((ResourceFontFile[]) files.toArray(new ResourceFontFile[0]));
    }

    /**
     * StyleableIds.fontFamilyFont holds the platform attributes (font, weight, style, ttc index,
     * variation settings) at 0..4 and the library's own at 5..9 (font, style, variation
     * settings, weight, ttc index); the library's win when both are set.
     */
    public static ResourceFontFile readFont(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        TypedArray font = resources.obtainAttributes(attrs, StyleableIds.fontFamilyFont);
        int weight = font.getInt(font.hasValue(8) ? 8 : 1, 400);
        boolean italic = font.getInt(font.hasValue(6) ? 6 : 2, 0) == 1;
        int ttcIndex = font.getInt(font.hasValue(9) ? 9 : 3, 0);
        String variationSettings = font.getString(font.hasValue(7) ? 7 : 4);
        int resourceId = font.getResourceId(font.hasValue(5) ? 5 : 0, 0);
        font.recycle();
        while (parser.next() != XmlPullParser.END_TAG) {
            skip(parser);
        }
        return new ResourceFontFile(resourceId, weight, italic, ttcIndex, variationSettings);
    }

    /** Skips the element the parser stands on, with everything inside it. */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return;
        }
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    break;
            }
        }
    }
}
