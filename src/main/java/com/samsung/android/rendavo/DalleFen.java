/*
 * Runs an Android service that hosts a shared connectivity backend for BLE discovery, advertising,
 * handover, UWB ranging and messaging commands. On creation it starts reference-counted shared
 * executors, fills the backend's command table keyed by integer command id, with some groups gated
 * by feature checks, and starts the main controller's BLE, UWB and P2P listeners. onDestroy undoes
 * most of this, though the backend and its table stay in the holder. Binding returns either the
 * backend binder or, for the start-scan action, a separate message handler, after lazily starting
 * a scan delegation manager that is backed by a database and content observers. A start command
 * with action 1001 starts the in-home Wi-Fi share executor on its own thread, with a subscriber
 * scan feeding it.
 */
package com.samsung.android.rendavo;

import app.ble.CasterManager;
import app.ble.MessagingSubscriber;
import app.ble.SubscriberManager;
import app.ble.TaskRunner;

import bluetooth.BluetoothUtil;

import dallefen.ScanSettings2;


import contacts.ContactHelper;
import contacts.ContactHelperHolder;

import data.request.ScanRequestDao;

import inhome.InHomeWifiProfileShareExecutor;

import logging.Logger;

import logging.BundleParcelHelper;

import p2p.P2pHelper;

import app.ble.gatt.EmojiRepo;

import app.request.LogEntry;

import app.ble.callbacks.DiscoveryCallback;

import bitmask.BitUtils;

import app.bluetooth.subscriber.DeprecatedHandler;

import alarm.CallbackEntry;

import app.util.ContextUtil;
import app.util.ExecutorUtil;
import app.util.FeatureUtil;
import app.util.NamedThreadFactory;
import app.util.UwbFeature;

import android.accounts.AccountManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.uwb.UwbManager;

import com.samsung.android.rendavo.provider.data.ScanRequestDatabase;

import mcf.BundleCallback;
import mcf.CallbackHolder;
import mcf.DumpConsumer;
import mcf.Handler2;
import mcf.InHomeWifiShareHolder;
import mcf.InHomeWifiShareTask;
import mcf.McfCommandHandler;
import mcf.McfMainController;
import mcf.DalleFenHolder;
import mcf.ConnectivityService;
import mcf.MessageCallback;
import mcf.ServiceCommandHandler;

import ble.scan.DefaultMessageHandler;
import ble.scan.ScanDelegationManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This service exposes one ConnectivityService shared through DalleFenHolder. onCreate builds the
 * command table and shared executors, and onDestroy releases them, with matched calls on both
 * sides.
 */
public class DalleFen extends Service {
    /**
     * Null until onCreate takes it from DalleFenHolder.service. dump checks for null, but onBind
     * and onDestroy read it without a check, so they depend on onCreate having run first.
     */
    public ConnectivityService serviceImpl;
    /**
     * Application context, not the service itself. onCreate stores it and copies it into the
     * backend and ContextUtil, so later lookups such as the UWB manager use the same context.
     */
    public Context context;

    /**
     * Set once in the constructor to the process-wide Logger instance, so every service object
     * shares the same logger.
     */
    public final Logger logger;

    /**
     * Gets the shared logger lazily. Holding the Logger.class lock across the null check and the
     * assignment means two constructors that race cannot create two instances or configure the
     * level twice.
     */
    public DalleFen() {
        String tagPrefix = Logger.tagPrefix;
        Logger loggerInstance;
        // Create the shared logger once and pick its level from the system property
        synchronized (Logger.class) {
            if (Logger.instance == null) {
                Logger newLogger = new Logger();
                Logger.tagPrefix = "[RendaVo]_";
                // When the property is unset or empty, logging follows Logger.debuggable.
                // Otherwise logging is on only for the text 0xFFFFFFFF in any letter case:
                // "0xffffffff" turns it on and "1" turns it off.
                String semLevel = BluetoothUtil.getSystemProperty("persist.log.semlevel", null);
                if (TextUtils.isEmpty(semLevel)) {
                    Logger.logEnabled = Logger.debuggable;
                } else {
                    Logger.logEnabled = semLevel.equalsIgnoreCase("0xFFFFFFFF");
                }
                // The instance is published only after tagPrefix and logEnabled are set, so any
                // caller that reads it under this lock gets a configured logger.
                Logger.instance = newLogger;
            }
            loggerInstance = Logger.instance;
        }
        logger = loggerInstance;
    }

