/*
 * Routes each message to one of five kinds of target object, chosen once by the what value given
 * at construction and not by the message. For a SubscriberManager it trims or drops device
 * connections. For a CocConnector it reports closed sockets. For a MessagingSubscriber it either
 * dispatches device events or stops a GATT client after a confirm timeout. Any other value makes
 * the target a ScanDelegationManager whose scan clients are added, removed or updated. Messages
 * for one instance are processed one at a time on its looper's thread, so the scan-client map and
 * adapter registration change in message order.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.EventDispatcher;
import app.ble.MessagingSubscriber;
import app.ble.handshake.ExchangeHandler;
import app.ble.gatt.ClientManager;
import app.bluetooth.CocConnector;
import app.bluetooth.SocketListener;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import alarm.CallbackEntry;
import bitmask.BitUtils;
import ble.device.BleDeviceState;
import ble.scan.AdapterStateCallbackStub;
import ble.scan.ScanClientStub;
import ble.scan.ScanDelegationManager;
import mcf.Handler2;
import blescan.BleScanRequest;
import data.request.ScanRequestEntity;
import logging.Logger;
import request.PayloadHolder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Handler whose message handling depends on the kind of its target object.
 */

public final class MessageHandler extends Handler {
  /**
   * Selects both the branch and the cast applied to target, so a what value paired with the wrong
   * kind of target fails with ClassCastException only when a message arrives.
   */
  public final int what;
  public final Object target;
  public MessageHandler(Object target, Looper looper, int what) {
    super(looper);
    this.what = what;
    this.target = target;
  }

