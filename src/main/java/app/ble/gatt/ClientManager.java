/*
 * Keeps one ExchangeHandler per BleDeviceState in a concurrent map and tells registered listeners
 * about device events. connectDevice and connectSocket both go through createClient. It reuses a
 * connected client after refreshing its profile. Otherwise it evicts any client mapped to the same
 * device or address and builds a new profile and client: a CocClient when a socket is given and
 * the interval is not 32768, and a BleGattClient otherwise. Callbacks find their device again by
 * matching an address to the client's name.
 */
package app.ble.gatt;

import app.ble.DebugMessageSupplier;
import app.ble.handshake.ExchangeHandler;
import app.ble2.McfBleProfile;
import app.bluetooth.CocClient;
import app.bluetooth.subscriber.LazyLogMessage;
import app.store.BleDbManager;
import app.util.BinaryUtil;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import alarm.DataBundle;
import app.callback.CallbackConsumer;
import contacts.ContactHelper;
import contacts.ContactHelperHolder;
import contacts.DescriptionSupplier;
import rendavo.SakHelper;
import logging.Logger;

import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the BLE clients created for discovered devices.
 *
 * @see #connectDevice(BleDeviceState, DataBundle, DataBundle, DataBundle)
 */
public final class ClientManager {
    /**
     * getBaseDevice scans these keys by address, so each lookup from a callback is one pass over
     * the map.
     */
    public final ConcurrentHashMap<BleDeviceState, ExchangeHandler> clients = new ConcurrentHashMap<>(16);
    /**
     * Each entry is called once per notifyClients through a CallbackConsumer.
     */
    public final ArrayList listeners = new ArrayList<>(5);

    /**
     * The callbacks handed to the profile of each new client.
     *
     * @see ExchangeHandler
     */
    public final ClientCallbacks bleCallback = new ClientCallbacks(this);

    /**
     * The callbacks passed to a client when it is started.
     *
     * @see ExchangeHandler
     */
    public final ClientCallbacks gattCallback = new ClientCallbacks(this);

    public final Context context;
    public final BleMessage analytics;
    public final ContactHelper phoneLookup;
    public final SakHelper profileBuilder;
    /**
     * Mutable. createClient copies it into a connected client's profile when it differs, and
     * hex-encodes it for a new profile.
     */
    public byte[] localId;
    public final BleDbManager registry;

    public ClientManager(final Context context, final byte[] myDeviceId, final BleDbManager bleDeviceManager) {
        this.context = context;
        this.localId = myDeviceId;
        this.registry = bleDeviceManager;
        this.phoneLookup = ContactHelperHolder.INSTANCE;
        this.profileBuilder = SakHelper.getInstance();
        // Its delegate receives the found-contact records that ClientCallbacks stores.
        this.analytics = new BleMessage(1);
    }

    /**
     * Connect to discovered remote device.
     *
     * @param device The instance of {@link BleDeviceState}.
     * @param sak The instance of {@link DataBundle}.
     * @param app The instance of {@link DataBundle}.
     * @param social The instance of {@link DataBundle}.
     *
     * @return false if no client could be created, else the result of starting the client.
     */
    public final boolean connectDevice(BleDeviceState device,
                                 final DataBundle sak,
                                 final DataBundle app,
                                 final DataBundle social) {
        // With no socket, a newly built client is always a BleGattClient.
        final ExchangeHandler client = createClient(device, null);
        if (client == null) {
            Logger.error(TAG, "connect", "Fail to create client");
            return false;
        }

        final McfBleProfile profile = client.state;
        // The three bundles are placed in the profile's spare fields before the client is started
        // with gattCallback.
        profile.spareJsonSession = sak;
        profile.spareAuthSession = app;
        profile.spareUwbSession = social;
        return client.canHandle(gattCallback);
    }

    /**
     * Connect to discovered remote device over the given socket.
     *
     * @param device The instance of {@link BleDeviceState}.
     * @param socket The instance of {@link BluetoothSocket}.
     *
     * @return false if no client could be created, else the result of starting the client.
     */
    public final boolean connectSocket(BleDeviceState device, BluetoothSocket socket) {
        final ExchangeHandler client = createClient(device, socket);
        if (client == null) {
            Logger.error(TAG, "connect", "Fail to create client");
            return false;
        }

        return client.canHandle(gattCallback);
    }

