/*
 * Sends data to remote devices over GATT and tracks each exchange until it ends; the Context setup
 * instead drives screen-aware scanning. The Context constructor builds scan and advertise
 * managers, and start and stop register and release the screen listener. With the other
 * constructor, modes other than 2 run send, close and findMessagingDevice over MessagingDevice
 * entries, while mode 2 runs onFilter, onRemoved and onAdded over PayloadHolder entries. GATT
 * outcomes come back through handleGattResult, which finds the tracked entry by its BleDeviceState
 * identity, reports data or failure to the callbacks, and removes the entry once it is done. Two
 * ClientConnectionConsumer objects get flagged sids: scanHandler when waiting or notification
 * starts, and behavior when it ends.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import alarm.ConnectionController;
import alarm.DataBundle;
import app.ble.callbacks.BaAdvertiseManager;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.BaScanManager;
import app.ble.callbacks.FilteredScanManager;
import app.ble.gatt.ClientManager;
import app.ble.gatt.DeviceLogSupplier;
import app.ble.gatt.DescriptionSupplier;
import app.ble.gatt.RssiResultConsumer;
import app.ble.gatt.SizeLogSupplier;
import app.ble.gatt.StatusLogSupplier;
import app.ble.handshake.ExchangeHandler;
import app.bluetooth.subscriber.ClientConnectionConsumer;
import app.bluetooth.subscriber.MessageHandler;
import app.bluetooth.subscriber.ScanController;
import app.bluetooth.subscriber.ScanResultCallback;
import app.bluetooth.subscriber.CallbackFunction;
import app.callback.CallbackConsumer;
import app.callback.ClientCallbackManager;
import app.callback.MessageCallback;
import app.callback.MessageResultConsumer;
import app.mcf.util.McfHelper;
import app.store.BleDbManager;
import bitmask.BitUtils;
import ble.BleScanner;
import ble.device.BleDeviceState;
import ble.device.MessagingDevice;
import logging.Logger;
import messaging.MessageData;
import request.PayloadCallback;
import request.PayloadHolder;
import app.uwb.CallbackDispatcher;

/**
 * Every field typed Object holds a different class depending on the constructor and mode. The
 * Context constructor sets mode 0, with devices holding the Context and handler an
 * EventDispatcher. Mode 2 keeps CallbackDispatcher and PayloadHolder lists. Any other mode keeps a
 * ClientCallbackManager and a MessagingDevice list. Each method casts to the classes of the mode
 * it serves.
 */
public final class MessagingSubscriber implements PayloadCallback {
    /**
     * handleGattResult takes its messaging branch only for 1; every other value, 0 included, takes
     * the holder branch.
     */
    public final int mode;

    /**
     * Mode 0: the ScanController. Other modes: the consumer told when waiting or notification
     * ends.
     */
    public final Object behavior;

    public final Object callbacks;

    public final Object devices;

    public final Object indicator;

    /**
     * A shared flag with two meanings. In mode 0 it marks the screen listener as registered. In
     * the other modes it marks that a listener was added to the ClientManager, which then happens
     * at most once per instance.
     */
    public boolean started;

    public final Object handler;

    public final Object manager;

    /**
     * Mode 0: the ScanHandler that receives message 4. Other modes: the consumer told when waiting
     * or notification starts.
     */
    public final Object scanHandler;

