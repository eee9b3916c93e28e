/*
 * Implements three handover states, which HandoverMachine builds with type codes 0, 1 and 2 for
 * its idle, advertising and GATT-connected states. Each override acts only for its own type and
 * passes every other call to ConnectionController. The idle state takes a handover request,
 * settles the connection type and arms a 30-second timeout alarm. It then either starts
 * advertising or, when the target is already BLE-connected, goes straight to BLE data exchange.
 * The advertising state stops advertising once GATT connects, and the GATT-connected state copies
 * the peer's identity onto the machine's handover device before connecting it.
 */
package app.handover;

import alarm.AlarmListener;
import alarm.CallbackEntry;
import alarm.ConnectionController;
import alarm.DataBundle;

import ble.device.BleDeviceState;

import app.bluetooth.subscriber.SubscriberBleBehavior;

import app.ble.BleHelpers;

import logging.Logger;

import app.util.BinaryUtil;

import mcf.HandoverResultHandler;

import app.ble.gatt.ClientManager;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.util.Arrays;

public final class AdvertisingHandoverState extends ConnectionController {
  /**
   * Selects which overrides act: 0 for idle, 1 for advertising, 2 for GATT connected, as set in
   * HandoverMachine's constructor; any other value leaves every override delegating to the
   * superclass.
   */
  public final int type;
  public AdvertisingHandoverState(HandoverMachine machine, String name, int ty) {
    super(machine, name);
    type = ty;
  }

  @Override
  public void onEntryDied(int code, CallbackEntry entry) {
    // A state registers no client entries, so no client death reaches it.
  }

  @Override
  public boolean onGattConnected(BluetoothDevice device, int gattType) {
    // Only the advertising state handles a GATT connection; it stops handover advertising first
    // and, whatever gattType is, ends in gattConnectedState.
    if (type != 1) { return super.onGattConnected(device, gattType); }
    Logger.debug((String) store, "setGattConnected", "setGattConnectedWork - type : " + gattType);
    HandoverMachine machine = (HandoverMachine) callbacks;
    Logger.verbose("ServiceHandoverMachine", "setGattConnectedWork", "stopHandoverAdvertising");
    SubscriberBleBehavior behavior = machine.connectionManager;
    behavior.stopHandoverAdvertising();
    // A gattType of 0 also opens a role-change socket to the target looked up by the behavior's
    // handoverDeviceId; if either check fails it is only logged, and the state change below still
    // happens.
    if (gattType == 0) {
      int sessionId = machine.handoverDevice.deviceClass;
      if (!behavior.hasHandoverTarget()) {
        Logger.notice(behavior.logTag, "connectForRoleChange", "Not handover state");
      } else {
        BleDeviceState target = behavior.deviceTable.getByDeviceId(behavior.handoverDeviceId);
        if (target == null) {
          Logger.notice(behavior.logTag, "connectForRoleChange", "No matching device " + behavior.handoverDeviceId);
        } else {
          String logTag = behavior.logTag;
          StringBuilder builder = new StringBuilder("from ");
          builder.append(BinaryUtil.bytesToHex(behavior.nonce));
          builder.append(" to ");
          builder.append(target.deviceId);
          builder.append(",");
          builder.append(Logger.maskAddress(device.getAddress()));
          builder.append(", trans = 0x");
          BleHelpers.appendHexAndText(sessionId, builder, ", connSt = ");
          BleHelpers.logAppend(builder, target.rssi, logTag, "connectForRoleChange");
          // The target takes the handover device's deviceClass as its connection interval and the
          // newly connected BluetoothDevice, so connectSocket below works on the updated entry.
          target.setConnInterval(sessionId);
          target.setDevice(device);
          StringBuilder clientBuilder = new StringBuilder("from ");
          ClientManager core = behavior.connectionManager.connectionPool;
          clientBuilder.append(BinaryUtil.bytesToHex(core.localId));
          clientBuilder.append(" to ");
          clientBuilder.append(target.deviceId);
          clientBuilder.append(",");
          clientBuilder.append(Logger.maskAddress(target.device.getAddress()));
          clientBuilder.append(", trans = 0x");
          BleHelpers.appendHexAndText(target.connInterval, clientBuilder, ", connSt = ");
          BleHelpers.logAppend(clientBuilder, target.rssi, "McfSubscriberClient", "connectForRoleChange");
          // A failed socket connect is only logged; the caller still gets true and the machine
          // still reaches gattConnectedState.
          if (!core.connectSocket(target, null)) {
            Logger.notice("McfSubscriberClient", "connectForRoleChange", "Fail to connect");
          }
        }
      }
    }
    machine.transitionTo(machine.gattConnectedState);
    return true;
  }

