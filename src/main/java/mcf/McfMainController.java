/*
 * Coordinates three callback registries (subscriber, caster and BLE adapter clients) and routes
 * scan and advertise requests to the manager objects held in fields. registerCallback adds entries
 * and recomputes stand-alone BLE mode; the destroy methods remove them and, once a registry is
 * empty, queue a delayed message on mainHandler. BLE and UWB on/off state is cached in bleStatus
 * and uwbStatus, and both scan-start paths refuse to run while BLE is off. Start and stop outcomes
 * go either to the request entry's own callback or, for other target types, to the
 * subscriberCallbacks entries matching the appId.
 */
package mcf;

import alarm.CallbackEntry;
import alarm.ConnectionController;
import alarm.DataBundle;
import app.ble.CallbackEmitter;
import app.ble.CasterManager;
import app.ble.CasterStopConsumer;
import app.ble.ConnectivityReceiver;
import app.ble.DebugMessageSupplier;
import app.ble.EventDispatcher;
import app.ble.MessagingSubscriber;
import app.ble.ScanHandler;
import app.ble.SubscriberActionConsumer;
import app.ble.SubscriberManager;
import app.ble.SubscriberStopConsumer;
import app.ble3.BleScanSettings;
import app.ble3.IBleAdapterCallback;
import bitmask.BitUtils;
import app.callback.CallbackDispatcher;
import app.callback.ClientCallbackManager;
import app.callback.LogMessageSupplier;
import app.callback.StatusEmitter;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.BaScanManager;
import app.ble.callbacks.DiscoveryCallback;
import app.ble.callbacks.FilteredScanManager;
import app.ble.callbacks.ScanLogMessage;
import config.BundleParcelHelper;
import ble.device.BleDeviceState;
import app.ble.gatt.ClientHandler;
import app.ble.gatt.ClientManager;
import app.ble.handshake.BleServer;
import app.ble.handshake.ConnectStateLog;
import app.ble.handshake.ExchangeHandler;
import logging.Logger;
import dallefen.AdvertiseData2;
import dallefen.AdvertiseResultType;
import dallefen.CallbackInterface;
import uwb.ranging.RangingCallbackProxy;
import app.mcf.CasterCallbackProxy;
import app.mcf.ICasterCallback;
import app.mcf.ICasterService;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.LazyLogMessage;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.util.BinaryUtil;
import app.util.UwbFeature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.uwb.UwbManager;

