package messaging;

import android.os.Bundle;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One messaging request as the client sent it: the service id, the peer's BT and LE addresses and
 * the JSON contents. Missing keys give 0 or null.
 */
public final class MessageData {
    public final int code;
    public final String deviceAddress;
    public final String deviceBleAddress;
    public final String contents;
    public JSONObject json;

    public MessageData(Bundle bundle) {
        this.code = bundle.getInt("serviceID", 0);
        this.deviceAddress = bundle.getString("deviceAddr", null);
        this.deviceBleAddress = bundle.getString("deviceBleAddr", null);
        this.contents = bundle.getString("contents", null);
        // json stays null when contents is missing, empty or not JSON.
        if (contents != null && contents.length() > 0) {
            try {
                json = new JSONObject(contents);
            } catch (JSONException e) {
                Logger.error("McfMessageData", "getKeyJsonContents", "JSONException " + e.getMessage());
            }
        }
    }

    @Override
    public final String toString() {
        return "{id=0x" + Integer.toHexString(code) + ", addr=" + Logger.maskAddress(deviceAddress)
                + ", le=" + Logger.maskAddress(deviceBleAddress) + ", json=" + Logger.maskJson(json) + "}";
    }
}