  @Override
  public boolean startHandover(BleDeviceState bleDeviceState, DataBundle extra, int ctype) {
    // Only the idle state accepts a handover request; it returns true once advertising has started
    // or an existing BLE link is reused, and false when no usable connection type remains.
    if (type != 0) { return super.startHandover(bleDeviceState, extra, ctype); }
    Logger.debug((String) store, "startHandover", "startHandoverWork");
    HandoverMachine machine = (HandoverMachine) callbacks;

    BleDeviceState bleDevice = bleDeviceState;
    bleDevice.extraCache = extra;
    // The type from before this request is kept because a request of 0x1000 falls back to it.
    int deviceType = bleDevice.connectionType;
    bleDevice.setConnectionType(ctype);

    int state;
    // The labelled block leaves state at -1 (type mismatch, already reported), 2 (target already
    // BLE-connected) or 1 (advertising started), and the code after it acts on that value.
    checks: {
      // A request of 0 skips negotiation and keeps type 0, which later makes connectDevice return
      // false without connecting.
      if (ctype != 0) {
        // 0x1000 takes the device's type from before this request. Any other request is masked by
        // the type just set, so it stands as asked.
        int cType = ctype == 0x1000 ? deviceType : ctype & bleDevice.connectionType;
        // Bit 1 picks type 1 only when Wi-Fi Aware is supported; otherwise bit 2 picks type 2. For
        // example, a request of 3 without Wi-Fi Aware gives 2, while a request of 4 sets 0x1000,
        // reports result 6 and returns false.
        if ((cType & 1) != 0 && BinaryUtil.isWifiAwareSupported(machine.context)) {
          bleDevice.setConnectionType(1);
        } else {
          if ((cType & 2) == 0) {
            Logger.debug("ServiceHandoverMachine", "startHandoverWork", "connectionType mismatch : " + cType);
            bleDevice.setConnectionType(0x1000);
            ((HandoverResultHandler) machine.config.behavior).onHandoverResult(bleDevice, 6);
            state = -1;
            break checks;
          }
          bleDevice.setConnectionType(2);
        }
        if (bleDevice.connectionType == 2) {
          // Type 2 is given channel number 149, which connectService later passes to the
          // connector's onEvent.
          bleDevice.setChannelNumber(149);
        }
      }
      // Any earlier timeout alarm is cancelled before a new one replaces it, so only one 30-second
      // handover timeout is pending; the inexact set is used when exact alarms are not permitted.
      AlarmManager alarmManager = machine.alarmManager;
      if (machine.timeoutAlarm != null) {
        alarmManager.cancel(machine.timeoutAlarm);
      }
      AlarmListener alarm = new AlarmListener(1, machine);
      machine.timeoutAlarm = alarm;
      if (alarmManager.canScheduleExactAlarms()) {
        machine.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000L, "handover timeout", alarm, null);
      } else {
        machine.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000L, "handover timeout", alarm, null);
      }
      // The device becomes the machine's handover device before advertising starts, because
      // machine.startHandoverAdvertising and the later states read it from there.
      machine.handoverDevice = bleDevice;
      int connType = bleDevice.connectionType;
      // handoverConnType keeps the negotiated type; the GATT-connected state restores
      // connectionType from it before connecting.
      if (bleDevice.handoverConnType != connType) {
        bleDevice.handoverConnType = connType;
        BleHelpers.logAppend(new StringBuilder().append(bleDevice.deviceId).append(" "), bleDevice.handoverConnType, "McfBaseDevice", "setHandoverRequestConnectionType");
      }
      SubscriberBleBehavior nearbyApi = machine.connectionManager;
      String key = bleDevice.deviceId;
      String tag = nearbyApi.logTag;
      // An empty id or a missing table entry is only logged and falls through to advertising.
      if (key.length() == 0) {
        Logger.error(tag, "checkIfBleConnected", "key(deviceId) is null");
      } else {
        BleDeviceState connected = nearbyApi.deviceTable.getByDeviceId(key);
        if (connected == null) {
          Logger.error(tag, "checkIfBleConnected", "No matching device by id = " + key);
        } else if (connected.rssi == 2) {
          nearbyApi.startHandoverWithAlreadyConnected(bleDevice);
          state = 2;
          break checks;
        }
      }
      // Locking the machine keeps this from interleaving with HandoverMachine.stopHandover, which
      // is synchronized on the same object; the current state then starts advertising according to
      // its own type.
      synchronized (machine) {
        machine.currentState.startHandoverAdvertising();
        state = 1;
      }
    }
    if (state == 1) {
      return true;
    }
    // An existing link moves straight to bleDataExchangeState and connects only when a connection
    // type was negotiated.
    if (state == 2) {
      machine.transitionTo(machine.bleDataExchangeState);
      if (machine.handoverDevice.connectionType != 0) {
        machine.connectDevice(machine.handoverDevice);
      }
      return true;
    }
    return false;
  }

  @Override
  public void startHandoverAdvertising() {
    // Idle and GATT-connected states both advertise, but only idle passes true, so the behavior is
    // told about the new handover target; afterwards the machine is in advertisingState.
    if (type != 0 && type != 2) { super.startHandoverAdvertising(); return; }
    Logger.debug((String) store, "startHandoverAdvertising", "");
    HandoverMachine machine = (HandoverMachine) callbacks;
    machine.startHandoverAdvertising(type == 0);
    machine.transitionTo(machine.advertisingState);
  }

  @Override
  public boolean stopHandover() {
    // Idle has nothing to stop, so false tells HandoverMachine.stopHandover's caller that no
    // handover was running.
    if (type != 0) { return super.stopHandover(); }
    Logger.debug((String) store, "stopHandover", "handover was already stopped");
    return false;
  }

  @Override
  public boolean startDataExchange(BleDeviceState bleDevice) {
    // Only the GATT-connected state starts data exchange; it copies the peer's id,
    // BluetoothDevice, manufacturer, feature and service bytes onto the machine's handover device.
    if (type != 2) { return super.startDataExchange(bleDevice); }
    Logger.verbose((String) store, "startBleDataExchange", "startBleDataExchangeWork");
    HandoverMachine machine = (HandoverMachine) callbacks;
    Logger.debug("ServiceHandoverMachine", "startBleDataExchangeWork", bleDevice.deviceId + ", BLE = " + Logger.maskAddress(bleDevice.getDeviceAddress()));
    machine.handoverDevice.setDeviceId(bleDevice.deviceId);
    machine.handoverDevice.setDevice(bleDevice.device);
    BleDeviceState handoverDevice = machine.handoverDevice;
    byte[] newBytes = bleDevice.manufacturerBytes;
    byte[] currentBytes = handoverDevice.manufacturerBytes;
    // Differing manufacturer bytes mark the device changed with flag 256 before they are replaced;
    // equal arrays leave it untouched.
    if (!Arrays.equals(newBytes, currentBytes)) {
      handoverDevice.markChanged(256);
      handoverDevice.manufacturerBytes = newBytes;
    }
    machine.handoverDevice.setFeatureBytes(bleDevice.featureBytes);
    machine.handoverDevice.setServiceBytes(bleDevice.serviceBytes);
    BleDeviceState device = machine.handoverDevice;
    // The type negotiated in startHandover is restored from handoverConnType, then intersected
    // with the peer's type unless it is 0x1000, which takes the peer's type as is. For example, 3
    // against a peer offering 2 gives 2, so type 2 with channel 149.
    device.setConnectionType(device.handoverConnType);
    int outcome = 0;
    if (machine.handoverDevice.connectionType != 0) {
      int cType = machine.handoverDevice.connectionType == 0x1000 ? bleDevice.connectionType :
          bleDevice.connectionType & machine.handoverDevice.connectionType;
      if ((cType & 1) != 0 && BinaryUtil.isWifiAwareSupported(machine.context)) {
        machine.handoverDevice.setConnectionType(1);
      } else if ((cType & 2) != 0) {
        machine.handoverDevice.setConnectionType(2);
      } else {
        // A mismatch is logged and marked 0x1000, and connectDevice is still attempted with that
        // type.
        Logger.debug("ServiceHandoverMachine", "startBleDataExchangeWork", "connectionType mismatch : " + cType);
        machine.handoverDevice.setConnectionType(0x1000);
      }
      if (machine.handoverDevice.connectionType == 2) {
        machine.handoverDevice.setChannelNumber(149);
      }
      int sessionId = machine.handoverDevice.deviceClass;
      Logger.debug("ServiceHandoverMachine", "startBleDataExchangeWork", "Handover bleSID = 0x" + Integer.toHexString(sessionId));
      // A failed connect stops the handover and reports result 6 without a state change. Success,
      // or type 0 where no connect is tried, hands the device to the behavior and moves to
      // bleDataExchangeState; true is returned either way.
      if (!machine.connectDevice(machine.handoverDevice)) {
        outcome = 1;
      }
    }
    if (outcome == 0) {
      machine.connectionManager.startHandoverWithAlreadyConnected(machine.handoverDevice);
    } else {
      machine.stopHandover();
      ((HandoverResultHandler) machine.config.behavior).onHandoverResult(bleDevice, 6);
    }
    if (outcome == 0) {
      machine.transitionTo(machine.bleDataExchangeState);
    }
    return true;
  }
}
