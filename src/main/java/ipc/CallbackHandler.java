/*
 * An Android Handler whose behaviour is chosen by messageType; the no-argument constructor picks
 * 3, the only type with its own handling. For type 3, a message with what 1 and a Bundle obj
 * becomes a connection-state callback. The binder under "callback" becomes an ICasterCallback, and
 * the PersistableBundle under "deviceAddr" is copied into an McfDeviceInfo. The bundle form of
 * that info is then passed to onConnectionStateChanged. Any other messageType falls through to
 * Handler.handleMessage.
 */
package ipc;

import app.ble.DebugMessageSupplier;

import logging.Logger;

import app.mcf.CasterCallbackProxy;
import app.mcf.ICasterCallback;
import app.mcf.McfDeviceInfo;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackHandler extends Handler {

    public final int messageType;

    public CallbackHandler() {
        super();
        this.messageType = 3;
    }

    public CallbackHandler(Looper looper, int messageType) {
        super(looper);
        this.messageType = messageType;
    }

    public CallbackHandler(Looper looper, Callback handlerCallback, int messageType) {
        super(looper, handlerCallback);
        this.messageType = messageType;
    }

    @Override
    public void handleMessage(Message handlerMessage) {
        // Type 3 always returns after its block, so messages with other what values or non-Bundle
        // objects are dropped rather than passed to the base Handler.
        switch(this.messageType) {
            case 3:
                if(handlerMessage.what == 1) {
                    Object obj = handlerMessage.obj;
                    if(obj instanceof Bundle) {
                        IBinder binder = ((Bundle) obj).getBinder("callback");
                        PersistableBundle bundle = null;
                        ICasterCallback callback;
                        if(binder == null) {
                            callback = null;
                        } else {
                            // A binder from the same process returns its local ICasterCallback
                            // object directly; otherwise the binder is wrapped in a
                            // CasterCallbackProxy that holds it as remote.
                            IInterface iInterface = binder.queryLocalInterface("com.samsung.android.mcf.ICasterCallback");
                            if(iInterface != null && iInterface instanceof ICasterCallback) {
                                callback = (ICasterCallback) iInterface;
                            } else {
                                CasterCallbackProxy proxy = new CasterCallbackProxy();
                                callback = proxy;
                                proxy.remote = binder;
                            }
                        }
                        // Without a callback binder, nothing is read or sent.
                        if(callback != null) {
                            // The value under deviceAddr must be a PersistableBundle, or the cast
                            // throws ClassCastException; a missing entry gives null here and a
                            // null bundle argument below.
                            BaseBundle deviceAddr = (PersistableBundle) ((Bundle) handlerMessage.obj).getParcelable("deviceAddr");
                            McfDeviceInfo deviceInfo;
                            if(deviceAddr != null) {
                                deviceInfo = new McfDeviceInfo();
                                // Each missing string key yields null, and each missing int key
                                // (isInContact, connectionType) yields 0.
                                deviceInfo.bluetoothAddress = deviceAddr.getString("bluetoothAddress", (String)null);
                                deviceInfo.bluetoothDeviceName = deviceAddr.getString("bluetoothDeviceName", (String)null);
                                deviceInfo.bleAddress = deviceAddr.getString("bleAddress", (String)null);
                                deviceInfo.inContact = deviceAddr.getInt("isInContact", 0);
                                deviceInfo.contactKey = deviceAddr.getString("contactKey", (String)null);
                                deviceInfo.contactName = deviceAddr.getString("contactName", (String)null);
                                deviceInfo.deviceId = deviceAddr.getString("deviceId", (String)null);
                                deviceInfo.connectionType = deviceAddr.getInt("connectionType", 0);
                                deviceInfo.infoType = deviceAddr.getString("infoType", (String)null);
                                deviceInfo.additionalInfo = deviceAddr.getString("additionalInfo", (String)null);
                                String contentStr = deviceAddr.getString("contentsString", (String)null);
                                // An absent or empty contentsString leaves contents unset. Text
                                // that is not valid JSON is printed as a stack trace and gives
                                // null contents, so one malformed field does not stop the
                                // callback.
                                if(contentStr != null && contentStr.length() > 0) {
                                    try {
                                        deviceInfo.contents = new JSONObject(contentStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        deviceInfo.contents = null;
                                    }
                                }

                                deviceInfo.contentsBytes = deviceAddr.getString("contentsByte", (String)null);
                                deviceInfo.additionalAuthPayload = deviceAddr.getString("additionalAuthPayload", (String)null);
                            } else {
                                deviceInfo = null;
                            }
                            if(deviceInfo != null) {
                                Logger.logLazy("DalleFenImplTest", "handleMessage", new DebugMessageSupplier(14, deviceInfo));
                                if(deviceInfo.contents != null) {
                                    Logger.log("DalleFenImplTest", "handleMessage", "remove contents value to null");
                                }
                                bundle = deviceInfo.toBundle();
                            }

                            try {
                                Logger.log("DalleFenImplTest", "handleMessage", "callback onConnectionStateChanged with mcf device");
                                // The state argument is always 0, and bundle is null when
                                // deviceAddr was absent. A RemoteException, such as one from a
                                // callback process that has died, is printed and swallowed.
                                callback.onConnectionStateChanged(0, bundle);
                                Logger.log("DalleFenImplTest", "handleMessage", "callback done");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return;
        }

        // Reached only for messageType values other than 3.
        super.handleMessage(handlerMessage);
    }
}