  @Override
  public final void handleMessage(Message msg) {
    switch (what) {
      case 0: {
        SubscriberManager manager = (SubscriberManager) target;
        // Only message 1001 is acted on. A null request or an enabled connInterval flag runs the
        // check over every cached device; otherwise only the given request is judged.
        if (msg.what == 1001) {
          BleDeviceState request = (BleDeviceState) msg.obj;
          if (request == null || BitUtils.isEnabled(request.connInterval)) {
            // A request of device type 2 is disconnected at once unless it is the current handover
            // device, and no counting happens in that case.
            if (request != null && request.deviceType == 2) {
              String currentUwbDevice = manager.uwbRegistry.owner.handoverDeviceId;
              if (currentUwbDevice == null || !currentUwbDevice.equals(request.deviceId)) {
                manager.disconnect(request);
                return;
              }
            }
            // Counts cached devices that are connected and whose rssi is 2. For example, three
            // such devices lead to one disconnect below, while one device leads only to the trace.
            int connectedDevices = 0;
            for (BleDeviceState deviceState : (Collection<BleDeviceState>) ((ConcurrentCache) manager.deviceStore.devices).values()) {
              if (deviceState != null &&  deviceState.rssi == 2 && deviceState.connected) connectedDevices+=1;
            }
            // Copied into a final local because the lambdas below capture it.
            final int deviceCount = connectedDevices;
            if (connectedDevices > 1) {
              Logger.trace("McfSubscriberClient", "handleCheckDeviceConnection", () -> ("There are " + deviceCount + " connected devices"));
              BleDbManager storage = manager.deviceStore;
              long minTimestamp = Long.MAX_VALUE;
              BleDeviceState selected = null;
              // Keeps the connected device without service ids that has the smallest timestamp;
              // the strict comparison keeps the first one seen on ties.
              for (BleDeviceState state : (Collection<BleDeviceState>) ((ConcurrentCache) storage.devices).values()) {
                if (state != null && state.connected) {
                  if (!state.hasServiceIds() && state.timestamp < minTimestamp) {
                    minTimestamp = state.timestamp;
                    selected = state;
                  }
                }
              }
              if (selected != null) {
                String handoverDevice = manager.uwbRegistry.owner.handoverDeviceId;
                // The handover target is never chosen for disconnection, even when it is the
                // oldest candidate.
                if (handoverDevice != null && handoverDevice.equals(selected.deviceId)) {
                  Logger.debug("McfSubscriberClient", "disconnectFirstAuthenticatedDevice", "skip disconnect handover target");
                } else {
                  BleDeviceState finalSelected = selected;
                  Logger.trace("McfSubscriberClient", "disconnectFirstAuthenticatedDevice", () -> "disconnect first authenticated device " + finalSelected.deviceId);
                  // After disconnecting, the same state object is written back to the store.
                  manager.disconnect(selected);
                  storage.addOrReplace(selected);
                }
              }
            } else {
              Logger.trace("McfSubscriberClient", "handleCheckDeviceConnection", () -> ("Not necessary to disconnect: " + deviceCount + " connected devices"));
            }
          } else {
            // Single-device path: an rssi other than 2 leaves the device alone, a device without
            // service ids is disconnected, and one with service ids is kept.
            if (request.rssi != 2) {
              Logger.info("McfSubscriberClient", "handleCheckDeviceConnection", "skip. " + Logger.maskAddress(request.getDeviceAddress()) + " is not connected");
            } else if (!request.hasServiceIds()) {
              String address = Logger.maskAddress(request.getDeviceAddress());
              String deviceId = request.deviceId;
              int trail = request.connInterval;
              Logger.info("McfSubscriberClient", "handleCheckDeviceConnection", "disconnect " + address + ", " + deviceId + ", trans = 0x" + Integer.toHexString(trail));
              manager.disconnect(request);
            } else {
              Logger.trace("McfSubscriberClient", "handleCheckDeviceConnection", () -> "skip. " + Logger.maskAddress(request.getDeviceAddress()) + " is in handshake state");
            }
          }
        }
        break;
      }
      case 1: {
        CocConnector connector = (CocConnector) target;
        if (msg.what == 1000) {
          BluetoothSocket socket = (BluetoothSocket) msg.obj;
          // The listener stored under 2 takes precedence; the one under 1 is told only when 2 is
          // absent, so at most one listener hears of the closed socket.
          SocketListener listener = (SocketListener) connector.callbacks.get(2);
          if (listener != null) {
            listener.onSocketClosed(socket);
          } else {
            SocketListener base = (SocketListener) connector.callbacks.get(1);
            if (base != null) base.onSocketClosed(socket);
          }
        }
        break;
      }
      case 2: {
        // Message 1 hands every entry of the subscriber's device list to an EventDispatcher built
        // with 6 and this handler.
        if (msg.what == 1) {
          ((ArrayList) ((MessagingSubscriber) target).devices).forEach(new EventDispatcher(6, this));
        }
        break;
      }
      case 3: {
        if (msg.what == 1) {
          // Message 1 carries the device whose confirmation timed out; its GATT client, looked up
          // by the payload's metadata, is stopped if one exists.
          PayloadHolder uwbOobDevice = (PayloadHolder) msg.obj;
          if (uwbOobDevice == null) {
            Logger.error("UwbOobGattSubscriberImpl", "handleMessage", "uwbOobDevice == null");
          } else {
            Logger.info("UwbOobGattSubscriberImpl", "handleMessage", "Confirm Timeout! Disconnect " + Logger.maskAddress(uwbOobDevice.tag));
            ExchangeHandler client = ((ClientManager) ((MessagingSubscriber) target).manager).getClient(uwbOobDevice.metadata);
            if (client != null) client.onStop();
          }
        }
        break;
      }
      default:{
        int messageType = msg.what;
        // Message 0 adds, 1 removes and 2 updates a scan client; other message codes are ignored.
        ScanDelegationManager scanner = (ScanDelegationManager) target;
        switch (messageType){
          case 0:{
            // The adapter-state callback is registered once, when the first client arrives. This
            // step runs before the entity is checked, so even a null entity triggers registration
            // when no clients exist.
            if (scanner.clients.isEmpty()) {
              if (scanner.adapter != null) {
                Logger.warn("ScanDelegationManager", "register ", " already registered!");
              } else {
                Logger.debug("ScanDelegationManager", "register", "-");
                scanner.adapter = new CallbackEntry(33, new AdapterStateCallbackStub(scanner));
                scanner.service.registerCallback(scanner.service.bleAdapterCallbacks, scanner.adapter, new Handler2(scanner.service, 7), "BA");
              }
            }
            ScanRequestEntity entity = (ScanRequestEntity) msg.obj;
            if (entity == null) {
              Logger.warn("ScanDelegationManager", "MSG_ADD_ENTITY ", " entity is null");
            } else {
              BleScanRequest request = entity.parseRequest();
              if (request == null) {
                Logger.warn("ScanDelegationManager", "MSG_ADD_ENTITY ", " request is null");
              } else {
                ScanClientStub client = new ScanClientStub(scanner.context, request, scanner.callbackHandler);
                // The client is stored under the parsed request's key, the same key that remove
                // and update later look up through the entity.
                scanner.clients.put(request.key(), client);
                // Scanning starts only when the BLE status is reported on; otherwise the client is
                // just stored.
                if (scanner.service.getBleStatus()) {
                  client.startScan(scanner.service);
                }
              }
            }
          }break;
          case 1:{
            ScanRequestEntity removeEntity = (ScanRequestEntity) msg.obj;
            if (removeEntity == null) {
              Logger.warn("ScanDelegationManager", "MSG_REMOVE_ENTITY ", " entity is null");
            } else {
              String key = removeEntity.getKey();
              ScanClientStub target = (ScanClientStub) scanner.clients.get(key);
              if (target == null) {
                Logger.warn("ScanDelegationManager", "MSG_REMOVE_ENTITY ", " invalid id");
              } else {
                // The scan is stopped before the client leaves the map, so no running scan is left
                // without an owner.
                target.stopScan(scanner.service);
                scanner.clients.remove(key);
                // Removing the last client unregisters the adapter callback and clears the field,
                // so the next add registers it again.
                if (scanner.clients.isEmpty()) {
                  // unregister
                  if (scanner.adapter == null) {
                    Logger.warn("ScanDelegationManager", "unregister ", " not registered!");
                  } else {
                    Logger.debug("ScanDelegationManager", "unregister", "-");
                    scanner.service.destroyBleAdapter(33, scanner.adapter);
                    scanner.adapter = null;
                  }
                }
              }
            }
          }break;
          case 2:{
            ScanRequestEntity updateEntity = (ScanRequestEntity) msg.obj;
            if (updateEntity == null) {
              Logger.warn("ScanDelegationManager", "MSG_UPDATED_ENTITY ", " entity is null");
            } else {
              String key = updateEntity.getKey();
              ScanClientStub target = (ScanClientStub) scanner.clients.get(key);
              if (target == null) {
                Logger.warn("ScanDelegationManager", "MSG_UPDATED_ENTITY ", " invalid id");
              } else {
                BleScanRequest request = updateEntity.parseRequest();
                if (request == null) {
                  Logger.warn("ScanDelegationManager", "MSG_UPDATED_ENTITY ", " request is null");
                } else {
                  // Update stops the scan, swaps in the new request and restarts only if BLE is
                  // on. The map entry stays under the entity's key.
                  target.stopScan(scanner.service);
                  Logger.debug("ScanClient", "update ", request.key());
                  target.request = request;
                  if (scanner.service.getBleStatus()) {
                    target.startScan(scanner.service);
                  }
                }
              }
            }
          }break;
          default:
            break;
        }
        break;
      }
    }
  }
}
