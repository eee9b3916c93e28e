/*
 * Holds the registered scan clients, keyed in an ArrayMap, together with the helpers the callback
 * stubs and observer reach back through. The observer and BleMessage receive this manager in the
 * constructor, before context and service are assigned.
 */
package ble.scan;

import alarm.CallbackEntry;

import app.ble.gatt.EmojiRepo;

import app.bluetooth.subscriber.MessageHandler;

import ble.core.BleMessage;

import mcf.McfMainController;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

public final class ScanDelegationManager {
    public final ArrayMap clients;
    public EmojiRepo cache;
    public CallbackEntry adapter;
    public boolean enabled;
    public final RequestObserver observer;
    public final BleMessage callbackHandler;
    public final MessageHandler mainHandler;
    public final Context context;
    public final McfMainController service;

    public ScanDelegationManager(Context ctx, McfMainController svc) {
        this.clients = new ArrayMap();
        // A no-argument Handler binds to the calling thread's Looper, so the constructor must run
        // on a thread that has one. The observer then delivers on that thread.
        Handler handler = new Handler();
        this.observer = new RequestObserver(this, handler);
        this.callbackHandler = new BleMessage(this);
        this.mainHandler = new MessageHandler(this, Looper.getMainLooper(), 4);
        this.context = ctx;
        this.service = svc;
    }
}
