/*
 * Decodes BLE characteristic payloads into public fields. A frame from the read characteristic
 * goes through parseDataExchange, one from the write characteristic through parseHandover, and any
 * other UUID is only logged. parseDataExchange checks a 2-byte total length and reads a type byte,
 * a 4-byte handle and a 3-byte mode, then branches on the type; type 2 holds a nested handover
 * frame. parseAdditionalInfo separately walks type-length-value records and fills the name, the
 * hex list, the signal, raw byte fields and three DataBundle maps that are created on first use.
 * Fields that a frame does not touch keep their defaults.
 */
package app.ble2;

import app.ble.SubscriberActionConsumer;

import app.util.BinaryUtil;

import alarm.DataBundle;

import bitmask.BitUtils;

import ble.device.AuthPayloadLogText;
import ble.device.DataEntry;
import ble.device.SidDataLogText;
import ble.device.StatusLogText;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public final class McfBleDataParser {
    /**
     * A rejected frame leaves this 0, the same value a real type-0 frame sets, but only type 0
     * makes payload non-null.
     */
    public int messageType;
    public byte[] payload;
    public byte[] handle;
    public byte[] mode;
    public boolean flagBool;
    public byte[] extraPayload;
    public byte stateByte;
    public byte reservedByte;
    public byte statusCode;
    public byte[] gBytes;
    public byte[] hBytes;
    public byte[] iBytes;
    public byte[] jBytes;
    public byte[] extraBytes;
    public byte[] extraData;
    public String name;
    public String hexList;
    public int signal;
    public DataBundle gattJson;
    public DataBundle sensorRecords;
    public DataBundle sensorInfo;
    public byte[] handoverData;
    public byte handoverFlags;

    /**
     * The UUID must match one of the two characteristics exactly, and it must not be null, because
     * equals is called on it.
     */
    public McfBleDataParser(UUID paramUUID, byte[] paramArrayOfByte) {
        if (paramUUID.equals(BlePacketBuilder.READ_UUID)) {
            parseDataExchange(paramArrayOfByte);
        } else if (paramUUID.equals(BlePacketBuilder.WRITE_UUID)) {
            parseHandover(paramArrayOfByte);
        } else {
            Logger.e("McfBleDataParser", "McfBleDataParser", "Unknown UUID = " + paramUUID.toString());
        }
    }

    public McfBleDataParser(byte[] paramArrayOfByte) {
        parseDataExchange(paramArrayOfByte);
    }

    /**
     * Each record is a 2-byte length s that counts the whole record, then one type byte, then s-3
     * value bytes. The cursor advances by s while at least four bytes remain. paramInt is used
     * only by type 6.
     */
    public final void parseAdditionalInfo(int paramInt, byte[] paramArrayOfByte) {
        int newI = 0;
        short s;
        do {
            // For example, with 10 bytes, a record at offset 7 is not read, because 7+3 >= 10.
            if (newI + 3 >= paramArrayOfByte.length) {
                return;
            }
            s = BinaryUtil.bytesToShort(Arrays.copyOfRange(paramArrayOfByte, newI, newI + 2));
            byte type = paramArrayOfByte[(newI + 2)];
            // A length below 3 cannot cover its own header and would stall the cursor or move it
            // back, so the walk stops and logs the length.
            if (s < 3) {
                break;
            }

            // If s runs past the end of the array, copyOfRange pads the value with zeros, and the
            // next bounds check then ends the walk.
            byte[] range = Arrays.copyOfRange(paramArrayOfByte, newI + 3, newI + s);
            switch (type) {
                default: {
                    String message = "unknown type(" + (int) type + ")";
                    Logger.e("McfBleDataParser", "parseAdditionalInfo", message);
                    break;
                }
                case 1:
                    this.name = new String(range, StandardCharsets.UTF_8);
                    break;
                case 3:
                    this.extraBytes = range;
                    break;
                case 2: {
                    // Hex digits of each byte, separated by ':'
                    char[] buffer1 = new char[range.length * 3];
                    // range1 is the write cursor. Each byte takes two digits, plus a ':' after
                    // every byte but the last, so n bytes fill 3n-1 chars; e.g. {0x12, 0x34} gives
                    // "12:34", and an empty value gives "".
                    int range1 = 0;
                    for (int i = 0; i < range.length; i++) {
                        byte range2 = range[i];
                        int j = range2 & 0xFF;
                        int k = range1 + 2;
                        char[] range3 = buffer1;
                        char[] values = BinaryUtil.hexChars;


                        char value = values[(j >>> 4)];
                        range3[range1] = value;
                        buffer1[(range1 + 1)] = values[(range2 & 0xF)];

                        if (i < range.length - 1) {
                            range1 = k + 1;
                            buffer1[k] = ':';
                        } else {
                            range1 = k;
                        }
                    }

                    int sum = range1;
                    this.hexList = String.valueOf(buffer1, 0, sum);
                    break;
                }
                case 4:
                    this.extraData = range;
                    break;
                case 5:
                    if (range.length > 0) {
                        // The byte is sign-extended, so 0xC4 is stored as -60. An empty value
                        // keeps the earlier signal.
                        this.signal = range[0];
                    }
                    break;
                case 9:
                    this.iBytes = range;
                    break;
                case 7: {
                    // Records are keyed by sid. A 2-byte value stores only the status byte b; a
                    // longer value also keeps the bytes after the first two. A later record with
                    // the same sid replaces the earlier one.
                    if (this.sensorRecords == null)
                        this.sensorRecords = new DataBundle((byte) 0, 1);
                    DataBundle localMapData = this.sensorRecords;
                    localMapData.getClass();

                    int length = range.length;
                    if (length < 2) break;
                    int sid = BitUtils.toBitmask(range[0]);
                    byte b = range[1];

                    SparseArray map = localMapData.entries;
                    String logTag = localMapData.tag;
                    if (length == 2) {
                        StatusLogText text = new StatusLogText(sid, b, 0);
                        Logger.c(logTag, "add", text);
                        DataEntry entry = new DataEntry(sid, b);
                        map.put(sid, entry);
                        break;
                    }

                    byte[] range2 = Arrays.copyOfRange(range, 2, length);
                    AuthPayloadLogText text = new AuthPayloadLogText(range2, sid, b);
                    Logger.c(logTag, "add", text);
                    DataEntry entry = new DataEntry(range2, sid, b);
                    map.put(sid, entry);
                    break;
                }
                case 6: {
                    // The value is parsed as UTF-8 JSON, and each key is passed, together with
                    // paramInt, to a consumer bound to the bundle. Malformed JSON is logged, and
                    // the walk goes on to the next record.
                    DataBundle localMapData = this.gattJson;
                    if (gattJson == null) {
                        localMapData = new DataBundle(2, "GattParserJson");
                        gattJson = localMapData;
                    }
                    localMapData.getClass();

                    if (range != null) {
                        try {
                            String string = new String(range, StandardCharsets.UTF_8);
                            JSONObject jsonObj = new JSONObject(string);
                            Iterator<String> keysItr = jsonObj.keys();
                            Consumer<String> consumer = new SubscriberActionConsumer(localMapData, paramInt, jsonObj, 1);
                            keysItr.forEachRemaining(consumer);
                        } catch (JSONException e) {
                            String tmp = "JSONException : " + e.getMessage();
                            Logger.e(localMapData.tag, "addCombined", tmp);
                            break;
                        }
                    } else
                        for (Integer sid : (ArrayList<Integer>) BitUtils.toBitList(paramInt)) {
                            localMapData.remove(sid);
                        }
                    break;
                }
                case 10:
                    this.jBytes = range;
                    break;
                case 8: {
                    // The empty check runs before the bundle is created. The first byte selects
                    // the sid, and a 1-byte value stores an empty array.
                    if (range.length < 1) break;
                    DataBundle infoMap = this.sensorInfo;
                    if(sensorInfo == null){
                        infoMap = new DataBundle((byte) 0, 5);
                        sensorInfo = infoMap;
                    }
                    infoMap.getClass();

                    int sid = BitUtils.toBitmask(range[0]);
                    byte[] range2 = Arrays.copyOfRange(range, 1, range.length);
                    SidDataLogText text = new SidDataLogText(range2, sid, 1);
                    Logger.c(infoMap.tag, "add", text);
                    infoMap.entries.put(sid, range2);
                    break;
                }
            }
            newI += s;
        } while (true);
        Logger.t("McfBleDataParser", "parseAdditionalInfo", "Invalid length = " + s);
    }

    /**
     * Frames shorter than 11 bytes, or whose length field differs from the array length, are
     * logged and change no field.
     */
    public final void parseDataExchange(byte[] paramArrayOfByte) {
        if (paramArrayOfByte.length < 11) {
            Logger.e("McfBleDataParser", "parseDataExchange", "(DATA EXCHANGE) Not sufficient length = " + paramArrayOfByte.length);
            return;
        }
        if (BinaryUtil.bytesToShort(Arrays.copyOfRange(paramArrayOfByte, 0, 2)) != paramArrayOfByte.length) {
            Logger.e("McfBleDataParser", "parseDataExchange", "(DATA EXCHANGE) data length not matched");
            return;
        }
        this.messageType = (paramArrayOfByte[2] & 0xFF);
        this.handle = Arrays.copyOfRange(paramArrayOfByte, 3, 7);
        this.mode = Arrays.copyOfRange(paramArrayOfByte, 7, 10);
        // Types 1, 4 and 7 share one shape: byte 10 is a flag where only 0x01 counts as true, and
        // the rest goes to extraPayload, gBytes or hBytes. Unlisted types set only the type,
        // handle and mode.
        switch (this.messageType) {
            case 1:
                this.flagBool = (paramArrayOfByte[10] == 0x01);
                this.extraPayload = Arrays.copyOfRange(paramArrayOfByte, 11, paramArrayOfByte.length);
                break;
            case 0:
                this.payload = Arrays.copyOfRange(paramArrayOfByte, 10, paramArrayOfByte.length);
                break;
            case 2:
                // The nested frame needs 11 bytes of its own, so the outer frame must have at
                // least 21.
                parseHandover(Arrays.copyOfRange(paramArrayOfByte, 10, paramArrayOfByte.length));
                break;
            case 3:
                this.handoverFlags = paramArrayOfByte[10];
                this.handoverData = Arrays.copyOfRange(paramArrayOfByte, 11, paramArrayOfByte.length);
                break;
            case 4:
                this.flagBool = (paramArrayOfByte[10] == 0x01);
                this.gBytes = Arrays.copyOfRange(paramArrayOfByte, 11, paramArrayOfByte.length);
                break;
            case 6:
            case 5:
                // An 11-byte frame of type 5 or 6 is logged, and neither statusCode nor stateByte
                // is set.
                if (paramArrayOfByte.length < 12) {
                    Logger.e("McfBleDataParser", "parseDataExchange", "(DATA EXCHANGE) Not sufficient length = " + paramArrayOfByte.length);
                    break;
                }
                this.statusCode = paramArrayOfByte[10];
                this.stateByte = paramArrayOfByte[11];
                break;
            case 7:
                this.flagBool = (paramArrayOfByte[10] == 0x01);
                this.hBytes = Arrays.copyOfRange(paramArrayOfByte, 11, paramArrayOfByte.length);
                break;
        }
    }

    /**
     * Byte 0 holds the flags and byte 1 holds the unsigned length of the rest, e.g. 11 for a
     * 13-byte array. On a mismatch the error is logged, but handoverFlags is already set.
     */
    public final void parseHandover(byte[] paramArrayOfByte) {
        if (paramArrayOfByte.length < 11) {
            Logger.e("McfBleDataParser", "parseHandover", "(DATA_EXCHANGE_UUID) Not sufficient length = " + paramArrayOfByte.length);
            return;
        }

        this.handoverFlags = paramArrayOfByte[0];
        int i = paramArrayOfByte[1] & 0xFF;
        if (i != paramArrayOfByte.length - 2) {
            Logger.e("McfBleDataParser", "parseHandover", "(HANDOVER_UUID) paramLen = " + i + " not matched");
            return;
        }
        this.handoverData = Arrays.copyOfRange(paramArrayOfByte, 2, paramArrayOfByte.length);
    }
}
