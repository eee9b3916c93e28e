package androidx.emoji2.text;

import app.ble.gatt.EmojiRepo;

import java.nio.ByteBuffer;

import mapview.MetadataTable;

/**
 * Copy of the emoji library's obfuscated per-emoji metadata: entry index of the repo's metadata
 * list, with the glyph check cached in c (0 unchecked, 1 no glyph, 2 glyph).
 */
public final class i_2 {
    public final EmojiRepo repo;
    public final int index;
    public int c;

    public i_2(EmojiRepo repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The metadata item table of this entry, field 6 of the list being its vector of items. */
    public final MetadataTable c() {
        MetadataTable list = (MetadataTable) repo.entries;
        ByteBuffer buffer = list.buffer;
        int o = list.offset(6);
        MetadataTable item = new MetadataTable();
        item.buffer = buffer;
        if (o != 0) {
            int vector = o + list.position + buffer.getInt(o + list.position) + 4;
            int entry = vector + index * 4;
            item.position = entry + buffer.getInt(entry);
        }
        return item;
    }

    /** Number of code points of this emoji (vector field 16 of the item). */
    public final int b() {
        MetadataTable item = c();
        int o = item.offset(16);
        return o != 0 ? item.buffer.getInt(o + item.position + item.buffer.getInt(o + item.position)) : 0;
    }

    /** Code point at position i of this emoji. */
    public final int a(int i) {
        MetadataTable item = c();
        int o = item.offset(16);
        if (o == 0) {
            return 0;
        }
        int vector = o + item.position + item.buffer.getInt(o + item.position) + 4;
        return item.buffer.getInt(vector + i * 4);
    }
}
