/*
 * Binder callback interface that delivers either one scan result or a scan failure error code.
 */
package app.ble3;

import android.bluetooth.le.ScanResult;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBleScanCallback extends IInterface {
    void onScanFailed(int errorCode) throws RemoteException;

    void onScanResult(ScanResult scanResult) throws RemoteException;
}
