/*
 * Supplier of the source entity's key, which is the package name and request id joined by a slash.
 * The kind chosen at construction selects a branch, and each branch returns that same key.
 */
package ble.scan;

import data.request.ScanRequestEntity;

import java.util.function.Supplier;

public final class ValueSupplier implements Supplier {
    public final int kind;
    public final ScanRequestEntity source;

    public ValueSupplier(ScanRequestEntity entity, int variant) {
        this.kind = variant;
        this.source = entity;
    }

    @Override
    public final Object get() {
        int type = this.kind;
        ScanRequestEntity entity = this.source;
        switch (type) {
            case 0:
                return entity.getKey();
            case 1:
                return entity.getKey();
            default:
                return entity.getKey();
        }
    }
}
