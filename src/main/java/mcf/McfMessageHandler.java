/*
 * Receives MCF requests on an Android Handler and routes each to the command object registered for
 * its what code. handleMessage accepts only Bundle payloads or null: what 9999 runs a test path,
 * and a bundle carrying "verCode" goes straight to runCommand. Anything else is treated as a
 * legacy request: it is checked, given a "serviceID" and sometimes a "connectionType", then
 * forwarded to runCommand through the LegacyBleManager. runCommand looks up a CallbackHolder in
 * the service's pendingRequests by what and calls its bundle or message callback, and it logs
 * nonzero results as faults.
 */
package mcf;

import app.ble.ScanResultHandler;
import app.ble.callbacks.ScanLogMessage;
import ble.core.BleMessage;
import ble.device.MessageLogText;
import handler.DispatchHandler;
import logging.Logger;
import app.store.LegacyBleManager;
import app.bluetooth.subscriber.LogMessageSupplier2;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class McfMessageHandler extends Handler {

    /**
     * The reference is weak, so this handler does not keep the service reachable. Once the service
     * is collected, runCommand finds no entry and the result stays -1.
     */
    public final WeakReference serviceRef;
    /**
     * Created only if logging was enabled at construction. While it is null, a 9999 request does
     * nothing and logs ret -1.
     */
    public BleMessage testHandler;
    public final LegacyBleManager legacyManager;


    public McfMessageHandler(ConnectivityService service) {
        this.serviceRef = new WeakReference<Object>(service);
        if(Logger.logEnabled) {
            this.testHandler = new BleMessage(16);
        }
        // The legacy manager's gattServer is a ScanResultHandler built around this handler, and
        // the legacy path in handleMessage reaches runCommand through it.
        ScanResultHandler scanResultHandler = new ScanResultHandler(this);
        LegacyBleManager legacyManager = new LegacyBleManager();
        legacyManager.gattServer = scanResultHandler;
        this.legacyManager = legacyManager;
    }

    /**
     * The result stays -1 in three cases: no holder is registered for msg.what, the bundle is
     * missing for a holder not flagged usesMessage, or the holder has no callback.
     */
    public final void runCommand(Message msg) {
        ConnectivityService service = (ConnectivityService) this.serviceRef.get();
        CallbackHolder entry = (service != null) ? (CallbackHolder)
                service.pendingRequests.get(msg.what)
                :
                null;
        int ret = -1;
        if (entry == null) {
            Logger.fault("DalleFenImpl", "executeServiceCommand", "command is not set");
        } else {
            // A null obj is allowed only for holders flagged usesMessage. For them an empty Bundle
            // is put in, so handleBundle still gets a non-null argument.
            if (msg.obj == null && !entry.usesMessage) {
                Logger.fault("DalleFenImpl", "executeServiceCommand", "Bundle is empty " + entry.label);
            } else {
                if (msg.obj == null) {
                    msg.obj = new Bundle();
                }
                // bundleCallback is tried first, so a holder with both callbacks never reaches
                // messageCallback.
                if(entry.bundleCallback != null) {
                    ret = entry.bundleCallback.handleBundle(msg.arg1, (Bundle) msg.obj);
                } else if(entry.messageCallback != null) {
                    ret = entry.messageCallback.handleMessage(msg);
                } else {
                    Logger.fault("DalleFenImpl", "executeServiceCommand", "Executor is not set");
                }
            }
        }

        String label;
        if(entry != null) {
            label = entry.label;
        } else {
            label = "NOT FOUND";
        }
        // Any nonzero code counts as failure, including 1 from a refused advertise start. Success
        // is logged through a supplier, so the text is built only if debug output needs it.
        if(ret != 0) {
            Logger.fault("DalleFenImpl", "runCommand", label + ", appId=" + msg.arg1 + ", ret=" + ret);
        } else {
            Logger.debugSupplied("DalleFenImpl", "runCommand", new LogMessageSupplier2(label, msg, ret));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        Object data = msg.obj;
        // A null obj passes this check and is treated later as an empty request.
        if(data != null && !(data instanceof Bundle)) {
            Logger.fault("DalleFenImpl", "handleMessage", "MCF only support bundle obj. ");
            return;
        }
        if(msg.what == 9999) {
            int ret = -1;
            final BleMessage bleMessage = this.testHandler;
            if(bleMessage != null) {
                // Runs the test under this process's identity instead of the caller's. The finally
                // restores it even when case 0 throws its test exception.
                long identity = Binder.clearCallingIdentity();
                try {
                    // arg1 0 throws, and arg1 1 sends a new message with what 1 and the same obj
                    // to the delegate's DispatchHandler. Any other value leaves ret at -1.
                    switch(msg.arg1) {
                        case 0:
                            throw new NullPointerException("for test");
                        case 1:
                            Message testMsg = Message.obtain();
                            testMsg.what = msg.arg1;
                            testMsg.obj = msg.obj;
                            ((DispatchHandler) bleMessage.delegate).sendMessage(testMsg);
                            ret = 0;
                            break;
                    }
                } finally {
                    Binder.restoreCallingIdentity(identity);
                }
            }
            Logger.debugSupplied("DalleFenImpl", "runTest", new MessageLogText(ret, 4, msg));
            return;
        }
        Bundle bundle = (Bundle) msg.obj;

        // Requests carrying "verCode" skip the legacy handling below; a missing key reads as -1
        // and falls through to it.
        if(bundle != null && bundle.getInt("verCode", -1) != -1) {
            runCommand(msg);
            return;
        }
        final LegacyBleManager legacy = this.legacyManager;
        // Legacy requests are accepted only from appId 1. Others are logged and dropped without
        // running any command.
        if (msg.arg1 != 1) {
            Logger.error("McfLegacyManager", "procMessage ", "invalid appId " + msg.arg1);
        } else {
            Bundle arg = (Bundle) msg.obj;
            if (arg == null) {
                arg = new Bundle();
                msg.obj = arg;
            }
            int serviceID = 0;
            final int what = msg.what;
            // Derives a "serviceID" from the what code. Codes not listed keep 0, and no key is
            // written for them.
            switch (what) {
                case 100:
                case 102:
                case 200:
                case 203: {
                    // "general" goes to the upper 16 bits, "extend" to the lower bits
                    final int general = arg.getBoolean("general", false) ? 1 : 0;
                    final int extend = arg.getBoolean("extend", false) ? 1 : 0;
                    // Worked example: general true and extend false give (1 << 16) + 0 = 65536,
                    // both true give 65537, and both false give 0, so no serviceID is stored.
                    serviceID = (general << 16) + extend;
                    break;
                }
                case 101:
                case 201:
                    serviceID = 1;
                    break;
                case 103:
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 204:
                case 206:
                case 208:
                    serviceID = 1 << 16;
                    break;
            }
            if (serviceID > 0) {
                Logger.debugSupplied("McfLegacyManager", "procMessage", new ScanLogMessage(serviceID, 9));
                arg.putInt("serviceID", serviceID);
            }
            // Codes not matched below, and cases that break, go on to runCommand through the
            // legacy manager's ScanResultHandler, whose behavior is cast to McfMessageHandler;
            // cases that return stop here.
            switch (what) {
                case 111:
                case 112: {
                    Logger.error("McfLegacyManager", "procMessage", "NOT USED " + what);
                    return;
                }
                case 1: {
                    // The close writes the old binder into the same Bundle, so the new one is put
                    // back before it is registered.
                    IBinder callback = arg.getBinder("callback");
                    legacy.closeCaster(msg);
                    arg.putBinder("callback", callback);
                    legacy.caster = callback;
                    break;
                }
                // Same swap as case 1, for the subscriber binder kept in legacy.subscriber.
                case 3: {
                    IBinder callback = arg.getBinder("callback");
                    legacy.closeSubscriber(msg);
                    arg.putBinder("callback", callback);
                    legacy.subscriber = callback;
                    break;
                }
                // The unregister codes 2 and 4 only close the stored binder and are not forwarded
                // to runCommand.
                case 2: {
                    legacy.closeCaster(msg);
                    return;
                }
                case 4: {
                    legacy.closeSubscriber(msg);
                    return;
                }
                // A handover response needs a registered caster, and a handover start (106) needs
                // a registered subscriber. In both, msg.arg2 is copied into the bundle as
                // "connectionType" for the command to read.
                case 208: {
                    if (legacy.caster == null) {
                        Logger.fault("McfLegacyManager", "sendHandoverResponse", "Not registered Caster");
                        return;
                    }
                    arg.putInt("connectionType", msg.arg2);
                    break;
                }
                case 106: {
                    if (legacy.subscriber == null) {
                        Logger.fault("McfLegacyManager", "startHandover", "[Sub] not registered");
                        return;
                    }
                    arg.putInt("connectionType", msg.arg2);
                    break;
                }
            }
            ((McfMessageHandler) ((ScanResultHandler) legacy.gattServer).behavior).runCommand(msg);
        }
    }
}
