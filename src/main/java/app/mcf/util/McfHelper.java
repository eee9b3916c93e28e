/*
 * Gathers static helpers used across the app: reading Room schema details (foreign keys, index
 * columns, FTS sync triggers) from SQLite, writing length-prefixed fields into a Parcel, resolving
 * and caching themed ColorStateLists, looking up or creating BLE device records, IPv4 subnet math,
 * trace detection, and turning Bundle-carried binders into typed callback entries. The Parcel
 * writers share one layout: beginObjectHeader reserves a header and finishObjectHeader back-fills
 * the payload length, so each field writer calls them as a pair around its payload. The bundle
 * parsers share one pattern: take an IBinder by key, use the local interface when the binder lives
 * in this process, otherwise wrap it in a proxy, then build an entry from the same bundle. The
 * class's own static state is only the two fields caching the reflective trace lookup. The
 * abstract lifecycle, filter and error hooks are left to subclasses, and none of the static
 * helpers call them.
 */
package app.mcf.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.Trace;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.Y_2;

import app.ble3.BinderSource;
import app.ble3.BleAdapterCallbackProxy;
import app.ble3.BleAdvertiseData;
import app.ble3.BleAdvertiseSettings;
import app.ble3.BleBaseProxy;
import app.ble3.BleScanCallbackProxy;
import app.ble3.BleScanFilter;
import app.ble3.BleScanSettings;
import app.ble3.IBleAdapterCallback;
import app.ble3.IBleScanCallback;

import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.BaAdvertiseEntry;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.DiscoveryCallback;

import alarm.CallbackEntry;

import kotlin.collections.CollectionsKt;

import app.connection.ConnectionKey;

import ble.device.BleDeviceState;

import dallefen.AdvertiseData2;
import dallefen.AdvertiseResultType;
import dallefen.CallbackInterface;
import dallefen.CallbackProxy;
import dallefen.ScanSettings2;
import dallefen.ServiceProxy;

import filter.ScanFilterWrapper;

import app.ble.gatt.EmojiRepo;

import helpers.BundleParcelHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.WeakHashMap;

import logging.Logger;

import mapview.BackingMap;
import mapview.ItemList;
import mapview.KeySetView;

import app.mcf.ICasterService;
import app.mcf.McfEventCallback;
import app.mcf.McfEventCallbackProxy;

import resources.ColorCacheEntry;
import app.resources.ResourcesThemeKey;
import app.resources.ThemeCaches;

import androidx.room.util.TableInfo.ForeignKeyWithSequence;
import androidx.room.util.TableInfo.Index;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.store.BleDbManager;

import subscribe.SubscribeCallbackProxy;

import app.util.BinaryUtil;

public abstract class McfHelper {
   /**
    * Value of Trace.TRACE_TAG_APP, read by reflection in isTraceEnabled; it stays 0 until the
    * reflective path has run once.
    */
   public static long traceTagApp = 0L;
   /**
    * Cached handle to the hidden Trace.isTagEnabled(long); while it is null, isTraceEnabled first
    * tries the public Trace.isEnabled(), and once it is set every later call goes straight through
    * reflection.
    */
   public static Method isTagEnabledMethod = null;

   /**
    * Declared to throw CloneNotSupportedException, so any caller must handle that checked
    * exception.
    */
   public abstract void onMigrate(SupportSQLiteDatabase database) throws CloneNotSupportedException;

   /**
    * Reads every remaining row of the cursor, from its current position, into
    * ForeignKeyWithSequence objects and returns them in natural order. The cursor must expose
    * columns id, seq, from and to; it is neither rewound nor closed here, so the caller owns it.
    * An empty cursor yields an empty list.
    */
   public static final List readForeignKeys(Cursor foreignKeysBuilder) {
      int indexId = foreignKeysBuilder.getColumnIndex("id");
      int indexSeq = foreignKeysBuilder.getColumnIndex("seq");
      int indexTable = foreignKeysBuilder.getColumnIndex("from");
      int indexOn = foreignKeysBuilder.getColumnIndex("to");
      ItemList foreignKeysBuilder1 = new ItemList();

      while(foreignKeysBuilder.moveToNext()) {
         int id = foreignKeysBuilder.getInt(indexId);
         int seq = foreignKeysBuilder.getInt(indexSeq);
         String table = foreignKeysBuilder.getString(indexTable);
         String on = foreignKeysBuilder.getString(indexOn);
         foreignKeysBuilder1.add(new ForeignKeyWithSequence(id, seq, table, on));
      }

      ItemList builtKeys = BundleParcelHelper.toSortedList(foreignKeysBuilder1);
      List result;
      // With zero or one key there is nothing to order, so the list is copied as is; larger lists
      // are sorted again by natural ordering through a Comparable array, which requires
      // ForeignKeyWithSequence to implement Comparable.
      if (builtKeys.size() <= 1) {
         result = CollectionsKt.toList(builtKeys);
      } else {
         Object[] array = builtKeys.toArray(new Comparable[0]);
         if (array.length > 1) {
            Arrays.sort(array);
         }

         // Arrays.asList wraps the sorted array, so this result is fixed-size: add or remove on it
         // throws UnsupportedOperationException, unlike the copy from the other branch.
         result = Arrays.asList(array);
      }

      return result;
   }