    /**
     * Applies outcome code i to the entry whose state object is device. The entry is matched by
     * identity, so a different BleDeviceState for the same address is not found. The branches
     * treat code 0 as data arriving, and any other code ends the entry.
     */
    public void handleGattResult(final BleDeviceState device, final int i) {
        CallbackConsumer callback;
        byte[] bytes;

        switch (this.mode) {
            default: {
                // Holder branch: nothing happens while no dispatcher is registered.
                ArrayList<CallbackDispatcher> comp = (ArrayList) this.callbacks;
                if (comp.isEmpty()) {
                    return;
                }
                ArrayList<PayloadHolder> currentList = (ArrayList) this.devices;
                Iterator<PayloadHolder> lazyIterator = currentList.iterator();
                PayloadHolder result = null;
                while (true) {
                    if (!lazyIterator.hasNext()) {
                        break;
                    }
                    PayloadHolder tmpDevice = lazyIterator.next();
                    // Matches by reference against the same object onFilter stored in metadata.
                    if (device == tmpDevice.metadata) {
                        result = tmpDevice;
                        break;
                    }
                }
                if (result == null) {
                    return;
                }
                Handler managedHandler = (MessageHandler) this.handler;

                int type = result.type;
                // When code 0 arrives but neither cache holds the holder's type, the data is not
                // readable yet. The first time, scanHandler gets type | 0x20000 and a what-1
                // message carrying the holder is posted 30 seconds out, replacing any earlier one;
                // later waits only return. Example: type 5 sends 0x20005.
                if (i == 0) {
                    DataBundle data = device.charCache;
                    if (data == null || data.entries.indexOfKey(type) < 0) {
                        DataBundle auxData = device.auxCache;
                        if (auxData == null || auxData.entries.indexOfKey(type) < 0) {
                            Logger.debug("UwbOobGattSubscriberImpl", "handleGattResult", new StatusLogSupplier(type, result));
                            if (!result.ready) {
                                BleDeviceState metadata = result.metadata;
                                int i14 = type | 131072;
                                ClientConnectionConsumer pilotBleBehavior = (ClientConnectionConsumer) this.scanHandler;
                                pilotBleBehavior.accept(metadata, i14);
                                // ready records that scanHandler was told, so the end of this
                                // entry or onAdded sends the matching sid to behavior.
                                result.ready = true;
                                managedHandler.removeMessages(1, result);
                                Message message = managedHandler.obtainMessage();
                                message.what = 1;
                                message.obj = result;
                                managedHandler.sendMessageDelayed(message, 30000L);
                            }
                            return;
                        }
                    }
                }
                // Reached with code 0 only when a cache holds the type; content gets the
                // characteristic bytes, and hash gets the aux bytes, or null when there is no aux
                // cache.
                if (i == 0) {
                    result.content = device.getCharacteristicBytes(type);
                    DataBundle auxData = device.auxCache;
                    bytes = auxData != null ? (byte[]) auxData.entries.get(type) : null;
                    result.hash = bytes;
                }
                if (comp.isEmpty()) {
                    return;
                }
                Logger.debug("UwbOobGattSubscriberImpl", "emitReceive", new StatusLogSupplier(result, i));
                // Dispatching over a copy keeps callbacks that unregister during dispatch from
                // altering the list being walked.
                ArrayList<CallbackDispatcher> main_list = new ArrayList<>(comp.size());
                main_list.addAll(comp);
                main_list.forEach(new CallbackConsumer(i, 2, result));
                // Undoes the wait step: behavior gets the same flagged sid, and the pending
                // 30-second message for this holder is removed.
                if (result.ready) {
                    BleDeviceState metadata = result.metadata;
                    ClientConnectionConsumer pilotBleBehavior = (ClientConnectionConsumer) this.behavior;
                    int uiResult = type | 131072;
                    pilotBleBehavior.accept(metadata, uiResult);
                    result.ready = false;
                    managedHandler.removeMessages(1, result);
                }
                Logger.debug("UwbOobGattSubscriberImpl", "removeUwbOobDevice", new DeviceLogSupplier(result, 1));
                // Every path that reaches dispatch removes the holder, so each result is delivered
                // once.
                currentList.remove(result);
                break;
            }
            case 1: {
                ClientCallbackManager cham = (ClientCallbackManager) callbacks;
                // Messaging branch: with no registered client callback the result is dropped and
                // the device stays listed.
                if (cham.isEmpty()) {
                    return;
                } else {
                    ArrayList<MessagingDevice> devices23 = (ArrayList) this.devices;
                    Iterator<MessagingDevice> lazyIterator = devices23.iterator();
                    MessagingDevice device4 = null;
                    while (true) {
                        if (!lazyIterator.hasNext()) {
                            break;
                        }
                        MessagingDevice tmpDevice = lazyIterator.next();
                        if (device == tmpDevice.state) {
                            device4 = tmpDevice;
                            break;
                        }
                    }
                    if (device4 == null) {
                        return;
                    }

                    int uwbSid = device4.bleSid;
                    int i5 = device4.count;
                    int ret;
                    // Code 0: the device is connected. On the first such result, count moves to 2
                    // and the manager gets a CallbackConsumer with 2 and a result consumer with
                    // (1, 0), the same pair send reports directly for an already connected device.
                    // RSSI reporting is then re-evaluated.
                    if (i == 0) {
                        if (i5 != 2) {
                            device4.count = 2;
                            ret = 2;
                            callback = new CallbackConsumer(ret, 0, device4);
                            cham.registerCallback(device4, callback);
                            cham.registerCallback(device4, new MessageResultConsumer(1, 0));
                            updateRssiReportState(device4);
                        }
                        // scanHandler gets 0x10000 | sid only once, because notifying blocks
                        // repeats until a teardown clears it. Example: sid 0x12 gives 0x10012.
                        if (!device4.notifying) {
                            BleDeviceState metadata = device4.state;
                            ClientConnectionConsumer pilotBleBehavior = (ClientConnectionConsumer) scanHandler;
                            int uiResult2 = 65536 | uwbSid;

                            pilotBleBehavior.accept(metadata, uiResult2);
                            device4.notifying = true;
                        }
                        // When extra JSON exists for the sid, a type-3 EventDispatcher reports the
                        // received message; the device stays listed either way.
                        JSONObject json = device4.state.getExtraJson(uwbSid);
                        if (json == null) {
                            return;
                        }
                        cham.registerCallback(device4, new EventDispatcher(3, device4));
                        return;
                    }
                    // Any other code ends the device. If it never reached count 2, the manager
                    // first gets a (-1, -2) result, the failure pair send also uses, and then a
                    // CallbackConsumer with 0.
                    if (i5 != 2) {
                        cham.registerCallback(device4, new MessageResultConsumer(-1, -2));
                    }
                    int i7 = 0;
                    callback = new CallbackConsumer(i7, 0, device4);
                    cham.registerCallback(device4, callback);
                    // Resetting count first makes updateRssiReportState take its not-connected
                    // path for a device with a positive lastUpdateTime.
                    device4.count = 0;
                    updateRssiReportState(device4);
                    // behavior gets the flagged sid only if scanHandler got it earlier, which
                    // keeps the two calls paired.
                    if (device4.notifying) {
                        BleDeviceState metadata2 = device4.state;

                        ClientConnectionConsumer filterBleBehavior = (ClientConnectionConsumer) behavior;
                        int i8 = uwbSid | 65536;
                        filterBleBehavior.accept(metadata2, i8);
                        device4.notifying = false;
                    }
                    if (devices23.remove(device4)) {
                        Logger.debug("GattMessagingSubscriberImpl", "removeMessagingDevice", new DescriptionSupplier(device4, 1));
                    }
                    break;
                }
            }
        }
    }


