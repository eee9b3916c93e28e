/*
 * Keeps a ScanLifecycle owner and an int kind, both fixed at construction.
 */
package app.bluetooth.subscriber;

import app.ble2.McfBleProfile;

public final class TargetHolder {
    public final int kind;
    public final ScanLifecycle owner;

    public TargetHolder(ScanLifecycle owner, int i){
        this.kind=i;
        this.owner = owner;
    }

    private final void configure(McfBleProfile profile, int cfg) {}
}
