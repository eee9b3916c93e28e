/*
 * Holds the mutable state of one Bluetooth LE device and records which fields changed. Most
 * setters compare the new value with the current one and, only on a real change, store it and OR a
 * distinct bit into updateMask through markChanged, so callers can test with hasChangeFlag what
 * moved. setDataCache marks its bit on every call, and addServiceId marks nothing. Cached bundles
 * are read by int key for JSON, characteristic bytes and scan-record comparison. copyFrom clones
 * another instance field by field, and toTabSeparated renders the whole state as one tab-separated
 * log row.
 */
package ble.device;

import alarm.DataBundle;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import app.ble.BleHelpers;
import app.util.BinaryUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import logging.Logger;

import net.NetConnection;

public final class BleDeviceState implements NetConnection {
    
    public byte[] featureBytes;
    
    public int deviceType;
    
    public byte sequenceNumber;
    
    public int handoverState;
    
    /**
     * Null until addServiceId first runs, then a list of distinct Integer ids in insertion order;
     * hasServiceIds treats null and empty alike.
     */
    public ArrayList serviceIds;
    
    public int deviceClass;
    
    public DataBundle auxCache;
    
    public String addressKey;
    
    public BluetoothDevice device;
    
    public int scanInterval;
    
    public int channelNumber;
    
    public int handle;
    
    public byte dataReceivedSequenceNumber;
    
    public String deviceId;
    
    public int mtu;
    
    public String deviceName;
    
    public int connInterval;
    
    public int connectionType;
    
    /**
     * Its entries map int keys to raw byte arrays, as isSameScanRecord casts them; toTabSeparated
     * prints only the entry count.
     */
    public DataBundle scanRecord;
    
    public byte[] serviceBytes;
    
    public boolean connected;
    
    public String alias;
    
    public int bondState;
    
    public byte[] nameBytes;
    
    public int rssi;
    
    /**
     * Its entries are DataEntry objects, cast as such by getCharacteristicBytes.
     */
    public DataBundle charCache;
    
    public boolean paired;
    
    /**
     * Replaced by setDataCache and read as JSON by getExtraJson; its entry count, or 0 when null,
     * is a column of toTabSeparated.
     */
    public DataBundle dataCache;
    
    public DataBundle extraCache;
    
    public byte[] manufacturerBytes;
    
    public long timestamp;
    
    public int extraCounter;
    
    public int pairingState;
    
    /**
     * Bits set by markChanged, one per setter: 1 device, 2 deviceId, 4 handle, 8 connInterval, 16
     * deviceClass, 32 sequenceNumber, 64 featureBytes, 128 serviceBytes, 2048 scanInterval, 32768
     * rssi, 65536 connected, 131072 dataCache, 524288 connectionType, 1048576 channelNumber,
     * 2097152 dataReceivedSequenceNumber, 4194304 mtu, 8388608 handoverState. Nothing in this
     * class clears a bit, and copyFrom does not copy it.
     */
    public int updateMask;
    
    public int extraFlags;
    
    public int handoverConnType;

    public int failureReason;

    /**
     * Strings start empty and the four byte arrays start as one-byte arrays holding 0, so
     * formatting and Arrays.equals get non-null values; a later setFeatureBytes(new byte[]{0})
     * therefore changes nothing and sets no bit.
     */
    public BleDeviceState() {
        this.deviceId = "";
        this.deviceName = "";
        this.addressKey = "";
        this.rssi = 0;
        this.scanInterval = 0;
        this.connected = false;
        this.paired = false;
        this.pairingState = 0;
        this.featureBytes = new byte[]{0};
        this.serviceBytes = new byte[]{0};
        this.manufacturerBytes = new byte[]{0};
        this.bondState = 0;
        this.alias = "";
        this.nameBytes = new byte[]{0};
        this.timestamp = 0L;
        this.updateMask = 0;
    }

