/*
 * Groups three unrelated setups that share four untyped fields. One constructor keeps a BLE server
 * and database manager, one keeps a message handler and a scan-request DAO, and one reads a
 * metadata table to fill a codepoint char array and an n_2 instance. Two static helpers report a
 * message result and classify a scan request against a list.
 */
package app.ble.gatt;

import android.graphics.Typeface;
import android.util.ArrayMap;

import androidx.emoji2.text.i_2;
import androidx.emoji2.text.n_2;

import app.ble.handshake.BleServer;
import app.bluetooth.subscriber.MessageHandler;
import app.callback.MessageCallback;
import app.store.BleDbManager;

import ble.device.StatusLogText;

import data.request.ScanRequestDao;
import data.request.ScanRequestEntity;

import java.util.ArrayList;
import java.util.Iterator;

import logging.Logger;

import mapview.MetadataTable;

public final class EmojiRepo {
    /**
     * What each of these four fields holds depends on which constructor ran, so callers must cast
     * to the type that constructor stored; the second constructor leaves typeface null.
     */
    public Object typeface;
    public Object entries;
    public final Object cache;
    public final Object codepoints;

    public EmojiRepo(BleServer server, BleDbManager dbManager) {
        this.entries = new ArrayList<>(3);
        this.codepoints = new ArrayMap<>();
        this.cache = server;
        this.typeface = dbManager;
    }

    public EmojiRepo(MessageHandler messageHandler, ScanRequestDao scanRequestDao) {
        this.entries = new ArrayList(8);
        this.codepoints = messageHandler;
        this.cache = scanRequestDao;
    }

    /**
     * The lazy log entry, built with code 5, is made before the callback is notified, so the log
     * order matches the notification order.
     */
    public static void emitResult(MessageCallback callback, int emojiID, int fixtureID) {
        Logger.logLazily("GattMessagingCasterImpl", "emitMessageResult", new StatusLogText(emojiID, fixtureID, 5));
        callback.notifyMessageResult(emojiID, fixtureID);
    }

    /**
     * Returns 0 for an empty list or when no element shares the key. Only the first element with a
     * matching key is compared: 1 if it equals the request, 2 if it differs. For example, a list
     * holding an entity with key "a" and a request with key "a" but other fields changed gives 2.
     */
    public static int checkDuplicate(ArrayList arrayList, ScanRequestEntity scanRequestEntity) {
        if (arrayList.isEmpty()) return 0;
        String scanRequestKey = scanRequestEntity.getKey();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ScanRequestEntity existingEntity = (ScanRequestEntity) it.next();
            if (scanRequestKey.equals(existingEntity.getKey())) {
                return scanRequestEntity.equals(existingEntity) ? 1 : 2;
            }
        }
        return 0;
    }

    public EmojiRepo(Typeface typeface, MetadataTable b) {
        int length;
        this.typeface = typeface;
        this.entries = b;
        this.cache = new n_2(1024);
        // offset(6) is zero when the field is absent, which gives length 0 and an empty array.
        // Otherwise the count is read at the vector start, found by adding the stored relative
        // position to the field's offset.
        int emojiProto = b.offset(6);
        if (emojiProto != 0) {
            int offset = emojiProto + b.position;
            length = b.buffer.getInt(offset + b.buffer.getInt(offset));
        } else {
            length = 0;
        }
        // Each entry gets two chars because Character.toChars writes a surrogate pair for a
        // supplementary codepoint. A codepoint in the basic plane fills only the first slot and
        // leaves the second as '\0'.
        this.codepoints = new char[length * 2];
        int emojiProto2 = b.offset(6);
        int count = 0;
        if (emojiProto2 != 0) {
            int offset2 = emojiProto2 + b.position;
            count = b.buffer.getInt(offset2 + b.buffer.getInt(offset2));
        }

        int index = 0;
        for (; index < count; index++) {
            i_2 emojiMetadata = new i_2(this, index);
            MetadataTable db = emojiMetadata.c();
            int j = db.offset(4);
            int codepointValue = j != 0 ? db.buffer.getInt(j + db.position) : 0;
            // Entry index 3, for example, writes at slots 6 and 7 of the array.
            int codepointIndex = index * 2;
            Character.toChars(codepointValue, (char []) this.codepoints, codepointIndex);
            // Any entry whose b() is not positive aborts construction, because b() - 1 is passed
            // as the last bound below and would otherwise be -1.
            if (emojiMetadata.b() <= 0) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
            int codepointCount = emojiMetadata.b() - 1;
            ((n_2) this.cache).a(emojiMetadata, 0, codepointCount);
        }
    }
}
