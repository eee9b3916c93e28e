package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import app.request.TrustedSignatures;
import app.store.LegacyBleManager;

/**
 * Copy of the client library's obfuscated service-client base: only the members the telemetry client uses.
 * Base of a client bound to a remote service. Subclasses name the service (r: descriptor,
 * s: start action), wrap its binder (o), list its features (p), give extra request arguments (q),
 * the minimum service version (l) and whether the service is looked up dynamically (t).
 */
public abstract class a_2 {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final LegacyBleManager settings;
    public final TrustedSignatures connectedCallbacks;
    public final TrustedSignatures failedCallbacks;

    public a_2(Context context, Looper looper, int serviceId, LegacyBleManager settings, TrustedSignatures connectedCallbacks, TrustedSignatures failedCallbacks) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.settings = settings;
        this.connectedCallbacks = connectedCallbacks;
        this.failedCallbacks = failedCallbacks;
    }

    public abstract IInterface o(IBinder binder);

    public abstract Feature[] p();

    public abstract Bundle q();

    public abstract int l();

    public abstract String r();

    public abstract String s();

    public abstract boolean t();
}
