package androidx.emoji2.text;

/** Copy of the emoji library's obfuscated font-request configuration: its metadata loader (a). */
public final class m_2 {
    public final l_2 a;

    public m_2(l_2 loader) {
        this.a = loader;
    }
}
