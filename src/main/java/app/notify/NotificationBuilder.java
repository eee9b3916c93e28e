/*
 * Holds the settings of one notification as public fields, with a static helper that limits text
 * length and a setter that makes the builder and its style point at each other. The setter writes
 * the builder into the style's mObj1 field, which is what ends the back-link.
 */
package app.notify;

import app.ble.UwbOobGattCasterImpl;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

public final class NotificationBuilder {
    public Bundle extras;
    public String channelId;
    public CharSequence title;
    public CharSequence text;
    public boolean autoCancel;
    public boolean showWhen;
    public boolean ongoing;
    public int priority;
    public PendingIntent contentIntent;
    public ArrayList people;
    public ArrayList actions;
    public ArrayList wearActions;
    public UwbOobGattCasterImpl style;

    // Caps the text at 5120 characters.
    public static CharSequence truncate(String text) {
        CharSequence result = text;
        if (text == null) {
            return result;
        }
        // A 6000-character string comes back as its first 5120 characters. A string of 5120
        // characters or fewer comes back unchanged, and null comes back as null.
        if (text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return result;
    }

    /**
     * Links builder and style both ways. The recursive call stops because style already equals
     * newStyle. Passing null clears the style.
     */
    public final void setStyle(UwbOobGattCasterImpl newStyle) {
        if (this.style != newStyle) {
            this.style = newStyle;
            if (newStyle != null && (NotificationBuilder) newStyle.mObj1 != this) {
                newStyle.mObj1 = this;
                setStyle(newStyle);
            }
        }
    }
}
