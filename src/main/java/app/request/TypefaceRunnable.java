package app.request;

import android.graphics.Typeface;

import androidx.appcompat.widget.x_2;

import ble.core.BleMessage;

/**
 * Delivers a loaded typeface on the handler it is posted to. Kind 3 tells the font callback
 * itself; kind 4 tells the callback held by a reply message (its delegate).
 */
public final class TypefaceRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Typeface typeface;
    public final boolean cached;

    public TypefaceRunnable(x_2 callback, Typeface typeface, int kind) {
        this.kind = kind;
        this.target = callback;
        this.typeface = typeface;
        this.cached = false;
    }

    public TypefaceRunnable(int kind, BleMessage message, Typeface typeface, boolean cached) {
        this.kind = kind;
        this.target = message;
        this.typeface = typeface;
        this.cached = cached;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((x_2) target).onFontRetrieved(typeface);
        } else {
            ((x_2) ((BleMessage) target).delegate).onFontRetrieved(typeface);
        }
    }
}