    @Override
    public final void dump(FileDescriptor fileDescriptor, PrintWriter dumpWriter, String[] strArr) {
        dumpWriter.println("*** MCF_Dump ***");
        dumpWriter.println("**  Version Name :" + Logger.versionName);

        if (logger != null) {
            LogEntry logEntry = Logger.logHistory;

            // Walking a LinkedList while another thread changes it can throw
            // ConcurrentModificationException. Holding the entry's monitor keeps out any writer
            // that synchronizes on the same entry.
            synchronized (logEntry) {
                Iterator listIterator = ((LinkedList) logEntry.payload).listIterator(0);
                while (listIterator.hasNext()) {
                    dumpWriter.println((String) listIterator.next());
                }
            }
        }

        ConnectivityService dalleFenImpl = serviceImpl;
        if (dalleFenImpl != null) {
            McfMainController mcfMainController = dalleFenImpl.mainController;
            Optional.ofNullable(mcfMainController.subscriberManager)
                    .ifPresent(new DumpConsumer(fileDescriptor, dumpWriter, strArr, 0));
            Optional.ofNullable(mcfMainController.casterManager)
                    .ifPresent(new DumpConsumer(fileDescriptor, dumpWriter, strArr, 1));
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Logger.info("DalleFen", "onBind",
                "action :" + action + " , caller :" + intent.getStringExtra("Caller"));

        if ("com.samsung.rendavo.ACTION_START_SCAN".equals(action)) {
            // If feature 5 is unsupported the bind returns null, so the client gets no binder for
            // this action and no delegation manager is created.
            if (!FeatureUtil.isFeatureSupported(5)) {
                Logger.error("DalleFen", "onBind", "THIS IS NOT ALLOWED ACTION FOR THIS VERSION");
                return null;
            }
            ConnectivityService dalleFenImpl = this.serviceImpl;
            // A non-null handlerManager means an earlier start-scan bind already built it, so
            // later binds only log and reuse it.
            if (dalleFenImpl.handlerManager != null) {
                Logger.warn("DalleFenImpl", "startDelegationManager ", " already started");
            } else {
                dalleFenImpl.handlerManager = new ScanDelegationManager(dalleFenImpl.context,
                        dalleFenImpl.mainController);
                ScanDelegationManager scanDelegationManager = dalleFenImpl.handlerManager;
                // cache starts out null, so this setup runs once per manager. onDestroy sets cache
                // and handlerManager back to null, so the next start-scan bind repeats the whole
                // setup.
                if (scanDelegationManager.cache != null) {
                    Logger.warn("ScanDelegationManager", "initialize ", " already initialize!");
                } else {
                    Logger.debug("ScanDelegationManager", "initialize", ".");
                    Context context = scanDelegationManager.context;
                    ScanRequestDao scanRequestDao =
                            ScanRequestDatabase.getInstance(context)
                                    .getScanRequestDao();
                    scanDelegationManager.cache =
                            new EmojiRepo(scanDelegationManager.mainHandler, scanRequestDao);
                    // A dedicated single-thread executor runs the repository's TaskRunner.
                    // onDestroy stops it with shutdown, which lets already queued work finish
                    // instead of interrupting it.
                    scanDelegationManager.cache.typeface =
                            Executors.newSingleThreadExecutor();
                    EmojiRepo emojiRepo = scanDelegationManager.cache;
                    ((ExecutorService) emojiRepo.typeface).execute(new TaskRunner(10, emojiRepo));

                    // Both URIs are registered with the same observer object. onDestroy's single
                    // unregisterContentObserver call therefore removes it from both, and enabled
                    // records whether that registration is active.
                    if (scanDelegationManager.enabled) {
                        Logger.warn("ScanDelegationManager", "registerObserver ", " already registered!");
                    } else {
                        context.getContentResolver().registerContentObserver(ScanRequestDao.REQUEST_LIST_URI, false, scanDelegationManager.observer);

                        context.getContentResolver().registerContentObserver(ScanRequestDao.STATE_CHANGE_URI, false, scanDelegationManager.observer);

                        scanDelegationManager.enabled = true;
                        Logger.debug("ScanDelegationManager", "registerObserver ", " registered!");
                    }
                }
            }
            return new DefaultMessageHandler();
        }
        return serviceImpl;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        this.context = applicationContext;
        String tagPrefix = Logger.tagPrefix;
        String packageName = applicationContext.getPackageName();

        try {
            // If the package info is missing, versionName becomes an empty string instead of
            // staying unset, so dump and the log line below print an empty version.
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(packageName, 0);
            Logger.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.versionName = "";
        }

        String str = Logger.versionName;
        BundleParcelHelper.logTo(Logger.logSink, "DalleFen", "onCreate", str);

        // The executors are shared; only the first start creates them
        AtomicInteger startCount = ExecutorUtil.startCount;
        Logger.debug("ExecutorUtil", "start", String.valueOf(startCount.get()));
        // incrementAndGet returns 1 only for the first start since the counter was last at zero,
        // so repeated or overlapping onCreate calls build the pools once. onDestroy's decrement to
        // zero is the matching teardown.
        if (startCount.incrementAndGet() == 1) {
            // The compute pool is fixed at processor count plus one: 8 cores give 9 threads. With
            // an unbounded queue, extra work waits instead of adding threads, and
            // allowCoreThreadTimeOut lets idle threads exit after 60 seconds.
            int poolSize = Runtime.getRuntime().availableProcessors() + 1;
            TimeUnit unit = TimeUnit.SECONDS;
            ThreadPoolExecutor computeExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60L, unit,
                    new LinkedBlockingQueue<>(), new androidx.emoji2.text.a_2(1, "Executor Comp:"));
            computeExecutor.allowCoreThreadTimeOut(true);
            ExecutorUtil.computeExecutor = computeExecutor;
            // The IO pool is fixed at 64 threads, with the same unbounded queue and 60-second idle
            // timeout, so up to 64 blocking tasks can run at once.
            ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(64, 64, 60L, unit, new LinkedBlockingQueue<>(),
                    new androidx.emoji2.text.a_2(1, "Executor IO:"));
            ioExecutor.allowCoreThreadTimeOut(true);
            ExecutorUtil.ioExecutor = ioExecutor;
            // A single scheduler thread. Delayed tasks are dropped at shutdown, and cancelled
            // tasks leave the queue at once instead of waiting out their delay.
            ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory());
            scheduledExecutor.allowCoreThreadTimeOut(true);
            scheduledExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            scheduledExecutor.setRemoveOnCancelPolicy(true);
            ExecutorUtil.scheduledExecutor = scheduledExecutor;
            // This handler posts to the main looper. onDestroy clears its pending callbacks before
            // it shuts the pools down.
            ExecutorUtil.mainHandler = new Handler(Looper.getMainLooper());
            ExecutorUtil.started = true;
            Logger.verbose("ExecutorUtil", "start", "-");
        }