    /**
     * Applies the same defaults, then goes through setDeviceId, so any id other than the empty
     * string leaves bit 2 set: "A1" gives updateMask 2, while "" leaves it 0.
     */
    public BleDeviceState(String deviceId) {
        this.deviceId = "";
        this.deviceName = "";
        this.addressKey = "";
        this.rssi = 0;
        this.scanInterval = 0;
        this.connected = false;
        this.paired = false;
        this.pairingState = 0;
        this.featureBytes = new byte[]{0};
        this.serviceBytes = new byte[]{0};
        this.manufacturerBytes = new byte[]{0};
        this.bondState = 0;
        this.alias = "";
        this.nameBytes = new byte[]{0};
        this.timestamp = 0L;
        this.updateMask = 0;
        setDeviceId(deviceId);
    }

    /**
     * Applies the same defaults, then copyFrom overwrites every field but updateMask, which stays
     * 0 because copyFrom assigns fields directly instead of calling the setters.
     */
    public BleDeviceState(BleDeviceState bleDeviceState) {
        this.deviceId = "";
        this.deviceName = "";
        this.addressKey = "";
        this.rssi = 0;
        this.scanInterval = 0;
        this.connected = false;
        this.paired = false;
        this.pairingState = 0;
        this.featureBytes = new byte[]{0};
        this.serviceBytes = new byte[]{0};
        this.manufacturerBytes = new byte[]{0};
        this.bondState = 0;
        this.alias = "";
        this.nameBytes = new byte[]{0};
        this.timestamp = 0L;
        this.updateMask = 0;
        copyFrom(bleDeviceState);
    }

    /**
     * Compared as signed bytes; only a real change is logged with the device id and marks bit 32.
     */
    public final void setSequenceNumber(byte sequenceNumber) {
        if (this.sequenceNumber != sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            BleHelpers.logAppend(new StringBuilder().append(this.deviceId).append(" "), this.sequenceNumber, "McfBaseDevice", "setSequenceNumber");
            markChanged(32);
        }
    }

    public final void setHandle(int handle) {
        if (this.handle != handle) {
            this.handle = handle;
            markChanged(4);
        }
    }

    public final void setConnInterval(int connInterval) {
        if (this.connInterval != connInterval) {
            this.connInterval = connInterval;
            markChanged(8);
        }
    }

    /**
     * Part of NetConnection; like the other setters it logs and marks its bit only when the
     * channel actually changes.
     */
    @Override
    public final void setChannelNumber(int channelNumber) {
        if (this.channelNumber != channelNumber) {
            this.channelNumber = channelNumber;
            BleHelpers.logAppend(new StringBuilder().append(this.deviceId).append(" "), this.channelNumber, "McfBaseDevice", "setChannelNumber");
            markChanged(1048576);
        }
    }

    public final void setConnectionType(int connectionType) {
        if (this.connectionType != connectionType) {
            this.connectionType = connectionType;
            BleHelpers.logAppend(new StringBuilder().append(this.deviceId).append(" "), this.connectionType, "McfBaseDevice", "setConnectionType");
            markChanged(524288);
        }
    }

    public final void setDataReceivedSequenceNumber(byte sequenceNumber) {
        if (this.dataReceivedSequenceNumber != sequenceNumber) {
            this.dataReceivedSequenceNumber = sequenceNumber;
            BleHelpers.logAppend(new StringBuilder().append(this.deviceId).append(" "), this.dataReceivedSequenceNumber, "McfBaseDevice", "setDataReceivedSequenceNumber");
            markChanged(2097152);
        }
    }

    public final void setHandoverState(int handoverState) {
        if (this.handoverState != handoverState) {
            this.handoverState = handoverState;
            BleHelpers.logAppend(new StringBuilder().append(this.deviceId).append(" "), this.handoverState, "McfBaseDevice", "setHandoverState");
            markChanged(8388608);
        }
    }

