/*
 * Binder callback that stands for one stored scan request. startScan converts the request's
 * screen-on and screen-off filters to platform ScanFilters, wraps them, and registers a
 * BaScanEntry with the service; stopScan unregisters that entry. The scanner field is the
 * running-state flag both methods check. Results and failures arriving through onTransact are
 * turned into a pendingAction runnable, and the stub is then handed to the listener's
 * dispatchResults.
 */
package ble.scan;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.ble.callbacks.BaScanEntry;

import app.ble3.BleScanFilter;
import app.ble3.BleScanSettings;
import app.ble3.IBleScanCallback;

import app.bluetooth.subscriber.ActionRunner;

import ble.core.BleMessage;

import blescan.BleScanRequest;

import filter.ScanFilterWrapper;

import mcf.McfMainController;

import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public final class ScanClientStub extends Binder implements IBleScanCallback {
    public final Context context;
    public BleScanRequest request;
    public final BleMessage listener;
    /**
     * Set by startScan and cleared by stopScan, so a non-null value means a scan is registered
     * with the service.
     */
    public BaScanEntry scanner;
    /**
     * Holds the work for the latest callback before dispatch. Nothing in this class clears it:
     * while it is set, new results are dropped, but failures still overwrite it.
     */
    public Runnable pendingAction;
    public static final int VERSION = 0;

    public ScanClientStub(Context ctx, BleScanRequest req, BleMessage msg) {
        this.context = ctx;
        this.request = req;
        this.listener = msg;
        attachInterface(this, "com.samsung.android.mcf.ble.IBleScanCallback");
    }

    /**
     * Wraps each platform ScanFilter in a ScanFilterWrapper, keeping order. An empty input gives
     * an empty list.
     */
    public static ArrayList toScanFilters(ArrayList filters) {
        ArrayList result = new ArrayList(filters.size());
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            ScanFilter filter = (ScanFilter) it.next();
            result.add(new ScanFilterWrapper(filter));
        }
        return result;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public final void startScan(McfMainController service) {
        // A second call while a scan is registered only logs, so repeated starts register a single
        // entry.
        if (scanner != null) {
            Logger.debug("ScanClient", "startScan ", " already started!");
            return;
        }
        Logger.info("ScanClient", "startScan", request.key());
        Object serviceUuid = BaScanEntry.SERVICE_UUID;
        BleScanRequest req = request;

        // Each screen-on BleScanFilter is converted to a ScanFilter and then wrapped. The same two
        // steps repeat below for the screen-off filters.
        ArrayList screenOnSettings = new ArrayList();
        Iterator onIt = req.screenOnFilters.iterator();
        while (onIt.hasNext()) {
            BleScanFilter bsf = (BleScanFilter) onIt.next();
            ScanFilter sf = bsf.toScanFilter();
            screenOnSettings.add(sf);
        }
        ArrayList onFilters = toScanFilters(screenOnSettings);

        ArrayList screenOffSettings = new ArrayList();
        Iterator offIt = req.screenOffFilters.iterator();
        while (offIt.hasNext()) {
            BleScanFilter bsf = (BleScanFilter) offIt.next();
            ScanFilter sf = bsf.toScanFilter();
            screenOffSettings.add(sf);
        }
        ArrayList offFilters = toScanFilters(screenOffSettings);

        BleScanSettings settings = request.settings;

        // The entry gets 33, both wrapped filter lists, the request settings and this stub. It is
        // stored before the service call, so stopScan can find it even if the service calls back
        // immediately.
        BaScanEntry entry = new BaScanEntry(33, onFilters, offFilters, settings, this);
        scanner = entry;
        service.startBleAdapterScan(entry);
    }

    public final void stopScan(McfMainController service) {
        if (scanner == null) {
            Logger.debug("ScanClient", "stopScan ", " not started!");
            return;
        }
        Logger.info("ScanClient", "stopScan ", request.key());
        // scanner is cleared only after the service call returns. If stopBleAdapterScan throws,
        // the field stays set and a later stopScan tries again.
        service.stopBleAdapterScan(scanner);
        scanner = null;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Calls from FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION carry the interface token.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.samsung.android.mcf.ble.IBleScanCallback");
        }
        // INTERFACE_TRANSACTION: answer with the descriptor.
        if (code == 1598968902) {
            reply.writeString("com.samsung.android.mcf.ble.IBleScanCallback");
            return true;
        }
        switch (code) {
            case 1:
                // A leading int says whether a ScanResult follows. 0 delivers null; any other
                // value parses a result from the parcel.
                int hasResult = data.readInt();
                ScanResult result = hasResult != 0 ? ScanResult.CREATOR.createFromParcel(data) : null;
                onScanResult(result);
                return true;
            case 2:
                int errorCode = data.readInt();
                onScanFailed(errorCode);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        Logger.error("ScanClient", "onScanFailed ", errorCode + " / " + request.key());
        pendingAction = new ScanErrorNotifier(this, errorCode);
        // Unlike results, a failure always replaces the pending action before this stub is
        // dispatched.
        listener.dispatchResults(this);
    }

    @Override
    public final void onScanResult(ScanResult result) {
        // While an earlier action is pending, new results are dropped rather than queued, so at
        // most one result action is held.
        if (pendingAction != null) {
            return;
        }
        pendingAction = new ActionRunner(this, result, 6);
        listener.dispatchResults(this);
    }

    @Override
    public final String toString() {
        return "ScanClient:{" + request.key() + "}";
    }
}
