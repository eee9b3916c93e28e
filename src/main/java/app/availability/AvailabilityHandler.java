/*
 * Handles messages on the looper of the thread that builds it, or on the main looper if that
 * thread has none. Message 1 asks the availability checker for a status code for
 * ConnectionOwner.id. For codes 1, 2, 3 or 9 it then shows an error through the checker, passing a
 * PendingIntent built from the checker's resolution intent. Any other message is logged and
 * dropped.
 */
package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ipc.CallbackHandler;

public final class AvailabilityHandler extends CallbackHandler {

    public final ApiAvailability availability;
    public final Context appContext;

    public AvailabilityHandler(ApiAvailability checker, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), 0);
        this.availability = checker;
        // Only the application context is kept, so the handler never holds on to the context
        // object that was passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        int i = message.what;
        switch (i) {
            case 1:
                int id = ConnectionOwner.id;
                ApiAvailability checker = this.availability;
                Context context = this.appContext;

                int available = checker.checkCode(context, id);
                int code = AvailabilityConstants.code;

                // Status codes outside these four, including a success result, show nothing.
                if (available == 1 || available == 2 || available == 3 || available == 9) {
                    Intent resolverIntent = checker.intentFor(context, available, "n");
                    // When the checker returns no intent, showError receives a null PendingIntent
                    // instead of failing here.
                    PendingIntent pendingIntent = resolverIntent == null ? null : PendingIntent.getActivity(context, 0, resolverIntent, 167772160);
                    checker.showError(context, available, pendingIntent);
                }
                break;
            default:
                // Unknown what values are logged as a warning and otherwise ignored.
                Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + i);
                break;
        }
    }
}
