/*
 * Reacts to device-state callbacks with one of two handlers, chosen by the type fixed at
 * construction. Type 0 passes GATT packets to the listener, and when a kept device reports status
 * -5 it notifies each matching keep callback over its binder and then disables that callback. Any
 * other type drives the handover state of the device whose id equals the current handover target.
 * Both paths reach the shared gatt listener, handler, keep list and registries through the
 * SubscriberManager given to the constructor.
 */
package app.bluetooth.subscriber;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import dallefen.InterfaceProxy;
import app.util.BundleParcelHelper;
import app.ble.SubscriberListener;
import ble.device.BleDeviceState;
import app.handover.HandoverMachine;
import app.callback.CasterCallback;
import app.callback.ClientCallbackManager;
import app.callback.LogMessageSupplier;
import logging.Logger;

import java.util.Objects;
import java.util.function.ObjIntConsumer;

public final class BleClientConsumer implements ObjIntConsumer {
    /**
     * Selects the branch in accept: 0 runs the packet and keep path, and any other value runs the
     * handover path.
     */
    public final int type;
    public final SubscriberManager connectionManager;

    public BleClientConsumer(SubscriberManager connectionManager, int type) {
        this.type = type;
        this.connectionManager = connectionManager;
    }

    @Override
    public final void accept(Object target, int status) {
        switch (type) {
            case 0:
                BleDeviceState deviceState = (BleDeviceState) target;
                SubscriberManager manager = connectionManager;
                // Every status except -5 is handled here: 0 and 1 both hand the state to the
                // listener, and other values are ignored.
                if (status != -5) {
                    SubscriberListener gattManager = manager.gattManager;
                    if (status != 0) {
                        if (status == 1) {
                            gattManager.onGattPacketFromBle(deviceState);
                        }
                    } else {
                        gattManager.onGattPacketFromBle(deviceState);
                        Handler handler = manager.handler;
                        // Status 0 also schedules message 1001 one second later, carrying this
                        // state. Pending 1001 messages are removed first, so a burst of status-0
                        // calls leaves a single delayed message that holds the latest state.
                        handler.removeMessages(1001);
                        Message message = handler.obtainMessage();
                        message.what = 1001;
                        message.obj = deviceState;
                        handler.sendMessageDelayed(message, 1000);
                    }
                    return;
                }
                // Status -5 only acts on devices that some app has asked to keep; for any other
                // device it does nothing.
                if (deviceState.hasServiceIds()) {
                    int latestServiceId = 0;
                    ClientCallbackManager keepList = manager.scanManager;
                    // Walks every keep entry and matches its name against the device's addressKey,
                    // ignoring case, so several entries can match one device.
                    for (int i = 0; i < keepList.size(); i++) {
                        CasterCallback casterCallback = (CasterCallback) keepList.getEntryAt(i);
                        if (casterCallback != null) {
                            String address = casterCallback.name;
                            if (address != null && address.equalsIgnoreCase(deviceState.addressKey)) {
                                try {
                                    InterfaceProxy proxy = (InterfaceProxy) casterCallback.target;
                                    PersistableBundle bundle = BundleParcelHelper.toDeviceInfo(deviceState).toBundle();
                                    // The parcel is written by hand: the interface token, a
                                    // presence flag followed by the bundle (or 0 when the bundle
                                    // is null), then a trailing int 1, all sent as transaction
                                    // code 1.
                                    Parcel parcel = Parcel.obtain();
                                    try {
                                        parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IKeepDeviceCallback");
                                        if (bundle != null) {
                                            parcel.writeInt(1);
                                            bundle.writeToParcel(parcel, 0);
                                        } else {
                                            parcel.writeInt(0);
                                        }
                                        parcel.writeInt(1);
                                        // one-way call, no reply parcel
                                        proxy.binder.transact(1, parcel, null, 1);
                                    } finally {
                                        // Recycling in finally returns the parcel to the pool even
                                        // when transact throws.
                                        parcel.recycle();
                                    }
                                    // These steps run only after a successful send: the entry is
                                    // disabled and handed to the keep list's callback. A
                                    // RemoteException skips them, so that entry stays enabled.
                                    latestServiceId = casterCallback.code;
                                    casterCallback.enabled = false;
                                    ((ValueConsumer) keepList.callback).accept(casterCallback);
                                } catch (RemoteException exception) {
                                    Logger.logException("KeepDeviceCallbackManager", "emitKeepDeviceRemovedState", "", exception);
                                }
                            }
                        }
                    }
                    // latestServiceId holds the code of the last entry that was sent successfully,
                    // and it is logged only when it is non-zero.
                    if (latestServiceId != 0) {
                        Logger.debugLazy("KeepDeviceCallbackManager", "emitKeepDeviceRemovedState", new LogMessageSupplier(latestServiceId, 7));
                        return;
                    }
                    return;
                }
                return;

            default:
                BleDeviceState deviceState2 = (BleDeviceState) target;
                SubscriberManager manager2 = connectionManager;
                // Events for any device other than the current handover target are logged and
                // dropped.
                if (!Objects.equals(deviceState2.deviceId, manager2.uwbRegistry.owner.handoverDeviceId)) {
                    Logger.error("McfSubscriberClient", "registerBleClientConsumers", "not equal TargetDeviceIdToHandOver");
                    return;
                }
                ValueSupplier deviceRegistry = manager2.deviceRegistry;
                SubscriberListener gattManager2 = manager2.gattManager;
                // For status -5, states 1 to 3 count as a failure unless the address is the
                // blocked one. State 6 answers the handover with 1, and 0, 4, 5, negative values
                // and values above 6 are ignored.
                if (status == -5) {
                    int currentState = deviceState2.handoverState;
                    if (currentState <= 0 || currentState >= 4) {
                        if (currentState == 6) {
                            gattManager2.onHandoverResponse(deviceState2, 1);
                            return;
                        }
                        return;
                    }
                    String target2 = deviceState2.getDeviceAddress();
                    // A drop reported for the blocked address is only traced, and the handover
                    // carries on.
                    if (deviceRegistry.owner.handoverBlockedAddress != null && deviceRegistry.owner.handoverBlockedAddress.equals(target2)) {
                        Logger.trace("McfSubscriberClient", "registerBleClientConsumers", "HANDOVER_FAIL_DEVICE_CONNECTION in " + currentState + ", GATT connection of blocked address was disconnected, ignore it " + Logger.maskAddress(deviceRegistry.owner.handoverBlockedAddress));
                        return;
                    }
                    Logger.trace("McfSubscriberClient", "registerBleClientConsumers", "HANDOVER_FAIL_DEVICE_CONNECTION in " + currentState + ", " + Logger.maskAddress(target2) + ", " + Logger.maskAddress(deviceRegistry.owner.handoverBlockedAddress));
                    app.ble.SubscriberManager fListener = gattManager2.manager;
                    // Any other address stops the handover first and then reports result 2 to the
                    // connection listener.
                    fListener.stopHandover();
                    fListener.connectionListener.onHandoverResult(deviceState2, 2);
                    return;
                }
                // Status 2 moves the state to 4, answers the handover with 0 and runs the
                // advertise manager.
                if (status == 2) {
                    deviceState2.setHandoverState(4);
                    gattManager2.onHandoverResponse(deviceState2, 0);
                    manager2.advertiseManager.run();
                    return;
                }
                // Status -3 only records state 6; a later status -5 turns that state into a
                // response of 1.
                if (status == -3) {
                    deviceState2.setHandoverState(6);
                    return;
                }
                // A nonzero failureReason stops the handover before the result is reported.
                if (status == -2) {
                    int handoverDisconnect = deviceState2.failureReason;
                    app.ble.SubscriberManager fListener = gattManager2.manager;
                    if (handoverDisconnect != 0) {
                        fListener.stopHandover();
                    }
                    // The failure reason itself is reported as the result code, including 0 when
                    // the handover was not stopped.
                    fListener.connectionListener.onHandoverResult(deviceState2, handoverDisconnect);
                    return;
                } else if (status != -1) {
                    return;
                }
                // For status -1, the first address seen becomes the blocked address, because it is
                // only set while still null; handover advertising is then restarted.
                if (deviceRegistry.owner.handoverBlockedAddress == null) {
                    String address = deviceState2.getDeviceAddress();
                    Logger.trace("McfSubscriberClient", "registerBleClientConsumers", "set blocked address : " + Logger.maskAddress(address));
                    ValueConsumer valueConsumer = manager2.authManager;
                    valueConsumer.owner.handoverBlockedAddress = address;
                }
                HandoverMachine handoverManager = gattManager2.manager.handoverManager;
                // The handover machine is locked so that its state change does not interleave with
                // other code that synchronizes on the same machine.
                synchronized (handoverManager) {
                    handoverManager.currentState.startHandoverAdvertising();
                }
                return;
        }
    }
}
