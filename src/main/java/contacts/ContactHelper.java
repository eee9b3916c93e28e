/*
 * Matches hashed phone numbers from elsewhere against the device contacts, and computes this
 * device's own hashed number, keeping both in memory. getContactData takes a 3-byte hash and a
 * 2-byte CRC. It finds phone rows whose data12 starts with the hash, confirms a row by recomputing
 * the CRC over its last eight digits, looks up the display name and caches the AccountSnapshot.
 * getMyMobileNumber takes the owner's number from the system, the profile provider or the profile
 * contact, and reduces it to the hash and CRC pair that getMyContactHash returns.
 * registerObservers sets up the content, permission and account observers, and the unregister
 * methods take each one down again.
 */
package contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.ble.TaskRunner;
import app.util.BinaryUtil;
import app.util.ContextUtil;
import logging.Logger;
import mcf.Handler2;
import rendavo.ProtocolHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class ContactHelper
{
   
    public static final String[] DATA_PROJECTION;
    public static final String[] DISPLAY_NAME_PROJECTION;
    public static final Uri PROFILE_DATA_URI;
    public static final String[] SAMSUNG_ACCOUNT_TYPE;
    public static final Uri PROFILE_MULTI_URI;
    public ChangeObserver contactObserver;
    public Context context;
    public ChangeObserver saProfileObserver;
    public boolean observerRegistered;
    public Object permissionObserver;


    /**
     * Three zero bytes here plus two in myCrcHash form the "no number" pair that isEmptyNumber
     * recognises and that getMyMobileNumber falls back to. getMyMobileNumber replaces these arrays
     * rather than writing into them.
     */
    public byte[] myContactHash = {(byte) 0x00, (byte) 0x00, (byte) 0x00};
    public byte[] myCrcHash = {(byte) 0x00, (byte) 0x00};

    /**
     * The first six bytes of the SHA-256 of the string last given to setMySamsungAccountHash, or
     * null. The shown methods read and write it only while holding hashLock.
     */
    public byte[] mySamsungAccountHash;
    /**
     * Maps the lowercase hex of a 3-byte contact hash, such as "a1b2c3", to the AccountSnapshot
     * from its last lookup. Misses are stored too, so a repeated unknown hash skips the database.
     */
    public final ConcurrentHashMap contactCache = new ConcurrentHashMap();
    public final Object hashLock = new Object();
    /**
     * Added to AccountManager in registerObservers, filtered to accounts of the types in
     * SAMSUNG_ACCOUNT_TYPE.
     */
    public final AccountsListener handler = new AccountsListener(this);
    public static final String[] MOBILE_TYPE_ARGS;
    public static final String[] DATA1_PROJECTION;


    /**
     * Writes two lowercase characters per byte, high nibble first, so {0x0A, 0xFF} gives "0aff".
     * Null gives "", the same as an empty array.
     */
    public static String toHex(final byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        String digits = "0123456789abcdef";
        for (byte b : data) {
            sb.append(digits.charAt((b & 0xF0) >> 4));
            sb.append(digits.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    /**
     * True only when the hash is exactly three zero bytes and the CRC exactly two zero bytes. A
     * null or shorter array produces a different hex string and returns false.
     */
    public static boolean isEmptyNumber(final byte[] bArr, final byte[] bArr2) {
        if (!("000000".equals(toHex(bArr)) && "0000".equals(toHex(bArr2)))) {
            return false;
        }
        Logger.debug("ContactHelper", "isEmptyNumber", "Empty - EMPTY HASH and CRC");
        return true;
    }

    public final AccountSnapshot getContactData(final Context context, final byte[] hashBytes, final byte[] crcBytes) {
        String targetHashHex = toHex(hashBytes);
        ConcurrentHashMap cache = this.contactCache;
        AccountSnapshot existing = (AccountSnapshot) cache.get(targetHashHex);

        if (existing != null) {
            boolean enabled = existing.enabled;
            String name = existing.name;
            // A miss (enabled false) or a hit that has a name is returned as it is. Only a hit
            // whose name lookup came back null is looked up again.
            if (!enabled || name != null) {
                return existing;
            }
            Logger.debug("ContactHelper", "getContactData", "already exist, but retrieve again because name is absent");
        }


        String foundNumber = null;


        String targetCrcHex = toHex(crcBytes);
        // Without READ_CONTACTS, foundNumber stays null, so a disabled snapshot is built and
        // cached exactly like a real miss.
        if (BinaryUtil.isPermissionDenied(context, "android.permission.READ_CONTACTS")) {
            Logger.error("ContactHelper", "retrieveDB", "No READ_CONTACTS Permission");
        } else {
            try {
                // Matches data12 by prefix, so a stored value may carry more text after the six
                // hex characters.
                String selection = "mimetype='vnd.android.cursor.item/phone_v2' AND data12 LIKE '" + targetHashHex + "%'";
                Cursor cursor = context.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        DATA_PROJECTION,
                        selection,
                        null,
                        null);
                try {
                    if (cursor == null) {
                        Logger.debug("ContactHelper", "retrieveDB", "CHECK : false - cursor is null");
                    } else {
                        int colIdx = cursor.getColumnIndex("data1");

                        // getColumnIndex returns -1 for an unknown column. The exception thrown
                        // here goes to the catch below and ends the search with no match.
                        if (colIdx < 0) {
                            throw new IllegalArgumentException("Wrong Index Name :".concat("data1"));
                        }
                        while (cursor.moveToNext()) {
                            String rawNumber = cursor.getString(colIdx);
                            // Uses the same normalisation as getMyMobileNumber: keep only the
                            // digits, then the last eight. For example, "+1 (555) 123-4567"
                            // becomes "15551234567" and then "51234567". If the two sides
                            // normalised differently, the CRCs would never agree.
                            String digitsOnly = rawNumber.replaceAll("[^\\d]", "");
                            int len = digitsOnly.length();
                            if (len > 8) {
                                digitsOnly = digitsOnly.substring(len - 8);
                            }

                            String computedCrc = PhoneNumberHash.hashNumber(digitsOnly);
                            // Several rows can share the 3-byte prefix, so the CRC picks among
                            // them. The first row whose CRC matches wins.
                            if (targetCrcHex.equals(computedCrc)) {
                                Logger.debugLazy("ContactHelper", "retrieveDB", new StringSupplier(0, targetHashHex, targetCrcHex));
                                foundNumber = rawNumber;
                                break;
                            } else {
                                Logger.debugLazy("ContactHelper", "retrieveDB", new DescriptionSupplier(targetHashHex, targetCrcHex, computedCrc, 0));
                            }
                        }

                    }
                } finally {
                    // The finally block closes the cursor even when the column check throws
                    // partway through.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a null data1 value reaching replaceAll, is logged and
                // counted as no match. That result is still cached below.
                Logger.error("ContactHelper", "retrieveDB", "Exception : " + e.toString());
            }
        }


        AccountSnapshot resultData;
        if (foundNumber != null) {

            String name = null;
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                Logger.warn("ContactHelper", "retrieveContactName", "null contentResolver");
            } else {
                // Looks up the raw number as stored, formatting included. Only the first row's
                // display_name is taken, and it may be null, which makes the cached entry eligible
                // for a retry.
                Uri lookupUri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(foundNumber));
                try {

                    Cursor cursor = resolver.query(lookupUri, DISPLAY_NAME_PROJECTION, null, null, null);

                    try {
                        if (cursor != null) {
                            int nameIdx = cursor.getColumnIndex("display_name");

                            if (nameIdx < 0) {
                                throw new IllegalArgumentException("Wrong Index Name :".concat("display_name"));
                            }
                            if (cursor.moveToNext()) {
                                name = cursor.getString(nameIdx);
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                } catch (Exception e) {
                    Logger.error("ContactHelper", "retrieveContactName", e.toString());
                }
            }

            // The snapshot keeps every digit of the raw number, not just the last eight used for
            // the CRC.
            String phoneOnly = foundNumber.replaceAll("[^\\d]", "");
            resultData = new AccountSnapshot(name, phoneOnly, true);
        } else {
            resultData = new AccountSnapshot(null, null, false);
        }


        // Once the cache holds more than 500 entries, it is emptied completely before the insert,
        // so it never holds more than 501.
        if (cache.size() > 500) {
            cache.clear();
        }
        // Also overwrites an entry that was being retried for its missing name.
        cache.put(targetHashHex, resultData);

        String name = resultData.name;
        Logger.info("ContactHelper", "getContactData", "from DB : in = " + resultData.enabled + ", " + Logger.mask(name));

        return resultData;
    }


    /**
     * Returns five bytes: the three hash bytes, then the two CRC bytes, for example {0x11, 0x22,
     * 0x33, 0x3C, 0x4D}. The two fields are read without a lock.
     */
    public final byte[] getMyContactHash() {
        byte[] hash = this.myContactHash;
        byte[] crc = this.myCrcHash;


        return new byte[]{hash[0], hash[1], hash[2], crc[0], crc[1]};
    }


    /**
     * Returns the stored array itself, not a copy, so callers must not change it.
     */
    public final byte[] getMySamsungAccountHash() {
        byte[] hash;
        synchronized (this.hashLock) {
            hash = this.mySamsungAccountHash;

        }
        return hash;
    }


    public final void readyContactObserver() {
        // Stops the same observer from being registered twice. unregisterContactObserver clears
        // this flag.
        if (observerRegistered) {
            return;
        }

        try {
            Context context = this.context;
            if (context == null) {
                Logger.warn("ContactHelper", "readyContactObserver", "Null context");
            } else {
                // contactObserver must already have been created by registerContactObserver. Only
                // after that does this registration make sense.
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, this.contactObserver);

                observerRegistered = true;
                // Recomputes the device's own hash once the observer is in place. The boolean
                // result is discarded here.
                getMyMobileNumber(this.context);

            }
        } catch (Exception e) {
            Logger.exception("ContactHelper", "readyContactObserver - ", e);
        }

    }


    /**
     * The set-up that DalleFen.onDestroy undoes: the contact observer (or, without READ_CONTACTS,
     * a permission observer that sets it up once granted), the profile observer and the account
     * listener. A contact or profile change runs the handler.
     */
    public final void registerObservers(final Context context, final Handler2 handler) {
        this.context = context;
        // Without READ_CONTACTS, only the permission listener is installed, and it is given the
        // context and handler it needs for later.
        if (BinaryUtil.isPermissionDenied(context, "android.permission.READ_CONTACTS")) {
            registerPermissionObserver(context, handler);
        } else {
            // The order matters: registerContactObserver creates the observer field that
            // readyContactObserver then registers.
            registerContactObserver(context, handler);
            readyContactObserver();
        }
        try {
            // Each registration has its own try block, so a failure in one still lets the others
            // run.
            this.saProfileObserver = new ChangeObserver(new TaskRunnable(this, handler, context, 0));
            context.getContentResolver().registerContentObserver(PROFILE_MULTI_URI, false, this.saProfileObserver);
        } catch (Exception e) {
            Logger.exception("ContactHelper", "registerSaProfileObserver - ", e);
        }
        try {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager != null) {
                // Passing true for updateImmediately makes AccountManager call the listener at
                // once with the current accounts. A null Handler delivers the callbacks on the
                // main thread.
                accountManager.addOnAccountsUpdatedListener(this.handler, null, true, SAMSUNG_ACCOUNT_TYPE);
            }
        } catch (Exception e) {
            Logger.exception("ContactHelper", "registerAccountObserver - ", e);
        }
    }

    /**
     * Mirror of unregisterPermissionObserver: the hidden listener is added through reflection.
     */
    public final void registerPermissionObserver(final Context context, final Handler2 handler) {
        Logger.info("ContactHelper", "registerPermissionObserver", "");
        try {
            PackageManager packageManager = context.getPackageManager();
            // The listener interface and addOnPermissionsChangeListener are hidden platform API,
            // so they are reached by reflection. The listener is a dynamic Proxy whose calls go to
            // PermissionsCallback.
            Class<?> listenerClass = Class.forName("android.content.pm.PackageManager$OnPermissionsChangedListener");
            Object observer = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    new PermissionsCallback(this, packageManager, context, handler));
            PackageManager.class.getDeclaredMethod("addOnPermissionsChangeListener", listenerClass).invoke(packageManager, observer);
            // The observer is stored only after the add succeeds, so a non-null field means a
            // listener really was added. Any exception leaves the previous value in place.
            this.permissionObserver = observer;
        } catch (Exception e) {
            Logger.exception("ContactHelper", "registerPermissionObserver", e);
        }
    }

    public final void registerContactObserver(final Context ctx, final Handler2 handler) {
        // Drops any earlier observer first, which also clears observerRegistered, so
        // readyContactObserver will register the new one.
        unregisterContactObserver(ctx);
        if (BinaryUtil.isPermissionDenied(ctx, "android.permission.READ_CONTACTS")) {
            Logger.notice("ContactHelper", "registerContactObserver", "fail : READ_CONTACTS Permission is not granted ");
            return;
        }
        // Only creates the observer. It is registered with the ContentResolver later, in
        // readyContactObserver.
        this.contactObserver = new ChangeObserver(new TaskRunner(1, handler));
    }


    public final void setMySamsungAccountHash(final String str) {
        byte[] bArrCopyOf;
        synchronized (this.hashLock) {
            if (str != null) {
                Charset charset = StandardCharsets.UTF_8;
                // The 32-byte SHA-256 digest of the UTF-8 bytes is cut to its first 6 bytes.
                // Passing null clears the stored hash.
                byte[] bArrSha256 = ProtocolHandler.sha256(str.getBytes(charset));
                bArrCopyOf = Arrays.copyOf(bArrSha256, 6);

            } else {
                bArrCopyOf = null;
            }
            this.mySamsungAccountHash = bArrCopyOf;

            Logger.infoSensitive("ContactHelper", "setMySamsungAccountHash", "hash : " + Logger.maskHash(BinaryUtil.bytesToHex(this.mySamsungAccountHash)));
        }
    }


    public final void unregisterContactObserver(final android.content.Context context) {
        try {
            ChangeObserver changeObserver = this.contactObserver;
            if (changeObserver != null) {
                int defaultFlag = ChangeObserver.DEFAULT_FLAG;
                Logger.debug("ContactHelper", "destroy", "ContentObserverImpl - destroy()");
                // Clearing handler and action detaches the callbacks even if the resolver
                // unregistration below is skipped or fails.
                changeObserver.handler = null;
                changeObserver.action = null;
                // Unregisters only if readyContactObserver actually registered the observer. The
                // field itself keeps the detached object.
                if (this.observerRegistered) {
                    context.getContentResolver().unregisterContentObserver(this.contactObserver);
                    this.observerRegistered = false;
                }
            }
        } catch (Exception e) {
            Logger.exception("ContactHelper", "unregisterContactObserver - ", e);
        }


    }


    public final void unregisterPermissionObserver(final android.content.Context context) {
        Logger.info("ContactHelper", "unregisterPermissionObserver", "");
        if (this.permissionObserver == null) {
            Logger.warn("ContactHelper", "unregisterPermissionObserver", "mPermissionObserver is null");
            return;
        }
        try {
            // Undoes registerPermissionObserver through the same reflective lookup. The field is
            // cleared only on success, so a failed removal can be tried again.
            Class.forName("android.content.pm.PackageManager").getDeclaredMethod("removeOnPermissionsChangeListener", Class.forName("android.content.pm.PackageManager$OnPermissionsChangedListener")).invoke(context.getPackageManager(), this.permissionObserver);
            this.permissionObserver = null;
        } catch (InvocationTargetException e) {
            // Means the platform method itself threw. Its own exception is printed rather than the
            // wrapper.
            Logger.warn("ContactHelper", "unregisterPermissionObserver", "InvocationTargetException");
            e.getTargetException().printStackTrace();
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException e2) {
            Logger.exception("ContactHelper", "unregisterPermissionObserver", e2);
        }
    }


    public final void unregisterSaProfileObserver(final android.content.Context context) {
        try {
            ChangeObserver changeObserver = this.saProfileObserver;
            if (changeObserver != null) {
                int defaultFlag = ChangeObserver.DEFAULT_FLAG;
                Logger.debug("ContactHelper", "destroy", "ContentObserverImpl - destroy()");
                // Detaches the profile observer the same way as the contact observer, but without
                // a registered flag, so it always asks the resolver to unregister.
                changeObserver.handler = null;
                changeObserver.action = null;
                context.getContentResolver().unregisterContentObserver(this.saProfileObserver);
            }
        } catch (Exception e) {
            Logger.exception("ContactHelper", "unregisterSaProfileObserver - ", e);
        }


    }

    /**
     * Tries three sources in turn and uses the first non-empty number: the system line number,
     * then the profile provider, then the contacts profile. It then stores the hash and CRC pair
     * and returns whether either part changed.
     */
    public final boolean getMyMobileNumber(final Context context) {
        Logger.debug("ContactHelper", "getMyMobileNumber", "");
        String phoneString = null;
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Logger.warn("ContactHelper", "getMyMobileNumber", "null contentResolver");
        } else {
            String getOwnerSystemNumber;
            // Reading the system number needs READ_PRIVILEGED_PHONE_STATE. Any result other than 0
            // (PERMISSION_GRANTED) skips this source.
            if (context.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") != 0) {
                Logger.error("ContactHelper", "getOwnerSystemNumber", "No Permission");
                getOwnerSystemNumber = null;
            } else {
                // On API 33 and later, the number comes from SubscriptionManager.getPhoneNumber
                // for the default subscription. Earlier versions use
                // TelephonyManager.getLine1Number.
                if (Build.VERSION.SDK_INT >= 33) {
                    SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService("telephony_subscription_service");
                    if (subscriptionManager != null) {
                        getOwnerSystemNumber = subscriptionManager.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId());
                    } else {
                        Logger.warn("ContactHelper", "getPhoneNumber", "null telephonyManager");
                        getOwnerSystemNumber = null;
                    }
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                    if (telephonyManager != null) {
                        getOwnerSystemNumber = telephonyManager.getLine1Number();
                    } else {
                        Logger.warn("ContactHelper", "getLine1Number", "null telephonyManager");
                        getOwnerSystemNumber = null;
                    }
                }
                Logger.sensitiveFields.mark("number");
                // The number itself is only logged when sensitive logging is enabled
                String loggedNumber = !Logger.debuggable ? "" : getOwnerSystemNumber;
                Log.i(androidx.fragment.app.k_2.a(new StringBuilder(), Logger.tagPrefix, "ContactHelper"),
                        "getOwnerSystemNumber - number  ($s)-" + loggedNumber);
                // A value that is exactly ten characters long and starts with "000000" is rejected
                // and treated as absent.
                if (getOwnerSystemNumber != null && getOwnerSystemNumber.length() == 10 && getOwnerSystemNumber.startsWith("000000")) {
                    Logger.warn("ContactHelper", "getOwnerSystemNumber", "not normal number");
                    getOwnerSystemNumber = null;
                }
            }

            if (getOwnerSystemNumber == null || getOwnerSystemNumber.isEmpty()) {
                AccountManager accountManager = AccountManager.get(context);
                // The profile provider is called only when at least one account of this type
                // exists.
                Account[] accountsByType = accountManager != null ? accountManager.getAccountsByType("com.osp.app.signin") : null;
                String getOwnerProfileNumberFromSA = null;
                if (accountsByType != null && accountsByType.length > 0) {
                    try {
                        Bundle result = new Bundle();
                        result.putBoolean("excludePhoto", true);

                        Bundle callResult = contentResolver.call("com.samsung.android.mobileservice.profileProvider", "getProfile", null, result);
                        if (callResult != null && !callResult.getBoolean("isMultiDataEmpty")) {

                            ArrayList<ContentValues> mlist = callResult.getParcelableArrayList("multiData");
                            if (mlist != null) {
                                for (ContentValues val : mlist) {
                                    if (val != null) {
                                        Integer valueCategory = val.getAsInteger("category");
                                        String valueNumber = val.getAsString("value");
                                        String valueType = val.getAsString("type");
                                        // Takes the first entry with category 1 and type "mobile".
                                        // Entries without a category are skipped.
                                        if (valueCategory != null && valueCategory == 1 && "mobile".equals(valueType)) {
                                            getOwnerProfileNumberFromSA = valueNumber;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Logger.warn("ContactHelper", "getOwnerProfileNumberFromSA", e2.toString());
                        getOwnerProfileNumberFromSA = null;
                    }
                }

                if (getOwnerProfileNumberFromSA != null && !getOwnerProfileNumberFromSA.isEmpty()) {
                    Logger.info("ContactHelper", "getMyMobileNumber", "get getOwnerProfileNumberFromSA");
                    phoneString = getOwnerProfileNumberFromSA;
                } else {
                    // The contacts profile fallback is skipped entirely when ContextUtil.isChina()
                    // is true.
                    if (ContextUtil.isChina()) {
                        Logger.warn("ContactHelper", "getOwnerProfileNumberFromContact", "No use in China device");
                    } else {
                        if (context.checkSelfPermission("android.permission.READ_CONTACTS") != 0) {
                            Logger.error("ContactHelper", "getOwnerProfileNumberFromContact", "No Permission");
                        } else {
                            try {
                                // data2 = "2" selects mobile-type phone rows, since
                                // ContactsContract Phone.TYPE_MOBILE is 2. Only the first row's
                                // data1 is used.
                                Cursor cursorQuery = contentResolver.query(PROFILE_DATA_URI, DATA1_PROJECTION, "mimetype = 'vnd.android.cursor.item/phone_v2' AND data2= ?", MOBILE_TYPE_ARGS, null);
                                if (cursorQuery != null) {
                                    try {
                                        if (cursorQuery.moveToFirst()) {
                                            phoneString = cursorQuery.getString(0);
                                        }
                                    } catch (Throwable th) {
                                        // On failure, the cursor is closed while the original
                                        // throwable is kept, and it is then rethrown to the outer
                                        // catch.
                                        try {
                                            cursorQuery.close();
                                        } catch (Throwable th2) {
                                            th.addSuppressed(th2);
                                        }
                                        throw th;
                                    }
                                    cursorQuery.close();
                                }
                            } catch (Exception e) {
                                Logger.warn("ContactHelper", "getOwnerProfileNumberFromContact", e.toString());
                                phoneString = null;
                            }
                        }
                    }
                    if (phoneString == null || phoneString.isEmpty()) {
                        Logger.info("ContactHelper", "getMyMobileNumber", "null");
                        phoneString = null;
                    } else {
                        Logger.info("ContactHelper", "getMyMobileNumber", "get getOwnerProfileNumberFromContact");
                    }
                }
            } else {
                Logger.info("ContactHelper", "getMyMobileNumber", "get getOwnerSystemNumber");
                phoneString = getOwnerSystemNumber;

            }
        }

        if (phoneString == null) {
            // "00000000" stands for "no number" and leaves both arrays at all zeros.
            phoneString = "00000000";
        }

        byte[] newContactHash = {0x00, 0x00, 0x00};
        byte[] newCrcHash = {0x00, 0x00};

        if (!"00000000".equals(phoneString)) {
            // Reduces the number to its last eight digits, the same way getContactData does.
            String digitsOnly = phoneString.replaceAll("[^\\d]", "");
            int len = digitsOnly.length();
            if (len > 8) {
                digitsOnly = digitsOnly.substring(len - 8);
            }
            CRC32 crc = PhoneNumberHash.crc;
            byte[] bytes = digitsOnly.getBytes(StandardCharsets.UTF_8);
            // The hash state lives in static fields of PhoneNumberHash, shared by every caller, so
            // it is reset to the initial values before each computation.
            PhoneNumberHash.v0 = PhoneNumberHash.initV0;
            PhoneNumberHash.v1 = PhoneNumberHash.initV1;
            PhoneNumberHash.v2 = PhoneNumberHash.initV2;
            PhoneNumberHash.v3 = PhoneNumberHash.initV3;
            PhoneNumberHash.messageLength = 0;
            for (byte b : bytes) {
                PhoneNumberHash.update(b);
            }
            // Pad the last block and finish it with the length byte
            byte messageLength = PhoneNumberHash.messageLength;
            // The byte count is captured before padding. Zero bytes are then added until
            // blockOffset reaches 7, and the count fills the final slot of the block.
            while (PhoneNumberHash.blockOffset < 7) {
                PhoneNumberHash.update((byte) 0);
            }
            PhoneNumberHash.update(messageLength);
            // Finalises by XOR-ing 0xff into v2, running four mix rounds, and folding the four
            // lanes together with XOR into one 64-bit value.
            PhoneNumberHash.v2 ^= 0xffL;
            PhoneNumberHash.mixRound();
            PhoneNumberHash.mixRound();
            PhoneNumberHash.mixRound();
            PhoneNumberHash.mixRound();
            long hash = PhoneNumberHash.v0 ^ PhoneNumberHash.v1 ^ PhoneNumberHash.v2 ^ PhoneNumberHash.v3;
            PhoneNumberHash.v0 = hash;
            // Keeps the top three bytes, so a hash of 0x1122334455667788 gives {0x11, 0x22, 0x33}.
            newContactHash = new byte[]{(byte) (int) (hash >>> 56 & 0xffL), (byte) (int) (hash >>> 48 & 0xffL),
                    (byte) (int) (hash >>> 40 & 0xffL)};
            newCrcHash = new byte[]{0x00, 0x00};


            // If the last eight digits are "00000000", the CRC stays zero even though the hash
            // bytes were computed.
            if (!"00000000".equals(digitsOnly)) {
                byte[] digitBytes = digitsOnly.getBytes(StandardCharsets.UTF_8);
                CRC32 checksum = PhoneNumberHash.crc;
                checksum.update(digitBytes, 0, digitBytes.length);
                long value = checksum.getValue();
                // Resets the shared CRC32 so its next use starts from a clean state.
                checksum.reset();
                // Keeps the low 16 bits of the CRC32, high byte first, so 0x1A2B3C4D gives {0x3C,
                // 0x4D}.
                newCrcHash[0] = (byte) (int) (value >>> 8 & 0xffL);
                newCrcHash[1] = (byte) (int) (value & 0xffL);
            }

        }
        boolean hashChanged = false;

        // Arrays.equals compares contents, so recomputing the same number leaves the fields
        // untouched and returns false.
        if (!Arrays.equals(newContactHash, this.myContactHash)) {
            this.myContactHash = newContactHash;
            hashChanged = true;
        }

        if (!Arrays.equals(newCrcHash, this.myCrcHash)) {
            this.myCrcHash = newCrcHash;
            hashChanged = true;
        }
        String targetPhoneStr = phoneString;
        Logger.debugLazy("ContactHelper", "updateMyContactHash", new MessageSupplier(0, this, targetPhoneStr, hashChanged));


        return hashChanged;
    }

    static {
        String str = "data1";
        PROFILE_DATA_URI = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
        // data2 is compared as text, so the mobile type 2 is passed as the string "2".
        MOBILE_TYPE_ARGS = new String[]{String.valueOf(2)};
        DATA1_PROJECTION = new String[]{str};
        DISPLAY_NAME_PROJECTION = new String[]{"display_name"};
        DATA_PROJECTION = new String[]{str};
        SAMSUNG_ACCOUNT_TYPE = new String[]{"com.osp.app.signin"};
        // saProfileObserver watches this provider URI for changes to the multi-value profile data.
        PROFILE_MULTI_URI = Uri.parse("content://com.samsung.android.mobileservice.profileProvider/new_profile_multi");
    }


}
