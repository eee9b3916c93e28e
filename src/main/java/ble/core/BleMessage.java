/*
 * Wraps one untyped delegate object and acts as a different helper depending on what that object
 * is. Each method casts delegate to the type it needs, so an instance only works with the methods
 * that match how it was built. The groups are an ASN.1 BER-style encoder that writes tags, lengths
 * and elements to a ByteArrayOutputStream; bit and byte access over a 35-byte buffer; a Bundle
 * parsed from JSON that later addresses and launches an Intent; contact classification from beacon
 * bytes; cascading-menu hover handling; GATT notification setup; and emoji listener control.
 */
package ble.core;

import app.ambient.FoundContact;
import app.ble.UwbOobGattCasterImpl;
import app.ble.CasterActionConsumer;
import app.ble.gatt.BleGattClient;
import app.ble2.BlePacketBuilder;
import app.ble2.ByteCodec;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.LogMessageSupplier;
import contacts.ContactHelper;
import contacts.TaskRunnable;
import handler.DispatchHandler;
import checks.Checks;
import logging.Logger;
import ble.scan.ScanClientStub;
import ble.scan.ScanDelegationManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.U_2;
import androidx.appcompat.widget.k_2;
import androidx.appcompat.widget.o;
import androidx.appcompat.widget.p_2;
import androidx.emoji2.text.g_2;

import app.emoji.EmojiTextWatcher;

import emoji.KeyListenerWrapper;
import emoji.LoadCallback;

import menu.CascadingPopup;
import menu.DelayedHoverAction;
import menu.MenuCallback;
import menu.MenuModel;
import menu.ShownMenu;
import menu.SubMenuModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.BinaryUtil;
import app.util.ContextUtil;

import asn1.AsnEncodable;
import asn1.AsnOutputStream;
import asn1.AsnPrimitive;

public class BleMessage implements ContactSource, ByteCodec, MenuCallback, o, U_2 {
	/**
	 * Public and reassignable, and never checked on the way in: whatever it holds must match the
	 * cast in the next method called, otherwise that method throws ClassCastException.
	 */
	public Object delegate;

	/**
	 * Accepts any object unchecked; fromJson uses it to store the Bundle that send later reads.
	 */
	public BleMessage(Object cpHandle) {
		this.delegate = cpHandle;
	}

	// The kind selects which object this instance wraps.
	public BleMessage(int kind) {
		// Kind 9 gives a zeroed 35-byte buffer for the bit and byte accessors. Kinds 16, 25 and 26
		// give a handler, an insertion-ordered map and the content resolver of
		// ContextUtil.context, which must already be set. Any other kind nests a BleMessage(26)
		// rather than failing.
		switch (kind) {
			case 9:
				delegate = new byte[35];
				setByte((byte) 0, 0);
				return;
			case 16:
				delegate = new DispatchHandler();
				return;
			case 25:
				delegate = new LinkedHashMap<>();
				return;
			case 26:
				delegate = ContextUtil.context.getContentResolver();
				return;
			default:
				delegate = new BleMessage(26);
				return;
		}
	}

	public BleMessage(String query) {
		// A null query is rejected here so that getName never returns null for this form.
		Checks.checkNotNull(query, "query");
		this.delegate = query;
	}

	public BleMessage(p_2 editText, int kind) {
		// Any kind other than 23 nests a BleMessage(editText, 23); setEnabled relies on that
		// nesting and casts through both levels.
		switch (kind) {
			case 23:
				delegate = new UwbOobGattCasterImpl(editText);
				return;
			default:
				delegate = new BleMessage(editText, 23);
				return;
		}
	}

	/**
	 * Stores a JSON array holding one object under "found_contact", with the payload decoded as
	 * UTF-8 under "p" and the timestamp under "t". If a put fails, the error is logged and the
	 * array is stored as it stands, so it can be "[]".
	 */
	public static ContentValues createInfoArray(FoundContact contact) {
		ContentValues values = new ContentValues();
		JSONArray array = new JSONArray();
		try {
			JSONObject object = new JSONObject();
			object.put("p", new String(contact.payload, StandardCharsets.UTF_8));
			object.put("t", contact.timestamp);
			array.put(object);
		} catch (JSONException e) {
			Logger.warn("AmbientDetectGatewayImpl", "createInfoArray", e.getMessage());
		}
		values.put("found_contact", array.toString());
		return values;
	}

