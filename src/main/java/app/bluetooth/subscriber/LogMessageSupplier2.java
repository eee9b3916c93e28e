/*
 * Builds one of three log strings lazily, only when get is called, from fields that the chosen
 * constructor fixes.
 */
package app.bluetooth.subscriber;

import android.os.Message;

import logging.Logger;
import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class LogMessageSupplier2 implements Supplier {
    public final String label;
    public final Object payload;
    public final int code;
    /**
     * Records which constructor was used: 0 for the nonce pair, 1 for a contact and key bytes, and
     * 2 for a Message with a result code.
     */
    public final int kind;

    public LogMessageSupplier2(int i, String s, String ss) {
        this.kind = 0;
        this.code = i;
        this.label = s;
        this.payload = ss;
    }

    public LogMessageSupplier2(String s, int i, byte[] bytes) {
        this.kind = 1;
        this.label = s;
        this.code = i;
        this.payload = bytes;
    }

    public LogMessageSupplier2(String s, Message message, int i) {
        this.kind = 2;
        this.label = s;
        this.payload = message;
        this.code = i;
    }

    @Override
    public final Object get() {
        Object obj;
        int i = this.code;
        Object obj2 = this.payload;
        String str = this.label;
        switch (this.kind) {
            case 0:
                // Nonces, contacts and keys go through Logger masking before they are formatted.
                obj = "bleSID=0x" + Integer.toHexString(i) + ", RemoteNonce : " + Logger.maskNonce(str) + ", targetNonce :" + Logger.maskNonce((String) obj2);
                break;
            case 1:
                obj = "Contact = " + Logger.maskContact(str) + ", in = " + i + ", k = " + Logger.maskKey(BinaryUtil.bytesToHex((byte[]) obj2));
                break;
            default:
                // This branch casts payload to Message, so it relies on the third constructor
                // having set kind 2.
                obj = str + ", appId=" + ((Message) obj2).arg1 + ", ret=" + i;
                break;
        }
        return obj;
    }

}
