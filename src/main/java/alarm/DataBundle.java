/*
 * Holds sid-keyed records in a SparseArray, with kind deciding the record type. Kind 1 holds
 * DataEntry values, kind 5 holds raw byte arrays, kind 2 holds VersionedJson values, and
 * ConnectionController's kind 0 bundle holds CallbackEntry values. Constructors set the kind and a
 * log tag, and some of them seed one record. The JSON methods keep a version byte per sid: update
 * bumps it, remove clears the json but keeps the version, and toJsonBytes writes each present sid
 * into one JSON object keyed by keyFor plus the version. encodeEntries turns DataEntry or
 * byte-array records into one byte array per sid.
 */
package alarm;

import android.util.SparseArray;

import app.ble.BleHelpers;
import app.callback.LogMessageSupplier;
import app.util.BinaryUtil;
import bitmask.BitUtils;
import ble.device.AuthPayloadLogText;
import ble.device.DataEntry;
import ble.device.SidDataLogText;
import ble.device.StatusLogText;
import ble.device.ValueLogText;
import ble.device.VersionedJson;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataBundle {
    public final String tag;
    public final SparseArray entries;
    public final int kind;

    /**
     * The byte parameter is not read; only i picks the tag, and every branch starts empty.
     */
    public DataBundle(byte b, int i) {
        this.kind = i;
        switch (i) {
            case 3:
                this.entries = new SparseArray();
                this.tag = "AppExtraData";
                break;
            case 4:
                this.entries = new SparseArray();
                this.tag = "TargetNonce";
                break;
            case 5:
                this.entries = new SparseArray();
                this.tag = "UwbConfigData(GattParserUwb)";
                break;
            // Any kind other than 3, 4 or 5 gets the auth-data tag, including kind 1.
            default:
                this.entries = new SparseArray();
                this.tag = "AppAuthData(GattParserAuth)";
                break;
        }
    }

    /**
     * Kinds 2 and 3 get tags that name str. Any other kind, including the 0 that
     * ConnectionController passes, gets the callback-list tag.
     */
    public DataBundle(int i, String str) {
        this.kind = i;
        switch (i) {
            case 2:
                this.entries = new SparseArray();
                this.tag = BleHelpers.concat3("AppJsonData(", str, ")");
                break;
            case 3:
                this.entries = new SparseArray();
                this.tag = BleHelpers.concat3("AppExtraData(", str, ")");
                break;
            default:
                this.entries = new SparseArray();
                this.tag = BleHelpers.concat3("CallbackList(", str, ")");
                break;
        }
    }

    /**
     * Here i2 is the kind and i is a sid. Kind 4 starts empty, and any other kind seeds one
     * DataEntry(i, 1) under key i.
     */
    public DataBundle(int i, int i2) {
        this.kind = i2;
        switch (i2) {
            case 4:
                this.entries = new SparseArray();
                this.tag = "TargetNonce(Caster)";
                break;
            default:
                this.entries = new SparseArray();
                this.tag = "AppAuthData";
                Logger.debug("AppAuthData", "add", new StatusLogText(i, 1, 0));
                this.entries.put(i, new DataEntry(i, 1));
                break;
        }
    }

    public DataBundle(int sid, int aid, byte[] data, String prefix) {
        this.kind = 1;
        tag = BleHelpers.concat3("AppAuthData(", prefix, ")");
        entries = new SparseArray();
        AuthPayloadLogText authPayloadLogText = new AuthPayloadLogText(data, sid, aid);
        Logger.debug(tag, "add", authPayloadLogText);
        // The record is keyed by sid, so a later put for the same sid replaces it.
        entries.put(sid, new DataEntry(data, sid, aid));
    }

    public DataBundle(int sid, byte[] data, String prefix) {
        this.kind = 5;
        tag = BleHelpers.concat3("UwbConfigData(", prefix, ")");
        entries = new SparseArray();
        SidDataLogText sidLength = new SidDataLogText(data, sid, 1);
        Logger.debug(tag, "add", sidLength);
        // Kind 5 values are the raw arrays themselves, which encodeEntries and toString read back
        // as byte[].
        entries.put(sid, data);
    }

    public DataBundle(String str, int i, byte[] data) {
        this.kind = 2;
        tag = BleHelpers.concat3("AppJsonData(", str, ")");
        entries = new SparseArray();
        try {
            // The data are decoded as UTF-8. Malformed JSON is logged and leaves the bundle empty.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            putJson(i, json, (byte) -3);
        } catch (JSONException e) {
            Logger.error(tag, "add", "JSONException : " + e.getMessage());
        }
    }

    public DataBundle(int sid, String prefix, JSONObject json) {
        kind = 2;
        tag = BleHelpers.concat3("AppJsonData(", prefix, ")");
        entries = new SparseArray();
        putJson(sid, json, (byte) -3);
    }

    /**
     * An existing record is updated in place, keeping the same object, with both json and version
     * overwritten by b. The constructors pass -3.
     */
    public void putJson(int sid, JSONObject json, byte b) {
        VersionedJson entry = getEntry(sid);
        if (entry == null) {
            entry = new VersionedJson(json, b);
        } else {
            entry.json = json;
            entry.version = b;
        }
        ValueLogText valueLogText = new ValueLogText(sid, entry, 0);
        Logger.debug(tag, "add", valueLogText);
        entries.put(sid, entry);
    }

    // a null json removes the entry instead
    public void update(int sid, JSONObject json) {
        // A new record starts at version 1, and an existing one counts up and wraps. For example,
        // -3 (as set by putJson) becomes -2 and is reset to 1, 5 becomes 6, 127 overflows to -128,
        // and -4 becomes -3 and is reset to 1, so this path never keeps -3, -2 or -1.
        if (json != null) {
            VersionedJson entry = getEntry(sid);
            if (entry == null) {
                entry = new VersionedJson(json, (byte) 1);
            } else {
                entry.json = json;
                entry.version = (byte) (entry.version + 1);
                if (entry.version == -2 || entry.version == -1 || entry.version == -3) {
                    entry.version = (byte) 1;
                }
            }
            ValueLogText valueLogText = new ValueLogText(sid, entry, 2);
            Logger.debug(tag, "add", valueLogText);
            entries.put(sid, entry);
            return;
        }
        remove(sid);
    }

    public void remove(int sid) {
        // An unknown sid is a no-op.
        if (entries.indexOfKey(sid) < 0) {
            return;
        }
        VersionedJson entry = getEntry(sid);
        // A key that is present but holds a null value is dropped outright.
        if (entry == null) {
            Logger.debug(tag, "remove", new LogMessageSupplier(sid, 19));
            entries.remove(sid);
            return;
        }
        Logger.debug(tag, "remove", new ValueLogText(sid, entry, 1));
        // The record stays with its version. getJson now returns null for it, and a later update
        // continues counting from that version.
        entry.json = null;
    }

    public JSONObject getJson(int sid) {
        VersionedJson entry = getEntry(sid);
        return entry != null ? entry.json : null;
    }

    public byte[] toEncodedBytes(int bleDeviceIn) {
        // Starts from the bits BitUtils derives from bleDeviceIn, then adds every stored sid that
        // BitUtils accepts. A sid listed twice only overwrites the same JSON member.
        ArrayList bitList = BitUtils.toBitList(bleDeviceIn);
        for (int i = 0; i < entries.size(); i++) {
            int sid = entries.keyAt(i);
            if (BitUtils.isValidCode(sid)) {
                bitList.add(Integer.valueOf(sid));
            }
        }
        return toJsonBytes(bitList);
    }

    public ArrayList encodeEntries() {
        ArrayList streams;
        switch (this.kind) {
            // Each record becomes BitUtils.toByte(first), then the low eight bits of second as
            // written by write(int), then the data if there are any. An IOException is logged, and
            // whatever was written is still added.
            case 1:
                streams = new ArrayList(3);
                for (int i = 0; i < entries.size(); i++) {
                    DataEntry dataEntry = (DataEntry) entries.valueAt(i);
                    int first = dataEntry.first;
                    int second = dataEntry.second;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        stream.write(BitUtils.toByte(first));
                        stream.write(second);
                        byte[] d = dataEntry.data;
                        if (d != null) {
                            stream.write(d);
                        }
                    } catch (IOException e) {
                        Logger.error(tag, "getEncodedBytes", "IOException : " + e);
                    }
                    streams.add(stream.toByteArray());
                }
                return streams;
            default:
                // Every other kind casts its values to byte[], giving toByte(sid) followed by the
                // data; kind 5 bundles fit this form.
                streams = new ArrayList(3);
                for (int i = 0; i < entries.size(); i++) {
                    int sid = entries.keyAt(i);
                    byte[] d = (byte[]) entries.valueAt(i);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        stream.write(BitUtils.toByte(sid));
                        if (d != null) {
                            stream.write(d);
                        }
                    } catch (IOException e) {
                        Logger.error(tag, "getEncodedStream", "IOException : " + e);
                    }
                    byte[] bytesList = stream.toByteArray();
                    streams.add(bytesList);
                }
                return streams;
        }
    }

    // one JSON member per listed sid that has data; the key carries the version byte except for sid 1 and 65536
    public byte[] toJsonBytes(ArrayList bitList) {
        // Sids with no json, including ones cleared by remove, are skipped. A JSONException makes
        // the whole result null.
        try {
            JSONObject mJSONObject = new JSONObject();
            Iterator it = bitList.iterator();
            while (it.hasNext()) {
                int sid = (Integer) it.next();
                JSONObject bundle = getJson(sid);
                if (bundle != null) {
                    String str;
                    // Example: a sid other than 1 or 65536 with version 2 gets keyFor(sid)
                    // followed by BinaryUtil.byteToHex of 2.
                    if (sid == 1 || sid == 65536) {
                        str = keyFor(sid);
                    } else {
                        StringBuilder voStr = new StringBuilder();
                        voStr.append(keyFor(sid));
                        VersionedJson entry = getEntry(sid);
                        byte vo = entry != null ? entry.version : (byte) -1;
                        voStr.append(BinaryUtil.byteToHex(vo));
                        str = voStr.toString();
                    }
                    mJSONObject.put(str, bundle);
                }
            }
            return mJSONObject.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.error(tag, "getBytes", "JSONException : " + e.getMessage());
            return null;
        }
    }

    public VersionedJson getEntry(int sid) {
        return (VersionedJson) entries.get(sid);
    }

    public static String keyFor(int sid) {
        // Sids 1 and 65536 go through BitUtils.normalize. All other sids are narrowed with
        // BitUtils.toByte and written as hex.
        return (sid == 1 || sid == 65536) ?
                ("s" + BitUtils.normalize(sid)) :
                ("s".concat(BinaryUtil.byteToHex(BitUtils.toByte(sid))));
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                // When not debuggable, the data are shown by length only instead of being dumped.
                StringBuilder stringBuilder = new StringBuilder(64);
                for (int i = 0; i < entries.size(); i++) {
                    DataEntry dataEntry = (DataEntry) entries.valueAt(i);
                    stringBuilder.append("id:0x");
                    BleHelpers.appendHexAndText(dataEntry.first, stringBuilder, ", type:");
                    stringBuilder.append(dataEntry.second);
                    byte[] d = dataEntry.data;
                    if (d != null) {
                        stringBuilder.append(", ");
                        if (Logger.debuggable) {
                            stringBuilder.append(BinaryUtil.bytesToHexDump(d));
                        } else {
                            stringBuilder.append(", len:");
                            stringBuilder.append(d.length);
                        }
                        stringBuilder.append(" ");
                    }
                }
                return stringBuilder.toString();
            case 5:
                StringBuilder stringBuilder2 = new StringBuilder(32);
                for (int i = 0; i < entries.size(); i++) {
                    int sid = entries.keyAt(i);
                    stringBuilder2.append("ID:0x");
                    stringBuilder2.append(Integer.toHexString(sid));
                    if (Logger.debuggable) {
                        stringBuilder2.append(BinaryUtil.bytesToHexDump((byte[]) entries.valueAt(i)));
                    } else {
                        stringBuilder2.append(", CONFIG LEN:");
                        stringBuilder2.append(((byte[]) entries.valueAt(i)).length);
                    }
                }
                return stringBuilder2.toString();
            default:
                // Kinds other than 1 and 5 fall back to Object.toString.
                return super.toString();
        }
    }
}
