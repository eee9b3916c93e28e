/*
 * Delivers one int value to a callback entry, with mode picking the receiver and method. Modes 0
 * to 2 call a remote caster callback or service and log a RemoteException instead of throwing it.
 * Mode 3 passes the value and 1 to a BiConsumer. Any other mode treats the entry as a
 * SubscriberManager and stops what is registered under the value, used as an id.
 */
package app.callback;

import alarm.CallbackEntry;
import app.ble.SubscriberManager;
import app.ble.SubscriberStopConsumer;
import logging.Logger;
import app.mcf.ICasterCallback;
import app.mcf.ICasterService;

import android.os.RemoteException;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class StatusEmitter implements Consumer {

  public final int value;
  public final int mode;

  public StatusEmitter(int status, int mode) {
    this.mode = mode;
    this.value = status;
  }

  @Override
  public void accept(Object entry) {
    switch (mode) {
      case 0:
        {
          int status = this.value;
          CallbackEntry callbackEntry = (CallbackEntry) entry;
          try {
            ((ICasterCallback) callbackEntry.target).onAdvertiseStarted(status);
          } catch (RemoteException e) {
            Logger.error("CasterCallbackManager",
                "emitAdvertiseStarted", "", e);
          }
          break;
        }
      case 1:
        {
          int status = this.value;
          CallbackEntry callbackEntry = (CallbackEntry) entry;
          try {
            ICasterService service = (ICasterService) callbackEntry.target;
            // Mode 1 sends the value through setState, although its log tag names discovery start.
            service.setState(status);
          } catch (RemoteException e) {
            Logger.error("SubscriberCallbackManager",
                "emitDiscoveryStarted", "", e);
          }
          break;
        }
      case 2:
        {
          int status = this.value;
          CallbackEntry callbackEntry = (CallbackEntry) entry;
          try {
            ICasterService service = (ICasterService) callbackEntry.target;
            // Mode 2 sends the value through setVolume, although its log tag names pilot advertise
            // start.
            service.setVolume(status);
          } catch (RemoteException e) {
            Logger.error("SubscriberCallbackManager",
                "emitPilotAdvertiseStarted", "", e);
          }
          break;
        }
      case 3:
        BiConsumer<Integer, Integer> listener = (BiConsumer<Integer, Integer>) entry;
        // The second argument is fixed at 1 for every call made from this class.
        listener.accept(value, 1);
        break;
      default:
        {
          // In this mode the value is an id rather than a status, and the entry is the manager
          // itself rather than a callback entry.
          SubscriberManager mgr = (SubscriberManager) entry;
          int id = value;
          // Discovery callbacks registered under id are stopped first with kind 1, then pilot
          // advertise entries under the same id with kind 2.
          SubscriberStopConsumer firstStop = new SubscriberStopConsumer(mgr, id, 1);
          mgr.dataSender.forEachWithCode(id, firstStop);
          SubscriberStopConsumer secondStop = new SubscriberStopConsumer(mgr, id, 2);
          mgr.eventSender.forEachWithCode(id, secondStop);
        }
    }
  }
}
