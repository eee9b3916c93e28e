/*
 * Binder endpoint that receives adapter state callbacks over IPC. onTransact unpacks transaction 1
 * into two ints and passes them to onStatusChanged. For status 2 with state 1 only,
 * onStatusChanged asks the manager's service for the BLE status and applies a ScanClientAction to
 * every registered client. That action starts each client's scan when BLE is on and stops it when
 * BLE is off.
 */
package ble.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.ArrayMap;

import app.ble3.IBleAdapterCallback;

import logging.Logger;

import java.util.function.Consumer;

public final class AdapterStateCallbackStub extends Binder implements IBleAdapterCallback {
    public final ScanDelegationManager manager;
    public static final int VERSION = 0;

    public AdapterStateCallbackStub(ScanDelegationManager mgr) {
        this.manager = mgr;
        // Registers this object as the local implementation for the descriptor, so
        // queryLocalInterface in the same process returns it directly instead of a proxy.
        attachInterface(this, "com.samsung.android.mcf.ble.IBleAdapterCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Calls from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION carry the interface token.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.samsung.android.mcf.ble.IBleAdapterCallback");
        }
        // INTERFACE_TRANSACTION: answer with the descriptor.
        if (code == 1598968902) {
            reply.writeString("com.samsung.android.mcf.ble.IBleAdapterCallback");
            return true;
        }
        switch (code) {
            case 1:
                // The two ints are read in the order status, then state, so the sender must write
                // them in that order.
                int status = data.readInt();
                int state = data.readInt();
                onStatusChanged(status, state);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public final void onStatusChanged(int status, int state) {
        Logger.debug("ScanDelegationManager", "onDalleFenStateChanged ", status + ".");
        // Only the pair (2, 1) acts. Pairs such as (2, 0) or (1, 1) are logged and ignored.
        if (status != 2 || state != 1) {
            return;
        }
        ScanDelegationManager mgr = this.manager;
        boolean isEnabled = mgr.service.getBleStatus();
        ArrayMap clients = mgr.clients;
        // Variant 0 starts a scan on each client and variant 1 stops it. The map values must be
        // ScanClientStub instances, because ScanClientAction casts them.
        if (isEnabled) {
            Consumer action = new ScanClientAction(this, 0);
            clients.values().forEach(action);
        } else {
            Consumer action = new ScanClientAction(this, 1);
            clients.values().forEach(action);
        }
    }
}
