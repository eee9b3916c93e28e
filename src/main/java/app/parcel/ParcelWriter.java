/*
 * Writes and seeks keyed fields in an Android Parcel, each laid out as a size int, a key int, then
 * its data. writeKey leaves the size at 0 and patches it when the next key is written, using the
 * offset it recorded for that key. seekKey walks those sizes from position up to endOffset.
 * startChild makes a nested writer over the same Parcel that shares the three stacks.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.fragment.app.k_2;

import collection.ParcelStack;

public final class ParcelWriter extends ParcelBase {
  public final Parcel parcel;
  public final int startOffset;
  public final int endOffset;
  public final String prefix;
  public int position;

  /**
   * Maps each written key to where its size int sits, so writeKey can patch that size later; a
   * repeated key overwrites its entry.
   */
  public final SparseIntArray offsets = new SparseIntArray();
  public int lastKey = -1;
  public int readKey = -1;

  public ParcelWriter(Parcel p) { this(p, p.dataPosition(), p.dataSize(), "", new ParcelStack(),new ParcelStack(), new ParcelStack()); }
  public ParcelWriter(Parcel p, int start, int end, String pre, ParcelStack ps, ParcelStack ps2, ParcelStack ps3) {
    super(ps, ps2, ps3);
    parcel = p;
    startOffset = start;
    endOffset = end;
    position = start;
    prefix = pre;
  }

  @Override
  public ParcelWriter startChild() {
    Parcel p = parcel;
    int start = p.dataPosition();
    // A child ends at the parent's position, or at the parent's end if the parent has not moved
    // yet.
    int end = position == startOffset ? endOffset : position;
    String pre = k_2.a(new StringBuilder(), prefix, "  ");
    return new ParcelWriter(p, start, end, pre, primaryStack, secondaryStack, tertiaryStack);
  }

  @Override
  public boolean seekKey(int key) {
    // each field is stored as its size, its key, then its data
    while (position < endOffset) {
      // Keys compare as decimal strings, so the walk stops once a larger one is read; for example,
      // seeking 10 after reading key 2 returns false because "2" sorts after "10".
      if (readKey == key) {
        return true;
      } else if (String.valueOf(readKey).compareTo(String.valueOf(key)) > 0) {
        return false;
      } else {
        Parcel p = parcel;
        p.setDataPosition(position);
        int size = p.readInt();
        readKey = p.readInt();
        // size counts from the field's size int, so adding it lands on the next field's size int.
        position += size;
      }
    }
    return readKey == key;
  }

  @Override
  public void writeKey(int key) {
    Parcel p = parcel;
    // patch the size of the previous field before starting a new one
    if (lastKey >= 0) {
      int offset = offsets.get(lastKey);
      int pos = p.dataPosition();
      p.setDataPosition(offset);
      // For a field whose size int sat at 100 and whose data ended at 116, 16 is written, covering
      // both ints and 8 data bytes; the write position is then restored.
      p.writeInt(pos - offset);
      p.setDataPosition(pos);
    }
    lastKey = key;
    offsets.put(key, p.dataPosition());
    // The 0 is a placeholder that the next writeKey fills in.
    p.writeInt(0);
    p.writeInt(key);
  }
}
