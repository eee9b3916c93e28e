package db;

import advertise.SharedStatement;

/**
 * The lazy initializer that SharedStatement hands to SynchronizedLazy: kind 2 compiles the shared
 * statement on first use.
 */
public final class ActionRunner implements app.action.ActionRunner {
    public final int kind;
    public final Object target;

    public ActionRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object run() {
        return ((SharedStatement) target).createNewStatement();
    }
}