    /**
     * XOR with true negates isEmpty, so a null or empty list gives false and a list with one id
     * gives true.
     */
    public final boolean hasServiceIds() {
        ArrayList arrayList = this.serviceIds;
        if (arrayList == null) {
            return false;
        }
        return arrayList.isEmpty() ^ true;
    }

    /**
     * Builds one row of 26 columns in a fixed order, each followed by a tab, so the row ends with
     * a tab. Handle, connInterval and deviceClass print as unpadded hex (handle 255 gives ff), and
     * the byte arrays go through BinaryUtil hex and then a Logger formatter.
     */
    public final String toTabSeparated() {
        // text is assigned only after the whole row is built, so a NullPointerException at any
        // step returns the empty string instead of a partial row.
        String text = "";
        try {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(this.deviceId);
            sb2.append("\t");
            sb2.append(Integer.toHexString(this.handle));
            sb2.append("\t");
            sb2.append(Integer.toHexString(this.connInterval));
            sb2.append("\t");
            sb2.append(Logger.formatName(this.deviceName));
            sb2.append("\t");
            sb2.append(Logger.formatAddress(this.addressKey));
            sb2.append("\t");
            sb2.append(Logger.formatAddress(getDeviceAddress()));
            sb2.append("\t");
            sb2.append(this.rssi);
            sb2.append("\t");
            sb2.append(this.scanInterval);
            sb2.append("\t");
            sb2.append(BinaryUtil.byteToHex(this.sequenceNumber));
            sb2.append("\t");
            sb2.append(BinaryUtil.byteToHex(this.dataReceivedSequenceNumber));
            sb2.append("\t");
            sb2.append(this.connected);
            sb2.append("\t");
            sb2.append(this.paired);
            sb2.append("\t");
            DataBundle dataBundle = this.dataCache;
            sb2.append(dataBundle == null ? 0 : dataBundle.entries.size());
            sb2.append("\t");
            DataBundle dataBundle2 = this.scanRecord;
            sb2.append(dataBundle2 == null ? 0 : dataBundle2.entries.size());
            sb2.append("\t");
            sb2.append(this.alias);
            sb2.append("\t");
            sb2.append(this.deviceType);
            sb2.append("\t");
            sb2.append(Logger.formatHexBlock(BinaryUtil.bytesToHex(this.nameBytes)));
            sb2.append("\t");
            sb2.append(Logger.formatHexLine(BinaryUtil.bytesToHex(this.featureBytes)));
            sb2.append("\t");
            sb2.append(Logger.formatHexLine(BinaryUtil.bytesToHex(this.serviceBytes)));
            sb2.append("\t");
            sb2.append(Logger.formatHexBlock(BinaryUtil.bytesToHex(this.manufacturerBytes)));
            sb2.append("\t");
            sb2.append(Integer.toHexString(this.deviceClass));
            sb2.append("\t");
            sb2.append(this.connectionType);
            sb2.append("\t");
            sb2.append(this.channelNumber);
            sb2.append("\t");
            sb2.append(this.bondState);
            sb2.append("\t");
            // StringBuilder prints the list as [a, b], and a null list as the word null.
            sb2.append(this.serviceIds);
            sb2.append("\t");
            sb2.append(this.timestamp);
            sb2.append("\t");
            text = sb2.toString();
            return text;
        } catch (NullPointerException e) {
            Logger.error("McfBaseDevice", "toStringForValue", "NullPointerException : " + e.getMessage());
            return text;
        }
    }

    @Override
    public final int getChannelNumber() {
        return this.channelNumber;
    }

    @Override
    public final String getAddressKey() {
        return this.addressKey;
    }

    /**
     * Accumulates with OR, so repeated changes to one field keep a single bit while different
     * fields combine: 4 then 8 gives 12.
     */
    public final void markChanged(int flag) {
        this.updateMask = flag | this.updateMask;
    }