    /**
     * Sends the callback's JSON to its device, connecting first unless the state is connected with
     * rssi 2. It reports (-1, -1) when there is no address, and (-1, -2) for missing JSON or a
     * failed connect or send. It reports (1, 0) at once only for an already connected device; a
     * new connection leaves the outcome to handleGattResult.
     */
    public boolean send(final MessageCallback callback) {
        MessagingDevice device = findMessagingDevice(callback);
        if (device == null) {
            callback.notifyMessageResult(-1, -1);
            return false;
        }

        ClientManager clientManager;
        // The first send adds an RssiResultConsumer to the client manager; started keeps it from
        // being added twice.
        if (!started) {
            clientManager = (ClientManager) manager;
            clientManager.listeners.add(new RssiResultConsumer(0, this));
            started = true;
        }
        JSONObject json = device.json;
        if (json == null) {
            Logger.warn("GattMessagingSubscriberImpl", "send", "JSON contents is not set");
            Logger.warn("GattMessagingSubscriberImpl", "sendInternal", "Fail to send");
            callback.notifyMessageResult(-1, -2);
            return false;
        }
        String btAddress = device.name;
        BleDbManager db = (BleDbManager) indicator;
        BleDeviceState state = McfHelper.getOrCreateDevice(db, btAddress);
        int rawSid = device.bleSid;
        // Stores 32768 when isValidCode accepts the sid, otherwise the sid itself.
        state.setConnInterval(BitUtils.isValidCode(rawSid) ? 32768 : rawSid);
        // handleGattResult later matches the device by this exact state object.
        device.state = state;
        DataBundle data = new DataBundle(rawSid, "SMsg", json);

        if (!(state.connected && state.rssi == 2)) {
            clientManager = (ClientManager) manager;
            if (!clientManager.connectDevice(state, data, null, null)) {
                Logger.warn("GattMessagingSubscriberImpl", "send", "Fail to connect");
                Logger.warn("GattMessagingSubscriberImpl", "sendInternal", "Fail to send");
                callback.notifyMessageResult(-1, -2);
                return false;
            }
            // count 1 marks a pending connection; handleGattResult raises it to 2 on code 0.
            device.count = 1;
            Logger.info("GattMessagingSubscriberImpl", "send",
                    "Connecting! bleSID = 0x" + Integer.toHexString(rawSid) + ", Address = " + Logger.maskAddress(btAddress));
        } else {
            device.count = 2;
            ClientManager clientManager3 = (ClientManager) manager;
            ExchangeHandler exchangeHandler = clientManager3.getClient(state);
            boolean payloadBool;
            if (exchangeHandler == null) {
                Logger.error("McfClientManager", "sendData", "No matching client");
                payloadBool = false;
            } else {
                int connInterval2 = state.connInterval;
                payloadBool = exchangeHandler.onPayload(exchangeHandler.state, connInterval2, data, null);
            }
            if (payloadBool) {
                Logger.info("GattMessagingSubscriberImpl", "send",
                        "Data sent! bleSID = 0x" + Integer.toHexString(rawSid) + ", Address = " + Logger.maskAddress(btAddress));
            } else {
                Logger.warn("GattMessagingSubscriberImpl", "send", "Fail to sendData");
                Logger.warn("GattMessagingSubscriberImpl", "sendInternal", "Fail to send");
                callback.notifyMessageResult(-1, -2);
                return false;
            }
        }

        if (device.count == 2) {
            // The connected status goes out only while retryCount is zero. retryCount grows after
            // each send that gets past the failure returns, so later sends to the same device
            // object skip the status.
            if (device.retryCount == 0) {
                Logger.info("GattMessagingSubscriberImpl", "sendInternal", "sent with already connected device. emit CONNECTED event");
                callback.notifyDeviceStatus(device.state, 2);
            }
            callback.notifyMessageResult(1, 0);
        }
        device.retryCount++;

        ArrayList<MessagingDevice> deviceList = (ArrayList) devices;
        // A device made by findMessagingDevice joins the list only here, after a successful
        // connect or send; contains compares with equals.
        if (!deviceList.contains(device)) {
            Logger.debug("GattMessagingSubscriberImpl", "addMessagingDevice", new DescriptionSupplier(device, 0));
            deviceList.add(device);
        }
        return true;
    }

