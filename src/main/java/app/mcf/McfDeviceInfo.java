/*
 * Describes one remote device with its contact and content details, and converts it to a
 * PersistableBundle for passing across processes. The Bluetooth address is the key field: toBundle
 * yields null without it, and equals and hashCode look only at that address. Two records with the
 * same address but different names or contents therefore count as the same device.
 */
package app.mcf;

import android.os.BaseBundle;
import android.os.PersistableBundle;

import java.util.Objects;

import org.json.JSONObject;

import app.debug.DebugFlags;
import logging.Logger;

public final class McfDeviceInfo {
    public String bluetoothAddress;
    public String bluetoothDeviceName;
    public String bleAddress;
    /**
     * Put under the isInContact key, and always written, so an unset value goes out as 0.
     */
    public int inContact;
    public String contactKey;
    public String contactName;
    public String deviceId;
    public int connectionType;
    /**
     * Sent as its JSON text under contentsString, not as a nested bundle.
     */
    public JSONObject contents;
    public String contentsBytes;
    /**
     * The parameterized constructor does not set infoType or additionalInfo; assign them directly
     * before toBundle if they should be sent.
     */
    public String infoType;
    public String additionalInfo;
    public String additionalAuthPayload;

    public McfDeviceInfo() {

    }

    public McfDeviceInfo(String bluetoothAddress, String bluetoothDeviceName, String bleAddress, int inContact,
            String contactKey, String contactName, String deviceId, int connectionType, JSONObject contents,
            String contentsBytes, String additionalAuthPayload) {
        this.bluetoothAddress = bluetoothAddress;
        this.bluetoothDeviceName = bluetoothDeviceName;
        this.bleAddress = bleAddress;
        this.inContact = inContact;
        this.contactKey = contactKey;
        this.contactName = contactName;
        this.deviceId = deviceId;
        this.connectionType = connectionType;
        this.contents = contents;
        this.contentsBytes = contentsBytes;
        this.additionalAuthPayload = additionalAuthPayload;
    }

    /**
     * Puts only non-null strings, so a receiver must treat a missing key as unset; the two int
     * fields are put unconditionally. The key names are fixed and must match the reader, for
     * example contentsBytes goes under contentsByte.
     */
    public PersistableBundle toBundle() {
        boolean isDebug = Logger.debuggable;

        PersistableBundle bundle = new PersistableBundle();
        if (bluetoothAddress != null) {
            ((BaseBundle)bundle).putString("bluetoothAddress", bluetoothAddress);
            if (bluetoothDeviceName != null) {
                ((BaseBundle)bundle).putString("bluetoothDeviceName", bluetoothDeviceName);
            }
            if (bleAddress != null) {
                ((BaseBundle)bundle).putString("bleAddress", bleAddress);
            }
            
            ((BaseBundle)bundle).putInt("isInContact", inContact);
            if (contactKey != null) {
                ((BaseBundle)bundle).putString("contactKey", contactKey);
            }
            if (contactName != null) {
                ((BaseBundle)bundle).putString("contactName", contactName);
            }
            if (deviceId != null) {
                ((BaseBundle)bundle).putString("deviceId", deviceId);
            }

            ((BaseBundle)bundle).putInt("connectionType", connectionType);
            if (infoType != null) {
                ((BaseBundle)bundle).putString("infoType", infoType);
            }
            if (additionalInfo != null) {
                ((BaseBundle)bundle).putString("additionalInfo", additionalInfo);
            }
            if (contents != null) {
                ((BaseBundle)bundle).putString("contentsString", contents.toString());
            }
            if (contentsBytes != null) {
                ((BaseBundle)bundle).putString("contentsByte", contentsBytes);
            }
            if (additionalAuthPayload != null) {
                ((BaseBundle)bundle).putString("additionalAuthPayload", additionalAuthPayload);
            }
        } else {
            // A missing address yields null rather than a partial bundle, so callers must check
            // the result.
            DebugFlags.log("McfDevice", "getBundle", "bluetooth address is null, return null");
            bundle = null;
        }

        return bundle;
    }

    @Override
    public boolean equals(Object other) {
        // Requiring the exact class rather than instanceof keeps equality symmetric, and hashCode
        // hashes the same single field, so equal objects hash alike.
        if (other != null && other.getClass() == McfDeviceInfo.class) {
            return bluetoothAddress.equals(((McfDeviceInfo)other).bluetoothAddress);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[] { bluetoothAddress });
    }

    @Override
    public String toString() {
        // Joins the fields with pipes, and null fields print as the text null, for example
        // name|null|address|type.
        return bluetoothDeviceName + '|' + deviceId + '|' + bluetoothAddress + '|' + connectionType;
    }
}
