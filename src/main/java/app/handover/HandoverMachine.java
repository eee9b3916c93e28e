/*
 * Drives one handover at a time through six states: idle, advertising, GATT connected, BLE data
 * exchange, service connecting and service connected. It holds the current state, the device being
 * handed over and the pending timeout alarm, which those states share. Calls reach the current
 * state, which either acts or defers to ConnectionController according to its type, and states
 * move on through transitionTo. The machine also supplies shared work: connecting and
 * disconnecting a device through a D2dConnector, and starting handover advertising, which either
 * reuses an existing ACL link or advertises a hash of the device's service bytes.
 */
package app.handover;

import app.ble.ScanResultHandler;

import alarm.AlarmListener;
import alarm.ConnectionController;

import ble.device.BleDeviceState;

import app.bluetooth.Advertising;

import app.bluetooth.subscriber.CallbackFunction;
import app.bluetooth.subscriber.SubscriberBleBehavior;

import app.ble.advertise.McfBleAdvertiser;

import app.callback.LogMessageSupplier;

import logging.Logger;

import net.NetConnection;

import app.store.BleDbManager;

import app.wifi.BluetoothUtil;

import rendavo.ProtocolHandler;

import nearby.BaseConnector;
import nearby.D2dConnector;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;

public final class HandoverMachine {
  public final AdvertisingHandoverState advertisingState;
  public final AdvertisingHandoverState gattConnectedState;
  public final AdvertisingHandoverState idleState;
  public final ServiceHandoverState serviceConnectedState;
  public final ServiceHandoverState serviceConnectingState;
  public final ServiceHandoverState bleDataExchangeState;
  /**
   * Starts at idleState and changes only through transitionTo.
   */
  public ConnectionController currentState;
  public final Context context;
  public final SubscriberBleBehavior connectionManager;
  public final BluetoothUtil connectorFactory;
  public final ScanResultHandler config;
  public final AlarmManager alarmManager;
  /**
   * Set by the idle state when a handover request arrives; it is null until then, and
   * startHandoverAdvertising does nothing while it is null.
   */
  public BleDeviceState handoverDevice;
  /**
   * Replaced on each handover request after the previous alarm is cancelled; the
   * service-connecting state cancels it once the service connects.
   */
  public AlarmListener timeoutAlarm;
  public HandoverMachine(Context context, SubscriberBleBehavior connectionManager, BluetoothUtil connectorFactory, ScanResultHandler config) {
    this.connectionManager = connectionManager;
    this.connectorFactory = connectorFactory;
    this.config = config;
    this.context = context;
    this.alarmManager = (AlarmManager) context.getSystemService("alarm");
    // Type codes pick which overrides each state runs: AdvertisingHandoverState uses 0 idle, 1
    // advertising and 2 GATT connected; ServiceHandoverState uses 0 service connected, 1 BLE data
    // exchange and 2 service connecting.
    this.advertisingState = new AdvertisingHandoverState(this, "AdvertisingState", 1);
    this.bleDataExchangeState = new ServiceHandoverState(this, "BleDataExchangeState", 1);
    this.gattConnectedState = new AdvertisingHandoverState(this, "GattConnectedState", 2);
    this.idleState = new AdvertisingHandoverState(this, "IdleState", 0);
    this.serviceConnectedState = new ServiceHandoverState(this, "ServiceConnectedState", 0);
    this.serviceConnectingState = new ServiceHandoverState(this, "ServiceConnectingState", 2);
    this.currentState = this.idleState;
  }

  /**
   * Returns false without trying when connectionType is 0 or the factory yields no D2dConnector;
   * otherwise it returns whatever the connector's connect returns.
   */
  public final boolean connectDevice(BleDeviceState bleDeviceState) {
    Logger.info("ServiceHandoverMachine", "connectDevice", "deviceId = " + bleDeviceState.deviceId + ", BT = " + Logger.maskAddress(bleDeviceState.addressKey));
    if (bleDeviceState.connectionType == 0) {
      return false;
    }
    BaseConnector connector = this.connectorFactory.createConnector(this.context, bleDeviceState);
    if (!(connector instanceof D2dConnector)) {
      Logger.warn("ServiceHandoverMachine", "connectDevice", "fail to createConnector " + bleDeviceState.connectionType);
      return false;
    }
    return connector.connect(this.context, bleDeviceState, 1);
  }

