/*
 * Implements three later handover states, built with type 0 for service connected, 1 for BLE data
 * exchange and 2 for service connecting; each override acts only for its own type and otherwise
 * defers to ConnectionController. BLE data exchange answers connectService either by signalling
 * the device's connector and moving on, or by tearing the handover down on a nonzero result.
 * Service connecting finishes the handover by moving to service connected and cancelling the
 * timeout alarm.
 */
package app.handover;

import alarm.CallbackEntry;
import alarm.ConnectionController;

import ble.device.BleDeviceState;

import logging.Logger;

import net.NetConnection;

import nearby.BaseConnector;
import nearby.D2dConnector;

public final class ServiceHandoverState extends ConnectionController {
  public final int type;
  public ServiceHandoverState(HandoverMachine machine, String name, int ty) {
    super(machine, name);
    type = ty;
  }

  @Override
  public void onEntryDied(int code, CallbackEntry entry) {
    // A state registers no client entries, so no client death reaches it.
  }

  @Override
  public boolean onServiceConnected() {
    // Cancelling here keeps the 30-second alarm armed by the idle state from firing after the
    // service has connected.
    if (type != 2) { return super.onServiceConnected(); }
    Logger.debug((String) store, "setServiceConnected", "");
    HandoverMachine machine = (HandoverMachine) callbacks;
    machine.transitionTo(machine.serviceConnectedState);
    if (machine.timeoutAlarm != null) {
      machine.alarmManager.cancel(machine.timeoutAlarm);
    }
    return true;
  }

  @Override
  public boolean connectService(BleDeviceState dev, int result) {
    if (type != 1) { return super.connectService(dev, result); }
    Logger.debug((String) store, "connectService", "connectServiceWork");
    HandoverMachine machine = (HandoverMachine) callbacks;
    BleDeviceState device = dev;
    // With result 0 and a negotiated type, the matching connector gets the device's channel number
    // (149 for type 2), but only if it is connecting to this device's address key.
    if (result == 0 && device.connectionType != 0) {
      Logger.info("ServiceHandoverMachine", "findDevice", "McfDevice = " + Logger.maskAddress(device.addressKey));
      BaseConnector connector = machine.connectorFactory.getConnector(device);
      if (!(connector instanceof D2dConnector)) {
        Logger.warn("ServiceHandoverMachine", "findDevice", "fail to getConnector " + device.connectionType);
      } else {
        D2dConnector d2dConnector = (D2dConnector) connector;
        if (d2dConnector.connecting) {
          NetConnection connect = d2dConnector.request;
          if (connect == null ? false : connect.getAddressKey().equals(device.addressKey)) {
            d2dConnector.onEvent(device.channelNumber);
          }
        }
      }
    }
    // Result 0 moves to serviceConnectingState. Any other result disconnects the device when a
    // type was negotiated and stops the handover through the current state; true is returned in
    // both branches.
    if (result == 0) {
      machine.transitionTo(machine.serviceConnectingState);
    } else {
      if (device.connectionType != 0) {
        machine.disconnectDevice(device);
      }
      machine.stopHandover();
    }
    return true;
  }
}
