/*
 * Base for controllers built in one of two shapes. With a name alone, it keeps a CallbackList and
 * a DataBundle of CallbackEntry values keyed by their hash, and the registry methods from size
 * through find cast to those types. With a HandoverMachine and a tag, it keeps the machine and the
 * tag string, and the handover methods cast to those instead. Calling a method meant for the other
 * shape throws ClassCastException. register and unregister keep the sparse array and the platform
 * callback list in step for binder targets, and CallbackList reports a dead binder back through
 * onEntryDied.
 */
package alarm;

import android.bluetooth.BluetoothDevice;
import android.os.IInterface;

import app.handover.HandoverMachine;
import ble.device.BleDeviceState;
import logging.Logger;

import java.util.Objects;
import java.util.function.Consumer;

public abstract class ConnectionController {
    public final Object callbacks; // CallbackList or HandoverMachine
    public final Object store; // DataBundle or tag String

    public ConnectionController(String name) {
        callbacks = new CallbackList(0, this);
        store = new DataBundle(0, name);
    }

    public ConnectionController(HandoverMachine manager, String name) {
        callbacks = manager;
        store = name;
    }

    public int size() {
        return ((DataBundle) store).entries.size();
    }

    public boolean isEmpty() {
        return ((DataBundle) store).entries.size() == 0;
    }

    public void clear() {
        // Each pass removes the entry at index 0 under its own hash key, so the size drops by one
        // and the loop ends. requireNonNull throws if index 0 yields null.
        while((((DataBundle) store)).entries.size() > 0){
            CallbackEntry cb = getEntryAt(0);
            this.unregister(Objects.requireNonNull(cb));
        }
    }

    public boolean contains(CallbackEntry callbackEntry) {
        DataBundle dataBundle = (DataBundle) store;
        // Lookup is by hash key, so any entry with the same target as a registered one counts as
        // contained.
        return callbackEntry != null && dataBundle.entries.indexOfKey(callbackEntry.hashCode()) >= 0;
    }

    public boolean forEachWithCode(int code, Consumer consumer) {
        int previousSize;
        boolean match = false;

        for (int i = 0; i < ((DataBundle) store).entries.size(); i++) {
            CallbackEntry cb = getEntryAt(i);
            previousSize = ((DataBundle) store).entries.size();

            if (cb != null && cb.code == code) {
                // Example: with entries A, B and C where A matches, if the consumer unregisters A
                // the size goes from 3 to 2, i steps back to -1 and then up to 0, where B now
                // sits.
                consumer.accept(cb);
                // consumer가 항목을 제거한 경우 뒤 항목이 앞으로 당겨짐
                if (previousSize == (((DataBundle) store).entries.size() + 1)) {
                    // 현재 인덱스 계속 확인
                    i--;
                }
                match = true;
            }
        }
        return match;
    }

    public boolean register(CallbackEntry callbackEntry) {
        ((DataBundle) store).entries.put(callbackEntry.hashCode(), callbackEntry);

        if (Logger.logEnabled) {
            DataBundle dataBundle = (DataBundle) store;
            // The supplier defers building the log text until the debug line is actually written.
            DumpSupplier supplier = new DumpSupplier(dataBundle, callbackEntry, 1);
            Logger.debug(((DataBundle) store).tag, "put", supplier);
        }

        if(callbackEntry.target instanceof IInterface) {
            IInterface ib = (IInterface) callbackEntry.target;
            Integer cookie = callbackEntry.code;
            ((CallbackList) callbacks).register(ib, cookie);
        }

        return true;
    }

    public boolean unregister(CallbackEntry callbackEntry) {
        ((DataBundle) store).entries.remove(callbackEntry.hashCode());

        if (Logger.logEnabled) {
            DataBundle dataBundle = (DataBundle) store;
            DumpSupplier supplier = new DumpSupplier(dataBundle, callbackEntry, 0);
            Logger.debug(dataBundle.tag, "remove", supplier);
        }

        if(callbackEntry.target instanceof IInterface) {
            IInterface ib = (IInterface) callbackEntry.target;
            ((CallbackList) callbacks).unregister(ib);
        }

        return true;
    }

    public CallbackEntry getEntryAt(int idx) {
        CallbackEntry callbackEntry = null;
        try {
            callbackEntry = (CallbackEntry) ((DataBundle) store).entries.valueAt(idx);
        } catch (ArrayIndexOutOfBoundsException e) {
            // out-of-range index yields null
        }
        return callbackEntry;
    }

    public CallbackEntry find(CallbackEntry callbackEntry) {
        return (CallbackEntry) ((DataBundle) store).entries.get(callbackEntry.hashCode());
    }

    /**
     * Called from CallbackList with the code that was registered as the cookie and the entry found
     * by the dead binder's hash.
     */
    public abstract void onEntryDied(int code, CallbackEntry callbackEntry);

    public boolean startDataExchange(BleDeviceState bleDevice) {
        // These handover-side defaults only log through the tag string and report failure, so they
        // require the tag-string constructor.
        Logger.info((String) store, "startBleDataExchange", "can not start");
        return false;
    }

    public boolean connectService(BleDeviceState bleDevice, int gattDisconnectSelector) {
        Logger.info((String) store, "connectService", "can not start");
        return false;
    }

    public boolean onGattConnected(BluetoothDevice gatt, int status) {
        Logger.info((String) store, "setGattConnected", "can not start");
        return false;
    }

    public boolean onServiceConnected() {
        Logger.info((String) store, "setServiceConnected", "can not start");
        return false;
    }

    public void startHandoverAdvertising() {
        Logger.info((String) store, "startHandoverAdvertising", "can not start");
    }

    public boolean startHandover(BleDeviceState deviceState, DataBundle authData, int timeoutSec) {
        Logger.info((String) store, "startHandover", "can not start");
        return false;
    }

    public boolean stopHandover() {
        Logger.info((String) store, "stopHandover", "stopHandoverWork");

        // This cast requires the constructor that was given a HandoverMachine.
        HandoverMachine handoverMachine = (HandoverMachine) callbacks;
        // The machine goes idle before the handover target is dropped. The timeout alarm is
        // cancelled only if one was set.
        handoverMachine.transitionTo(handoverMachine.idleState);
        handoverMachine.connectionManager.stopHandover();

        if(handoverMachine.timeoutAlarm != null) {
            handoverMachine.alarmManager.cancel(handoverMachine.timeoutAlarm);
        }
        return true;
    }

}
