package bundle;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import mapview.MetadataTable;

/**
 * Copies of the emoji font helpers: mapping a provider's font file into memory and finding the
 * emoji metadata inside it.
 */
public final class BundleParcelHelper {
    private static final int TAG_META = 0x6D657461;
    private static final int TAG_EMOJI = 0x456D6A69;

    private BundleParcelHelper() {
    }

    /** Maps the font at uri read-only; null when the provider gives no file. */
    public static MappedByteBuffer mapFont(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Finds the emoji data map of the font's meta table and returns the root table of the
     * metadata list it holds. The font tables are big-endian, the metadata little-endian.
     */
    public static MetadataTable readMetadata(MappedByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int numTables = buffer.getShort(4) & 0xFFFF;
        long metaOffset = -1;
        for (int i = 0; i < numTables; i++) {
            int record = 12 + i * 16;
            if (buffer.getInt(record) == TAG_META) {
                metaOffset = buffer.getInt(record + 8) & 0xFFFFFFFFL;
                break;
            }
        }
        if (metaOffset < 0) {
            throw new IOException("Cannot read metadata.");
        }
        int meta = (int) metaOffset;
        long mapCount = buffer.getInt(meta + 12) & 0xFFFFFFFFL;
        for (int i = 0; i < mapCount; i++) {
            int map = meta + 16 + i * 12;
            if (buffer.getInt(map) == TAG_EMOJI) {
                int start = meta + buffer.getInt(map + 4);
                MetadataTable table = new MetadataTable();
                table.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
                table.position = start + table.buffer.getInt(start);
                return table;
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