    /**
     * Null when no dataCache is set; otherwise whatever DataBundle.getJson returns for the key.
     */
    public final JSONObject getExtraJson(int key) {
        DataBundle dataBundle = this.dataCache;
        if (dataBundle == null) {
            return null;
        }
        return dataBundle.getJson(key);
    }

    /**
     * Returns the empty string, not null, when no BluetoothDevice is attached.
     */
    public final String getDeviceAddress() {
        BluetoothDevice bluetoothDevice = this.device;
        return bluetoothDevice == null ? "" : bluetoothDevice.getAddress();
    }

    /**
     * Null when charCache is unset or holds no entry at key; otherwise the entry's own array, not
     * a copy, so writing to it changes the cached entry.
     */
    public final byte[] getCharacteristicBytes(int key) {
        DataEntry dataEntry;
        DataBundle dataBundle = this.charCache;
        if (dataBundle == null || (dataEntry = (DataEntry) dataBundle.entries.get(key)) == null) {
            return null;
        }
        return dataEntry.data;
    }

    /**
     * True if any bit of flag is set: with updateMask 36 (32 | 4), flag 4 gives true, 8 gives
     * false and 12 gives true.
     */
    public final boolean hasChangeFlag(int flag) {
        return (this.updateMask & flag) != 0;
    }

    /**
     * Two null bundles match and a single null does not. Otherwise the sizes must agree and each
     * key of this bundle must map to equal bytes in the other; a key missing there yields null,
     * which never equals a non-null array, so {1:[0A]} against {2:[0A]} is false.
     */
    public final boolean isSameScanRecord(DataBundle dataBundle) {
        DataBundle dataBundle2 = this.scanRecord;
        if (dataBundle2 == null) {
            return dataBundle == null;
        }
        if (dataBundle != null && dataBundle2.entries.size() == dataBundle.entries.size()) {
            int i = 0;
            while (true) {
                SparseArray sparseArray = dataBundle2.entries;
                if (i >= sparseArray.size()) {
                    return true;
                }
                if (!Arrays.equals((byte[]) sparseArray.valueAt(i), (byte[]) dataBundle.entries.get(sparseArray.keyAt(i), null))) {
                    break;
                }
                i++;
            }
        }
        return false;
    }