    /**
     * Mode 0 only, since devices must hold the Context. It registers the screen listener with the
     * caster singleton and seeds the three flags from the current interactive state, as later
     * screen events do, but it does not ask for a scan update.
     */
    public void start() {
        if (started) {
            Logger.notice("BleAdapterManager", "start", "already started");
            return;
        }
        started = true;
        Logger.notice("BleAdapterManager", "start", "");

        UwbOobGattCasterImpl caster = UwbOobGattCasterImpl.getInstance();

        EventDispatcher handler1 = (EventDispatcher) handler;
        Context context = (Context) devices;
        caster.registerReceiverListener(context, handler1);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean useAltSid = false;
        // Without a PowerManager the flags start in the screen-off state.
        if (pm != null) {
            useAltSid = pm.isInteractive();
        }
        ScanController manager = (ScanController) behavior;
        manager.useIndicator = useAltSid;

        FilteredScanManager main_scanner = (FilteredScanManager) this.manager;
        main_scanner.ignoreFilters = useAltSid;
        BaScanManager handshakeScanner = (BaScanManager) indicator;
        handshakeScanner.ignoreFilters = useAltSid;
    }

    /**
     * Removing a queued message 4 before sending a new one leaves at most one pending, so rapid
     * requests collapse into one update.
     */
    public void updateIndBleScanning() {
        ScanHandler handler = (ScanHandler) this.scanHandler;
        if (Logger.logEnabled) {
            Logger.verbose(handler.tag, "updateIndBleScanning", "");
        }
        if (handler.hasMessages(4)) {
            handler.removeMessages(4);
        }
        handler.sendEmptyMessage(4);
    }

