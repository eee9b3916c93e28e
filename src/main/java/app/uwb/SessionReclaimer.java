/*
 * Removes from the behavior's sessions map every entry that IdPredicate(id, 1) accepts, then logs
 * the map size before and after the removal, for example sessions=3->2 when one entry matched.
 */
package app.uwb;

import app.ble.callbacks.IdPredicate;
import logging.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

public final class SessionReclaimer implements IntConsumer {

    public final UwbBehavior behavior;

    public SessionReclaimer(UwbBehavior uwbBehavior) {
        this.behavior = uwbBehavior;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int id) {
        ConcurrentHashMap sessions = this.behavior.sessions;
        int sizeBefore = sessions.size();
        sessions.entrySet().removeIf(new IdPredicate(id, 1));
        Logger.info("UwbBehavior", "reclaimer", "id=" + id + " sessions=" + sizeBefore + "->" + sessions.size());
    }
}
