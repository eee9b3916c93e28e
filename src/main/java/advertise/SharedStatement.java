package advertise;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import db.ActionRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.lazy.SynchronizedLazy;

// The shared-statement part of the merged BleAdvertiser base, over Room's public types.
public abstract class SharedStatement {
    public Object started;
    public Object advertiser;
    public Object tag;

    /**
     * In this form, tag holds the registry, started flags whether the shared statement is in use,
     * and advertiser lazily yields that statement.
     */
    public SharedStatement(RoomDatabase registry) {
        tag = registry;
        started = new AtomicBoolean(false);
        ActionRunner runner = new ActionRunner(2, this);
        advertiser = new SynchronizedLazy(runner);
    }

    // Hands out the shared statement unless it is already in use.
    public SupportSQLiteStatement acquire() {
        ((RoomDatabase) tag).assertNotMainThread();
        // compareAndSet lets only one holder have the shared statement at a time. While it is out,
        // every other caller gets a freshly compiled statement.
        return ((AtomicBoolean) started).compareAndSet(false, true) ? (SupportSQLiteStatement) ((SynchronizedLazy) advertiser).getValue() : createNewStatement();
    }

    /**
     * Compiles a new statement on every call. The thread and transaction checks run before
     * compilation.
     */
    public SupportSQLiteStatement createNewStatement() {
        String sql = createQuery();
        RoomDatabase registry = (RoomDatabase) tag;
        registry.assertNotMainThread();
        registry.assertNotSuspendingTransaction();
        return registry.getOpenHelper().getWritableDatabase().compileStatement(sql);
    }

    public abstract String createQuery();


    public void release(SupportSQLiteStatement statement) {
        // The check compares references, so only the shared statement clears the in-use flag.
        // Statements from createNewStatement leave it alone.
        if (statement == (SupportSQLiteStatement) ((SynchronizedLazy) advertiser).getValue()) {
            ((AtomicBoolean) started).set(false);
        }
    }
}