    /**
     * Matches on sid and address together, and a match gets the callback's JSON in place of its
     * earlier one. With no match, a new device is returned without being listed, so calls that
     * never reach send leave the list unchanged.
     */
    public MessagingDevice findMessagingDevice(final MessageCallback callback) {
        MessageData data = callback.message;
        String btAddress = data.deviceAddress;
        // deviceAddress wins. deviceBleAddress is used only when deviceAddress is null.
        if (btAddress == null) {
            btAddress = data.deviceBleAddress;
        }
        if (btAddress == null) {
            Logger.error("GattMessagingSubscriberImpl", "getMessagingDevice", "btAddress is not set");
            return null;
        }

        int targetSid = callback.code;
        JSONObject json = data.json;
        ArrayList<MessagingDevice> deviceList = (ArrayList) devices;
        Iterator<MessagingDevice> iterator = deviceList.iterator();
        MessagingDevice device = null;
        while (true) {
            if (iterator.hasNext()) {
                MessagingDevice current = iterator.next();
                if (targetSid == current.bleSid && btAddress.equals(current.name)) {
                    current.json = json;
                    device = current;
                    break;
                }
            } else {
                device = new MessagingDevice(targetSid, btAddress, json);
                break;
            }
        }
        return device;
    }

    /**
     * Sets the device's RSSI state from lastUpdateTime and count. A positive time with count 2
     * sets 2 and queries the client. A positive time with any other count sets 1 and drops the
     * device's pending message 1. A time of zero or less sets 0, but only when the state is not 0
     * already.
     */
    public void updateRssiReportState(final MessagingDevice device) {
        int ncount = device.count;
        String btAddress = device.name;
        int rssi = device.rssi;
        MessageHandler handler2 = (MessageHandler) handler;
        long lastUpdateTime = device.lastUpdateTime;
        if (!(lastUpdateTime <= 0)) {
            if (ncount != 2) {
                Logger.info("GattMessagingSubscriberImpl", "updateRssiReportState", "NOT CONNECTED! Wait " + Logger.maskAddress(btAddress));
                handler2.removeMessages(1, device);
                device.setRssi(1);
                return;
            } else {
                device.setRssi(2);
                ClientManager clientManager = (ClientManager) manager;
                ExchangeHandler h13 = clientManager.getClient(device.state);
                if (h13 == null) {
                    Logger.error("McfClientManager", "readRemoteRssi", "No matching client");
                } else {
                    h13.isReady();
                }
                return;
            }
        }
        if (rssi != 0) {
            Logger.info("GattMessagingSubscriberImpl", "updateRssiReportState", "stop reporting " + Logger.maskAddress(btAddress));
            handler2.removeMessages(1, device);
            device.setRssi(0);
        }
    }