        // DalleFenHolder.service is read without a null check, so the holder must already hold the
        // backend. That same object, with its table and controller, is reused each time the
        // service is created in this process.
        ConnectivityService dalleFenImpl = DalleFenHolder.service;
        this.serviceImpl = dalleFenImpl;
        dalleFenImpl.context = this.context;
        ContextUtil.context = dalleFenImpl.context;

        // The ConnectivityService comes from a shared holder, so the command table below is built
        // only while its controller does not exist yet. A recreated service reuses the table.
        if (dalleFenImpl.mainController == null) {
            dalleFenImpl.mainController = new McfMainController(dalleFenImpl.context);
            // pendingRequests maps command ids to entries. SparseArray.append falls back to a
            // normal insert when a key is not larger than every existing key, so ids out of order
            // here (102 after 110) still land in sorted position. A repeated id would replace the
            // earlier entry.
            SparseArray sparseArray = dalleFenImpl.pendingRequests;
            CallbackHolder subscriberCallbackEntry =
                    new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 13), "INTERNAL_CMD_ID_REGISTER_SUBSCRIBE_CALLBACK");
            sparseArray.append(3, subscriberCallbackEntry);

            // Four ids (4, 107, 2 and 201) are built with the no-argument CallbackHolder, an empty
            // label and assign(..., true), unlike the single-constructor entries used for every
            // other id.
            ServiceCommandHandler unregisterHandler = new ServiceCommandHandler(dalleFenImpl, 14);
            CallbackHolder unregisterEntry = new CallbackHolder();
            unregisterEntry.label = "";
            unregisterEntry.assign(unregisterHandler, null, "INTERNAL_CMD_ID_UNREGISTER_SUBSCRIBE_CALLBACK", true);
            sparseArray.append(4, unregisterEntry);

            // The second constructor argument is separate from the command id, and some values
            // repeat. Ids 205 and 208 both pass 23, and every messaging id passes 10 to
            // McfCommandHandler.
            sparseArray.append(100, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 0), "INTERNAL_CMD_ID_SUB_START_BACKGROUND_DISCOVERY"));
            sparseArray.append(101, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 11), "INTERNAL_CMD_ID_SUB_STOP_BACKGROUND_DISCOVERY"));

            sparseArray.append(110, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 22), "INTERNAL_CMD_ID_SUB_FLUSH_BACKGROUND_DISCOVERY"));
            sparseArray.append(102, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 3), "INTERNAL_CMD_ID_SUB_START_DISCOVERY"));
            sparseArray.append(103, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 7), "INTERNAL_CMD_ID_SUB_STOP_DISCOVERY"));
            sparseArray.append(104, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 8), "INTERNAL_CMD_ID_SUB_STOP_DISCOVERY_WITH_FLUSH"));
            sparseArray.append(112, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 9), "INTERNAL_CMD_ID_SUB_KEEP_DISCOVERED_DEVICE"));

            sparseArray.append(108, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 1), "INTERNAL_CMD_ID_SUB_START_PILOT_ADVERTISE"));
            sparseArray.append(109, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 2), "INTERNAL_CMD_ID_SUB_STOP_PILOT_ADVERTISE"));

            sparseArray.append(106, new CallbackHolder((MessageCallback) new ServiceCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_SUB_START_HANDOVER"));
            ServiceCommandHandler stopHandoverHandler = new ServiceCommandHandler(dalleFenImpl, 12);
            CallbackHolder stopHandoverEntry = new CallbackHolder();
            stopHandoverEntry.label = "";
            stopHandoverEntry.assign(stopHandoverHandler, null, "INTERNAL_CMD_ID_SUB_STOP_HANDOVER", true);
            sparseArray.append(107, stopHandoverEntry);

            // Ids 111 and 209 stay in the table but point at a DeprecatedHandler instead of a
            // backend handler.
            sparseArray.append(111, new CallbackHolder((new DeprecatedHandler()), "INTERNAL_CMD_ID_SUB_SWITCH_HANDOVER"));
            // Feature 3 gates the ranging and UWB ids: 120–123 and 128 here, and 213–216 and 220
            // further down. Where the feature is missing, those ids have no entry at all.
            if (FeatureUtil.isFeatureSupported(3)) {
                sparseArray.append(120, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 25), "INTERNAL_CMD_ID_SUB_START_RANGING"));
                sparseArray.append(122, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 26), "INTERNAL_CMD_ID_SUB_SET_ANTENNA_PAIR_SELECTION"));
                sparseArray.append(121, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 27), "INTERNAL_CMD_ID_SUB_STOP_RANGING"));
                sparseArray.append(123, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 28), "INTERNAL_CMD_ID_SUB_RANGING_UWB_PARAM"));

                sparseArray.append(128, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 29), "INTERNAL_CMD_ID_SUB_ENABLE_UWB_ASYNC"));
            }
            // Feature 7 gates the messaging ids 124–127 and, further down, 217–219.
            if (FeatureUtil.isFeatureSupported(7)) {
                sparseArray.append(125, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_SUB_OPEN_MSG_CLIENT"));
                sparseArray.append(126, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_SUB_CLOSE_MSG_CLIENT"));

                sparseArray.append(124, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_SUB_SEND_MSG"));
                sparseArray.append(127, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_SUB_GET_MSG_RSSI"));
            }
            sparseArray.append(1, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 8), "INTERNAL_CMD_ID_REGISTER_CASTER_CALLBACK"));
            ServiceCommandHandler unregisterCasterHandler = new ServiceCommandHandler(dalleFenImpl, 9);
            CallbackHolder casterEntry = new CallbackHolder();
            casterEntry.label = "";
            casterEntry.assign(unregisterCasterHandler, null, "INTERNAL_CMD_ID_UNREGISTER_CASTER_CALLBACK", true);
            sparseArray.append(2, casterEntry);

            sparseArray.append(203, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 3), "INTERNAL_CMD_ID_CST_REGISTER_PILOT_SCAN"));
            sparseArray.append(210, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 4), "INTERNAL_CMD_ID_CST_UPDATE_PILOT_SCAN_CONTENTS"));
            sparseArray.append(204, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 5), "INTERNAL_CMD_ID_CST_UNREGISTER_PILOT_SCAN"));
            sparseArray.append(211, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 6), "INTERNAL_CMD_ID_CST_START_SCAN"));
            sparseArray.append(212, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 7), "INTERNAL_CMD_ID_CST_STOP_SCAN"));

            sparseArray.append(200, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 15), "INTERNAL_CMD_ID_CST_START_ADVERTISE"));
            ServiceCommandHandler stopAdvertiseHandler = new ServiceCommandHandler(dalleFenImpl, 16);
            CallbackHolder stopAdvertiseEntry = new CallbackHolder();
            stopAdvertiseEntry.label = "";
            stopAdvertiseEntry.assign(stopAdvertiseHandler, null, "INTERNAL_CMD_ID_CST_STOP_ADVERTISE", true);
            sparseArray.append(201, stopAdvertiseEntry);

            sparseArray.append(205, new CallbackHolder((MessageCallback) new ServiceCommandHandler(dalleFenImpl, 23), "INTERNAL_CMD_ID_CST_SEND_HANDOVER_RESPONSE"));
            sparseArray.append(208, new CallbackHolder((MessageCallback) new ServiceCommandHandler(dalleFenImpl, 23), "INTERNAL_CMD_ID_CST_SEND_HANDOVER_RESPONSE_WITHOUT_CONTENTS"));
            sparseArray.append(206, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 24), "INTERNAL_CMD_ID_CST_STOP_HANDOVER"));

            sparseArray.append(207, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 11), "INTERNAL_CMD_ID_CST_SET_ACCESS_PERMISSION"));
            sparseArray.append(209, new CallbackHolder((new DeprecatedHandler()), "INTERNAL_CMD_ID_CST_SET_THRESHOLD"));
            if (FeatureUtil.isFeatureSupported(3)) {
                sparseArray.append(213, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 17), "INTERNAL_CMD_ID_CST_START_RANGING"));
                sparseArray.append(216, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 18), "INTERNAL_CMD_ID_CST_SET_ANTENNA_PAIR_SELECTION"));
                sparseArray.append(214, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 19), "INTERNAL_CMD_ID_CST_STOP_RANGING"));
                sparseArray.append(215, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 20), "INTERNAL_CMD_ID_CST_CONFIRM_RANGING"));
                sparseArray.append(220, new CallbackHolder((BundleCallback) new ServiceCommandHandler(dalleFenImpl, 21), "INTERNAL_CMD_ID_CST_ENABLE_UWB_ASYNC"));
            }
            if (FeatureUtil.isFeatureSupported(7)) {
                sparseArray.append(217, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_CST_OPEN_MSG_SERVER"));
                sparseArray.append(218, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_CST_CLOSE_MSG_SERVER"));

                sparseArray.append(219, new CallbackHolder((MessageCallback) new McfCommandHandler(dalleFenImpl, 10), "INTERNAL_CMD_ID_CST_SEND_MSG_RESPONSE"));
            }
            // Feature 4 gates the BLE adapter ids 6, 7 and 400–403. All feature checks are read
            // only when the table is first built, not on later service starts.
            if (FeatureUtil.isFeatureSupported(4)) {
                sparseArray.append(6, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 0), "INTERNAL_CMD_ID_REGISTER_BLEADAPTER_CALLBACK"));
                sparseArray.append(7, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 1), "INTERNAL_CMD_ID_UNREGISTER_BLEADAPTER_CALLBACK"));

                sparseArray.append(400, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 2), "INTERNAL_CMD_BLE_START_ADVERTISE"));
                sparseArray.append(401, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 4), "INTERNAL_CMD_BLE_STOP_ADVERTISE"));
                sparseArray.append(402, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 5), "INTERNAL_CMD_BLE_START_SCAN"));
                sparseArray.append(403, new CallbackHolder((BundleCallback) new McfCommandHandler(dalleFenImpl, 6), "INTERNAL_CMD_BLE_STOP_SCAN"));
            }
        }

        // The controller start steps below run on every onCreate, including those that reuse an
        // existing table.
        McfMainController mcfMainController = dalleFenImpl.mainController;
        Logger.info("McfMainController", "start", "");

        // Seeds the controller with the current BLE and UWB states before the receiver and the UWB
        // callback are registered.
        mcfMainController.updateBleStatus(BluetoothUtil.isBleEnabled(BluetoothAdapter.getDefaultAdapter()));
        Context controllerContext = mcfMainController.context;
        mcfMainController.updateUwbStatus(UwbFeature.isUwbEnabled2(controllerContext));
        P2pHelper.register(mcfMainController);

        IntentFilter intentFilter = new IntentFilter("com.samsung.bluetooth.adapter.action.BLE_STATE_CHANGED");
        // Registers the BLE state-change receiver; the flag 2 is Context.RECEIVER_EXPORTED.
        // onDestroy unregisters it and catches IllegalArgumentException for the case where it is
        // not registered.
        controllerContext.registerReceiver(mcfMainController.bleCallbackHandler, intentFilter, 2);
        // Stand-alone BLE mode is recomputed after P2P registration here. onDestroy recomputes it
        // again after P2pHelper.unregister.
        mcfMainController.updateStandAloneBleMode();

        Logger.verbose("McfMainController", "registerUwbAdapterCallback", "");
        // The controller outlives onDestroy, so uwbCallbackRegistered stops the same callback from
        // being registered twice. onDestroy clears it only when a UwbManager is available.
        if (mcfMainController.uwbCallbackRegistered) {
            Logger.verbose("McfMainController", "registerUwbAdapterCallback", "already registered");
        } else {
            // Uses ContextUtil.context, set earlier in this method. When there is no UWB manager,
            // the flag stays false and nothing is registered.
            UwbManager uwbManager = ContextUtil.context.getSystemService(UwbManager.class);
            if (uwbManager == null) {
                Logger.warn("McfMainController", "registerUwbAdapterCallback", "null Manager");
            } else {
                // Adapter state events are delivered on McfMainController.executor instead of the
                // main thread.
                uwbManager.registerAdapterStateCallback(McfMainController.executor, mcfMainController.uwbAdapterStateCallback);
                mcfMainController.uwbCallbackRegistered = true;
            }
        }

        // Runs Handler2 with code 6 on a new plain thread, so onCreate returns without waiting for
        // it.
        new Thread(new Handler2(mcfMainController, 6)).start();
    }

    @Override
    public final void onDestroy() {
        Logger.info("DalleFen", "onDestroy", "");
        super.onDestroy();

        // Only the last shutdown stops the shared executors
        AtomicInteger startCount = ExecutorUtil.startCount;
        Logger.debug("ExecutorUtil", "shutdown", String.valueOf(startCount.get()));
        // Matches onCreate's increment: only the call that brings the count to zero stops the
        // pools. shutdownNow interrupts running tasks and discards queued ones.
        if (startCount.decrementAndGet() == 0) {
            ExecutorUtil.started = false;
            ExecutorUtil.mainHandler.removeCallbacksAndMessages(null);
            ExecutorUtil.computeExecutor.shutdownNow();
            ExecutorUtil.ioExecutor.shutdownNow();
            ExecutorUtil.scheduledExecutor.shutdownNow();
            Logger.verbose("ExecutorUtil", "shutdown", "-");
        }

        ConnectivityService dalleFenImpl = this.serviceImpl;
        // Undoes the setup done in onBind. A null manager means no start-scan bind has built one
        // since the last release.
        ScanDelegationManager scanDelegationManager = dalleFenImpl.handlerManager;
        if (scanDelegationManager == null) {
            Logger.warn("DalleFenImpl", "stopDelegationManager ", "already stopped");
        } else {
            if (scanDelegationManager.cache == null) {
                Logger.warn("ScanDelegationManager", "release ", " not initialize!");
            } else {
                Logger.debug("ScanDelegationManager", "release", "-");

                if (!scanDelegationManager.enabled) {
                    Logger.warn("ScanDelegationManager", "unregisterObserver ", " not registered!");
                } else {
                    Context context = scanDelegationManager.context;
                    context.getContentResolver()
                            .unregisterContentObserver(scanDelegationManager.observer);
                    scanDelegationManager.enabled = false;
                    Logger.debug("ScanDelegationManager", "unregisterObserver ", " unregistered!");
                }

                // Unlike the shutdownNow above, shutdown lets tasks already submitted to this
                // executor finish before its thread ends.
                ExecutorService executorService = (ExecutorService) scanDelegationManager.cache.typeface;
                if (executorService != null) {
                    executorService.shutdown();
                }
                // Clearing cache and handlerManager lets the next start-scan bind rebuild both
                // from scratch.
                scanDelegationManager.cache = null;
            }
            dalleFenImpl.handlerManager = null;
        }

        McfMainController mcfMainController = this.serviceImpl.mainController;
        Logger.info("McfMainController", "stop", "");
        // Pending messages and the subscriber, caster and BLE adapter callback lists are cleared
        // first. Each manager is stopped only if it exists, and casterMode goes back to 0 only
        // when a caster manager was stopped.
        mcfMainController.mainHandler.removeCallbacksAndMessages(null);
        mcfMainController.subscriberCallbacks.clear();
        mcfMainController.casterCallbacks.clear();
        mcfMainController.bleAdapterCallbacks.clear();
        SubscriberManager subscriberManager = mcfMainController.subscriberManager;
        if (subscriberManager != null) {
            subscriberManager.stop();
        }
        CasterManager casterManager = mcfMainController.casterManager;
        if (casterManager != null) {
            casterManager.stop();
            mcfMainController.casterMode = 0;
        }
        MessagingSubscriber messagingSubscriber = mcfMainController.bleAdapterManager;
        if (messagingSubscriber != null) {
            messagingSubscriber.stop();
        }
        P2pHelper.unregister(mcfMainController);
        mcfMainController.updateStandAloneBleMode();

        Uri contactUri = ContactHelper.PROFILE_DATA_URI;
        ContactHelper contactHelper = ContactHelperHolder.INSTANCE;
        ConcurrentHashMap contactCache = contactHelper.contactCache;
        // The cache is cleared, and the debug line logged, only when it holds entries.
        if (!contactCache.isEmpty()) {
            contactCache.clear();
            Logger.debug("ContactHelper", "clearContactHistory", "Clear contact cache");
        }
        Context controllerContext = mcfMainController.context;
        contactHelper.unregisterContactObserver(controllerContext);
        contactHelper.unregisterSaProfileObserver(controllerContext);
        // Any exception from AccountManager is logged, so the permission observer and UWB steps
        // that follow still run.
        try {
            AccountManager accountManager = AccountManager.get(controllerContext);
            if (accountManager != null) {
                accountManager.removeOnAccountsUpdatedListener(contactHelper.handler);
            }
        } catch (Exception e) {
            Logger.logException("ContactHelper", "unregisterAccountObserver - ", e);
        }
        contactHelper.unregisterPermissionObserver(controllerContext);

        Logger.verbose("McfMainController", "unregisterUwbAdapterCallback", "");
        UwbManager uwbManager = ContextUtil.context.getSystemService(UwbManager.class);
        if (uwbManager == null) {
            Logger.warn("McfMainController", "unregisterUwbAdapterCallback", "null Manager");
        } else {
            // The flag is reset even if unregistration threw or was skipped. When the manager is
            // null, the flag keeps its value.
            if (mcfMainController.uwbCallbackRegistered) {
                try {
                    uwbManager.unregisterAdapterStateCallback(mcfMainController.uwbAdapterStateCallback);
                } catch (RuntimeException e) {
                    Logger.warn("McfMainController", "unregisterUwbAdapterCallback", "caught RuntimeException");
                }
            }
            mcfMainController.uwbCallbackRegistered = false;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is logged here instead of failing onDestroy.
            controllerContext.unregisterReceiver(mcfMainController.bleCallbackHandler);
        } catch (IllegalArgumentException e) {
            Logger.warn("McfMainController", "destroy", "IllegalArgumentException " + e.getMessage());
        } catch (Exception e) {
            Logger.warn("McfMainController", "destroy", "Exception " + e.getMessage());
        }
    }

    @Override
    public final void onRebind(Intent intent) {
        Logger.verbose("DalleFen", "onRebind", intent.toString());
        super.onRebind(intent);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int dataInt = intent.getIntExtra("action", -1);

            String str = String.valueOf(dataInt);
            Logger.debug("DalleFen", "onStartCommand", str);

            if (dataInt == 1001) {
                InHomeWifiProfileShareExecutor shareExecutor = InHomeWifiShareHolder.INSTANCE;
                ArrayList<String> bssidList = intent.getStringArrayListExtra("bssidList");
                // Checks run in this order: bssidList is non-empty, no share is running
                // (advertiseEntry and discoveryCallback both null), and Bluetooth is on. A failure
                // only logs, except Bluetooth off, which also calls stopSelf.
                if (bssidList != null && !bssidList.isEmpty()) {
                    if (shareExecutor.advertiseEntry == null && shareExecutor.discoveryCallback == null) {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean bluetoothEnabled;
                        // A device with no default adapter is treated the same as Bluetooth being
                        // off.
                        if (defaultAdapter == null) {
                            Logger.warn("BluetoothUtil", "isBluetoothEnabled", "null bluetoothAdapter");
                            bluetoothEnabled = false;
                        } else {
                            bluetoothEnabled = defaultAdapter.isEnabled();
                        }
                        if (!bluetoothEnabled) {
                            Logger.warn("InHomeWifiProfileShareExecutor", "start", "BT off, stop");
                            // stopSelf ends the started state. If clients are still bound, the
                            // service stays up until they unbind.
                            stopSelf();
                        } else {
                            Logger.verbose("InHomeWifiProfileShareExecutor", "start", "");
                            ConnectivityService dalleFenImpl = DalleFenHolder.service;
                            // Creates a controller on the shared backend only if none exists,
                            // without the command table or the listener setup done in onCreate.
                            if (dalleFenImpl.mainController == null) {
                                Context serviceContext = dalleFenImpl.context;
                                dalleFenImpl.mainController = new McfMainController(serviceContext);
                            }
                            McfMainController mcfMainController = dalleFenImpl.mainController;
                            BitUtils.DEFAULT.enabled = true;
                            CallbackEntry subscriberCallback = shareExecutor.callbackEntry;
                            Handler2 controllerTask = new Handler2(mcfMainController, 3);
                            // Adds the executor's callback entry to the subscriber list, with
                            // Handler2 code 3 as its task, before the scan is started below.
                            mcfMainController.registerCallback(mcfMainController.subscriberCallbacks, subscriberCallback, controllerTask, "Subscriber");
                            boolean debugEnabled = Logger.debuggable;
                            // 262144 is 0x40000: app id 4 in the upper half of the service id. The
                            // discovery's plain target sends its events to the subscriber callbacks.
                            ScanSettings2 buffer = new ScanSettings2(262144);
                            Object lock = new Object();
                            DiscoveryCallback session = new DiscoveryCallback(buffer, lock);
                            // Storing the session makes discoveryCallback non-null, which blocks
                            // another 1001 command for as long as it stays set.
                            shareExecutor.discoveryCallback = session;
                            mcfMainController.startSubscriberScan(4, session);
                            // The share task gets the intent, the BSSID list, the controller and
                            // this service. It runs on a new thread that is saved in workerThread.
                            InHomeWifiShareTask shareTask = new InHomeWifiShareTask(shareExecutor, intent, bssidList, mcfMainController, this);
                            Thread thread = new Thread(shareTask);
                            shareExecutor.workerThread = thread;
                            thread.start();
                        }
                    } else {
                        Logger.warn("InHomeWifiProfileShareExecutor", "start", "already started");
                    }
                } else {
                    Logger.warn("InHomeWifiProfileShareExecutor", "start", "Empty bssidList");
                }
            }
        }
        // Service's default result is sticky, so the system may restart the service with a null
        // intent, which the null check at the top handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Only logs the action and the Caller extra, then returns whatever Service.onUnbind
        // returns.
        Logger.verbose("DalleFen", "onUnbind",
                "action: " + intent.getAction() + ", caller: " + intent.getStringExtra("Caller"));
        return super.onUnbind(intent);
    }
}