  public final void disconnectDevice(BleDeviceState bleDeviceState) {
    Logger.info("ServiceHandoverMachine", "disconnectDevice", "McfDevice = " + Logger.maskAddress(bleDeviceState.addressKey));
    // Only an existing connector that is connecting, and whose request targets this device's
    // address key, is stopped and marked not connecting; every other case is just logged or left
    // alone.
    BaseConnector connector = this.connectorFactory.getConnector(bleDeviceState);
    if (!(connector instanceof D2dConnector)) {
      Logger.warn("ServiceHandoverMachine", "disconnectDevice", "fail to getConnector " + bleDeviceState.connectionType);
    } else {
      D2dConnector d2dConnector = (D2dConnector) connector;
      if (!d2dConnector.connecting) {
        Logger.notice(d2dConnector.logTag, "reqDisconnect", "No netConnector");
      } else {
        NetConnection netConnection = d2dConnector.request;
        if (netConnection == null ? false : netConnection.getAddressKey().equals(bleDeviceState.addressKey)) {
          d2dConnector.onStop();
          d2dConnector.connecting = false;
        }
      }
    }
  }

  /**
   * Only records the new state and logs its store value; no exit or entry work runs here.
   */
  public final void transitionTo(ConnectionController connectionController) {
    this.currentState = connectionController;
    String key = (String) connectionController.store;
    Logger.debug(key, "enter", key);
  }

  /**
   * z is true only when called from idle, where it makes the behavior start a handover for the
   * device id; the GATT-connected state passes false.
   */
  public final void startHandoverAdvertising(boolean z) {
    BleDeviceState device = this.handoverDevice;
    if (device == null) {
      Logger.debug("ServiceHandoverMachine", "startHandoverAdvertisingWork", " device is null");
      return;
    }
    int deviceClass = device.deviceClass;
    SubscriberBleBehavior behavior = this.connectionManager;
    Logger.log(behavior.logTag, "startHandoverAdvertising", new LogMessageSupplier(deviceClass, 22));
    if (z) {
      behavior.startHandover(device.deviceId);
    }
    if (!behavior.hasHandoverTarget()) {
      Logger.error(behavior.logTag, "startHandoverAdvertising", "No target device to handover");
      return;
    }
    // Existing GATT links are dropped. Then the table entry for the handover target takes the
    // device's state, with handover state 1, and is stored again.
    behavior.disconnectAllGatt();
    BleDbManager store = behavior.deviceTable;
    BleDeviceState copyState = store.getByDeviceId(behavior.handoverDeviceId);
    if (copyState == null) {
      Logger.error(behavior.logTag, "startHandoverAdvertising", "No matching device to handover");
      return;
    }
    device.setHandoverState(1);
    copyState.copyFrom(device);
    store.addOrReplace(copyState);
    String addressKey = device.addressKey;
    CallbackFunction callbackFunction = behavior.bleAdapter.profileCallback;
    BluetoothDevice connectedDevice = callbackFunction != null ? (BluetoothDevice) callbackFunction.apply(addressKey) : null;
    String logTag = behavior.logTag;
    // A connected ACL from the profile callback is reused only when bondState is 0; in that case
    // no server is opened and nothing is advertised.
    if (connectedDevice != null && device.bondState == 0) {
      Logger.debug(logTag, "startHandoverAdvertising", "Reuse connected ACL " + Logger.maskAddress(connectedDevice.getAddress()));
      behavior.handleRecoveryHandoverConnected(connectedDevice);
      return;
    }
    Logger.debug(logTag, "startHandoverAdvertising", "No connected ACL. start advertise");
    Advertising.advertiser.openServer(2, behavior.handoverCallback);
    Logger.log(behavior.logTag, "startHandoverAdvertiser", new LogMessageSupplier(deviceClass, 21));
    // The advertisement ends with the first 6 bytes of this SHA-256 over serviceBytes, placed
    // after the deviceClass header; applyChecksum then runs over the finished array.
    byte[] hash = ProtocolHandler.sha256(device.serviceBytes);
    McfBleAdvertiser bleAdvertiser = behavior.handoverAdvertiser;
    // payload: header, then 7, 3 and the first 6 bytes of the hash
    ByteArrayOutputStream createHeader = McfBleAdvertiser.createHeader(deviceClass);
    createHeader.write(7);
    createHeader.write(3);
    createHeader.write(hash, 0, 6);
    byte[] byteArray = createHeader.toByteArray();
    McfBleAdvertiser.applyChecksum(byteArray);
    // Advertising is connectable and scannable. On failure, the behavior's startHandover is called
    // with null, while the calling state still moves to advertisingState.
    boolean startAdvertisingSet = bleAdvertiser.startAdvertising(bleAdvertiser.createParameters(104, -7).setConnectable(true).setScannable(true).build(), bleAdvertiser.buildAdvData(byteArray), null, bleAdvertiser.callback);
    if (!startAdvertisingSet) {
      Logger.error(behavior.logTag, "", "startHandoverAdvertiser : Failed to start");
      behavior.startHandover(null);
    }
  }

  /**
   * Synchronized with the block in the idle state's startHandover that starts advertising; the
   * current state decides what stopping means, and idle returns false.
   */
  public final synchronized boolean stopHandover() {
    Logger.debug("ServiceHandoverMachine", "stopHandover", "");
    return this.currentState.stopHandover();
  }

}
