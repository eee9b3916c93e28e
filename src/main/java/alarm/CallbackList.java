/*
 * A platform callback list whose death handler depends on mode. Mode 0 tells the owning
 * ConnectionController which registered entry died. Mode 1 ends the owner's UWB session once no
 * callbacks remain registered. Any other value removes the dead client's cookie from the Room
 * invalidation service's client name map.
 */
package alarm;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import androidx.room.MultiInstanceInvalidationService;

import app.uwb.UwbSession;
import app.uwb.UwbSessionCallback;
import logging.Logger;
import uwb.ranging.RangingCallbackProxy;

public final class CallbackList extends RemoteCallbackList {
    public final int mode;
    public final Object owner;

    public CallbackList(int mode, Object owner) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCallbackDied(IInterface paramIInterface, Object paramObject) {
        switch (mode) {
            case 0:
                ConnectionController controller = (ConnectionController) owner;
                // ConnectionController.register keys entries by CallbackEntry.hashCode, which for
                // binder targets is the binder's hash, so the dying binder's hash finds the
                // matching entry.
                CallbackEntry callbackEntry = (CallbackEntry) ((DataBundle) controller.store).entries.get(paramIInterface.asBinder().hashCode());

                if(callbackEntry != null) {
                    // The cookie is the Integer code that register passed along with the binder.
                    controller.onEntryDied((Integer) paramObject, callbackEntry);
                }

                return;

            case 1:
                RangingCallbackProxy rangingCallbackProxy = (RangingCallbackProxy) paramIInterface;
                Logger.info("UwbSessionCallback","onCallbackDied", "count=" + this.getRegisteredCallbackCount() + " callback=" + rangingCallbackProxy + " cookie=" + paramObject);

                if(this.getRegisteredCallbackCount()< 1) {
                    ((UwbSessionCallback)owner).getClass();
                    Logger.info("UwbSession","onEmpty", "");
                    UwbSession.finish(((UwbSessionCallback)owner).session);
                }

                return;

            default:
                ((MultiInstanceInvalidationService) owner).getClientNames$room_runtime_release().remove((Integer) paramObject);
                return;
        }
    }
}
