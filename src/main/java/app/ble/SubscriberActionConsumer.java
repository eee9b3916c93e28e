/*
 * A Consumer whose behaviour is chosen by action. Action 0 unregisters a discovery callback from a
 * SubscriberManager and logs stopScan. Action 1 parses an encoded key into a DataBundle JSON
 * entry. Any other action forwards a discovery callback to the payload consumer only when the
 * FilteredScanManager ignores filters or the callback allows screen-off scanning. owner and
 * payload are cast per action, so the constructor arguments must match the action.
 */
package app.ble;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import alarm.DataBundle;
import app.ble.callbacks.DiscoveryCallback;
import app.ble.callbacks.FilteredScanManager;
import app.ble.callbacks.ScanCallbackManager;
import app.callback.LogMessageSupplier;
import bitmask.BitUtils;
import logging.Logger;

public final class SubscriberActionConsumer implements Consumer {
    public final int action;
    public final Object owner;
    public final Object payload;
    public final int bleSid;

    /**
     * This constructor always sets action 0; the message is used as the log prefix.
     */
    public SubscriberActionConsumer(SubscriberManager owner, String message, int bleSid) {
        this.action = 0;
        this.owner = owner;
        this.payload = message;
        this.bleSid = bleSid;
    }

    public SubscriberActionConsumer(Object owner, int bleSid, Object payload, int action) {
        this.action = action;
        this.owner = owner;
        this.bleSid = bleSid;
        this.payload = payload;
    }

    @Override
    public final void accept(Object event) {
        switch (action) {
            case 0:

                var advertiseManager = (SubscriberManager) owner;
                // Pending messages are cleared only when the unregister call reports that the
                // callback was removed.
                if (advertiseManager.dataSender.unregister((DiscoveryCallback) event)) {
                    advertiseManager.clearPendingMessages();
                }

                Logger.info("SubscriberManager", "stopScan",
                        (String) payload + "bleSID = 0x" + Integer.toHexString(bleSid));

                break;
            case 1:

                var dataBundle = (DataBundle) owner;
                var extra = (JSONObject) payload;

                String fullKey = (String) event;
                int keyLength = fullKey.length();

                // Accepted key forms are "sN" (one decimal digit), "sXX" (a hex byte turned into a
                // bitmask) and "sXXYY" (adds a hex tid). For example, "s1" gives sidCode 1, "s0A"
                // gives sid = toBitmask(0x0A), and "s0A05" also gives tid 5.
                if(fullKey.startsWith("s") && keyLength >= 2) {
                    int sid = 0;
                    int sidCode;
                    // a one-digit key ("sN") applies to every matching bit of bleSid
                    boolean isPrefix = true;

                    try {
                        JSONObject subExtra = extra.getJSONObject(fullKey);
                        if(keyLength >= 3) {
                            sid = BitUtils.toBitmask((byte)Integer.parseInt(fullKey.substring(1, 3), 16));
                            isPrefix = false;
                            sidCode = 0;
                        } else {
                            sidCode = Integer.parseInt(fullKey.substring(1, 2));
                        }

                        // An explicit sid is rejected only when BitUtils finds it invalid and it
                        // shares no bits with bleSid. For example, sid 0x4 against bleSid 0x3 is
                        // rejected if 0x4 is not a valid code.
                        if (!isPrefix && !BitUtils.isValidCode(sid) && (sid & bleSid) == 0) {
                            Logger.notice(dataBundle.tag, "addWithEncodedKey",
                                    "0x" + Integer.toHexString(sid)
                                            + " is not found on 0x" + Integer.toHexString(bleSid));
                        } else {
                            // Stays -2 when the key has no two-digit hex tid suffix.
                            byte tid = -2;

                            if(keyLength >= 5) tid = (byte)Integer.parseInt(fullKey.substring(3, 5), 16);
                            if(isPrefix) {
                                // In the one-digit form, every bit of bleSid whose normalized code
                                // equals sidCode receives the same JSON object.
                                for (Integer variant : (ArrayList<Integer>) BitUtils.toBitList(bleSid)) {
                                    int currentTarget = variant;
                                    if(sidCode == BitUtils.normalize(currentTarget)) {
                                        dataBundle.putJson(currentTarget, subExtra, tid);
                                    }
                                }
                            } else {
                                dataBundle.putJson(sid, subExtra, tid);
                            }
                        }
                    } catch (JSONException jsonEx) {
                        Logger.error(dataBundle.tag, "addWithEncodedKey", "JSONException : " + jsonEx.getMessage());
                    }
                } else {
                    Logger.notice(dataBundle.tag, "addWithEncodedKey", "Invalid encodedKey = " + fullKey);
                }

                break;
            default:

                ScanCallbackManager callbackManager = (FilteredScanManager) owner;
                var callback = (DiscoveryCallback) event;


                // When neither condition holds, the callback is dropped and only a lazy log entry
                // is made.
                if (!callbackManager.ignoreFilters && !callback.scanSettings.screenOffScan) {
                    if (Logger.logEnabled) {
                        var supplier = new LogMessageSupplier(bleSid, 27);
                        Logger.logLazy(callbackManager.tag, "emitCallback", supplier);
                    }
                } else {
                    ((Consumer) payload).accept(callback);
                }

                break;

        }
    }


}
