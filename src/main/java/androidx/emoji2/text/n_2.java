package androidx.emoji2.text;

import android.util.SparseArray;

/** Copy of the emoji library's obfuscated code-point trie node. */
public final class n_2 {
    public final SparseArray<n_2> children;
    public i_2 data;

    public n_2(int size) {
        children = new SparseArray<>(size);
    }

    /** Adds the emoji under the path of its code points from start to end. */
    public final void a(i_2 emoji, int start, int end) {
        int codepoint = emoji.a(start);
        n_2 node = children.get(codepoint);
        if (node == null) {
            node = new n_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(emoji, start + 1, end);
        } else {
            node.data = emoji;
        }
    }
}
