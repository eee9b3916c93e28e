/*
 * Pairs a JSON object with a one-byte version and renders both for logging.
 */
package ble.device;

import app.util.BinaryUtil;

import org.json.JSONObject;

import logging.Logger;

public final class VersionedJson {
    public JSONObject json;
    public byte version;

    public VersionedJson(JSONObject json, byte version) {
        this.json = json;
        this.version = version;
    }

    /**
     * Gives "V:" plus the version through BinaryUtil.byteToHex, a comma, and Logger.formatJson of
     * the object; a null argument throws NullPointerException.
     */
    public static String describe(VersionedJson versionedJson) {
        return "V:" + BinaryUtil.byteToHex(versionedJson.version) + ", " + Logger.formatJson(versionedJson.json);
    }
}
