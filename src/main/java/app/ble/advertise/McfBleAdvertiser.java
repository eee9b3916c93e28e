/*
 * Builds a manufacturer-data advertising payload and starts advertising it, splitting it across
 * advertise and scan-response data when it is too long. createHeader writes a 10-byte prefix
 * holding the PSM and the filter. startAdvertiser appends fixed fields and the selected DataBundle
 * entries. applyChecksum then folds an XOR of the body into the PSM bytes before buildAdvData
 * wraps each part under id 117.
 */
package app.ble.advertise;

import app.ble.BleHelpers;

import app.bluetooth.Advertising;

import alarm.DataBundle;

import bitmask.BitUtils;

import app.util.BinaryUtil;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import logging.Logger;

public final class McfBleAdvertiser extends advertise.BleAdvertiser
{
    public final AdvertisingSetCallback callback;

    /**
     * The PSM is read from the shared server socket at call time, and is 0 when no socket exists;
     * it lands at indexes 2 and 3, where applyChecksum expects it.
     */
    public static ByteArrayOutputStream createHeader(int filter)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(2); // length = 2
        data.write(20);
        BluetoothServerSocket sock = Advertising.advertiser.serverSocket;
        short psm = (sock == null) ? 0 : (short) sock.getPsm();
        byte[] psmBytes = BinaryUtil.shortToBytes(psm);
        data.write(psmBytes, 0, 2);
        data.write(5); // length = 4
        data.write(1);
        byte[] filterBytes = BinaryUtil.intToBytes(filter);
        data.write(filterBytes, 0, 4);
        return data;
    }

    /**
     * XORs all bytes from index 4 on and XORs the result into indexes 2 and 3 in place; if the
     * tail XORs to 0x0F, both PSM bytes flip by 0x0F.
     */
    public static void applyChecksum(byte[] advDataValue)
    {
        byte sum = 0;
        for (int i = 4; i < advDataValue.length; i++)
        {
            sum ^= advDataValue[i];
        }
        advDataValue[2] ^= sum;
        advDataValue[3] ^= sum;
    }

    public final AdvertiseData buildAdvData(byte[] advDataValue)
    {
        Logger.v(tag, "getAdvData", BinaryUtil.bytesToHexDump(advDataValue));
        return new AdvertiseData.Builder()
                .addManufacturerData(117, advDataValue)
                .build();
    }

    public final void startAdvertiser(int filter, byte[] sid, byte serviceInfo, byte support,
                                      DataBundle ble, DataBundle mcf, boolean useScanResponse)
    {
        ByteArrayOutputStream data = createHeader(filter);

        // sid needs at least 3 bytes or write throws; with these fixed fields the payload reaches
        // 21 bytes.
        data.write(4); // length = 3
        data.write(2);
        data.write(sid, 0, 3);
        data.write(2); // length = 1
        data.write(4);
        data.write(serviceInfo);
        data.write(0);
        data.write(23);
        data.write(support);

        if (ble != null && ble.entries.size() != 0)
        {
            var ss = ble.entries;
            for (int i = 0; i < ss.size(); i++)
            {
                int key = ss.keyAt(i);
                // Only keys sharing a bit with the filter pass; null, empty or over-14-byte values
                // are dropped silently.
                if ((filter & key) == 0)
                {
                    continue;
                }
                byte[] obj = (byte[]) ss.get(key);
                if (obj == null)
                {
                    continue;
                }
                byte value = BitUtils.toByte(key);
                int length = obj.length;
                if (length > 0 && length <= 14)
                {
                    // Length+1 goes in the high nibble and 5 in the low one, so a 3-byte value
                    // writes 0x45; the 14-byte cap keeps length+1 within the nibble.
                    data.write((length + 1) << 4 | 5); // length = obj.length + 1
                    data.write(value);
                    data.write(obj, 0, obj.length);
                }
            }
        }
        if (mcf != null && mcf.entries.size() != 0)
        {
            var zz = mcf.entries;
            for (int i = 0; i < zz.size(); i++)
            {
                int key = zz.keyAt(i);
                byte[] obj = (byte[]) zz.get(key);
                if (obj == null)
                {
                    continue;
                }
                // Each non-null entry adds 8 bytes regardless of the filter, and its value must
                // hold at least 6 bytes.
                data.write(118);
                data.write(BitUtils.toByte(key));
                data.write(obj, 0, 6);
            }
        }

        byte[] advDataValue = data.toByteArray();
        applyChecksum(advDataValue);

        // For example, a 26-byte payload goes out whole when useScanResponse is false, but when it
        // is true the payload is cut into 24 advertise bytes and 2 scan-response bytes.
        int scannableSize = useScanResponse ? 24 : 27;
        int advDataValueLen = advDataValue.length;

        if (advDataValueLen <= scannableSize)
        {
            // If the data fits in scannableSize, we advertise it in one advertisement,
            // no need for scan response data.
            AdvertisingSetParameters advParam =
                    createParameters(104, -7)
                            .setConnectable(useScanResponse)
                            .setScannable(useScanResponse)
                            .build();
            AdvertiseData advData = buildAdvData(advDataValue);
            AdvertiseData scanResponseData = null;
            startAdvertising(advParam, advData, scanResponseData, callback);
        }
        else
        {
            // Also reached when useScanResponse is false and the payload exceeds 27 bytes;
            // scannable is then forced true for the scan response. A remainder over 27 bytes
            // aborts with nothing advertised.
            byte[] advDataBytes = Arrays.copyOfRange(advDataValue, 0, scannableSize);
            byte[] scanResponseDataBytes = Arrays.copyOfRange(advDataValue, scannableSize, advDataValue.length);
            if (scanResponseDataBytes.length > 27)
            {
                Logger.e(tag, "startAdvertiser", "scanResponseData size is too long");
                return;
            }
            AdvertisingSetParameters advParam =
                    createParameters(104, -7)
                            .setConnectable(useScanResponse)
                            .setScannable(true)
                            .build();
            AdvertiseData advData = buildAdvData(advDataBytes);
            AdvertiseData scanResponseData = buildAdvData(scanResponseDataBytes);
            startAdvertising(advParam, advData, scanResponseData, callback);
        }
    }

    public McfBleAdvertiser(AdvertisingSetCallback cb, String name)
    {
        super(name);
        callback = cb;
        tag = BleHelpers.concat3("McfBleAdvertiser(", name, ")");
    }
}