    /**
     * The three managers are also handed to the ScanController so that stop can reach them through
     * it. start runs last, after every field it reads is set.
     */
    public MessagingSubscriber(Context context) {
        this.mode = 0;
        this.devices = context;

        BaAdvertiseManager baAdvertiseManager = new BaAdvertiseManager(context, "BAAdv");
        this.callbacks = baAdvertiseManager;
        TaskRunner runner = new TaskRunner(0, this);
        FilteredScanManager filteredScanManager = new FilteredScanManager(context, runner);
        this.manager = filteredScanManager;
        this.indicator = new BaScanManager(context, "BA-Ind");

        ScanController behavior = new ScanController();
        Logger.info("BABleBehavior", "BABleBehavior", "Create");
        behavior.parent = baAdvertiseManager;
        behavior.target = filteredScanManager;
        behavior.nestedOffsets = this.indicator;
        behavior.primary = new BleScanner("BA", new ScanResultCallback(0, behavior));
        this.behavior = behavior;
        // handler must exist before start registers it with the caster.
        this.handler = new EventDispatcher(0, this);
        this.scanHandler = new ScanHandler((ScanController) this.behavior);
        start();
    }

    /**
     * Reverses start and releases scanning: it unregisters the screen listener, drops every queued
     * ScanHandler message, drains and stops the controller, stops each entry's scanner, and then
     * clears the three managers.
     */
    public void stop() {
        Logger.notice("BleAdapterManager", "stop", "");
        int i = 0;
        started = false;
        UwbOobGattCasterImpl caster = UwbOobGattCasterImpl.getInstance();
        EventDispatcher handler1 = (EventDispatcher) handler;
        Context context = (Context) devices;
        caster.unregisterReceiverListener(context, handler1);
        ((ScanHandler) scanHandler).removeCallbacksAndMessages(null);

        ScanController manager = (ScanController) behavior;
        manager.drain();
        manager.stop();

        // Scanners are stopped one by one before scanManager.clear drops the entries holding them;
        // null entries and entries without a scanner are skipped.
        BaScanManager scanManager = (BaScanManager) manager.nestedOffsets;
        while (true) {
            if (i >= scanManager.size()) {
                break;
            }
            BaScanEntry entry = (BaScanEntry) scanManager.getEntryAt(i);
            if (entry != null && entry.scanner != null) {
                entry.scanner.stopScan2();
            }
            i = i + 1;
        }
        BaAdvertiseManager advManager = (BaAdvertiseManager) manager.parent;
        advManager.clear();
        FilteredScanManager filteredScanManager = (FilteredScanManager) manager.target;
        filteredScanManager.clear();
        scanManager.clear();
    }

