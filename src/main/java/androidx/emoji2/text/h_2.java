package androidx.emoji2.text;

import android.text.InputFilter;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.ble.gatt.EmojiRepo;
import app.connection.ConnectionKey;
import app.mcf.util.McfHelper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Copy of the emoji library's obfuscated loader callback of the background load: hands the result
 * on to the outer callback, then stops the load's executor. It is only a load callback; the other
 * roles of its merged base do not apply to it.
 */
public final class h_2 extends McfHelper {
    public final McfHelper callback;
    public final ThreadPoolExecutor executor;

    public h_2(McfHelper callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void setRepo(EmojiRepo repo) {
        try {
            callback.setRepo(repo);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            callback.onError(error);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onMigrate(SupportSQLiteDatabase database) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionKey getConnectionKey(SupportSQLiteDatabase database) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCleanup(SupportSQLiteDatabase database) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setForeignKeysEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setWriteAheadLogging(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate(SupportSQLiteDatabase database) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onOpen(SupportSQLiteDatabase database) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputFilter[] applyInputFilters(InputFilter[] filters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDestroy() {
        throw new UnsupportedOperationException();
    }
}