    public final void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            markChanged(65536);
        }
    }

    /**
     * Unlike the other setters there is no equality check, so assigning the same bundle, or null,
     * still marks bit 131072.
     */
    public final void setDataCache(DataBundle dataBundle) {
        this.dataCache = dataBundle;
        markChanged(131072);
    }

    /**
     * Compares references, so a different BluetoothDevice object for the same address still counts
     * as a change; the bit is set before the field is assigned.
     */
    public final void setDevice(BluetoothDevice bluetoothDevice) {
        if (this.device != bluetoothDevice) {
            markChanged(1);
            this.device = bluetoothDevice;
        }
    }

    public final void setDeviceClass(int deviceClass) {
        if (this.deviceClass != deviceClass) {
            this.deviceClass = deviceClass;
            markChanged(16);
        }
    }

    /**
     * Calls equals on the current id, so that field must be non-null here; the no-argument and
     * String constructors start it as the empty string.
     */
    public final void setDeviceId(String deviceId) {
        if (!this.deviceId.equals(deviceId)) {
            this.deviceId = deviceId;
            markChanged(2);
        }
    }

    /**
     * Compares contents, so a new array holding the same bytes keeps the old array and marks
     * nothing; two nulls also count as equal.
     */
    public final void setFeatureBytes(byte[] featureBytes) {
        if (Arrays.equals(featureBytes, this.featureBytes)) {
            return;
        }
        this.featureBytes = featureBytes;
        markChanged(64);
    }

    public final void setMtu(int mtu) {
        if (this.mtu != mtu) {
            this.mtu = mtu;
            markChanged(4194304);
        }
    }

    public final void setRssi(int value) {
        if (this.rssi != value) {
            this.rssi = value;
            markChanged(32768);
        }
    }

    public final void setScanInterval(int interval) {
        if (this.scanInterval != interval) {
            this.scanInterval = interval;
            markChanged(2048);
        }
    }

    public final void setServiceBytes(byte[] serviceBytes) {
        if (Arrays.equals(serviceBytes, this.serviceBytes)) {
            return;
        }
        this.serviceBytes = serviceBytes;
        markChanged(128);
    }

    /**
     * Creates the list on first use, ignores an id already present and sets no bit in updateMask.
     */
    public final void addServiceId(int serviceId) {
        Integer valueOf;
        if (this.serviceIds == null) {
            this.serviceIds = new ArrayList(3);
        }
        ArrayList arrayList = this.serviceIds;
        valueOf = Integer.valueOf(serviceId);
        if (arrayList.contains(valueOf)) {
            return;
        }
        this.serviceIds.add(valueOf);
    }

    public final boolean matchesSequenceNumber(byte sequenceNumber) {
        return sequenceNumber == this.sequenceNumber;
    }

    /**
     * Shallow copy: arrays, bundles, the serviceIds list and the device reference end up shared
     * with the source. Every field but updateMask is assigned directly, bypassing the setters, so
     * no bits are set, and a summary line is then logged. A null source throws
     * NullPointerException at the first read.
     */
    public final void copyFrom(BleDeviceState bleDeviceState) {
        this.deviceId = bleDeviceState.deviceId;
        this.handle = bleDeviceState.handle;
        this.connInterval = bleDeviceState.connInterval;
        this.mtu = bleDeviceState.mtu;
        this.deviceClass = bleDeviceState.deviceClass;
        this.deviceName = bleDeviceState.deviceName;
        this.addressKey = bleDeviceState.addressKey;
        this.rssi = bleDeviceState.rssi;
        this.scanInterval = bleDeviceState.scanInterval;
        this.pairingState = bleDeviceState.pairingState;
        this.connected = bleDeviceState.connected;
        this.paired = bleDeviceState.paired;
        this.featureBytes = bleDeviceState.featureBytes;
        this.serviceBytes = bleDeviceState.serviceBytes;
        this.manufacturerBytes = bleDeviceState.manufacturerBytes;
        this.dataCache = bleDeviceState.dataCache;
        this.extraCache = bleDeviceState.extraCache;
        this.scanRecord = bleDeviceState.scanRecord;
        this.charCache = bleDeviceState.charCache;
        this.auxCache = bleDeviceState.auxCache;
        this.connectionType = bleDeviceState.connectionType;
        this.handoverConnType = bleDeviceState.handoverConnType;
        this.deviceType = bleDeviceState.deviceType;
        this.alias = bleDeviceState.alias;
        this.nameBytes = bleDeviceState.nameBytes;
        this.channelNumber = bleDeviceState.channelNumber;
        this.sequenceNumber = bleDeviceState.sequenceNumber;
        this.dataReceivedSequenceNumber = bleDeviceState.dataReceivedSequenceNumber;
        this.serviceIds = bleDeviceState.serviceIds;
        this.device = bleDeviceState.device;
        this.extraFlags = bleDeviceState.extraFlags;
        this.handoverState = bleDeviceState.handoverState;
        this.bondState = bleDeviceState.bondState;
        this.extraCounter = bleDeviceState.extraCounter;
        this.timestamp = bleDeviceState.timestamp;
        this.failureReason = bleDeviceState.failureReason;
        Logger.info("McfBaseDevice", "setObj", "DeviceId = " + this.deviceId + ", ConnTy = " + this.connectionType + ", HConnTy = " + this.handoverConnType + ", ChNum = " + this.channelNumber + ", SeqNum = " + ((int) this.sequenceNumber) + ", DataSeq = " + ((int) this.dataReceivedSequenceNumber) + ", HState = " + this.handoverState);
    }

    // Leaves every field at its Java default.
    public BleDeviceState(int marker) {}
}