    /**
     * Returns false when the callback is not registered. Otherwise it tears down every listed
     * device that has the callback's sid and whose name equals either deviceAddress or
     * deviceBleAddress. findMessagingDevice, by contrast, uses deviceBleAddress only when
     * deviceAddress is null.
     */
    public boolean close(MessageCallback callback) {

        ConnectionController controller = (ClientCallbackManager) callbacks;
        MessageCallback entry = (MessageCallback) controller.find(callback);
        if (entry == null) {
            Logger.warn("GattMessagingSubscriberImpl", "close", "No registered callback");
            return false;
        } else {
            // Matches are collected first because the type-5 teardown removes them from devices,
            // which must not change while its own iterator runs.
            final ArrayList<MessagingDevice> result = new ArrayList<>(3);
            ArrayList<MessagingDevice> deviceList = (ArrayList) devices;
            Iterator<MessagingDevice> iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                MessagingDevice device = iterator.next();
                if (entry.code == device.bleSid) {
                    String devName = device.name;
                    MessageData msg = entry.message;
                    if (devName.equals(msg.deviceAddress)) {
                        result.add(device);
                    } else {
                        if (devName.equals(msg.deviceBleAddress)) {
                            result.add(device);
                        }
                    }
                }
            }
            result.forEach(new EventDispatcher(5, this));
            controller.unregister(entry);
            Logger.info("GattMessagingSubscriberImpl", "close", "Done. # of client = " + controller.size());
            return true;
        }
    }

    /**
     * Builds the messaging setup when mode is not 2, or the holder setup when it is 2. Both post
     * messages through a MessageHandler on the main looper, with 2 or 3 as its last argument, and
     * both store manager, db and the two consumers the same way.
     */
    public MessagingSubscriber(ClientManager manager, BleDbManager db, ClientConnectionConsumer consumer, ClientConnectionConsumer filter, int mode) {
        this.mode = mode;
        if (mode != 2) {
            this.started = false;
            this.devices = new ArrayList<>(3);
            CallbackFunction handler = new CallbackFunction(3, this);
            ClientCallbackManager callbackManager = new ClientCallbackManager("Message");
            callbackManager.callback = handler;
            this.callbacks = callbackManager;
            Looper looper = Looper.getMainLooper();
            Handler handler2 = new MessageHandler(this, looper, 2);

            this.handler = handler2;
            this.manager = manager;
            this.indicator = db;
            this.scanHandler = consumer;
            this.behavior = filter;
        } else {
            this.started = false;
            this.devices = new ArrayList<>(3);
            this.callbacks = new ArrayList<>(3);

            Looper mainLooper = Looper.getMainLooper();
            Handler msgHandler = new MessageHandler(this, mainLooper, 3);
            this.handler = msgHandler;
            this.manager = manager;
            this.indicator = db;
            this.scanHandler = consumer;
            this.behavior = filter;
        }
    }

    @Override
    public void onAdded(final CallbackDispatcher callback) {
        ArrayList callbacks = (ArrayList) this.callbacks;
        callbacks.remove(callback);
        Logger.debug("UwbOobGattSubscriberImpl", "unregisterCallback", new SizeLogSupplier(this, 1));
        if (callbacks.isEmpty()) {
            ArrayList<PayloadHolder> holders = (ArrayList) this.devices;
            Handler messageHandler = (MessageHandler) this.handler;
            for (PayloadHolder holder : holders) {
                if (holder.ready) {
                    BleDeviceState metadata = holder.metadata;
                    int sid = 0x20000 | holder.type;
                    ((ClientConnectionConsumer) behavior).accept(metadata, sid);
                    holder.ready = false;
                    messageHandler.removeMessages(1, holder);
                }
            }
            // Also drops what-1 messages belonging to holders that were not ready.
            messageHandler.removeMessages(1);
            holders.clear();
        }
    }

    @Override
    public void onRemoved(final CallbackDispatcher callback) {
        ArrayList callbacks = (ArrayList) this.callbacks;
        callbacks.add(callback);
        if (!started) {
            ClientManager clientManager = (ClientManager) manager;
            RssiResultConsumer connMgr = new RssiResultConsumer(1, this);
            clientManager.listeners.add(connMgr);
            started = true;
        }
        Logger.debug("UwbOobGattSubscriberImpl", "registerCallback", new SizeLogSupplier(this, 0));
    }

    @Override
    public void onStart() {
        // intentionally empty
    }

    @Override
    public boolean onFilter(final PayloadHolder holder) {
        int type = holder.type;

        BleDbManager manager = (BleDbManager) indicator;

        String tag = holder.tag;
        BleDeviceState parent = McfHelper.getOrCreateDevice(manager, tag);
        // Same interval rule as send: 32768 when isValidCode accepts the type, otherwise the type
        // itself.
        parent.setConnInterval(BitUtils.isValidCode(type) ? 32768 : type);
        holder.metadata = parent;
        byte[] content = holder.data;
        DataBundle data = content != null ? new DataBundle(type, 1, content, "UWBOobReq") : null;
        DataBundle sig = new DataBundle(type, holder.signature, "UWBOobReq");

        ClientManager clientManager = (ClientManager) this.manager;
        boolean callbackStatus = clientManager.connectDevice(parent, null, data, sig);
        if (!callbackStatus) {
            Logger.warn("UwbOobGattSubscriberImpl", "send", "Fail to connect");
            return false;
        } else {
            Logger.debug("UwbOobGattSubscriberImpl", "addUwbOobDevice", new DeviceLogSupplier(holder, 0));
            ArrayList list = (ArrayList) devices;
            list.add(holder);
            Logger.info("UwbOobGattSubscriberImpl", "send",
                    "Done! bleSID = 0x" + Integer.toHexString(type) + ", Address = " + Logger.maskAddress(tag));
            return true;
        }
    }

}
