/*
 * Consumer applied to each registered scan client on an adapter state change. Action 0 starts the
 * client's scan and any other value stops it, both against the manager's service reached through
 * the owning callback stub.
 */
package ble.scan;

import java.util.function.Consumer;

public final class ScanClientAction implements Consumer {
    public final int action;
    public final AdapterStateCallbackStub owner;

    public ScanClientAction(AdapterStateCallbackStub callback, int action) {
        this.action = action;
        this.owner = callback;
    }

    @Override
    public final void accept(Object value) {
        int act = this.action;
        // Any value that is not a ScanClientStub throws ClassCastException here.
        ScanClientStub client = (ScanClientStub) value;
        switch (act) {
            case 0:
                client.startScan(owner.manager.service);
                return;
            default:
                client.stopScan(owner.manager.service);
                return;
        }
    }
}