    public final ExchangeHandler createClient(BleDeviceState device, BluetoothSocket socket) {
        // Without a BluetoothDevice no client can be built; both connect methods then report
        // failure.
        if (device.device == null) {
            Logger.error(TAG, "createClient", "missing BluetoothDevice on " + device.deviceId);
            return null;
        }

        final ExchangeHandler clientRunnable = getClient(device);
        // Only a client in STATE_CONNECTED is reused; any other state, including connecting, falls
        // through and is replaced.
        if (clientRunnable != null && clientRunnable.connectState == BluetoothProfile.STATE_CONNECTED) {
            final byte[] myId = localId;
            final McfBleProfile current = clientRunnable.state;
            if (!Arrays.equals(myId, current.idBytes)) {
                Logger.lazy(current.logTag, "setDeviceId", new LazyLogMessage(current, myId, 4));
                current.idBytes = myId;
            }
            current.setTransferSid(device.connInterval);
            current.contactKey = device.serviceBytes;
            Logger.lazy(TAG, "createClient", new DebugMessageSupplier(9, current));
            return clientRunnable;
        }

        final String myId = BinaryUtil.bytesToHex(localId);
        SakHelper sakHelper = profileBuilder;
        // In the fallback, the profile is built with a fresh SakHelper.getInstance() result.
        if (sakHelper == null || bleCallback == null) {
            Logger.warn("McfGattProfile_Builder", "build", "Parameter is not set properly");
            sakHelper = SakHelper.getInstance();
        }
        final McfBleProfile profile = new McfBleProfile(myId, device.connInterval, device.deviceId,
                device.serviceBytes, sakHelper, bleCallback);

        // Collects every mapped device that is this same device or whose client's name equals this
        // device's address; a null client also counts as a match. Keys are gathered first and
        // removed in a second loop.
        ArrayList<BleDeviceState> keys = null;
        for (Map.Entry<BleDeviceState, ExchangeHandler> entry: clients.entrySet()) {
            final BleDeviceState baseInfoFound = entry.getKey();
            final ExchangeHandler runnable = entry.getValue();
            if (baseInfoFound != device) {
                if (runnable != null && !runnable.getName().equals(device.getDeviceAddress())) { continue; }
            }
            if (keys == null) { keys = new ArrayList<>(1); }
            keys.add(baseInfoFound);
        }

        if (keys != null) {
            for (BleDeviceState key : keys) {
                final ExchangeHandler runnable = clients.get(key);
                if (runnable != null) {
                    Logger.warn(TAG, "clearExistClient", "remove out-dated " + key.deviceId + ","
                            + Logger.mask(runnable.getName()));
                    removeClient(key);
                    // onStart resets and disconnects the stale client, only after it is unmapped.
                    runnable.onStart();
                } else {
                    removeClient(key);
                }
                // Each evicted device drops to RSSI level 0 and listeners hear -5, the same event
                // a disconnect sends.
                key.setRssi(0);
                notifyClients(key, -5);
            }
        }

        final ExchangeHandler newClient;
        // A connInterval of 32768 forces the GATT client even when a socket is given.
        if (device.connInterval != 32768 && socket != null) {
            newClient = new CocClient(context, device.device, profile, socket);
        } else {
            newClient = new BleGattClient(context, device.device, profile);
        }
        clients.put(device, newClient);
        Logger.lazy(TAG, "addClient", new DescriptionSupplier(this, device, newClient, 2));
        return newClient;
    }

    public final void notifyClients(BleDeviceState info, int type) {
        // Callers pass -5 for a disconnect or eviction, 3 for an RSSI reading, and handshake
        // result codes from onBleResult.
        listeners.forEach(new CallbackConsumer(type, 1, info));
    }

    public final ExchangeHandler getClient(BleDeviceState device) {
        return clients.get(device);
    }

    public final void removeClient(BleDeviceState device) {
        // A missing entry is only logged with the current map size, so a second removal of the
        // same device changes nothing.
        if (clients.remove(device) != null) {
            Logger.lazy(TAG, "removeClient", new LazyLogMessage(this, device, 7));
        } else {
            Logger.warn(TAG, "removeClient", "missing " + device.deviceId + ", " + Logger.mask(device.getDeviceAddress())
                    + ", size = " + clients.size());
        }
    }

    public static BleDeviceState getBaseDevice(final ClientManager manager, final ExchangeHandler client) {
        // The first device whose address equals the client's name is returned; null means no
        // match, and callers then reset the client.
        for (final BleDeviceState out: manager.clients.keySet()) {
            if (out.getDeviceAddress().equals(client.getName())) {
                Logger.lazy(TAG, "getBaseDevice", new LazyLogMessage(8, out, client, false));
                return out;
            }
        }

        return null;
    }

    // for constants
    private static final String TAG = "McfClientManager";
}
