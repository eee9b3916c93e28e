/*
 * Interface pairing a name getter with a method that attaches a ValueSink.
 */
package ble.core;

public interface ContactSource {

    String getName();

    void setSink(
            ValueSink sink);

}
