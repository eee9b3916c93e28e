/*
 * Keeps the queue of pending device connections and tears connections down. The constructor
 * registers two client listeners on the connection pool and starts a single-thread executor that
 * runs TaskRunner(4, this) immediately and then 500 ms after each run ends. queueConnect adds at
 * most one request per device id, after an optional check of advertised service hashes. disconnect
 * drops any queued request for the device and stops its GATT client. The main-looper handler
 * routes connection checks to the SubscriberManager branch of MessageHandler, which calls
 * disconnect.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.text.TextUtils;

import alarm.DataBundle;
import app.ble.SubscriberListener;
import app.ble.TaskRunner;
import app.ble.handshake.ExchangeHandler;
import app.ble.gatt.ClientManager;
import app.ble2.ParserState;
import app.callback.ClientCallbackManager;
import app.store.BleDbManager;
import app.util.BinaryUtil;
import bitmask.BitUtils;
import ble.device.BleDeviceState;
import logging.Logger;
import rendavo.ProtocolHandler;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the queue of pending device connections and disconnects devices.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public final class SubscriberManager {
  public final BleDbManager deviceStore;
  public final ClientManager connectionPool;
  public final TaskRunner advertiseManager;
  public final SubscriberListener gattManager;
  public final ClientCallbackManager scanManager;
  public final ValueSupplier deviceRegistry;
  public final ValueSupplier uwbRegistry;
  public final ValueConsumer authManager;
  public final ValueConsumer bondManager;
  public final CallbackFunction timeoutManager;
  // Holds ConnectRequest entries; equality by device id keeps one entry per device, and removal
  // needs only the device state.
  public final LinkedBlockingQueue pendingConnects = new LinkedBlockingQueue<>();
  // Built during field initialization with kind 0, so its messages run the device-connection check
  // on the main thread.
  public final MessageHandler handler = new MessageHandler(this, Looper.getMainLooper(), 0);

  public SubscriberManager(
      ClientManager connectionPool,
      SubscriberListener gattManager,
      ClientCallbackManager scanManager,
      TaskRunner advertiseManager,
      ValueSupplier uwbRegistry,
      ValueSupplier deviceRegistry,
      ValueConsumer authManager,
      CallbackFunction timeoutManager,
      BleDbManager deviceStore,
      ValueConsumer bondManager) {
    super();
    this.connectionPool = connectionPool;
    this.gattManager = gattManager;
    this.scanManager = scanManager;
    this.advertiseManager = advertiseManager;
    this.uwbRegistry = uwbRegistry;
    this.deviceRegistry = deviceRegistry;
    this.authManager = authManager;
    this.timeoutManager = timeoutManager;
    this.deviceStore = deviceStore;
    this.bondManager = bondManager;
    this.connectionPool.listeners.add(new BleClientConsumer(this, 0));
    this.connectionPool.listeners.add(new BleClientConsumer(this, 1));

    // Fixed delay means a slow run postpones the next one instead of overlapping it.
    ScheduledExecutorService runtime = Executors.newSingleThreadScheduledExecutor();
    TaskRunner connectionTask = new TaskRunner(4, this);
    runtime.scheduleWithFixedDelay(connectionTask, 0, 500, TimeUnit.MILLISECONDS);
  }

  /**
   * @param request the parsed advertising data of the discovered device
   * @param device  the BluetoothDevice instance for the put method
   * @param state   the device state of the device
   */
  public final void queueConnect(ParserState request, BluetoothDevice device, BleDeviceState state) {
    // Only queue when one advertised service data entry is empty or matches the hash prefix of the service id
    if (request.secondaryCodec != null && state.serviceBytes.length > 1) {
      // The SHA-256 of the service bytes is hex-encoded and its first 12 characters are compared.
      // That is 6 bytes, the value size that type-6 advertising fields store.
      byte[] hash = ProtocolHandler.sha256(state.serviceBytes);
      String prefix = BinaryUtil.bytesToHex(hash);
      boolean matched = false;
      // The advertised entries are looked up by each index that BitUtils.toBitList yields for the
      // state's handle.
      for (Integer index : (ArrayList<Integer>) BitUtils.toBitList(state.handle)) {
        DataBundle codec = request.secondaryCodec;
        byte[] extracted_data = codec == null ? null : (byte[]) codec.entries.get(index);
        String serviceData = BinaryUtil.bytesToHex(extracted_data);
        if (Logger.logEnabled) {
          Logger.trace("McfSubscriberClient", "needToConnect", () -> ("hash(service_id[" + index + "]) = " + prefix + ", service_data = " + serviceData));
        }
        if (TextUtils.isEmpty(serviceData) || prefix.substring(0, 12).equals(serviceData)) {
          matched = true;
          break;
        }
      }
      // Returns without queueing when no looked-up entry matched.
      if (!matched) return;
    }
    ConnectRequest connRq = new ConnectRequest(device, state);
    try {
      // The contains check uses device-id equality, so a device already waiting is not queued
      // twice.
      if (!pendingConnects.contains(connRq)) {
        pendingConnects.put(connRq);
      }
    } catch (InterruptedException ex) {
      // An interrupted put is logged, and the request is not queued.
      Logger.warn("McfSubscriberClient", "putConnectQueue", ex.getMessage());
    }
  }

  /**
   * @param request the device state instance identifying the GATT client
   */
  public final void disconnect(BleDeviceState request) {
    // A ConnectRequest without a device is enough here because equality compares only device ids.
    pendingConnects.remove(new ConnectRequest(request));
    ExchangeHandler remover = connectionPool.getClient(request);
    if (remover != null)
      remover.onStop();
  }
}
