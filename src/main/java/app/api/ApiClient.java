/*
 * Declares a client that connects with options, registers callbacks for a set of entries, reports
 * its connection state, features, name and version, handles incoming BLE messages, and disconnects
 * or releases.
 */
package app.api;

import app.request.ConnectOptions;

import ble.core.BleMessage;

import app.connection.ClientCallbacks;

import com.google.android.gms.common.Feature;

import java.util.Set;

public interface ApiClient {
    boolean isConnecting();

    Feature[] getAvailableFeatures();

    boolean isConnected();

    void disconnect();

    void disconnect(String reason);

    void release();

    boolean isAvailable();

    void handleMessage(BleMessage message);

    String getName();

    Set getEntries();

    int getVersion();

    void register(ClientCallbacks callbacks, Set entries);

    void connect(ConnectOptions options);
}
