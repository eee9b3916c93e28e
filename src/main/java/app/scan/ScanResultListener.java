package app.scan;

import android.bluetooth.le.ScanResult;

import app.ble2.ParserState;

/**
 * Callback interface for receiving scan results.
 */
public interface ScanResultListener {
    /**
     * Called when a scan result is received.
     * @param scanResult The scan result
     * @param parserState The parser state passed along with the result
     */
    void onScanResult(ScanResult scanResult, ParserState parserState);
}
