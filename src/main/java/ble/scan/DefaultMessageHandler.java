/*
 * Extends DalleFenStub with a handleMessage that ignores every message and returns 0.
 */
package ble.scan;

import android.os.Message;

import app.mcf.DalleFenStub;

public final class DefaultMessageHandler extends DalleFenStub
{

    @Override
    public final int handleMessage(Message msg)
    {
        return 0;
    }
}
