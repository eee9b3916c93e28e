/*
 * Wraps one of several per-element actions as a Consumer so it can be passed to forEach over a
 * callback list. The kind fixed at construction chooses the action. Kinds 0 to 3 pass the kind
 * number itself to an element that is a Consumer. Kinds 4 to 8 make a remote call on a
 * CallbackEntry target and log a RemoteException, so the loop goes on. Kind 9 does nothing, kind
 * 10 clears a SubscriberManager's pending messages, and any other value resumes a CasterManager.
 */
package app.ble;

import android.os.RemoteException;

import alarm.CallbackEntry;
import app.mcf.CasterCallbackProxy;
import app.mcf.ICasterService;
import logging.Logger;

import java.util.function.Consumer;

public final class CallbackEmitter implements Consumer {
    /**
     * Set once at construction. Each kind expects a different element type, and an element of the
     * wrong type throws ClassCastException.
     */
    public final int kind;

    public CallbackEmitter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object o) {
        switch (kind) {
            case 0:
                ((Consumer) o).accept(0);
                break;
            case 1:
                ((Consumer) o).accept(1);
                break;
            case 2:
                ((Consumer) o).accept(2);
                break;
            case 3:
                ((Consumer) o).accept(3);
                break;
            case 4: {
                CallbackEntry entry = (CallbackEntry) o;
                // A failed remote call is logged and swallowed, so forEach still reaches the later
                // entries.
                try {
                    ((CasterCallbackProxy) entry.target).onAdvertiseStopped(0);
                } catch (RemoteException e) {
                    Logger.exception("CasterCallbackManager", "emitAdvertiseStopped", "", e);
                }
                break;
            }
            // Kinds 5 to 8 cast the entry's target to ICasterService and differ only in the method
            // they call.
            case 5: {
                CallbackEntry entry = (CallbackEntry) o;
                try {
                    ((ICasterService) entry.target).onHandoverStopped();
                } catch (RemoteException e) {
                    Logger.exception("SubscriberCallbackManager", "emitHandoverStopped", "", e);
                }
                break;
            }
            case 6: {
                CallbackEntry entry = (CallbackEntry) o;
                try {
                    ((ICasterService) entry.target).onDiscoveryStopped();
                } catch (RemoteException e) {
                    Logger.exception("SubscriberCallbackManager", "emitDiscoveryStopped", "", e);
                }
                break;
            }
            case 7: {
                CallbackEntry entry = (CallbackEntry) o;
                try {
                    ((ICasterService) entry.target).resume();
                } catch (RemoteException e) {
                    Logger.exception("SubscriberCallbackManager", "emitHandoverStarted", "", e);
                }
                break;
            }
            case 8: {
                CallbackEntry entry = (CallbackEntry) o;
                try {
                    ((ICasterService) entry.target).onPilotAdvertiseStopped();
                } catch (RemoteException e) {
                    Logger.exception("SubscriberCallbackManager", "emitPilotAdvertiseStopped", "", e);
                }
                break;
            }
            case 9:
                // Nothing is emitted for this entry type.
                break;
            case 10:
                ((SubscriberManager) o).clearPendingMessages();
                break;
            // Any kind outside 0 to 10, negatives included, lands here and treats the element as a
            // CasterManager.
            default:
                ((CasterManager) o).resumeCasterOperation();
                break;
        }
    }
}