   public abstract ConnectionKey getConnectionKey(SupportSQLiteDatabase database);

   public static final Index readIndex(SupportSQLiteDatabase database, String name, boolean unique) {
      Cursor cursor = database.query("PRAGMA index_xinfo(`" + name + "`)");
      Index index = null;

      try {
         int seqnoIndex = cursor.getColumnIndex("seqno");
         int cidIndex = cursor.getColumnIndex("cid");
         int nameIndex = cursor.getColumnIndex("name");
         int descIndex = cursor.getColumnIndex("desc");
         if (seqnoIndex != -1 && cidIndex != -1 && nameIndex != -1 && descIndex != -1) {
            // TreeMaps keyed by seqno put the columns and their sort orders in key-position order,
            // whatever order the rows arrive in; both maps use the same keys, so the two lists
            // stay aligned element by element.
            TreeMap columnsMap = new TreeMap();
            TreeMap ordersMap = new TreeMap();

            while(cursor.moveToNext()) {
               // Negative column ids are not table columns
               if (cursor.getInt(cidIndex) >= 0) {
                  int seqno = cursor.getInt(seqnoIndex);
                  String columnName = cursor.getString(nameIndex);
                  String order;
                  // Any positive desc maps to DESC and everything else to ASC. For example rows
                  // (seqno 0, name a, desc 0) and (seqno 1, name b, desc 1) give columns [a, b]
                  // and orders [ASC, DESC].
                  if (cursor.getInt(descIndex) > 0) {
                     order = "DESC";
                  } else {
                     order = "ASC";
                  }

                  Integer key = seqno;
                  columnsMap.put(key, columnName);
                  ordersMap.put(seqno, order);
               }
            }

            Collection columnValues = columnsMap.values();
            List columns = CollectionsKt.toList(columnValues);
            Collection orderValues = ordersMap.values();
            List orders = CollectionsKt.toList(orderValues);
            index = new Index(name, unique, columns, orders);
         }
      } catch (Throwable e) {
         // On failure the cursor is closed with the exception attached and that same exception is
         // rethrown, so the close below runs only on the success path.
         try {
            throw e;
         } finally {
            BundleParcelHelper.closeFinally(cursor, e);
         }
      }

      BundleParcelHelper.closeFinally(cursor, null);
      return index;
   }

   public abstract void setRepo(EmojiRepo repo);

   /**
    * Sets slots from fromIndex inclusive to toIndex exclusive to null; when fromIndex is not below
    * toIndex nothing changes, and indices outside the array throw ArrayIndexOutOfBoundsException.
    */
   public static final void nullifyRange(Object[] array, int fromIndex, int toIndex) {
      for(int i = fromIndex; i < toIndex; ++i) {
         array[i] = null;
      }

   }

