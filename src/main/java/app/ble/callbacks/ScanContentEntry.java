/*
 * Holds the last sequence byte and content bytes published for one device, compared to skip
 * repeats.
 */
package app.ble.callbacks;

public final class ScanContentEntry {

  public final byte version;

  public final byte[] content;

  public ScanContentEntry(byte version, byte[] content) {
    this.version = version;
    this.content = content;
  }
}
