package androidx.emoji2.text;

import android.text.TextPaint;

/**
 * Copy of the emoji library's obfuscated default glyph checker: the paint that tests for a glyph
 * and a per-thread string builder.
 */
public final class j_2 {
    public static final ThreadLocal b = new ThreadLocal();
    public final TextPaint a = new TextPaint();
}