   /**
    * Writes the bundle as a length-prefixed field tagged with propertyId; a null bundle writes
    * nothing at all, so the field is simply absent from the Parcel. The single-value writers below
    * follow the same rule.
    */
   public static void writeBundle(Parcel parcel, int propertyId, Bundle value) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         parcel.writeBundle(value);
         finishObjectHeader(parcel, startPos);
      }
   }

   public static void writeByteArray(Parcel parcel, int propertyId, byte[] value) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         parcel.writeByteArray(value);
         finishObjectHeader(parcel, startPos);
      }
   }

   /**
    * writeStrongBinder stores a binder reference rather than plain bytes, still wrapped in the
    * same header and length.
    */
   public static void writeIBinder(Parcel parcel, int propertyId, IBinder value) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         parcel.writeStrongBinder(value);
         finishObjectHeader(parcel, startPos);
      }
   }

   /**
    * parcelableFlags is handed to the value's writeToParcel unchanged.
    */
   public static void writeParcelable(Parcel parcel, int propertyId, Parcelable value, int parcelableFlags) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         value.writeToParcel(parcel, parcelableFlags);
         finishObjectHeader(parcel, startPos);
      }
   }

   public static void writeString(Parcel parcel, int propertyId, String value) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         parcel.writeString(value);
         finishObjectHeader(parcel, startPos);
      }
   }

   public static void writeStringList(Parcel parcel, int propertyId, ArrayList<String> values) {
      if (values != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         parcel.writeStringList(values);
         finishObjectHeader(parcel, startPos);
      }
   }

   /**
    * Appends the map as a flat JSON object of string values; keys and values are appended
    * verbatim, and a null value becomes the bare literal null. Entry order follows the HashMap's
    * iteration. For example {a=1, b=null} becomes {"a":"1","b":null}, and an empty map becomes {}.
    */
   public static void appendJsonMap(StringBuilder builder, HashMap<String, String> map) {
      builder.append("{");
      boolean firstEntry = true;

      for(String key : map.keySet()) {
         // firstEntry suppresses the comma only before the first pair.
         if (!firstEntry) {
            builder.append(",");
         }

         String val = map.get(key);
         builder.append("\"");
         builder.append(key);
         builder.append("\":");
         if (val != null) {
            builder.append("\"");
            builder.append(val);
            builder.append("\"");
         } else {
            builder.append("null");
         }

         firstEntry = false;
      }

      builder.append("}");
   }

   public abstract void onCleanup(SupportSQLiteDatabase database);

   /**
    * After the field header, the layout is the element count, then per element either 0 for null
    * or an int size followed by that element's bytes. The size slot is first written as 1 as a
    * placeholder and overwritten once the byte length is known. Example: one non-null element with
    * an 8-byte payload yields count 1, size 8, then those 8 bytes.
    */
   public static void writeParcelableArray(Parcel parcel, int propertyId, Parcelable[] value, int parcelableFlags) {
      if (value != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         int N = value.length;
         parcel.writeInt(N);

         for(int i = 0; i < N; ++i) {
            Parcelable oneParcelable = value[i];
            if (oneParcelable == null) {
               parcel.writeInt(0);
            } else {
               // Each element is prefixed by its size, back-filled after writing it
               int sizePos = parcel.dataPosition();
               parcel.writeInt(1);
               int dataStart = parcel.dataPosition();
               oneParcelable.writeToParcel(parcel, parcelableFlags);
               int dataEnd = parcel.dataPosition();
               // Seeking back to sizePos and then restoring dataEnd makes the following writes
               // append after the element instead of overwriting it.
               parcel.setDataPosition(sizePos);
               parcel.writeInt(dataEnd - dataStart);
               parcel.setDataPosition(dataEnd);
            }
         }

         finishObjectHeader(parcel, startPos);
      }
   }

   /**
    * Same layout as writeParcelableArray, except each element is written with flags 0 rather than
    * caller-supplied flags.
    */
   public static void writeParcelableList(Parcel parcel, int propertyId, List<? extends Parcelable> values) {
      if (values != null) {
         int startPos = beginObjectHeader(parcel, propertyId);
         int N = values.size();
         parcel.writeInt(N);

         for(int i = 0; i < N; ++i) {
            Parcelable oneParcelable = (Parcelable)values.get(i);
            if (oneParcelable == null) {
               parcel.writeInt(0);
            } else {
               int sizePos = parcel.dataPosition();
               parcel.writeInt(1);
               int dataStart = parcel.dataPosition();
               oneParcelable.writeToParcel(parcel, 0);
               int dataEnd = parcel.dataPosition();
               parcel.setDataPosition(sizePos);
               parcel.writeInt(dataEnd - dataStart);
               parcel.setDataPosition(dataEnd);
            }
         }

         finishObjectHeader(parcel, startPos);
      }
   }

   // Writes the property header with a placeholder length and returns the payload start
   public static int beginObjectHeader(Parcel parcel, int propertyId) {
      // Sets the high 16 bits to all ones (0xFFFF0000 | propertyId), whereas writeSmallHeader puts
      // a real size there; propertyId 3 gives 0xFFFF0003. The length goes in the next int, written
      // as 0 for now.
      parcel.writeInt(-65536 | propertyId);
      parcel.writeInt(0);
      // The returned position lies just past the placeholder, and finishObjectHeader relies on the
      // placeholder sitting exactly 4 bytes before it.
      return parcel.dataPosition();
   }

   // Back-fills the payload length in front of the payload start
   public static void finishObjectHeader(Parcel parcel, int startPos) {
      int endPos = parcel.dataPosition();
      // Example: a payload starting at 20 and ending at 32 seeks to 16, writes 12, then restores
      // 32 so writing continues after the payload.
      parcel.setDataPosition(startPos - 4);
      parcel.writeInt(endPos - startPos);
      parcel.setDataPosition(endPos);
   }

   public static void writeSmallHeader(Parcel parcel, int propertyId, int size) {
      // Packs size into the upper 16 bits and propertyId into the lower ones; propertyId 2 with
      // size 4 gives 0x00040002. No separate length int follows, unlike beginObjectHeader.
      parcel.writeInt(propertyId | size << 16);
   }

   /**
    * Writes a presence flag, 1 followed by the bundle or 0 alone, with no field header, so a
    * reader must check the flag before reading a bundle.
    */
   public static void writePersistableBundle(Parcel parcel, PersistableBundle value) {
      if (value != null) {
         parcel.writeInt(1);
         value.writeToParcel(parcel, 0);
      } else {
         parcel.writeInt(0);
      }

   }

   public abstract void setForeignKeysEnabled(boolean enabled);

   /**
    * Refreshes the view's backing map first, then returns the shared KeySetView.EMPTY instead of
    * the given view when the refreshed map holds no entries.
    */
   public static KeySetView ensureReady(KeySetView view) {
      BackingMap map = view.backing;
      map.refresh();
      if (map.size <= 0) {
         view = KeySetView.EMPTY;
      }

      return view;
   }

   public abstract void setWriteAheadLogging(boolean enabled);

   public static void checkArgument(boolean expression) {
      if (!expression) {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Only a null reference throws; msg becomes the NullPointerException text as given.
    */
   public static void checkNotNull(Object ref, String msg) {
      if (ref == null) {
         throw new NullPointerException(msg);
      }
   }

   public abstract void onCreate(SupportSQLiteDatabase database);

   public abstract void onOpen(SupportSQLiteDatabase database);

   /**
    * Drops every trigger whose name starts with room_fts_content_sync_ and leaves other triggers
    * in place. Names are gathered and the cursor closed before any DROP runs, so sqlite_master is
    * not changed while it is still being read.
    */
   public static final void dropFtsSyncTriggers(SupportSQLiteDatabase database) {
      ItemList triggerNames = new ItemList();
      Cursor cursor = database.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");

      try {
         while(cursor.moveToNext()) {
            triggerNames.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            BundleParcelHelper.closeFinally(cursor, e);
         }
      }

      BundleParcelHelper.closeFinally(cursor, null);

      ListIterator iterator = BundleParcelHelper.toSortedList(triggerNames).listIterator(0);

      while(iterator.hasNext()) {
         String triggerName = (String)iterator.next();
         if (triggerName.startsWith("room_fts_content_sync_")) {
            // IF EXISTS keeps the loop from failing when a trigger has already gone.
            String dropSql = "DROP TRIGGER IF EXISTS ".concat(triggerName);
            database.execSQL(dropSql);
         }
      }

   }

   public abstract InputFilter[] applyInputFilters(InputFilter[] filters);

   public abstract void onDestroy();

   public abstract void onError(Throwable error);

   /**
    * Resolves a color state list for the context's theme, preferring a cached entry, then an XML
    * inflation that gets cached, then the framework lookup. The cache is keyed by the Resources
    * and Theme pair and holds one entry per resource id, and every access to it happens under
    * ThemeCaches.cacheLock.
    */
   public static ColorStateList getColorStateList(Context context, int id) {
      Resources resources = context.getResources();
      Resources.Theme theme = context.getTheme();
      ResourcesThemeKey key = new ResourcesThemeKey(resources, theme);
      ColorStateList cached = null;
      synchronized (ThemeCaches.cacheLock) {
         SparseArray entries = (SparseArray) ThemeCaches.weakCache.get(key);
         if (entries != null && entries.size() > 0) {
            ColorCacheEntry entry = (ColorCacheEntry) entries.get(id);
            if (entry != null) {
               // Cached entries are only valid for the configuration they were inflated with
               if (entry.configuration.equals(resources.getConfiguration())) {
                  cached = entry.value;
               } else {
                  // A stale entry is removed so later lookups for this id do not compare it again;
                  // the method then goes on to inflate a fresh one.
                  entries.remove(id);
               }
            }
         }
      }

      if (cached != null) {
         return cached;
      }

      // One TypedValue per thread is reused for getValue instead of allocating on each call;
      // resolveRefs true follows references to the final value.
      ThreadLocal tempValue = ThemeCaches.threadLocalValues;
      TypedValue value = (TypedValue) tempValue.get();
      if (value == null) {
         value = new TypedValue();
         tempValue.set(value);
      }
      resources.getValue(id, value, true);
      int type = value.type;
      ColorStateList inflated = null;
      // Plain color values (types 28..31) are not inflated from XML
      if (type < 28 || type > 31) {
         XmlResourceParser parser = resources.getXml(id);
         try {
            inflated = ColorStateList.createFromXml(resources, parser, theme);
         } catch (Exception e) {
            Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
         }
      }

      // Only XML-inflated lists are cached, stamped with the current configuration; plain colors
      // and failed inflations, which were logged above, are served by Resources.getColorStateList
      // on each call without caching.
      if (inflated != null) {
         synchronized (ThemeCaches.cacheLock) {
            WeakHashMap caches = ThemeCaches.weakCache;
            SparseArray entries = (SparseArray) caches.get(key);
            if (entries == null) {
               entries = new SparseArray<>();
               caches.put(key, entries);
            }
            entries.append(id, new ColorCacheEntry(inflated, key.resources.getConfiguration()));
         }
         return inflated;
      }

      return resources.getColorStateList(id, theme);
   }

   public static Drawable getDrawable(Context context, int id) {
      return Y_2.b().c(context, id);
   }

   /**
    * Returns the stored device for address, tried first as an address and then as a key; only when
    * both lookups miss does it create a record with a random device id, bind it to the Bluetooth
    * device for that address and save it through addOrReplace. getRemoteDevice throws
    * IllegalArgumentException for a malformed MAC address, before anything is saved.
    */
   public static BleDeviceState getOrCreateDevice(BleDbManager dbManager, String address) {
      BleDeviceState device = dbManager.findLatestByAddress(address);
      // Fall back to a lookup by key when no device matches the address
      if (device == null) {
         device = dbManager.findLatestByKey(address);
      }
      if (device == null) {
         String deviceId = BinaryUtil.bytesToHex(BinaryUtil.randomBytes(3));
         int trialCount = 0;
         // Each collision with an existing device id draws a new one; trialCount is checked before
         // it grows, so under constant collisions the loop regenerates at most 12 times, while
         // trialCount runs from 0 to 11, and then stops.
         while (dbManager.getByDeviceId(deviceId) != null) {
            Logger.debug("GattMessagingClient", "generateRandomDeviceId", "collision " + deviceId + " gets another");
            deviceId = BinaryUtil.bytesToHex(BinaryUtil.randomBytes(3));
            int loopCount = trialCount + 1;
            if (trialCount > 10) {
               break;
            }
            trialCount = loopCount;
         }
         device = new BleDeviceState(deviceId);
         device.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
         Logger.debug("GattMessagingClient", "getMcfBaseDevice", "Create new Device with temporary deviceId (" + deviceId + ")");
         dbManager.addOrReplace(device);
      }
     return device;
   }

   public static String getSubnet(int subnet, String ip) {
      String[] array = ip.split("\\.");
      if (array.length != 4) {
         Logger.warn("NetworkUtil", "getSubnet", "invalid ip");
         return null;
      } else {
         int[] subnetAddress = new int[4];

         for(int i = 0; i < 4; ++i) {
            // Subtraction binds tighter than the shift and the shift tighter than &, so for i from
            // 0 to 3 this takes mask bits 31..24, 23..16, 15..8 and 7..0 in turn.
            int masked = subnet >> 24 - i * 8 & 255;
            subnetAddress[i] = Integer.parseInt(array[i]) & masked;
         }

         // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
         return String.format(Locale.ENGLISH, "%d.%d.%d.%d", subnetAddress[0], subnetAddress[1], subnetAddress[2], subnetAddress[3]);
      }
   }

   /**
    * Finds the IPv4 interface address whose text form equals ip and turns its prefix length into
    * an int mask. Failures to list interfaces are only logged; if no address matches, prefixBits
    * stays -1 and the method throws IllegalArgumentException. Example: prefix 24 gives -1 << 8,
    * which is 0xFFFFFF00.
    */
   public static int getNetworkPrefixLength(String ip) {
      short prefixBits = -1;
      Enumeration enumNetworkInterfaces = null;

      try {
         enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
         if (enumNetworkInterfaces == null) {
            Logger.warn("NetworkUtil", "getNetworkPrefixLength", "null enumNetworkInterfaces");
         }
      } catch (SocketException e) {
         Logger.warn("NetworkUtil", "getNetworkPrefixLength", "getNetworkInterfaces exception : " + e.getMessage());
      }

      if (enumNetworkInterfaces != null) {
         // The labelled loops let the inner address scan move on to the next interface when its
         // addresses run out, and end the whole search at the first match.
         interfaces:
         while(enumNetworkInterfaces.hasMoreElements()) {
            NetworkInterface iface = (NetworkInterface)enumNetworkInterfaces.nextElement();
            Iterator addresses = iface.getInterfaceAddresses().iterator();

            while(true) {
               InterfaceAddress address;
               InetAddress inetAddr;
               // Skips IPv6 and non-matching IPv4 addresses; the do-while exits only on a match or
               // when the interface has no more addresses.
               do {
                  if (!addresses.hasNext()) {
                     continue interfaces;
                  }

                  address = (InterfaceAddress)addresses.next();
                  inetAddr = address.getAddress();
               } while(!(inetAddr instanceof Inet4Address) || !ip.equals(inetAddr.getHostAddress()));

               prefixBits = address.getNetworkPrefixLength();
               break interfaces;
            }
         }
      }

      if (prefixBits <= 32 && prefixBits >= 0) {
         return -1 << 32 - prefixBits;
      } else {
         throw new IllegalArgumentException("invalid networkPrefixLength: " + prefixBits);
      }
   }

   /**
    * A UWB session state as UwbSessionCallback keeps it: 0 opening, 1 closed, 2 started (ranging),
    * 3 opened (idle); others show as Unknown(n).
    */
   public static String statusName(int state) {
      switch (state) {
         case 0:
            return "OPENING";
         case 1:
            return "CLOSED";
         case 2:
            return "STARTED";
         case 3:
            return "OPENED";
         default:
            return "Unknown(" + state + ")";
      }
   }

   /**
    * Builds the backtick-quoted trigger name; table user with type INSERT gives
    * `room_table_modification_trigger_user_INSERT`, backticks included, so it can be spliced
    * straight into SQL.
    */
   public static String triggerName(String tableName, String triggerType) {
      return "`room_table_modification_trigger_" + tableName + "_" + triggerType + '`';
   }

   /**
    * Reports whether app tracing is on. While no reflective method is cached it asks the public
    * Trace.isEnabled(); where that method or class is missing, the linkage error is swallowed and
    * the hidden isTagEnabled is looked up once, cached in the static fields and called with
    * TRACE_TAG_APP.
    */
   public static boolean isTraceEnabled() {
      try {
         if (isTagEnabledMethod == null) {
            return Trace.isEnabled();
         }
      } catch (NoSuchMethodError e) {
      } catch (NoClassDefFoundError e) {
      }

      try {
         // Fall back to the hidden Trace.isTagEnabled(long) via reflection
         if (isTagEnabledMethod == null) {
            traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong((Object)null);
            Class[] parameterTypes = new Class[]{Long.TYPE};
            isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
         }

         Method isTagEnabled = isTagEnabledMethod;
         Object[] objArray = new Object[]{traceTagApp};
         return (Boolean)isTagEnabled.invoke((Object)null, objArray);
      } catch (Exception e) {
         // An exception thrown inside isTagEnabled itself is rethrown unwrapped when it is a
         // RuntimeException and wrapped otherwise; only lookup or access failures are logged and
         // reported as false.
         if (e instanceof InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
               throw (RuntimeException)cause;
            } else {
               throw new RuntimeException(cause);
            }
         } else {
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
         }
      }
   }

   /**
    * Builds an advertise entry, choosing the callback by priority: the deviceCallback binder
    * first, then advertiseCallback, and otherwise a plain Object placeholder with quiet set. Each
    * binder becomes its in-process implementation when queryLocalInterface returns a matching
    * type, or else a proxy holding the binder. Every branch builds AdvertiseData2 from the same
    * bundle.
    */
   public static AdvertiseEntry parseDiscoveryCallback(Bundle data) {
      CallbackInterface callback = null;
      AdvertiseResultType alterCallback = null;
      IBinder callbackBinder = data.getBinder("deviceCallback");
      if (callbackBinder != null) {
         // queryLocalInterface returns a local object only when the binder lives in this process
         // under that descriptor; the instanceof guard falls back to a proxy when it returns some
         // other type.
         final IInterface foundCallback = callbackBinder.queryLocalInterface("com.samsung.android.mcf.discovery.IMcfDeviceDiscoverCallback");
         if (foundCallback != null && foundCallback instanceof CallbackInterface) {
            callback = (CallbackInterface) foundCallback;
         } else {
            CallbackProxy proxy = new CallbackProxy();
            callback = proxy;
            proxy.binder = callbackBinder;
         }
      }

      if (callback != null) {
         return new AdvertiseEntry(new AdvertiseData2(data), callback);
      }

      IBinder alterCallbackBinder = data.getBinder("advertiseCallback");
      if (alterCallbackBinder != null) {
         final IInterface foundAlterCallback = alterCallbackBinder.queryLocalInterface("com.samsung.android.mcf.discovery.IMcfAdvertiseCallback");
         if (foundAlterCallback != null && foundAlterCallback instanceof AdvertiseResultType) {
            alterCallback = (AdvertiseResultType) foundAlterCallback;
         } else {
            ServiceProxy proxy = new ServiceProxy();
            alterCallback = proxy;
            proxy.binder = alterCallbackBinder;
         }
      }

      if (alterCallback != null) {
         return new AdvertiseEntry(new AdvertiseData2(data), alterCallback);
      }

      final AdvertiseEntry ret = new AdvertiseEntry(new AdvertiseData2(data), new Object());
      ret.quiet = true;
      return ret;
   }

   /**
    * Returns null when the bundle has no bleAdvCallback binder. With useCallback the settings and
    * advertise data are read from the bundle, and a scan response is added only when the advertise
    * data's includeResponse is set; without it the bundle is ignored apart from the binder and
    * default-constructed settings and data are used.
    */
   public static BaAdvertiseEntry parseBleAdvertiseCallback(int callerId, Bundle data, boolean useCallback) {
      IBinder bleAdvertiseCallbackBinder = data.getBinder("bleAdvCallback");
      BinderSource bleAdvertiseCallback = null;
      if (bleAdvertiseCallbackBinder != null) {
         IInterface foundCallback = bleAdvertiseCallbackBinder.queryLocalInterface("com.samsung.android.mcf.ble.IBleAdvertiseCallback");
         if (foundCallback != null && foundCallback instanceof BinderSource) {
            bleAdvertiseCallback = (BinderSource) foundCallback;
         } else {
            BleBaseProxy proxy = new BleBaseProxy();
            bleAdvertiseCallback = proxy;
            proxy.remote = bleAdvertiseCallbackBinder;
         }
      }

      if (bleAdvertiseCallback == null) {
         return null;
      }
      BleAdvertiseSettings settings = null;
      BleAdvertiseData advertiseData = null;
      BleAdvertiseData scanResponse = null;
      BaAdvertiseEntry advertiseEntry;
      if (useCallback) {
         settings = new BleAdvertiseSettings(data);
         advertiseData = new BleAdvertiseData(0, data);
         if (advertiseData.includeResponse) {
            scanResponse = new BleAdvertiseData(1, data);
         }
         advertiseEntry = new BaAdvertiseEntry(callerId, settings, advertiseData, scanResponse, bleAdvertiseCallback);
      } else {
         settings = new BleAdvertiseSettings();
         advertiseData = new BleAdvertiseData();
         scanResponse = null;
         advertiseEntry = new BaAdvertiseEntry(callerId, settings, advertiseData, scanResponse, bleAdvertiseCallback);
      }
      return advertiseEntry;
   }

   /**
    * Returns null without a bleScanCallback binder. With callback set, the foreground and
    * background filter lists come from bleScanOnFilter and bleScanOffFilter and the settings from
    * the bundle; otherwise both lists are empty and fixed settings are used.
    */
   public static BaScanEntry parseBleScanCallback(int callerId, Bundle data, boolean callback) {
      IBinder bleScanCallbackBinder = data.getBinder("bleScanCallback");
      IBleScanCallback bleScanCallback = null;
      if (bleScanCallbackBinder != null) {
         IInterface foundCallback = bleScanCallbackBinder.queryLocalInterface("com.samsung.android.mcf.ble.IBleScanCallback");
         if (foundCallback != null && foundCallback instanceof IBleScanCallback) {
            bleScanCallback = (IBleScanCallback) foundCallback;
         } else {
            BleScanCallbackProxy proxy = new BleScanCallbackProxy();
            bleScanCallback = proxy;
            proxy.remote = bleScanCallbackBinder;
         }
      }

      if (bleScanCallback == null) {
         return null;
      }

      BaScanEntry params = null;
      if (callback) {
         final ArrayList<ScanFilterWrapper> foregroundFilter = parseFilters(data.getParcelableArrayList("bleScanOnFilter"));
         final ArrayList<ScanFilterWrapper> backgroundFilter = parseFilters(data.getParcelableArrayList("bleScanOffFilter"));
         BleScanSettings scanSettings = new BleScanSettings(data);
         // Remaps scanMode 1, 2 and 3 to 5, 15 and 25; any other value, such as 0, is kept
         // unchanged.
         switch (scanSettings.scanMode) {
            case 1 :
               scanSettings.scanMode = 5;
               break;
            case 2 :
               scanSettings.scanMode = 15;
               break;
            case 3 :
               scanSettings.scanMode = 25;
               break;
            default :
         }
         params = new BaScanEntry(callerId, foregroundFilter, backgroundFilter, scanSettings, bleScanCallback);
      } else {
         ArrayList<ScanFilterWrapper> filters = new ArrayList<ScanFilterWrapper>(0);
         ArrayList<ScanFilterWrapper> backgroundFilters = new ArrayList<ScanFilterWrapper>(0);
         BleScanSettings settings = new BleScanSettings(0, Byte.MIN_VALUE, 30000, 0);
         params = new BaScanEntry(callerId, filters, backgroundFilters, settings, bleScanCallback);
      }
      return params;
   }

   /**
    * Wraps the callback binder in an entry for callerId, or returns null when the bundle has none,
    * unlike parseSubscribeCallback, which substitutes a placeholder.
    */
   public static CallbackEntry parseBleAdapterCallback(int callerId, Bundle data) {
      IBinder callbackBinder = data.getBinder("callback");
      IBleAdapterCallback callback = null;
      if (callbackBinder != null) {
         IInterface foundCallback = callbackBinder.queryLocalInterface("com.samsung.android.mcf.ble.IBleAdapterCallback");
         if (foundCallback != null && foundCallback instanceof IBleAdapterCallback) {
            callback = (IBleAdapterCallback) foundCallback;
         } else {
            BleAdapterCallbackProxy proxy = new BleAdapterCallbackProxy();
            callback = proxy;
            proxy.remote = callbackBinder;
         }
      }

      if (callback != null) {
         return new CallbackEntry(callerId, callback);
      }

      return null;
   }

   /**
    * Converts each Bundle element into a wrapped platform scan filter; non-Bundle elements are
    * skipped, and a null list yields an empty list rather than null.
    */
   public static ArrayList<ScanFilterWrapper> parseFilters(ArrayList<Parcelable> parcelableFilters) {
      final ArrayList<ScanFilterWrapper> scanFilters = new ArrayList<ScanFilterWrapper>(10);
      if (parcelableFilters != null) {
         for (Parcelable p : parcelableFilters) {
            if (p instanceof Bundle) {
               BleScanFilter f = new BleScanFilter((Bundle) p);
               scanFilters.add(new ScanFilterWrapper(f.toScanFilter()));
            }
         }
      }
      return scanFilters;
   }

   /**
    * Handles two shapes of request. With a deviceCallback binder, settings come from
    * ScanSettings2(data) and the result returns at once; otherwise settings are built with
    * callerId and paired with the callback binder, or with a plain Object when that is absent too.
    * Unlike parseBleScanCallback, scanMode 1 stays as it is here, and only 2 and 3 become 15 and
    * 25.
    */
   public static DiscoveryCallback parseDiscoveryResult(int callerId, Bundle data) {
      IBinder callback1Binder = data.getBinder("deviceCallback");
      CallbackInterface deviceCallback = null;
      if (callback1Binder != null) {
         IInterface foundCallback = callback1Binder.queryLocalInterface("com.samsung.android.mcf.discovery.IMcfDeviceDiscoverCallback");
         if (foundCallback != null && foundCallback instanceof CallbackInterface) {
            deviceCallback = (CallbackInterface) foundCallback;
         } else {
            CallbackProxy proxy = new CallbackProxy();
            deviceCallback = proxy;
            proxy.binder = callback1Binder;
         }
      }

      if (deviceCallback != null) {
         ScanSettings2 scanSettings = new ScanSettings2(data);
         switch (scanSettings.scanMode) {
            case 2 :
               scanSettings.scanMode = 15;
               break;
            case 3 :
               scanSettings.scanMode = 25;
               break;
            default:
         }
         return new DiscoveryCallback(scanSettings, deviceCallback);
      }

      // callerId reaches the settings only on this path; the deviceCallback path above ignores it.
      ScanSettings2 settings = new ScanSettings2(callerId, data);
      switch (settings.scanMode) {
         case 2 :
            settings.scanMode = 15;
            break;
         case 3 :
            settings.scanMode = 25;
            break;
         default:
      }
      IBinder callback2Binder = data.getBinder("callback");
      McfEventCallback deviceEventCallback = null;
      if (callback2Binder != null) {
         IInterface foundCallback = callback2Binder.queryLocalInterface("com.samsung.android.mcf.IDiscoveryResultCallback");
         if (foundCallback != null && foundCallback instanceof McfEventCallback) {
            deviceEventCallback = (McfEventCallback) foundCallback;
         } else {
            McfEventCallbackProxy proxy = new McfEventCallbackProxy();
            deviceEventCallback = proxy;
            proxy.remote = callback2Binder;
         }
      }

      if (deviceEventCallback != null) {
         return new DiscoveryCallback(settings, deviceEventCallback);
      }

      return new DiscoveryCallback(settings, new Object());
   }

   /**
    * Pairs callerId with the subscribe callback from the callback binder, falling back to a plain
    * Object so the returned entry is never null.
    */
   public static CallbackEntry parseSubscribeCallback(int callerId, Bundle data) {
      IBinder subscribeBinder = data.getBinder("callback");
      ICasterService callback = null;
      if (subscribeBinder != null) {
         IInterface foundCallback = subscribeBinder.queryLocalInterface("com.samsung.android.mcf.ISubscribeCallback");
         if (foundCallback != null && foundCallback instanceof ICasterService) {
            callback = (ICasterService) foundCallback;
         } else {
            SubscribeCallbackProxy proxy = new SubscribeCallbackProxy();
            proxy.remote = subscribeBinder;
            callback = proxy;
         }
      }

      if (callback != null) {
         return new CallbackEntry(callerId, callback);
      }

      return new CallbackEntry(callerId, new Object());
   }
}
