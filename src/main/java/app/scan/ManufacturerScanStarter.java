/*
 * Starts a BLE scan filtered on manufacturer-specific data. The constructor wires in a listener, a
 * fresh ParserState and a ScanResultCallback built around this object. startScan resets the
 * per-scan fields, builds one ScanFilter whose data and mask are assembled byte by byte, logs both
 * as hex, and passes the one-element filter list to startScan2.
 */
package app.scan;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.ble2.ParserState;
import app.bluetooth.subscriber.ScanResultCallback;
import app.util.BinaryUtil;
import ble.BleScanner;
import logging.Logger;

public final class ManufacturerScanStarter extends BleScanner {
    public final ScanResultListener listener;
    public final ParserState parserState;
    public int requestedFlags;
    public byte lastStatus;
    public ScanResultMatcher filter;

    public byte[] manufacturerData;


    public ManufacturerScanStarter(ScanResultListener scanResultListener, String log) {
        tag = BleScanner.makeTag(log);
        listener = scanResultListener;
        parserState = new ParserState();
        callback = new ScanResultCallback(2, this);
    }

    public final void startScan(int serviceMask, ScanSettings scanSettings, String str) {
        manufacturerData = null;
        lastStatus = 0;
        this.requestedFlags = serviceMask;

        ArrayList scanFilers = new ArrayList(2);
        ScanFilter.Builder builder = new ScanFilter.Builder();

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream mask = new ByteArrayOutputStream();
        // Every data byte is written together with a mask byte. A mask of 0xFF makes the scanner
        // require that byte to match, and a mask of 0 ignores it, so the third and fourth bytes
        // are wildcards.
        data.write(0x02);
        mask.write(0xFF);

        data.write(0x14);
        mask.write(0xFF);

        data.write(0);
        mask.write(0);

        data.write(0);
        mask.write(0);

        data.write(0x05);
        mask.write(0xFF);

        data.write(0x01);
        mask.write(0xFF);

        // count the bits set in the service mask
        int serviceCount = 0;
        int bitCount = serviceMask;
        while (bitCount != 0) {
            // x &= x - 1 clears the lowest set bit, so the loop runs once per set bit; for
            // example, 0b0110 becomes 0b0100 and then 0, giving a count of 2.
            bitCount &= bitCount - 1;
            serviceCount++;
        }

        // add the service mask to the filter only if exactly one service is set
        if (serviceCount == 1) {
            byte[] pbmService = BinaryUtil.intToBytes(serviceMask);
            data.write(pbmService, 0, 4);
            mask.write(pbmService, 0, 4);
        }


        byte[] dataList = data.toByteArray();
        byte[] maskList = mask.toByteArray();
        String logs = (" # of service = " + serviceCount) + ", Data = [" + BinaryUtil.bytesToHex(dataList) + "], Mask = [" + BinaryUtil.bytesToHex(maskList) + "]";
        Logger.info((String) tag, "buildScanFilters", logs);

        // setManufacturerData needs data and mask of equal length, which holds because each write
        // above goes to both streams in step.
        builder.setManufacturerData(117, dataList, maskList);
        ScanFilter scanFilter = builder.build();
        scanFilers.add(scanFilter);

        startScan2(scanFilers, scanSettings, str);
    }


}
