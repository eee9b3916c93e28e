/*
 * Acts as a multi-purpose holder whose role is set by mType, with two untyped slots, mObj1 and
 * mObj2, that each constructor fills for its type. The PayloadCallback methods read mObj1 as a
 * list of dispatchers and mObj2 as a BleServer. onFilter finds the connected device by address and
 * sends data and signature bundles to it. notifyReceivedData fans received per-sid data out to the
 * dispatchers. The other methods each expect the slot layout of one specific type and cast the
 * slots, so calling them on an instance built for another type fails.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import androidx.appcompat.widget.p_2;
import androidx.emoji2.text.i_2;
import androidx.emoji2.text.j_2;
import androidx.emoji2.text.q_2;
import androidx.fragment.app.f_2;

import com.google.android.gms.common.api.Status;
import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase;

import alarm.DataBundle;
import app.api.ApiException;
import app.availability.ApiAvailability;
import app.availability.SignatureVerifier;
import app.ble.gatt.EmojiRepo;
import app.ble.gatt.SidLogSupplier;
import app.ble.handshake.BleServer;
import app.ble.handshake.StateHolder;
import client.ClientBuilder;
import androidx.arch.core.internal.SafeIterableMap;
import app.connection.ClientKey;
import androidx.room.Room;
import app.emoji.EmojiEditableFactory;
import app.emoji.EmojiTextWatcher;
import logging.Logger;
import messages.LogMessage;
import request.PayloadCallback;
import request.PayloadHolder;
import app.request.ReplyRunnable;
import app.request.TypefaceRunnable;
import app.result.FetchResult;
import ble.BleScanner;
import app.tasks.FailureCallback;
import app.uwb.CallbackDispatcher;
import bitmask.BitUtils;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import mapview.MetadataTable;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class UwbOobGattCasterImpl implements PayloadCallback {
    /**
     * Created lazily by getInstance as a type-0 instance.
     */
    public static UwbOobGattCasterImpl INSTANCE = null;
    public final int mType;
    public Object mObj1;
    public Object mObj2;

    /**
     * Type 13: mObj1 is the message and mObj2 the handler that postCallback posts to.
     */
    public UwbOobGattCasterImpl(BleMessage bleMessage, Handler handler) {
        this.mType = 13;
        this.mObj1 = bleMessage;
        this.mObj2 = handler;
    }

    public UwbOobGattCasterImpl(ClientBuilder clientBuilder, ClientKey clientKey) {
        this.mType = 1;
        this.mObj2 = "ClientTelemetry.API";
        this.mObj1 = clientBuilder;
    }

    /**
     * Type 11 stores a scanner state in mObj2, built with an empty callback map and its scanning
     * flag already set to true.
     */
    public UwbOobGattCasterImpl(f_2 activity) {
        this.mType = 11;
        this.mObj1 = activity;
        BleScanner bleScanner = new BleScanner();
        bleScanner.callback = new SafeIterableMap();
        bleScanner.scanning = true;
        this.mObj2 = bleScanner;
    }

    public UwbOobGattCasterImpl(EmojiRepo emojiRepo, SignatureVerifier signatureVerifier, j_2 glyphChecker) {
        this.mType = 9;
        this.mObj1 = emojiRepo;
        this.mObj2 = glyphChecker;
    }

    /**
     * Type 15 attaches a text watcher and installs a shared editable factory on the edit text. The
     * factory is created once, under EmojiEditableFactory.LOCK, with a null check both before and
     * inside the lock so concurrent constructors build only one.
     */
    public UwbOobGattCasterImpl(p_2 editText) {
        this.mType = 15;
        this.mObj1 = editText;
        EmojiTextWatcher watcher = new EmojiTextWatcher(editText);
        this.mObj2 = watcher;
        editText.addTextChangedListener(watcher);
        if(EmojiEditableFactory.instance == null) {
            synchronized(EmojiEditableFactory.LOCK) {
                if(EmojiEditableFactory.instance == null) {
                    EmojiEditableFactory factory = new EmojiEditableFactory();
                    try {
                        // Loads the class without initialising it (second argument false), through
                        // the factory's class loader. If loading fails, the Throwable is swallowed
                        // and the factory is still installed with watcherClass left unset.
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
                    }
                    catch(Throwable ignored) {
                    }
                    EmojiEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(EmojiEditableFactory.instance);
    }

    public UwbOobGattCasterImpl(Object owner) {
        this.mType = 6;
        this.mObj2 = owner;
        this.mObj1 = new ArrayList();
    }

    public UwbOobGattCasterImpl(Context context) {
        this.mType = 5;
        Logger.debug("SimpleBaseDeviceRepository", "SimpleBaseDeviceRepository", "");
        Class<SimpleBaseDeviceDatabase> databaseClass = SimpleBaseDeviceDatabase.class;
        // Builds the Room database at most once per process, guarded by the database class lock.
        // It uses the application context so the singleton does not hold on to a shorter-lived
        // context.
        synchronized(databaseClass) {
            if(SimpleBaseDeviceDatabase.instance == null) {
                SimpleBaseDeviceDatabase.instance = Room.databaseBuilder(context.getApplicationContext(), databaseClass, "mcf_simple_device_table").build();
            }
        }
        this.mObj2 = SimpleBaseDeviceDatabase.instance.simpleBaseDeviceDao();
    }

    /**
     * Handles the types that take no outside arguments. Any value not listed falls to the default,
     * which builds a three-slot listener list and a ConnectivityReceiver bound to this instance,
     * the layout registerReceiverListener and unregisterReceiverListener rely on.
     */
    public UwbOobGattCasterImpl(int type) {
        this.mType = type;
        switch(type) {
            case 3: {
                // Holds two synchronized weak-key maps that dispatchResult reads as snapshots.
                // Keys that become unreachable drop out without explicit removal.
                this.mObj1 = Collections.synchronizedMap(new WeakHashMap<>());
                this.mObj2 = Collections.synchronizedMap(new WeakHashMap<>());
                return;
            }
            case 7: {
                ApiAvailability availability = ApiAvailability.INSTANCE;
                this.mObj1 = new SparseIntArray();
                this.mObj2 = availability;
                return;
            }
            case 8: {
                BleServer bleServer;
                // Reads StateHolder.sharedState while holding the BleServer class lock. This
                // layout, a server in mObj2 and a dispatcher list in mObj1, is the one the
                // PayloadCallback methods use.
                synchronized(BleServer.class) {
                    bleServer = StateHolder.sharedState;
                }
                this.mObj2 = bleServer;
                this.mObj1 = new ArrayList(3);
                return;
            }
            case 10: {
                this.mObj1 = new ArrayList<>();
                new ArrayList<>();
                new HashMap<>();
                new CopyOnWriteArrayList<>();
                this.mObj2 = new AtomicInteger();
                Collections.synchronizedMap(new HashMap<>());
                Collections.synchronizedMap(new HashMap<>());
                Collections.synchronizedMap(new HashMap<>());
                new CopyOnWriteArrayList<>();
                new CopyOnWriteArrayList<>();
                new ArrayDeque<>();
                new ReplyRunnable(7, this);
                return;
            }
            case 12: {
                return;
            }
            case 14: {
                // hex digits and their reverse lookup table, upper-case digits included
                this.mObj1 = new byte[]{0x30, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
                // The reverse table has one entry per 7-bit character code. Every entry starts at
                // 0xFF, which reads back as -1 as a byte and marks a character that is not a
                // digit.
                this.mObj2 = new byte[0x80];
                for(int index = 0; true; ++index) {
                    byte[] table = (byte[])this.mObj2;
                    if(index >= table.length) {
                        break;
                    }
                    table[index] = (byte)0xFF;
                }
                for(int digit = 0; true; ++digit) {
                    byte[] digits = (byte[])this.mObj1;
                    if(digit >= digits.length) {
                        break;
                    }
                    ((byte[])this.mObj2)[digits[digit]] = (byte)digit;
                }
                ((byte[])this.mObj2)[65] = ((byte[])this.mObj2)[97];
                ((byte[])this.mObj2)[66] = ((byte[])this.mObj2)[98];
                ((byte[])this.mObj2)[67] = ((byte[])this.mObj2)[99];
                ((byte[])this.mObj2)[68] = ((byte[])this.mObj2)[100];
                ((byte[])this.mObj2)[69] = ((byte[])this.mObj2)[0x65];
                ((byte[])this.mObj2)[70] = ((byte[])this.mObj2)[102];
                return;
            }
            default: {
                this.mObj1 = new ArrayList(3);
                this.mObj2 = new ConnectivityReceiver(0, this);
            }
        }
    }

    /**
     * Deletes a whole q_2 span in one step when a delete at the cursor touches it. Returns false
     * if a modifier key is held, there is no cursor, the selection is a range, or no span
     * qualifies. A span qualifies when a forward delete begins at its start, a backward delete
     * begins at its end, or the cursor is strictly inside it. For example, with a span over 3 to 5
     * and the cursor at 5, a backward delete removes 3 to 5, while a forward delete does not.
     */
    public static boolean deleteEmojiSpanAtCursor(Editable editable, KeyEvent keyEvent, boolean forward) {
        if(!KeyEvent.metaStateHasNoModifiers(keyEvent.getMetaState())) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if(selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        q_2[] spans = editable.getSpans(selectionStart, selectionEnd, q_2.class);
        if(spans != null && spans.length > 0) {
            for(int index = 0; index < spans.length; ++index) {
                q_2 span = spans[index];
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                if(forward && spanStart == selectionStart || !forward && spanEnd == selectionStart || selectionStart > spanStart && selectionStart < spanEnd) {
                    editable.delete(spanStart, spanEnd);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Locks on the class so that concurrent first calls create a single type-0 instance.
     */
    public static UwbOobGattCasterImpl getInstance() {
        synchronized(UwbOobGattCasterImpl.class) {
            if(UwbOobGattCasterImpl.INSTANCE == null) {
                UwbOobGattCasterImpl.INSTANCE = new UwbOobGattCasterImpl(0);
            }
            return UwbOobGattCasterImpl.INSTANCE;
        }
    }

    /**
     * Removes the dispatcher from the mObj1 list, the same list notifyReceivedData delivers to.
     */
    @Override  // request.PayloadCallback
    public void onAdded(CallbackDispatcher dispatcher) {
        ((ArrayList)this.mObj1).remove(dispatcher);
    }

    /**
     * Sends one payload to a connected device. It wraps the data, when present, and the signature
     * into DataBundles tagged with the sid. It then looks for the BluetoothDevice among the
     * server's profile keys whose address equals the holder's tag. If none matches, it logs a
     * masked address and returns false; otherwise it returns the server's send result.
     */
    @Override  // request.PayloadCallback
    public boolean onFilter(PayloadHolder payloadHolder) {
        int sid = payloadHolder.type;
        byte[] data = payloadHolder.data;
        byte[] signature = payloadHolder.signature;
        DataBundle dataBundle;
        if(data != null) {
            dataBundle = new DataBundle(sid, 2, data, "UwbOobCaster");
        }
        else {
            dataBundle = null;
        }
        DataBundle signatureBundle = new DataBundle(sid, signature, "UwbOobCaster");
        String address = payloadHolder.tag;
        Logger.debugLazy("UwbOobGattCasterImpl", "send", new SidLogSupplier(sid, address, data, signature, 0));
        // Codes that BitUtils.isValidCode accepts are sent under the fixed sid 0x8000. Any other
        // code is sent unchanged.
        int sendSid = BitUtils.isValidCode(sid) ? 0x8000 : sid;
        BleServer bleServer = (BleServer)this.mObj2;
        Iterator iterator = ((AbstractMap)bleServer.profiles).keySet().iterator();
        BluetoothDevice bluetoothDevice = null;
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }
            Object candidate = iterator.next();
            // The first profile key with an equal address is used, and the search stops there.
            if(((BluetoothDevice)candidate).getAddress().equals(address)) {
                bluetoothDevice = (BluetoothDevice)candidate;
                break;
            }
        }
        if(bluetoothDevice == null) {
            StringBuilder message = new StringBuilder("No matching BluetoothDevice ");
            message.append(Logger.mask(address));
            Logger.warn("McfBleServer", "sendAdditionalInfoPartial", message.toString());
            return false;
        }
        return bleServer.sendAdditionalInfoPartial(bluetoothDevice, sendSid, null, dataBundle, signatureBundle);
    }

    /**
     * Adds the dispatcher to the delivery list without checking for duplicates, so a dispatcher
     * added twice receives each payload twice.
     */
    @Override  // request.PayloadCallback
    public void onRemoved(CallbackDispatcher dispatcher) {
        ((ArrayList)this.mObj1).add(dispatcher);
    }

    /**
     * Sets associated messaging as supported on the server, which requires mObj2 to be a
     * BleServer.
     */
    @Override  // request.PayloadCallback
    public void onStart() {
        Logger.debugLazy("UwbOobGattCasterImpl", "setSupported", new LogMessage(2));
        ((BleServer)this.mObj2).setAssociatedMessagingSupported(true);
    }

    @Override
    public String toString() {
        // Type 6 prints the owner's simple class name followed by the added name=value pairs, for
        // example Foo{a=1, b=2}. The separator is left off after the last pair.
        if(this.mType == 6) {
            StringBuilder builder = new StringBuilder(100);
            builder.append(this.mObj2.getClass().getSimpleName());
            builder.append('{');
            ArrayList fields = (ArrayList)this.mObj1;
            int size = fields.size();
            for(int index = 0; index < size; ++index) {
                builder.append(((String)fields.get(index)));
                if(index < size - 1) {
                    builder.append(", ");
                }
            }
            builder.append('}');
            return builder.toString();
        }
        // Type 10 prints fixed text with this object's identity hash in hex. All other types use
        // Object.toString.
        return this.mType == 10 ? new StringBuilder(128).append("FragmentManager{").append(Integer.toHexString(System.identityHashCode(this))).append(" in ").append("null").append("}}").toString() : super.toString();
    }

    /**
     * The arguments are stored crosswise: the first goes to mObj2 and the second to mObj1.
     */
    public UwbOobGattCasterImpl(Object mAgent, Object mSessionHandler, int type) {
        this.mType = type;
        this.mObj2 = mAgent;
        this.mObj1 = mSessionHandler;
    }

    /**
     * Stores the pair as a single name=value string using value's toString. A null value prints as
     * null.
     */
    public final void addField(Object value, String name) {
        ((ArrayList)this.mObj1).add(name + '=' + value);
    }

    /**
     * Caches the answer in metadata.c, where 0 means unchecked, 1 means no glyph and 2 means the
     * glyph exists, so Paint.hasGlyph runs at most once per metadata. The characters from start to
     * end are copied into a thread-local StringBuilder, which is reset before use, and then
     * checked against the checker's Paint.
     */
    public final boolean isEmojiGlyphSupported(CharSequence text, int start, int end, i_2 metadata) {
        if(metadata.c == 0) {
            j_2 glyphChecker = (j_2)this.mObj2;
            MetadataTable table = metadata.c();
            int offset = table.offset(8);
            if(offset != 0) {
                table.buffer.getShort(offset + table.position);
            }
            ThreadLocal builderHolder = j_2.b;
            if(builderHolder.get() == null) {
                builderHolder.set(new StringBuilder());
            }
            StringBuilder builder = (StringBuilder)builderHolder.get();
            builder.setLength(0);
            while(start < end) {
                builder.append(text.charAt(start));
                ++start;
            }
            Paint paint = glyphChecker.a;
            String glyph = builder.toString();
            int apiLevel = Build.VERSION.SDK_INT;
            metadata.c = paint.hasGlyph(glyph) ? 2 : 1;
        }
        return metadata.c == 2;
    }

    /**
     * Delivers each cached sid's data to every dispatcher. The sids are copied first from the
     * bundle's keys, and each one is then looked up again in device.auxCache, so an entry or cache
     * removed during dispatch is skipped. Each delivery iterates over a copy of the dispatcher
     * list, so a callback that adds or removes dispatchers does not disturb the loop.
     */
    public final void notifyReceivedData(BleDeviceState device) {
        ArrayList listeners = (ArrayList)this.mObj1;
        if(listeners.isEmpty()) {
            return;
        }
        DataBundle dataBundle = device.auxCache;
        if(dataBundle == null) {
            return;
        }
        ArrayList sids = new ArrayList(3);
        for(int index = 0; index < dataBundle.entries.size(); ++index) {
            sids.add(Integer.valueOf(dataBundle.entries.keyAt(index)));
        }
        Iterator iterator = sids.iterator();
        while(iterator.hasNext()) {
            Object next = iterator.next();
            int sid = ((Integer)next).intValue();
            // Checked again for each sid because a dispatch may have emptied the list.
            if(!listeners.isEmpty()) {
                DataBundle current = device.auxCache;
                byte[] signature = current == null ? null : ((byte[])current.entries.get(sid));
                if(signature != null) {
                    byte[] data = device.getCharacteristicBytes(sid);
                    String address = device.getDeviceAddress();
                    Logger.debugLazy("UwbOobGattCasterImpl", "emitReceive", new SidLogSupplier(sid, address, data, signature, 1));
                    PayloadHolder payloadHolder = new PayloadHolder(sid, address, data, signature, device);
                    ArrayList snapshot = new ArrayList(listeners.size());
                    snapshot.addAll(listeners);
                    snapshot.forEach(new EventDispatcher(7, payloadHolder));
                }
            }
        }
    }

    /**
     * With code 0, posts a kind-4 TypefaceRunnable carrying the result value. With any other code,
     * posts a ReplyRunnable carrying only the code. Either way the work runs on the handler's
     * thread, not the caller's.
     */
    public final void postCallback(FetchResult result) {
        int code = result.code;
        Handler handler = (Handler)this.mObj2;
        BleMessage message = (BleMessage)this.mObj1;
        if(code == 0) {
            handler.post(new TypefaceRunnable(4, message, result.value, false));
            return;
        }
        handler.post(new ReplyRunnable(message, code));
    }

    /**
     * Registers the broadcast receiver only when the first listener is added, and later listeners
     * share it. The extra display-device-id action is added only when Logger.debuggable is set. If
     * registration fails, the error is logged and the listener is still added, so no new
     * registration is attempted until the list has been emptied again.
     */
    public final void registerReceiverListener(Context context, Consumer consumer) {
        ArrayList listeners = (ArrayList)this.mObj1;
        if(listeners.isEmpty()) {
            String[] actions = {"android.intent.action.SCREEN_ON", "android.intent.action.SCREEN_OFF", "android.intent.action.ACTION_SCREEN_ON_BY_PROXIMITY", "android.intent.action.ACTION_SCREEN_OFF_BY_PROXIMITY", "com.android.settings.DEVICE_NAME_CHANGED"};
            IntentFilter intentFilter = new IntentFilter();
            for(int index = 0; index < 5; ++index) {
                intentFilter.addAction(actions[index]);
            }
            if(Logger.debuggable) {
                intentFilter.addAction("com.samsung.android.rendavo.ACTION_DISPLAY_DEVICE_ID");
            }
            try {
                Logger.debug("BroadcastReceiverWrapper", "register", "registerReceiver");
                // Flag 2 is Context.RECEIVER_EXPORTED, so broadcasts from other apps can also
                // reach this receiver.
                context.registerReceiver(((ConnectivityReceiver)this.mObj2), intentFilter, 2);
            }
            catch(IllegalArgumentException illegalArgumentException) {
                Logger.error("BroadcastReceiverWrapper", "register", "exception " + illegalArgumentException.getMessage());
            }
        }
        listeners.add(consumer);
    }

    /**
     * Unregisters the receiver once the list becomes empty, even when the consumer removed was not
     * in it. If the receiver was not registered, unregisterReceiver throws
     * IllegalArgumentException, which is caught and logged.
     */
    public final void unregisterReceiverListener(Context context, Consumer consumer) {
        ((ArrayList)this.mObj1).remove(consumer);
        if(((ArrayList)this.mObj1).isEmpty()) {
            try {
                Logger.debug("BroadcastReceiverWrapper", "unregister", "unregisterReceiver");
                context.unregisterReceiver(((ConnectivityReceiver)this.mObj2));
            }
            catch(IllegalArgumentException illegalArgumentException) {
                Logger.error("BroadcastReceiverWrapper", "unregister", "exception " + illegalArgumentException.getMessage());
            }
        }
    }

    /**
     * Copies both maps while holding each map's own lock, so the callbacks run without those locks
     * held. An entry is processed when force is set or when its Boolean value is true. Keys from
     * the second map receive onFailure with an ApiException built from the status.
     */
    public final void dispatchResult(boolean force, Status status) {
        Map firstSnapshot;
        synchronized(((Map)this.mObj1)) {
            firstSnapshot = new HashMap(((Map)this.mObj1));
        }
        Map secondSnapshot;
        synchronized(((Map)this.mObj2)) {
            secondSnapshot = new HashMap(((Map)this.mObj2));
        }
        for(Object item: firstSnapshot.entrySet()) {
            Map.Entry entry = (Map.Entry)item;
            if(force || ((Boolean)entry.getValue())) {
                entry.getKey().getClass();
                throw new ClassCastException();
            }
        }
        for(Object item: secondSnapshot.entrySet()) {
            Map.Entry entry = (Map.Entry)item;
            if(force || ((Boolean)entry.getValue())) {
                ((FailureCallback)entry.getKey()).onFailure(new ApiException(status));
            }
        }
    }
}