import java.util.Iterator;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class McfMainController implements Observer {

    /**
     * Static, so every controller instance shares this one worker thread; tasks submitted to it
     * run one at a time in submission order.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();


    public final CallbackDispatcher casterCallbacks;

    public final Context context;

    public final ClientHandler mainHandler;

    public final ClientCallbackManager bleAdapterCallbacks;

    public MessagingSubscriber bleAdapterManager;

    public CasterManager casterManager;

    public final ConnectivityReceiver bleCallbackHandler;

    public final HandoverResultHandler bleStateReceiver;

    public final HandoverResultHandler uwbStateReceiver;

    public SubscriberManager subscriberManager;

    public final CallbackDispatcher subscriberCallbacks;

    public final UwbStateListener uwbAdapterStateCallback;


    /**
     * Assigned only through updateBleStatus and read through getBleStatus by every path that needs
     * BLE to be on.
     */
    public boolean bleStatus = false;
    public boolean uwbCallbackRegistered = false;
    /**
     * Cached UWB state; getUwbStatus re-queries it only while it is false, and updateUwbStatus
     * reacts when it turns false.
     */
    public boolean uwbStatus = false;

    /**
     * Reset to 0 in destroyCaster when the last caster entry leaves.
     */
    public int casterMode = 0;

    /**
     * Pushes a new state to every entry of all three registries in turn: subscribers, then
     * casters, then BLE adapters. A RemoteException from one entry is logged and the loop moves
     * on, so one dead client does not block the rest. For subscribers and casters the codes of
     * notified entries are ORed into one mask and logged once, e.g. codes 0x1 and 0x4 give 0x5; a
     * mask of 0 skips the log. Adapter entries are logged one at a time instead.
     */
    public static void notifyServiceStateChanged(McfMainController serviceRef, int state) {
        int cnt;

        cnt = 0;
        for (int i = 0; i < serviceRef.subscriberCallbacks.size(); i++) {
            try {
                CallbackEntry entry = serviceRef.subscriberCallbacks.getEntryAt(i);
                if (entry != null) {
                    ((ICasterService) entry.target).setMode(state);
                    // Reached only if setMode returned normally, so a failing entry's code stays
                    // out of the mask.
                    cnt |= entry.code;
                }
            } catch (RemoteException e) {
                Logger.warn("SubscriberCallbackManager", "onDalleFenStateChanged", "", e);
            }
        }
        if (cnt != 0) {
            Logger.logLazy("SubscriberCallbackManager", "onDalleFenStateChanged",
                    new LogMessageSupplier(cnt, 10));
        }
        int total2 = 0;
        int total3 = 0;
        // Same pattern as the subscriber loop: total2 is the index, total3 the mask of notified
        // caster codes, and size() is re-read on each pass.
        while (true) {
            if (total2 >= serviceRef.casterCallbacks.size()) {
                break;
            }
            try {
                CallbackEntry entry = serviceRef.casterCallbacks.getEntryAt(total2);
                if (entry != null) {
                    CasterCallbackProxy proxy = (CasterCallbackProxy) (ICasterCallback) entry.target;
                    // One-way binder call (transaction 8) carrying the new service state
                    Parcel parcel = Parcel.obtain();
                    try {
                        parcel.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
                        parcel.writeInt(2);
                        parcel.writeInt(state);
                        // The last argument 1 is IBinder.FLAG_ONEWAY, so no reply parcel is needed
                        // (null is passed) and the call does not wait for the client.
                        proxy.remote.transact(8, parcel, null, 1);
                    } finally {
                        // Recycled in finally so the pooled parcel is returned even when transact
                        // throws.
                        parcel.recycle();
                    }
                    total3 |= entry.code;
                }
            } catch (RemoteException e3) {
                Logger.warn("CasterCallbackManager", "onDalleFenStateChanged", "", e3);
            }
            total2++;
        }
        if (total3 != 0) {
            Logger.logLazy("CasterCallbackManager", "onDalleFenStateChanged", new LogMessageSupplier(total3, 4));
        }
        for (int i2 = 0; i2 < serviceRef.bleAdapterCallbacks.size(); i2++) {
            try {
                CallbackEntry entry = serviceRef.bleAdapterCallbacks.getEntryAt(i2);
                if (entry != null) {
                    ((IBleAdapterCallback) entry.target).onStatusChanged(2, state);
                    Logger.logLazy("BleAdapterCallbackManager", "onDalleFenStateChanged",
                            new DebugMessageSupplier(3, entry));
                }
            } catch (RemoteException e2) {
                Logger.warn("BleAdapterCallbackManager", "onDalleFenStateChanged", "", e2);
            }
        }
    }

    /**
     * Reports ranging status 9 to the given callback; a RemoteException is printed and swallowed,
     * so the caller never sees it.
     */
    public static void notifyRangingStatus(RangingCallbackProxy callback) {
        try {
            callback.onRangingStatus(9);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the three registries, each with a HandoverDispatcher bound to this controller under
     * index 0, 1 or 2, plus the handler and receivers that refer back to it. The manager fields
     * are not set here and stay null until assigned from outside, so the methods that use them
     * check for null first.
     */
    public McfMainController(Context context) {
        super();
        this.subscriberCallbacks = new CallbackDispatcher(new HandoverDispatcher(this, 0), new Handler2(this, 5), (byte) 0);
        this.casterCallbacks = new CallbackDispatcher(new HandoverDispatcher(this, 1), new Handler2(this, 5));
        this.bleAdapterCallbacks = new ClientCallbackManager(new HandoverDispatcher(this, 2));
        this.bleCallbackHandler = new ConnectivityReceiver(5, this);
        this.uwbAdapterStateCallback = new UwbStateListener(this);
        this.bleStateReceiver = new HandoverResultHandler(this, 0);
        this.uwbStateReceiver = new HandoverResultHandler(this, 1);
        this.mainHandler = new ClientHandler(this);
        Logger.info("McfMainController", "McfMainController", "onCreate");
        this.context = context;
    }

    /**
     * Removes one BLE adapter client; an entry that is not registered is only logged. packageId is
     * used only in log output.
     */
    public void destroyBleAdapter(int packageId, CallbackEntry cb) {
        if (!bleAdapterCallbacks.contains(cb)) {
            Logger.logLazy("McfMainController", "destroyBleAdapter", new ScanLogMessage(packageId, 12));
            return;
        }
        bleAdapterCallbacks.unregister(cb);
        Logger.debug("McfMainController", "destroyBleAdapter",
                "appId=" + packageId + " , mBleAdapterCallbacks size:" +
                        bleAdapterCallbacks.size());

        // Teardown is deferred: only when the last entry leaves is message 3 queued on
        // mainHandler, 3000 ms later.
        if (bleAdapterCallbacks.size() == 0) {
            Logger.debug("McfMainController", "destroyBleAdapter",
                    "mBleAdapterCallbacks is empty, destroyBleAdapterManager after 3s");
            this.mainHandler.sendEmptyMessageDelayed(3, 3000);
        }
    }

    /**
     * Removes a caster client and stops the advertising tied to its codes. The guard lets the call
     * through when cb is registered or when BitUtils.isSingle(i) holds, so an unregistered cb
     * still proceeds for such an i. If the registry ends up empty it schedules teardown and
     * returns; otherwise it rebuilds the allowed contact mask on the BLE server.
     */
    public void destroyCaster(int i, CallbackEntry cb) {
        if (!this.casterCallbacks.contains(cb) && !BitUtils.isSingle(i)) {
            Logger.logLazy("McfMainController", "destroyCaster", new ScanLogMessage(i, 11));
            return;
        }
        // An ICasterCallback target is removed directly; any other target gets EventDispatcher(9)
        // applied to the caster entries that forEachWithCode matches for i.
        if ((cb.target instanceof ICasterCallback)) {
            this.casterCallbacks.unregister(cb);
        } else {
            this.casterCallbacks.forEachWithCode(i, new EventDispatcher(9, this.casterCallbacks));
        }
        Logger.debug("McfMainController", "destroyCaster", "appId=" + i +
                " ,CasterCallback size:" + this.casterCallbacks.size());
        // Advertising is stopped only when a manager exists and i passes isSingle; for each code
        // from BitUtils.pairOf(i), matching entries on pilotAdvertiser and rspAdvertiser get a
        // CasterStopConsumer with last argument 2 and 3 respectively.
        if (casterManager != null && BitUtils.isSingle(i)) {
            for (Integer num : BitUtils.pairOf(i)) {
                CasterManager manager = this.casterManager;
                int code = num.intValue();
                manager.getClass();

                CasterStopConsumer c2 = new CasterStopConsumer(manager, code, 2);
                manager.pilotAdvertiser.forEachWithCode(code, c2);

                CasterStopConsumer c3 = new CasterStopConsumer(manager, code, 3);
                manager.rspAdvertiser.forEachWithCode(code, c3);
            }
        }

        // Last caster gone: casterMode returns to 0 and message 1 is queued 3000 ms later; the
        // early return skips the contact-mask update below.
        if (this.casterCallbacks.size() == 0) {
            Logger.debug("McfMainController", "destroyCaster",
                    "CasterCallbacks is empty, destroyCasterManager after 3s");
            this.casterMode = 0;
            this.mainHandler.sendEmptyMessageDelayed(1, 3000);
            return;
        }

        if (this.casterManager != null) {
            Logger.info("CasterManager", "removeContactOption", "removeContactOption(" + i + ")");
            CasterBleBehavior casterBleBehavior = this.casterManager.casterBehavior;
            casterBleBehavior.getClass();
            // Drops the request counters of every code in pairOf(i) before the mask is rebuilt
            // from what is left.
            Iterator<Integer> it = BitUtils.pairOf(i).iterator();
            while (it.hasNext()) {
                casterBleBehavior.requestCounters.delete(it.next().intValue());
            }
            // ORs together the remaining codes whose counter is 0, e.g. counters {0x2: 0, 0x8: 3}
            // give total 0x2, and an empty table gives 0.
            int total = 0;
            for (int i2 = 0; i2 < casterBleBehavior.requestCounters.size(); i2++) {
                if (casterBleBehavior.requestCounters.valueAt(i2) == 0) {
                    total |= casterBleBehavior.requestCounters.keyAt(i2);
                }
            }

            Logger.logLazy(casterBleBehavior.tag, "removeContactOption",
                    new LogMessageSupplier(total, 20));
            BleServer mcfBleServer = casterBleBehavior.bleServer;
            // contactSid is written, and the change logged, only when the new mask differs.
            if (mcfBleServer.contactSid != total) {

                Logger.logLazy("McfBleServer", "setAllowedGroup",
                        new ConnectStateLog(mcfBleServer, total, 1));
                mcfBleServer.contactSid = total;
            }
        }
    }

    /**
     * Removes a subscriber client with the same guard and dispatch pattern as destroyCaster: an
     * ICasterService target is unregistered directly, any other target gets EventDispatcher(8)
     * through forEachWithCode.
     */
    public void destroySubscriber(int appId, CallbackEntry cb) {
        if ((!this.subscriberCallbacks.contains(cb)) && (!BitUtils.isSingle(appId))) {
            Logger.logLazy("McfMainController", "destroySubscriber", new ScanLogMessage(appId, 10));
            return;
        }
        if ((cb.target instanceof ICasterService)) {
            this.subscriberCallbacks.unregister(cb);
        } else {
            this.subscriberCallbacks.forEachWithCode(appId, new EventDispatcher(8,
                    this.subscriberCallbacks));
        }
        Logger.debug("McfMainController", "destroySubscriber",
                "appId=" + appId + " ," + "SubscribeCallback size:" +
                        this.subscriberCallbacks.size());

        for (Integer i2 : BitUtils.pairOf(appId)) {
            // isSingle(appId) is the same on every pass, so either every code from pairOf(appId)
            // gets StatusEmitter(code, 4) or none does; a null subscriberManager makes each step a
            // no-op through Optional.
            if (BitUtils.isSingle(appId)) {
                Optional.ofNullable(this.subscriberManager).ifPresent(new StatusEmitter(i2.intValue(), 4));
            }
        }

        if (this.subscriberCallbacks.size() == 0) {
            Logger.debug("McfMainController", "destroySubscriber",
                    "SubscriberCallbacks is empty, destroySubscriberManager after 3s");
            // Same deferred teardown as the other registries, using message 2.
            this.mainHandler.sendEmptyMessageDelayed(2, 3000);
        }
    }

    /**
     * Returns true at once if UWB is already on. Otherwise it needs the UWB hardware feature (a
     * null PackageManager counts as absent) and a restriction status of 0, then asks UwbManager to
     * enable UWB and returns true as soon as the request is made, without waiting for UWB to come
     * up. A null manager or any of the three caught exceptions falls through to false.
     */
    public boolean enableUwb() {
        Context context = this.context;
        boolean enabled = true;
        if (!UwbFeature.isUwbEnabled2(context)) {
            PackageManager packageManager = context.getPackageManager();
            if ((packageManager == null ? false : packageManager.hasSystemFeature("samsung.hardware.uwb"))
                    && UwbFeature.getRestrictionStatus(context) == 0) {
                try {
                    UwbManager uwbManager = context.getSystemService(UwbManager.class);
                    if (uwbManager != null) {
                        uwbManager.setUwbEnabled(true);
                        Logger.debug("UwbFeature", "enableAsync", "");
                        return enabled;
                    }
                    Logger.notice("UwbFeature", "enableAsync", "null Manager");
                } catch (UnsupportedOperationException e) {
                    Logger.exception("UwbFeature", "enableAsync", "UnsupportedOperationException : " + e.getMessage());
                } catch (SecurityException e) {
                    Logger.exception("UwbFeature", "enableAsync", "securityException:" + e.getMessage());
                } catch (NullPointerException e) {
                    Logger.exception("UwbFeature", "enableAsync", "NullPointerException:" + e.getMessage());
                }
            }
            enabled = false;
        }
        return enabled;
    }

    /**
     * Returns the cached flag without querying the adapter, so it is only as current as the last
     * updateBleStatus call.
     */
    public boolean getBleStatus() {
        Logger.state("McfMainController", "getBleStatus", this.bleStatus + ".");
        return this.bleStatus;
    }

    /**
     * A cached true is returned without asking the system; a cached false triggers a fresh query,
     * and if UWB is now on the cache becomes true through updateUwbStatus.
     */
    public boolean getUwbStatus() {
        if (!this.uwbStatus) {
            updateUwbStatus(UwbFeature.isUwbEnabled2(this.context));
        }
        Logger.state("McfMainController", "getUwbStatus ", this.uwbStatus + ".");
        return this.uwbStatus;
    }

    /**
     * Checks in a fixed order and stops at the first failure: both UWB permissions, then BLE, then
     * UWB. The UWB cache can be refreshed here only once permissions and BLE have passed.
     */
    public boolean isRangingAvailable() {
        if (BinaryUtil.isPermissionDenied(this.context, "android.permission.UWB_RANGING") || BinaryUtil.isPermissionDenied(this.context, "android.permission.UWB_PRIVILEGED")) {
            Logger.fail("McfMainController", "isRangingAvailable", "Please check permission");
            return false;
        } else if (!getBleStatus()) {
            Logger.fail("McfMainController", "isRangingAvailable", "Please check bluetooth status");
            return false;
        } else if (!getUwbStatus()) {
            Logger.fail("McfMainController", "isRangingAvailable", "Please check uwb status");
            return false;
        } else {
            return true;
        }
    }

    /**
     * A duplicate entry is logged and ignored, and action does not run. Otherwise the entry is
     * registered before updateStandAloneBleMode so the new count is seen, and action runs here
     * only if BLE is currently on.
     */
    public void registerCallback(ConnectionController connectionController, CallbackEntry callbackEntry, Runnable action, String msg) {

        if (connectionController.contains(callbackEntry)) {
            Logger.logLazy("McfMainController", "registerCallback",
                    new LazyLogMessage(10, callbackEntry, msg, false));
            return;
        }
        connectionController.register(callbackEntry);
        updateStandAloneBleMode();
        Logger.debug("McfMainController", "registerCallback", "create " + msg +
                " - appId=" + callbackEntry.code + "/" + connectionController.size());
        if (getBleStatus()) {
            action.run();
        }
    }

    /**
     * Fails without side effects if there is no adapter manager or BLE is off. Otherwise the
     * settings pick the scanner: an rssi above -128 or a non-zero phy goes to
     * BaScanManager.putEntry, and only rssi -128 with phy 0 goes to FilteredScanManager, which
     * also requests a scan update when registration succeeds. E.g. rssi -70 with phy 0 goes to
     * BaScanManager.
     */
    public boolean startBleAdapterScan(BaScanEntry baScanEntry) {
        boolean started;
        MessagingSubscriber mcfBleAdapterManager = this.bleAdapterManager;
        if (mcfBleAdapterManager == null) {
            Logger.fail("McfMainController", "startBleAdapterScan", "mBleAdapterManager is null");
            started = false;

        } else if (getBleStatus()) {
            started = true;
        } else {
            Logger.fail("McfMainController", "startBleAdapterScan", "Please check bluetooth status");
            started = false;
        }

        if (!started) {
            return false;
        }

        MessagingSubscriber mcfBleAdapterManager2 = this.bleAdapterManager;
        mcfBleAdapterManager2.getClass();
        Logger.info("BleAdapterManager", "startScan", String.valueOf(baScanEntry));
        boolean b = false;

        BleScanSettings mcfScanSetting = baScanEntry.scanSettings;

        if (mcfScanSetting.rssi > -128 || mcfScanSetting.phy != 0) {

            b = ((BaScanManager) mcfBleAdapterManager2.indicator).putEntry(baScanEntry);

        } else {

            if (((FilteredScanManager) mcfBleAdapterManager2.manager).register(baScanEntry)) {
                ((ScanHandler) mcfBleAdapterManager2.scanHandler).requestScanningUpdate();
                b = true;
            }
        }

        return b;
    }

    /**
     * Starts either a broadcast pilot advertisement or a unicast request to one device. A missing
     * subscriber manager or a running handover fails at once. Without a device address the entry
     * joins the advertising callbacks and the advertise flag is changed; with an address the JSON
     * payload goes to the newest matching device, directly if it is ready or through a connect.
     * The outcome is reported in every case, including the early failures.
     */
    public boolean startPilotAdvertise(int appId, AdvertiseEntry c) {
        boolean started;
        SubscriberManager subscriberManager = this.subscriberManager;
        if (subscriberManager == null) {
            started = false;
        } else if (subscriberManager.isRunningHandover()) {
            started = false;
        } else {
            Logger.info("SubscriberManager", "startPilotAdvertise", c.toString());
            AdvertiseData2 mcfAdvertiseData = c.request;

            String address = mcfAdvertiseData.deviceAddress;

            SubscriberBleBehavior subscriberBleBehavior = subscriberManager.deviceManager;
            if (address == null) {
                // If putCallback refuses the entry, the flag and advertising stay untouched and
                // the start fails.
                if (subscriberManager.eventSender.putCallback(c)) {
                    subscriberBleBehavior.getClass();

                    // Pick a random non-zero flag that differs from the current one
                    byte newAdvFlag;
                    for (newAdvFlag = BinaryUtil.randomBytes(1)[0];
                            newAdvFlag == subscriberBleBehavior.advertiseFlags || newAdvFlag == 0;
                            newAdvFlag = BinaryUtil.randomBytes(1)[0]) {
                    }
                    subscriberBleBehavior.advertiseFlags = newAdvFlag;
                    subscriberManager.handler.requestAdvertisingUpdate();
                    started = true;
                } else {
                    started = false;
                }

            } else {
                JSONObject data = mcfAdvertiseData.json;
                // A unicast request without a JSON payload fails before any device lookup.
                if (data == null) {
                    Logger.error("SubscriberManager", "startTargetAdvertise", "Invalid parameter");
                    started = false;
                } else {
                    boolean connectSent;

                    {
                        int bleSid = c.code;
                        DataBundle mcfBundle = new DataBundle(bleSid, "S:UniCast", data);
                        // Uses the latest state entry for the address; with no entry nothing is
                        // sent and the start fails.
                        BleDeviceState mcfBleDevice = subscriberBleBehavior.deviceTable
                                .findLatestByAddress(address);
                        if (mcfBleDevice == null) {
                            Logger.notice(subscriberBleBehavior.logTag, "sendTargetRequest",
                                    "No matching device with bluetoothAddress = " +
                                            Logger.maskAddress(address));
                            connectSent = false;
                        } else {

                            app.bluetooth.subscriber.SubscriberManager subscriberClient =
                                    subscriberBleBehavior.connectionManager;
                            subscriberClient.getClass();

                            // lazyBundle (code, 1) travels with mcfBundle on both the direct-send
                            // and the connect path.
                            DataBundle lazyBundle = new DataBundle(bleSid, 1);
                            // The device's connInterval is set from the code here and read back
                            // below for onPayload.
                            mcfBleDevice.setConnInterval(bleSid);
                            boolean on = mcfBleDevice.connected;
                            ClientManager mcfClientManager =
                                    subscriberClient.connectionPool;
                            boolean v = false;
                            // Direct send only when the device is connected and its rssi field
                            // equals 2 (logged as bConnSt below); any other combination goes
                            // through connectDevice.
                            if (on && mcfBleDevice.rssi == 2) {


                                Logger.debug("McfSubscriberClient", "sendTargetRequest",
                                        "bleSID = 0x" + Integer.toHexString(bleSid) + ", " +
                                                Logger.describe(mcfBundle.getJson(bleSid)));
                                ExchangeHandler client =
                                        mcfClientManager.getClient(mcfBleDevice);
                                // A missing client leaves v false, which ends as a failed unicast.
                                if (client == null) {
                                    Logger.error("McfClientManager", "sendData", "No matching client");
                                } else {
                                    int connInterval = mcfBleDevice.connInterval;
                                    v = client.onPayload(client.state, connInterval, mcfBundle, lazyBundle);
                                }
                                connectSent = v;

                            } else {
                                boolean on2 = mcfBleDevice.connected;
                                int v2 = mcfBleDevice.rssi;
                                String maskedAddress =
                                        Logger.maskAddress(mcfBleDevice.getDeviceAddress());

                                Logger.debug("McfSubscriberClient", "sendTargetRequest",
                                        "Target device is not ready. bAuth = " + on2 + ", bConnSt = " +
                                                v2 + ", " + maskedAddress + ", try connect 0x" +
                                                Integer.toHexString(bleSid) + ", " + Logger.describe(mcfBundle.getJson(bleSid)));
                                connectSent = mcfClientManager.connectDevice(mcfBleDevice, mcfBundle,
                                        lazyBundle, null);
                            }
                        }

                        if (!connectSent) {
                            Logger.notice("SubscriberManager", "startTargetAdvertise", "fail to uniCast");
                            started = false;
                        } else {
                            started = true;
                        }
                    }

                }
            }
        }

        // AdvertiseResultType targets hear back directly (0 success, 1 failure); for any other
        // target the status is broadcast with StatusEmitter(status, 2) to subscriber entries
        // matching appId, and the log fires only when forEachWithCode returns false.
        if (c.target instanceof AdvertiseResultType) {
            c.notifyStarted(started ? 0 : 1);
        } else {
            ConnectionController callbackManager = this.subscriberCallbacks;
            callbackManager.getClass();

            if (!callbackManager.forEachWithCode(appId, new StatusEmitter(started ? 0 : 1, 2))) {
                Logger.logLazy("SubscriberCallbackManager", "emitPilotAdvertiseStarted",
                        new LogMessageSupplier(appId, 17));
            }
        }

        return started;
    }

    /**
     * Unlike the later failures, a missing manager or BLE off returns false before any callback is
     * told.
     */
    public boolean startSubscriberScan(int appId, DiscoveryCallback p_) {
        boolean started = false;

        if (this.subscriberManager == null || !getBleStatus()) {
            Logger.fail("McfMainController", "startSubscriberScan", "Please check permission or bluetooth status");
            return false;
        }

        SubscriberManager subscriber = this.subscriberManager;
        subscriber.getClass();
        int bleSid = p_.code;
        int rssi = p_.scanSettings.reportType;

        // Handover blocks the scan only when the report type is 3. Other settings go ahead during
        // a handover.
        if (rssi == 3 && subscriber.isRunningHandover()) {
            Logger.debug("SubscriberManager", "startScan", "bleSID=0x" + Integer.toHexString(bleSid) + ", failed(handover running)");
        } else if (BitUtils.isValidCode(bleSid)) {
            started = true;
        } else if (subscriber.dataSender.register(p_)) {
            Logger.info("SubscriberManager", "startScan", p_.toString());
            subscriber.clearPendingMessages();
            started = true;
        }
        Object cb = p_.target;
        // Reported as in startPilotAdvertise: CallbackInterface targets directly, others through
        // StatusEmitter(status, 1) on subscriberCallbacks.
        if ((cb instanceof CallbackInterface)) {
            p_.notifyDiscoveryStarted(started ? 0 : 1);
        } else {
            ConnectionController callbackManager = this.subscriberCallbacks;
            callbackManager.getClass();

            if (!callbackManager.forEachWithCode(appId, new StatusEmitter(started ? 0 : 1, 1))) {
                Logger.logLazy("SubscriberCallbackManager", "emitDiscoveryStarted", new LogMessageSupplier(appId, 13));
            }
        }
        return started;
    }

    /**
     * BaScanManager is checked first; an entry it does not hold is tried in FilteredScanManager,
     * whose successful removal also requests a scanning update. A null manager or an entry found
     * in neither gives false.
     */
    public boolean stopBleAdapterScan(BaScanEntry baScanEntry) {

        MessagingSubscriber mcfBleAdapterManager = this.bleAdapterManager;
        if (mcfBleAdapterManager == null) {
            Logger.fail("McfMainController", "stopBleAdapterScan", "mBleAdapterManager is null");
            return false;
        }
        Logger.info("BleAdapterManager", "stopScan", String.valueOf(baScanEntry));
        BaScanManager mcfBaScanHandler = (BaScanManager) mcfBleAdapterManager.indicator;
        boolean b = false;
        if (mcfBaScanHandler.contains(baScanEntry)) {
            b = mcfBaScanHandler.removeEntry(baScanEntry);
        } else if (!((FilteredScanManager) mcfBleAdapterManager.manager).unregister(baScanEntry)) {
            Logger.info("BleAdapterManager", "stopScan", "can not find deviceCallback, stop ignored, " + baScanEntry);
        } else {
            ((ScanHandler) mcfBleAdapterManager.scanHandler).requestScanningUpdate();
            b = true;
        }

        return b;
    }

    /**
     * For AdvertiseResultType targets the stored entry matching c is removed, and advertising is
     * updated only if removeEntry returned true; the result stays true either way once the entry
     * is found. Other targets are stopped through SubscriberStopConsumer on entries matching
     * c.code, returning forEachWithCode's result. A null manager gives false.
     */
    public boolean stopPilotAdvertise(int appId, AdvertiseEntry c) {
        boolean bool;
        SubscriberManager subscriber = this.subscriberManager;

        if (subscriber != null) {
            AdvertiseCallbackManager cbManager = subscriber.eventSender;

            bool = true;
            if (c.target instanceof AdvertiseResultType) {
                AdvertiseEntry findResult =
                        (AdvertiseEntry) cbManager.find(c);
                if (findResult == null) {
                    Logger.info("SubscriberManager", "stopPilotAdvertise", "can not find advCallback, stop ignored");
                    bool = false;
                } else {
                    if (cbManager.removeEntry(findResult)) {
                        subscriber.handler.requestAdvertisingUpdate();
                    }
                    Logger.info("SubscriberManager", "stopPilotAdvertise",
                            "bleSID from cb(0x" +
                                    Integer.toHexString((findResult.code)) +
                                    ")");
                }

            } else {
                bool = cbManager.forEachWithCode(c.code, new SubscriberStopConsumer(subscriber, c.code, 0));
            }
        } else {
            bool = false;
        }

        // The stop is reported even when it failed or no manager exists; direct targets always get
        // status 0, others a CallbackEmitter(8) broadcast for appId.
        if ((c.target instanceof AdvertiseResultType)) {
            c.notifyStopped(0);
        } else {
            if (!this.subscriberCallbacks.forEachWithCode(appId, new CallbackEmitter(8))) {
                Logger.logLazy("SubscriberCallbackManager", "emitPilotAdvertiseStopped", new LogMessageSupplier(appId, 18));
            }
        }
        return bool;
    }

    /**
     * Returns without telling any callback if there is no manager or BLE is off. CallbackInterface
     * targets are looked up and unregistered, clearing pending messages on success; other targets
     * are handled by SubscriberActionConsumer for entries matching c.code. The stop is then
     * reported with status 0 or a CallbackEmitter(6) broadcast.
     */
    public void stopSubscriberScan(int appId, DiscoveryCallback c, boolean flush) {
        String str = flush ? "WithFlush" : "";
        if (this.subscriberManager == null || !getBleStatus()) {
            Logger.error("McfMainController", "stopSubscriberScan", str + " : Check permission or bluetooth status");
            return;
        }
        SubscriberManager subscriber = this.subscriberManager;
        subscriber.getClass();
        String str2 = flush ? "WithFlush" : "";
        // With flush set, every GATT link is disconnected before any scan entry is removed.
        if (flush) {
            Logger.debug("SubscriberManager", "stopScan", "disconnect all GATT");
            subscriber.deviceManager.disconnectAllGatt();
        }

        if (!BitUtils.isValidCode(c.code)) {
            boolean z1 = c.target instanceof CallbackInterface;
            FilteredScanManager scanHandler = subscriber.dataSender;
            int bleSid;
            if (z1) {
                CallbackEntry findResult =
                        (DiscoveryCallback) (scanHandler).find(c);
                if (findResult == null) {
                    Logger.info("SubscriberManager", "stopScan", "can not find deviceCallback, stop ignored");
                } else {
                    if ((scanHandler).unregister(findResult)) {
                        subscriber.clearPendingMessages();
                    }
                    Logger.info("SubscriberManager", "stopScan", str2 + "bleSID from cb = 0x" + Integer.toHexString(findResult.code));
                }
            } else {
                bleSid = c.code;
                scanHandler.forEachWithCode(bleSid, new SubscriberActionConsumer(subscriber, str2, bleSid));
            }
        }

        Object owner = c.target;
        if ((owner instanceof CallbackInterface)) {
            c.notifyDiscoveryStopped(0);
        } else if (!this.subscriberCallbacks.forEachWithCode(appId, new CallbackEmitter(6))) {
            Logger.logLazy("SubscriberCallbackManager", "emitDiscoveryStopped", new LogMessageSupplier(appId, 15));
        }

    }

    /**
     * Drains the registries in order (casters, subscribers, then BLE adapters), always taking the
     * entry at index 0 and passing appId 0. That entry is registered, so each destroy call passes
     * its contains check; each loop ends only once the registry is empty, and requireNonNull
     * throws if a slot yields null.
     */
    public void unregisterAllCallback() {
        Logger.notice("McfMainController", "unregisterAllCallback", "force stop all service");
        while (this.casterCallbacks.size() > 0) {
            CallbackEntry toRemove = this.casterCallbacks.getEntryAt(0);
            Objects.requireNonNull(toRemove);
            destroyCaster(0, toRemove);
        }

        while (this.subscriberCallbacks.size() > 0) {
            CallbackEntry toRemove = this.subscriberCallbacks.getEntryAt(0);
            Objects.requireNonNull(toRemove);
            destroySubscriber(0, toRemove);
        }

        while (this.bleAdapterCallbacks.size() > 0) {
            CallbackEntry toRemove = this.bleAdapterCallbacks.getEntryAt(0);
            Objects.requireNonNull(toRemove);
            destroyBleAdapter(0, toRemove);
        }
    }

    /**
     * Assigns and logs only on a real change; repeated calls with the same value do nothing.
     */
    public void updateBleStatus(boolean newStatus) {
        if (this.bleStatus != newStatus) {
            this.bleStatus = newStatus;
            Logger.state("McfMainController", "updateBleStatus", newStatus + ".");
        }
    }

    /**
     * Turns stand-alone mode on when any registry has an entry and off only when all three are
     * empty; a mode already matching the counts is left as is. E.g. off with one caster turns on,
     * while on with one subscriber stays on. Mode and sizes are logged on every call.
     */
    public void updateStandAloneBleMode() {
        boolean standAlone = BundleParcelHelper.isStandAlone();
        ConnectionController bleAdapters = this.bleAdapterCallbacks;
        ConnectionController casters = this.casterCallbacks;
        ConnectionController subscribers = this.subscriberCallbacks;
        if (!standAlone) {
            if ((subscribers.size() > 0 || casters.size() > 0) || bleAdapters.size() > 0)
                BundleParcelHelper.setStandAlone(true);
        } else if (subscribers.size() == 0 && casters.size() == 0 && bleAdapters.size() == 0)
            BundleParcelHelper.setStandAlone(false);

        Logger.info("McfMainController", "updateStandAloneBleMode",
                "isStandAloneBleMode/SubscriberCallbacks.size()/CasterCallbacks.size()/" +
                        "BleAdapterCallbacks.size() = (" + BundleParcelHelper.isStandAlone() + "/" +
                        subscribers.size() + "/" + casters.size() + "/" + bleAdapters.size() + ")");
    }

    /**
     * Acts only on a change. A switch to off posts Handler2 tasks 8 and then 0 to the main looper,
     * in that order, and logs the restriction status; a switch to on only updates the cache.
     */
    public void updateUwbStatus(boolean currentStatus) {
        if (this.uwbStatus != currentStatus) {
            this.uwbStatus = currentStatus;
            Logger.info("McfMainController", "updateUwbStatus", "bOn=" + currentStatus);
            if (!this.uwbStatus) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Handler2(this, 8));
                handler.post(new Handler2(this, 0));
                Logger.info("McfMainController", "updateUwbStatus", "checkRestrict=" +
                        UwbFeature.getRestrictionStatus(this.context));
            }
        }
    }

    /**
     * Empty, so Observable notifications have no effect on this controller.
     */
    @Override
    public void update(Observable observable, Object obj) {

    }
}
