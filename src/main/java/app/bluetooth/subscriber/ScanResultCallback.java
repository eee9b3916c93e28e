/*
 * Receives BLE scan results and failures for one of three kinds of target, chosen by kind. Kind 0
 * fans each result out to every registered entry that has a matching filter. Kind 1 forwards to a
 * single entry. Any other kind parses the manufacturer-specific data into the starter's reused
 * ParserState, then forwards the result to the starter's listener only when its matcher and
 * requested flags accept it. Failures reach the same entries as results for kinds 0 and 1; any
 * other kind defers to ScanCallback.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.RemoteException;

import alarm.DataBundle;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.FilteredScanManager;
import app.ble2.ParserState;
import app.ble3.IBleScanCallback;
import app.scan.ManufacturerScanStarter;
import app.scan.ScanResultMatcher;
import app.util.BinaryUtil;
import bitmask.BitUtils;
import filter.ScanFilterWrapper;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scan callback shared by several scan clients; {@code kind} selects whether results are forwarded
 * to all registered entries, to a single entry, or parsed as manufacturer advertising data.
 */

public final class ScanResultCallback extends ScanCallback {
    /**
     * Set at construction; it decides both how target is cast and which branch runs in each
     * callback.
     */
    public final int kind;
    public final Object target;
    public ScanResultCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * Forwards the result to the registered entries whose filters match it, or parses the
     * manufacturer specific data and forwards the result if it passes the filters.
     * @param callbackType identifies an enumerated method of scanning being performed
     * @param result an entity holding the Bluetooth LE scan details of a device record
     */
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        switch (kind) {
            case 0: {
                // Here target is a ScanController whose own target is the FilteredScanManager
                // holding the entries.
                FilteredScanManager aggregator = (FilteredScanManager) ((ScanController) target).target;
                for (int entry = 0; entry < aggregator.size(); entry++) {
                    BaScanEntry receiver = (BaScanEntry) aggregator.getEntryAt(entry);
                    if (receiver == null) continue;
                    // When ignoreFilters is true the regular filters are used; otherwise the
                    // screen-off filters are used.
                    boolean valid = aggregator.ignoreFilters;
                    String logTag = receiver.tag;
                    // The first matching filter forwards the result and breaks out of the loop, so
                    // an entry receives one copy even when several of its filters match.
                    for (ScanFilterWrapper filterItem : (ArrayList<ScanFilterWrapper>) (valid ? receiver.filters : receiver.screenOffFilters)) {
                        if (filterItem.scanFilter.matches(result)) {
                            // A RemoteException is logged per entry and not rethrown, so the
                            // remaining entries still receive the result.
                            try {
                                if (Logger.logEnabled) {
                                    Logger.trace(logTag, "onScanResult", () -> "onScanResult result : " + result.getDevice() + ", valid : " + valid);
                                }
                                ((IBleScanCallback) receiver.target).onScanResult(result);
                            } catch (RemoteException ex) {
                                Logger.error(logTag, "onScanResult", "RemoteException : " + ex);
                            }
                            break;
                        }
                    }
                }
                return;
            }
            case 1: {
                BaScanEntry bleScanEntry = (BaScanEntry) target;
                String logTag = bleScanEntry.tag;
                // A null result is dropped before the trace or the forwarding.
                if (result == null) return;
                try {
                    if (Logger.logEnabled) {
                        Logger.trace(logTag, "onScanResult", () -> "onScanResult result : " + result);
                    }
                    ((IBleScanCallback) bleScanEntry.target).onScanResult(result);
                } catch (RemoteException ex) {
                    Logger.error(logTag, "onScanResult", "RemoteException : " + ex);
                }
                return;
            }
            default: {
                ManufacturerScanStarter starter = (ManufacturerScanStarter) target;
                // Only the manufacturer data stored under id 117 is parsed. A missing scan record
                // or missing data returns before parsing, and nothing is forwarded.
                final int MANUFACTURER_ID = 117;
                final ScanRecord scanRecord = result.getScanRecord();
                final String logTag = (String) starter.tag;
                if (scanRecord == null) {
                    Logger.error(logTag, "onPacketReceived", "empty record");
                    return;
                }
                final byte[] mfg = scanRecord.getManufacturerSpecificData(MANUFACTURER_ID);
                if (mfg == null) {
                    Logger.error(logTag, "onPacketReceived", "empty mfg");
                    return;
                }
                final ParserState parseData;
                // The starter's ParserState is reused for every packet. Its presence flags and
                // codecs are reset first so that fields from an earlier packet are not reported as
                // present in this one.
                parseData = starter.parserState;
                parseData.hasFlag = false;
                parseData.useExtended = false;
                parseData.statusByte = 0;
                parseData.enabled = false;

                if (parseData.primaryCodec != null) parseData.primaryCodec = null;
                if (parseData.secondaryCodec != null) parseData.secondaryCodec = null;
                parseData.active = false;

                // Parsing needs byte 1 to equal 20; arrays too short to have byte 1 read as 0.
                // Otherwise the error is logged and the filter below still runs on the reset
                // state.
                if ((1 >= mfg.length ? (byte) 0 : mfg[1]) == 20) {
                    int counter = 0;
                    // When bytes 2 and 3 are both zero the counter stays 0. Otherwise each byte is
                    // XORed with the checksum of bytes 4 onward; for example 0x12, 0x34 with
                    // checksum 0x01 gives counter 0x1335.
                    if (mfg.length > 3 && (mfg[2] != 0x00 || mfg[3] != 0x00)) {
                        // The counter field is XOR-masked with the checksum of all bytes after it
                        byte checksum = 0;
                        for (int index = 4; index < mfg.length; index++) {
                            checksum ^= mfg[index];
                        }
                        counter = ((mfg[2] ^ checksum) & 0xff) << 8 | (mfg[3] ^ checksum) & 0xff;
                    }
                    parseData.counter = counter;
                    // Fields start at offset 4. A header byte of 0 marks an extended field, a zero
                    // high nibble marks a single-length field, and any other value marks a 4-bit
                    // field.
                    int position = 4;
                    while (position < mfg.length) {
                        int next = position + 1;
                        int len = position >= mfg.length ? 0 : mfg[position];
                        if (len == 0) { // Extended Length Data Field ("F")
                            if (mfg.length > position + 2) {
                                int realLen = mfg[next];
                                byte bits = (byte) (realLen & 0xf0);
                                byte type;
                                if (bits == 0) {
                                    type = mfg[position + 2];
                                } else {
                                    type = (byte) (realLen & 0x0f);
                                    realLen = bits >> 4 & 0x0F;
                                }
                                // An extended header whose type is 5 to 7 with an acceptable
                                // length only moves position one byte, so the next byte is read as
                                // a header. Any other extended header ends parsing.
                                if (type >= 5 && type <= 7 && (bits != 0 && realLen > 0 || realLen > 1)) {
                                    position = next;
                                    continue;
                                }
                            }
                            if (Logger.logEnabled) {
                                final int at = next;
                                Logger.trace("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser",
                                        () -> "Invalid extended length at " + at);
                            }
                            break;
                        }
                        byte bits = (byte) (len & 0xf0);
                        byte type;
                        if (bits == 0) { // Single Length Data Field ("S")
                            // In a single-length field, len counts the type byte plus the data.
                            // Values of 1 or less, or fields running past the array, stop parsing.
                            if (len <= 1 || next + len > mfg.length) {
                                Logger.warn("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser", "Invalid length(" + len + ") at " + next);
                                break;
                            }
                            type = next >= mfg.length ? 0 : mfg[next];
                            next = position + 2;
                        } else { // Short Length Data Field ("4bit")
                            // The high nibble is the data length and the low nibble the type; for
                            // example 0x17 gives one data byte of type 7.
                            int realLen = bits >> 4 & 0x0F;
                            if (realLen == 0 || next + realLen > mfg.length) {
                                Logger.warn("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser", "Invalid 4bit length(" + realLen + ") at " + next);
                                break;
                            }
                            type = (byte) (len & 0x0f);
                            len = realLen;
                        }

                        // A field with the expected length exits the block through break fields. A
                        // wrong length or an unknown type falls out of the switch to the warning,
                        // and that field is skipped while parsing continues.
                        fields: {
                            switch (type) {
                                case 1:
                                    if (len == 5) {
                                        // The four data bytes are combined big-endian, the first
                                        // byte becoming the top byte.
                                        parseData.messageType = (mfg[next + 3] & 0XFF) |
                                                (mfg[next + 2] & 0XFF) << 8 |
                                                (mfg[next + 1] & 0XFF) << 16 |
                                                (mfg[next] & 0XFF) << 24;
                                        parseData.hasFlag = true;
                                        break fields;
                                    }
                                    break;
                                case 2:
                                    if (len == 4) {
                                        parseData.shortBuffer[0] = mfg[next];
                                        parseData.shortBuffer[1] = mfg[next + 1];
                                        parseData.shortBuffer[2] = mfg[next + 2];
                                        parseData.useExtended = true;
                                        break fields;
                                    }
                                    break;
                                case 3:
                                    if (len == 7) {
                                        parseData.longBuffer[0] = mfg[next];
                                        parseData.longBuffer[1] = mfg[next + 1];
                                        parseData.longBuffer[2] = mfg[next + 2];
                                        parseData.longBuffer[3] = mfg[next + 3];
                                        parseData.longBuffer[4] = mfg[next + 4];
                                        parseData.longBuffer[5] = mfg[next + 5];
                                        parseData.enabled = true;
                                        break fields;
                                    }
                                    break;
                                case 4:
                                    if (len == 2) {
                                        parseData.statusByte = mfg[next];
                                        break fields;
                                    }
                                    break;
                                // Type 5 has no length check. The first data byte is the id and
                                // the remaining len - 1 bytes are the value, stored under
                                // BitUtils.toBitmask of the id. The codec is created on first use.
                                case 5: {
                                    if (parseData.primaryCodec == null) parseData.primaryCodec = new DataBundle((byte) 0, 3);
                                    DataBundle codec = parseData.primaryCodec;
                                    byte id = mfg[next];
                                    byte[] value = Arrays.copyOfRange(mfg, next + 1, next + len);
                                    codec.entries.put(BitUtils.toBitmask(id), value);
                                    break fields;
                                }
                                case 6:
                                    // A length of 7 means an id byte followed by a 6-byte value.
                                    if (len == 7) {
                                        if (parseData.secondaryCodec == null) parseData.secondaryCodec = new DataBundle((byte) 0, 4);
                                        DataBundle codec = parseData.secondaryCodec;
                                        byte id = mfg[next];
                                        byte[] value = Arrays.copyOfRange(mfg, next + 1, next + len);
                                        codec.entries.put(BitUtils.toBitmask(id), value);
                                        break fields;
                                    }
                                    break;
                                case 7:
                                    if (len == 1) {
                                        parseData.modeByte = mfg[next];
                                        parseData.active = true;
                                        break fields;
                                    }
                                    break;
                                default:
                                    if (Logger.logEnabled) {
                                        Logger.trace("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser",
                                                () -> "Undefined type " + type);
                                    }
                                    break;
                            }
                            Logger.warn("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser", "Invalid length " + len + " of type " + (int) type);
                        }

                        // A single-length field skips its header, type and data. For example, len
                        // 5 at position 4 gives next 6 and a new position of 10. A 4-bit field
                        // skips its header and realLen bytes, so 0x17 at position 10 moves to 12.
                        if (bits == 0) {
                            position = len - 1 + next;
                            continue;
                        }
                        position = next + len;
                    }
                } else {
                    Logger.error("McfBleAdvertiseDataParser", "McfBleAdvertiseDataParser", "Not supported service");
                }

                ScanResultMatcher filter = starter.filter;
                // A null matcher accepts every packet.
                if (filter == null || filter.matches(result, parseData)) {
                    // The result is forwarded only when requestedFlags shares a bit with the
                    // parsed message type. With requested flags 0x3, type 0x2 passes, while type
                    // 0x4, or a packet without a type field, is only traced.
                    final var filterValue = parseData.hasFlag ? parseData.messageType : 0;
                    final var filterStep = starter.requestedFlags;
                    if (filterStep != 0 && (filterStep & filterValue) != 0) {
                        if (Logger.logEnabled) {
                            // This comparison and the update of lastStatus and manufacturerData
                            // happen only while logging is on. They limit the hex trace to packets
                            // whose status or selected buffer changed.
                            boolean dataChanged = starter.manufacturerData == null ||
                                    starter.lastStatus != parseData.statusByte ||
                                    !Arrays.equals(starter.manufacturerData, parseData.selectBuffer());
                            if (dataChanged) {
                                starter.lastStatus = parseData.statusByte;
                                starter.manufacturerData = parseData.selectBuffer();
                            }
                            if (dataChanged) {
                                Logger.trace(logTag, "onPacketReceived", () -> "-scan result (mfg) : " + BinaryUtil.bytesToHex(mfg));
                            }
                        }
                        // The listener receives the shared ParserState itself, which the next
                        // packet resets and refills.
                        starter.listener.onScanResult(result, parseData);
                    } else if (Logger.logEnabled) {
                        Logger.trace(logTag, "onPacketReceived", () ->
                                "Packet (Flag: " + filterValue + " ReqFlag: " + filterStep + ")");
                    }
                }
                return;
            }
        }
    }

    /**
     * @param errorCode the internal scan module error
     */
    @Override
    public void onScanFailed(final int errorCode) {
        // Failures go to the same entries as results: every non-null entry for kind 0 and the
        // single entry for kind 1.
        switch (kind) {
            case 0:
                FilteredScanManager callbackManager = (FilteredScanManager) ((ScanController) target).target;
                int i = 0;
                // The index is advanced inside the call, so a null entry is skipped without extra
                // bookkeeping.
                while (i < callbackManager.size()) {
                    BaScanEntry receiver = (BaScanEntry) callbackManager.getEntryAt(i++);
                    if (receiver != null) receiver.notifyScanFailed(errorCode);
                }
                return;
            case 1:
                ((BaScanEntry) target).notifyScanFailed(errorCode);
                return;
            default:
                super.onScanFailed(errorCode);
        }
    }
}
