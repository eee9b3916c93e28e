/*
 * Wraps a single caster refresh call, fixed by kind at construction, as a Runnable.
 */
package app.ble;

/**
 * Kind 0 requests a scanning update, and any other kind an advertising update.
 */
public final class CasterStopRunnable implements Runnable {
    public final int kind;
    public final CasterManager caster;

    public CasterStopRunnable(CasterManager caster, int kind) {
        this.kind = kind;
        this.caster = caster;
    }

    @Override
    public final void run() {
        int i = this.kind;
        CasterManager casterManager = this.caster;
        // Every kind other than 0, not just 1, reaches the advertising branch.
        switch (i) {
            case 0:
                casterManager.requestScanningUpdate();
                return;
            default:
                casterManager.requestAdvertisingUpdate();
                return;
        }
    }
}
