package androidx.emoji2.text;

import android.text.style.ReplacementSpan;

/**
 * Copy of the emoji library's obfuscated emoji span: the span that marks one emoji in a text.
 */
public abstract class q_2 extends ReplacementSpan {
}
