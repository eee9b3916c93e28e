/*
 * Serves as both a scan matcher and a message callback. handleMessage only logs a deprecated-call
 * error and returns 0, and matches accepts a result unless the parser is active with bit 0 of
 * modeByte set.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.ScanResult;
import android.os.Message;

import app.ble2.ParserState;
import app.scan.ScanResultMatcher;
import logging.Logger;
import mcf.MessageCallback;

public final class DeprecatedHandler implements ScanResultMatcher, MessageCallback {
    @Override
    public int handleMessage(Message message) {
        Logger.error("DalleFenImpl", "fnDeprecated", "Deprecated call");
        return 0;
    }

    @Override
    public boolean matches(ScanResult scanResult, ParserState parserState) {
        // For example, an active parser with modeByte 0x03 rejects the result, while 0x02 or an
        // inactive parser accepts it.
        return !(parserState.active && (parserState.modeByte & 1) != 0);
    }
}
