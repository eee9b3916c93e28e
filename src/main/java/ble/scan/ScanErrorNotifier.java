/*
 * Runnable that reports a scan failure back to the requester. It builds an Intent with the
 * request's version under "requestId" and the error code under "scanError", and sends it through
 * the request's callbackInfo using the client's context.
 */
package ble.scan;

import android.content.Intent;

import blescan.BleScanRequest;

public final class ScanErrorNotifier implements Runnable {
    public final ScanClientStub scanClient;
    public final int errorCode;

    public ScanErrorNotifier(ScanClientStub client, int code) {
        this.scanClient = client;
        this.errorCode = code;
    }

    @Override
    public final void run() {
        ScanClientStub client = this.scanClient;
        BleScanRequest request = client.request;

        Intent intent = new Intent();
        intent.putExtra("requestId", request.version);
        intent.putExtra("scanError", errorCode);
        request.callbackInfo.send(client.context, intent);
    }
}