	/**
	 * Creates a {@link BleMessage} instance from the given JSON-formatted string.
	 *
	 * @param jsonString JSON-formatted String
	 * @return BleMessage instance
	 */
	public static BleMessage fromJson(String jsonString) {
		Bundle bundle = new Bundle();
		try {
			// packageName, className and type are required: if any is missing, getString or getInt
			// throws, and the method logs and returns null instead of a partial message.
			JSONObject jsonObject = new JSONObject(jsonString);
			bundle.putString("packageName", jsonObject.getString("packageName"));
			bundle.putString("className", jsonObject.getString("className"));
			bundle.putInt("type", jsonObject.getInt("type"));

			// The optional keys are copied only when present, so send can use containsKey to
			// decide whether to apply each one.
			if (jsonObject.has("action")) {
				bundle.putString("action", jsonObject.getString("action"));
			}
			if (jsonObject.has("flags")) {
				bundle.putInt("flags", jsonObject.getInt("flags"));
			}
			if (jsonObject.has("appData")) {
				bundle.putString("appData", jsonObject.getString("appData"));
			}

			return new BleMessage(bundle);
		} catch (JSONException e) {

			Logger.logError("BleScanAction", "BleScanAction - ", e.getMessage());
		}
		return null;
	}

	public void writeByte(int value) throws IOException {
		((ByteArrayOutputStream) delegate).write(value);
	}

	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
		((ByteArrayOutputStream) delegate).write(bytes, offset, length);
	}

	public void writeObjects(Enumeration enumeration) throws IOException {
		while (enumeration.hasMoreElements()) {
			// Every element is encoded with its own tag, in enumeration order, and with no length
			// prefix for the sequence.
			writePrimitive(((AsnEncodable) enumeration.nextElement()).toPrimitive(), true);
		}
	}

	/**
	 * For example, tag 0x04 with three content bytes writes 04 03 followed by the three bytes;
	 * with withTag false only the length and content are written.
	 */
	public void writeEncoded(boolean withTag, int tag, byte[] bytes) throws IOException {
		if (withTag) {
			writeByte(tag);
		}
		writeLength(bytes.length);
		writeBytes(bytes, 0, bytes.length);
	}

	// Indefinite length form: 0x80, the elements, then two zero bytes.
	public void writeIndefinite(boolean withTag, int tag, AsnEncodable[] elements) throws IOException {
		if (withTag) {
			writeByte(tag);
		}
		writeByte(128);
		// Each element carries its own tag and length; the two trailing zero bytes are the end
		// marker that replaces a length.
		for (AsnEncodable element : elements) {
			writePrimitive(element.toPrimitive(), true);
		}
		writeByte(0);
		writeByte(0);
	}

	// Long form: a count byte with the high bit set, then the length bytes big-endian.
	public void writeLength(int length) throws IOException {
		// Lengths up to 127 take one byte. For larger values the loop counts the significant
		// bytes: 300 (0x012C) gives count 2 and writes 0x82, 0x01, 0x2C. An int never needs more
		// than four length bytes.
		if (length > 127) {
			int rest = length;
			int count = 1;
			while (true) {
				rest >>>= 8;
				if (rest == 0) {
					break;
				}
				count++;
			}
			writeByte((byte) (count | 0x80));
			for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
				writeByte((byte) (length >> shift));
			}
			return;
		}
		writeByte((byte) length);
	}

	public void writePrimitive(AsnPrimitive primitive, boolean withTag) throws IOException {
		// The primitive encodes itself by calling back into this object's write methods, so its
		// output lands in the same stream.
		primitive.encodeBody(this, withTag);
	}

	// Tag numbers from 31 up follow 0x1f as base-128 bytes with continuation bits.
	public void writeTag(int flags, int tagNo, boolean withTag) throws IOException {
		if (!withTag) {
			return;
		}
		// Tags 0 to 30 fit in the low bits of the identifier byte, and tags 31 to 127 take one
		// extra byte.
		if (tagNo < 31) {
			writeByte(flags | tagNo);
		} else {
			writeByte(flags | 0x1f);
			if (tagNo < 128) {
				writeByte(tagNo);
			} else {
				// Base-128 digits are filled from the end, least significant first, with the
				// continuation bit on every digit except the last. For tag 200, stack[4] is 0x48
				// and stack[3] is 0x81, so 0x81 0x48 follows 0x1f. Five slots cover the 32 bits of
				// an int.
				byte[] stack = new byte[5];
				int pos = 4;
				stack[4] = (byte) (tagNo & 0x7f);
				do {
					tagNo >>= 7;
					pos--;
					stack[pos] = (byte) (tagNo & 0x7f | 0x80);
				} while (tagNo > 127);
				writeBytes(stack, pos, 5 - pos);
			}
		}
	}

	public void dispatchResults(ScanClientStub stub) {
		// Pass the stub to every client, then queue a store task on the cache's executor
		final ScanDelegationManager mgr = (ScanDelegationManager) this.delegate;
		// Collection.forEach runs every client callback on the calling thread before the task is
		// queued; the task then runs later on the executor.
		mgr.clients.values().forEach(new CasterActionConsumer(this, stub, 5));

		((ExecutorService) mgr.cache.typeface).execute(new TaskRunnable(mgr.cache, stub, mgr.context.getContentResolver(), 4));
	}

	public void send(Context ctx, Intent intent) {
		try {
			Log.i(Logger.tagPrefix + "BleScanAction", "send - -");
		} catch (NullPointerException ex) {
		}
		Bundle data = ((Bundle) delegate);
		// The target component is always set from the Bundle; action, flags and appData are
		// applied only if fromJson found them.
		intent.setClassName(data.getString("packageName"), data.getString("className"));
		if (data.containsKey("action"))
			intent.setAction(data.getString("action"));
		if (data.containsKey("flags"))
			intent.setFlags(data.getInt("flags"));
		if (data.containsKey("appData"))
			intent.putExtra("appData", data.getString("appData"));
		String permission = "com.samsung.android.rendavo.permission.USE_PROVIDER_API";
		try {
			// Type 0 starts a foreground service, 1 broadcasts only to receivers holding the
			// permission string above, and 2 starts an activity. Any other type sends nothing, and
			// launch failures are logged, not thrown.
			switch (data.getInt("type")) {
				case 0:
					ctx.startForegroundService(intent);
					break;
				case 1:
					ctx.sendBroadcast(intent, permission);
					break;
				case 2:
					ctx.startActivity(intent);
					break;
			}
		} catch (Exception ex) {
			Log.e(Logger.tagPrefix + "BleScanAction", "send", ex);
		}
	}

	@Override
	public void e(MenuModel currentMcfRequest, MenuItem next) {
		CascadingPopup delegate = (CascadingPopup) this.delegate;
		// A null token clears every pending hover callback, not only those for this menu.
		delegate.hoverHandler.removeCallbacksAndMessages(null);

		int position = -1;
		// Menus are matched by identity. A menu that is not showing leaves nothing scheduled,
		// because the callbacks were already cleared above.
		for (int i = 0, n = delegate.showingMenus.size(); i < n; i++) {
			if (currentMcfRequest == delegate.showingMenus.get(i).menu) {
				position = i;
				break;
			}
		}
		if (position == -1)
			return;

		ShownMenu nextInList = null;
		// nextInList stays null when the hovered menu is the last one shown.
		if (position + 1 < delegate.showingMenus.size()) {
			nextInList = delegate.showingMenus.get(position + 1);
		}

		DelayedHoverAction nextR = new DelayedHoverAction(this, nextInList, next, currentMcfRequest);

		// Run the hover step 200 ms from now
		long futureTime = SystemClock.uptimeMillis() + 200;

		// The menu is passed as the token, so c can cancel this callback for that menu alone.
		delegate.hoverHandler.postAtTime(nextR, currentMcfRequest, futureTime);
	}

	public BleMessage() {
	}

	@Override
	public byte[] getKey() {
		return ((CasterBleBehavior) this.delegate).serverConfig.getMyContactHash();
	}

	@Override
	public byte[] getIv() {
		return ((CasterBleBehavior) this.delegate).serverConfig.getMySamsungAccountHash();
	}

	@Override
	public int compare(byte[] a, byte[] b) {
		CasterBleBehavior self = ((CasterBleBehavior) this.delegate);

		// Avoid extraction if contact crc and own account hash match.
		byte[] crcHash = self.serverConfig.getMySamsungAccountHash();
		Logger.debug(self.tag, "getContactType", new LogMessageSupplier(0, b, crcHash));
		// A null b skips the account check and falls through to the beacon bytes.
		if (b != null && Arrays.equals(b, crcHash)) {
			return 2;
		}

		// Extract hash and crc hash
		byte[] hash   = Arrays.copyOfRange(a, 0, 3);
		byte[] crcHash2 = Arrays.copyOfRange(a, 3, 5);

		// Results are 0 for an empty or unknown number, 2 for the own number and 1 only for a
		// contact whose data is enabled.
		return ContactHelper.isEmptyNumber(hash, crcHash2)
				? 0 // Empty number
				: (Arrays.equals(self.serverConfig.myContactHash, hash) && Arrays.equals(self.serverConfig.myCrcHash, crcHash2)
					? 2 // self
					: (self.serverConfig.getContactData(self.context, hash, crcHash2).enabled
						? 1 // Known Contact
						: 0)); // Unknown number
	}

	@Override
	public String getName() {
		return (String) delegate;
	}

	@Override
	public void setSink(ValueSink sink) {}

	@Override
	public String decode(byte[] beacon) {
		CasterBleBehavior self = (CasterBleBehavior) this.delegate;

		// Extract hash and crc hash
		byte[] hash   = Arrays.copyOfRange(beacon, 0, 3);
		byte[] crcHash = Arrays.copyOfRange(beacon, 3, 5);

		// Avoid extraction if numbers are empty or same as self
		if (ContactHelper.isEmptyNumber(hash, crcHash)
				|| (Arrays.equals(self.serverConfig.myContactHash, hash) && Arrays.equals(self.serverConfig.myCrcHash, crcHash))) {
			return null;
		}

		// Unlike compare, this ignores the enabled flag and returns the name of any contact found.
		return self.serverConfig.getContactData(self.context, hash, crcHash).name;
	}

	@Override
	public void notifyStateChanged(MenuModel nextRequest, boolean canceled) {

		// Closing a submenu closes the whole chain from its root before the callback is told.
		if (nextRequest instanceof SubMenuModel) {
			SubMenuModel current = (SubMenuModel) nextRequest;
			current.parent.getRoot().close(false);
		}

		MenuCallback target = ((k_2) this.delegate).e;
		if (target != null)
			target.notifyStateChanged(nextRequest, canceled);
	}

	@Override
	public boolean isCurrent(MenuModel nextRequest) {
		k_2 elder = (k_2) this.delegate;
		MenuModel younger = elder.c;

		// The delegate's own c menu is never reported as current; other menus are left to the e
		// callback, and are false when there is none.
		if (nextRequest == younger) {
			return false;
		}

		MenuCallback target = elder.e;
		return target != null ? target.isCurrent(nextRequest) : false;
	}

	@Override
	public void c(MenuModel nextRequest, MenuItem next) {
		CascadingPopup delegate = (CascadingPopup) this.delegate;
		// Removes only callbacks whose token is this menu, which are the ones e posted for it.
		delegate.hoverHandler.removeCallbacksAndMessages(nextRequest);
	}

	public int getInt(int index) {
		// Indexes on these accessors are bit offsets rounded down to a byte, so bit 16 reads bytes
		// 2–5. Reading past byte 34 is padded with zeros by copyOfRange.
		return BinaryUtil.bytesToInt(Arrays.copyOfRange(((byte[]) delegate), index / 8, index / 8 + 4));
	}

	public byte getByte(int index) {
		return ((byte[]) delegate)[index / 8];
	}

	public void setByte(byte value, int index) {
		((byte[]) delegate)[index / 8] = value;
	}

	public short getShort(int index) {
		return BinaryUtil.bytesToShort(Arrays.copyOfRange(((byte[]) delegate), index / 8, index / 8 + 2));
	}

	public void setShort(int index, short value) {
		byte[] temp = BinaryUtil.shortToBytes(value);
		// Needs two bytes left at index/8; at byte 34 arraycopy throws.
		System.arraycopy(temp, 0, (byte[]) delegate, index / 8, 2);
	}

	public byte getBits(int bitOffset, int length) {
		int mask = 0;
		// Only bits inside a single byte are read, and bits past position 7 are dropped. For
		// bitOffset 10 and length 3, the method masks bits 2–4 of byte 1 with 0x1C, then shifts
		// right by 2 to give 0 to 7.
		int firstPos = bitOffset % 8;
		int lastPos = firstPos + length;
		for (int j = firstPos; j < lastPos && j < 8; j++) {
			mask |= (1 << j);
		}
		byte value = (byte) (((byte[]) delegate)[bitOffset / 8] & mask);
		value = (byte) ((value & 0xff) >> firstPos);

		return value;
	}

	public void setBits(int bitOffset, byte value, int length) {
		// Writes at most the low 8 bits of value, one bit at a time, so a field may cross a byte
		// boundary. Offset 6 with length 4 sets bits 6–7 of byte 0 and bits 0–1 of byte 1.
		for (int j = 0; j < length && j < 8; j++) {
			int mask = 1 << j;
			boolean newBitVal = (value & ((byte) mask)) != 0;
			int pos = bitOffset + j;
			int index = pos / 8;

			pos = pos % 8;
			if (newBitVal) {
				((byte[]) delegate)[index] |= (byte) (1 << pos);
			} else {
				((byte[]) delegate)[index] &= ~(byte) (1 << pos);
			}
		}
	}

	public boolean enableNotifications() {
		BleGattClient self = ((BleGattClient) this.delegate);
		BluetoothGattCharacteristic readChr = self.gattConnection.getCharacteristic(BlePacketBuilder.SERVICE_UUID, BlePacketBuilder.READ_UUID);
		BluetoothGattCharacteristic writeChr = self.gattConnection.getCharacteristic(BlePacketBuilder.SERVICE_UUID, BlePacketBuilder.WRITE_UUID);

		// Returns true once both characteristics exist, whatever the outcome of the descriptor
		// writes.
		if (readChr != null && writeChr != null) {
			// Descriptors are queued; only the first one in the queue is written right away
			BluetoothGattDescriptor readDesc = readChr.getDescriptor(BlePacketBuilder.NOTIFY_UUID);
			LinkedList queue = self.gattConnection.descriptorQueue;
			queue.addLast(readDesc);
			// Writing starts only when the queue was empty before this add. With an empty queue,
			// readDesc is written and writeDesc stays queued behind it; with a busy queue neither
			// is written here.
			if (queue.size() <= 1) {
				self.gattConnection.writeDescriptor(readDesc);
			}

			BluetoothGattDescriptor writeDesc = writeChr.getDescriptor(BlePacketBuilder.NOTIFY_UUID);
			queue = self.gattConnection.descriptorQueue;
			queue.addLast(writeDesc);
			if (queue.size() <= 1) {
				self.gattConnection.writeDescriptor(writeDesc);
			}

			return true;
		}

		Logger.warn(self.tag, "enableNotifications", "No MCF UUID");
		return false;
	}

	public KeyListener wrapKeyListener(KeyListener listener) {
		// NumberKeyListener instances and listeners that are already wrapped pass through
		// unchanged, null stays null, and any other listener is wrapped exactly once.
		if (!(listener instanceof NumberKeyListener)) {
			if (!(listener instanceof KeyListenerWrapper)) {
				listener = listener == null ? null : new KeyListenerWrapper(listener);
			}
		}
		return listener;
	}

	public void setEnabled(boolean enabled) {
		EmojiTextWatcher watcher = (EmojiTextWatcher) ((UwbOobGattCasterImpl) ((BleMessage) delegate).delegate).mObj2;
		// Nothing happens if the state is unchanged. Otherwise the callback is removed while the
		// write lock is held, and a fresh refresh runs only when enabling.
		if (watcher.enabled != enabled) {
			// Drop the registered load callback before switching
			if (watcher.initCallback != null) {
				g_2 emojiCompat = g_2.a();
				LoadCallback callback = watcher.initCallback;
				Objects.requireNonNull(callback, "initCallback cannot be null");
				ReentrantReadWriteLock lock = emojiCompat.a;
				lock.writeLock().lock();
				try {
					emojiCompat.b.remove(callback);
				} finally {
					lock.writeLock().unlock();
				}
			}
			watcher.enabled = enabled;
			if (enabled) {
				int loadState = g_2.a().b();
				EmojiTextWatcher.refresh(watcher.view, loadState);
			}
		}
	}

	public AsnOutputStream getWriter() {
		// getWriter and getReader wrap the same delegate stream and differ only in the second
		// argument.
		return new AsnOutputStream(((ByteArrayOutputStream) delegate), 0);
	}

	public BleMessage getReader() {
		return new AsnOutputStream(((ByteArrayOutputStream) delegate), 1);
	}

}
