package app.ble;

/**
 * Kind 0 stops the handler loop, and any other kind starts it.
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
        switch (i) {
            case 0:
                casterManager.stopHandlerLoop();
                return;
            default:
                casterManager.startHandlerLoop();
                return;
        }
    }
}
