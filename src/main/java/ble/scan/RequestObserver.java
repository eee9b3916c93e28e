/*
 * ContentObserver whose behaviour depends on the constructor used. Mode 0 is owned by a
 * ScanDelegationManager and only reacts to changes on the request-list URI, by submitting a
 * TaskRunner to the manager cache's executor. Mode 1 is owned by an r0_2 holder: it requeries that
 * holder's cursor and asks to receive its own change notifications.
 */
package ble.scan;

import app.ble.DebugMessageSupplier;

import app.ble.TaskRunner;

import app.ble.gatt.EmojiRepo;

import data.request.ScanRequestDao;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.widget.r0_2;

import logging.Logger;

import java.util.concurrent.ExecutorService;

public final class RequestObserver extends ContentObserver {
    public final int mode;
    public final Object owner;

    public RequestObserver(ScanDelegationManager manager, Handler handler) {
        super(handler);
        this.mode = 0;
        this.owner = manager;
    }

    public RequestObserver(r0_2 cursorWrapper) {
        super(new Handler());
        this.mode = 1;
        this.owner = cursorWrapper;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        switch (mode) {
            case 0:
                Logger.debugLazy("ScanDelegationManager", "onChange ", new DebugMessageSupplier(15, uri));
                // Changes on any other URI, including the state-change URI, are logged and
                // dropped.
                if (ScanRequestDao.REQUEST_LIST_URI.equals(uri)) {
                    // The TaskRunner with variant 10 goes to the ExecutorService held in the
                    // cache's typeface field, so the work runs there rather than on the observer's
                    // handler.
                    EmojiRepo handler = ((ScanDelegationManager) owner).cache;
                    ((ExecutorService) handler.typeface).execute(new TaskRunner(10, handler));
                    return;
                }
                return;
            default:
                // In mode 1, ContentObserver's default forwards this call to onChange(boolean), so
                // Uri-carrying notifications still reach the requery below.
                super.onChange(selfChange, uri);
                return;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        switch (mode) {
            case 1:
                r0_2 holder = (r0_2) owner;
                // The requery runs only while autoRequery is set and the cursor is open. dataValid
                // stores requery's boolean result, so a failed requery marks the data invalid.
                if (holder.autoRequery && holder.cursor != null && !holder.cursor.isClosed()) {
                    holder.dataValid = holder.cursor.requery();
                }
                return;
            default:
                super.onChange(selfChange);
                return;
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Mode 1 returns true so that changes it causes itself still trigger onChange. Mode 0
        // keeps the ContentObserver default.
        switch (mode) {
            case 0:
                return super.deliverSelfNotifications();
            default:
                return true;
        }
    }
}
