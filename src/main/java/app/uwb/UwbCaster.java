/*
 * Adds to UwbBehavior the caster's ranging config and callback, plus the config bytes and last
 * packet that CallbackDispatcher stores when auth type 3 defers setup.
 */
package app.uwb;

import android.content.Context;

import request.PayloadCallback;
import request.PayloadHolder;
import uwb.ranging.RangingCallbackProxy;
import uwb.ranging.RangingData;

public final class UwbCaster extends UwbBehavior {
    public RangingData config;
    public RangingCallbackProxy callback;
    public byte[] configBytes;
    public PayloadHolder lastPacket;

    public UwbCaster(int clientId, Context context, PayloadCallback gatt) {
        super(clientId, context, gatt);
    }
}
