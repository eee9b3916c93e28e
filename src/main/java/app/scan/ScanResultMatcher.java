package app.scan;

import android.bluetooth.le.ScanResult;

import app.ble2.ParserState;

/**
 * Interface to match scan results.
 */
public interface ScanResultMatcher {
    /**
     * Checks if the scan result matches.
     * @param scanResult The scan result
     * @param parserState The parser state passed along with the result
     * @return true if the scan result matches, false otherwise.
     */
    boolean matches(ScanResult scanResult, ParserState parserState);
}
