/*
 * Builds a log message from a hash and a CRC string when get is called. Kind 0 formats them as a
 * found result; every other kind gives "hash from [crc]".
 */
package contacts;

import android.os.Bundle;

import com.samsung.android.rendavo.provider.McfProvider;

import logging.Logger;

import java.util.function.Supplier;

public final class StringSupplier
implements Supplier {
    public final String hash;
    public final int kind;
    public final String crc;
    
    public StringSupplier(final int kind, final String hash, final String crc) {
        this.kind = kind;
        this.hash = hash;
        this.crc = crc;
    }
    
    @Override
    public final Object get() {
        switch (this.kind) {
            default: {
                // reading the provider's static field initializes the provider class
                final Bundle extras = McfProvider.deniedResult;
            	// Here both values are joined raw, without Logger.formatValue.
            	return this.hash + " from [" + this.crc + "]";
            }
            case 0: {
                final String hash = this.hash;
                final String crc = this.crc;
                final StringBuilder sb = new StringBuilder();
                sb.append("Found! hash = ");
                // Both values go through Logger.formatValue in this branch.
                sb.append(Logger.formatValue(hash));
                sb.append(", CRC = ");
                sb.append(Logger.formatValue(crc));
                return sb.toString();
            }
        }
    }
}
