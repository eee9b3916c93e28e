/*
 * Serves several roles chosen by the constructor and recorded in type, and the three Object fields
 * hold different data in each role. Type 4 is a named list of name/value entries that toString
 * renders. Type 1 dispatches incoming Bluetooth socket messages to a BleServer and sends replies.
 * Type 3 resolves colors, drawables and fonts from a styled TypedArray, and the int constructor
 * holds EC key objects. Instance methods cast the fields to the types their role expects, so
 * calling one meant for another role can fail on those casts. sha256, sendHandoverResponse and
 * sendMessage are static and need no instance.
 */
package rendavo;

import app.ble.CasterActionConsumer;

import app.ble.handshake.BleServer;
import app.ble.handshake.CertificateSender;
import app.ble.handshake.SendFunction;
import app.ble.handshake.SocketListener;

import app.request.TypefaceRunnable;

import app.ble2.BlePacketBuilder;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;

import app.mcf.util.McfHelper;

import app.resources.FontResourceParser;
import app.resources.FontResult;
import app.resources.ThemeCaches;

import app.store.LegacyBleManager;

import app.util.BinaryUtil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.x_2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.graphics.TypefaceCompat;

import org.xmlpull.v1.XmlPullParserException;

import logging.Logger;

public final class ProtocolHandler {

    /**
     * Filled lazily by SakHelper with new ProtocolHandler(0), under a lock on this class.
     */
    public static ProtocolHandler instance;
    /**
     * Type 4 uses this as the tail node of the list; type 3 uses it to cache a TypedValue for
     * getFont; the other constructors leave a plain Object here, or null for val 2.
     */
    public Object mObjectMapper;
    /**
     * 1 for the BLE server form, 3 for styled attributes, 4 for the name/value list, otherwise the
     * value passed to the int constructor.
     */
    public final int type;
    /**
     * The list name for type 4, the Context for type 3, the EC KeyFactory for the int constructor,
     * and the last handover socket for type 1.
     */
    public Object config;
    /**
     * The list head for type 4, the BleServer for type 1, the TypedArray for type 3, and the EC
     * KeyPairGenerator for the int constructor.
     */
    public Object mSessionId;

    /**
     * Builds the name/value list form; config becomes the prefix that toString prints before the
     * braces.
     */
    public ProtocolHandler(String config) {
        this.type = 4;
        // head and tail of the name/value list start at the same empty entry
        this.mObjectMapper = this.mSessionId = new LegacyBleManager();
        this.config = config;
    }

    /**
     * Builds the dispatcher form used by onDataReceived; config starts null and later receives the
     * socket of a handover request.
     */
    public ProtocolHandler(BleServer mSessionId) {
        this.type = 1;
        this.config = null;
        this.mObjectMapper = new Object();
        this.mSessionId = mSessionId;
    }

    /**
     * For val 2, mObjectMapper, config and mSessionId all stay null; any other val fetches both EC
     * factories.
     */
    public ProtocolHandler(int val) {
        this.type = val;
        switch(val)
        {
            case 2:
                break;

            default:

                this.mObjectMapper = new Object();
                try {
                    this.config = KeyFactory.getInstance("EC");
                    this.mSessionId = KeyPairGenerator.getInstance("EC");
                } catch (NoSuchAlgorithmException ex) {
                    Logger.e("Crypto", "Crypto", "This device does NOT support EC, so cannot perform Crypto functions at all.");
                    // Construction fails outright when EC is missing, so no half-initialised
                    // handler escapes.
                    throw new RuntimeException(ex);
                }
        }
    }

    /**
     * Leaves mObjectMapper null so getFont creates its TypedValue on first use.
     */
    public ProtocolHandler(Context config, TypedArray mSessionId) {
        this.type = 3;
        this.config = config;
        this.mSessionId = mSessionId;
    }

    /**
     * Returns the SHA-256 digest of the given bytes, or an empty array if the
     * algorithm is unavailable.
     * @param dataToSend
     * @return output
     */
    public static byte[] sha256(final byte[] dataToSend) {
        byte[] output = new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(dataToSend);

            output = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.e("Crypto", "hashSHA256", e.getMessage());
        }

        return output;
    }

    /**
     * Passes 0 as the default style resource; the returned handler owns the TypedArray, and
     * recycle2 must be called once the lookups are done.
     */
    public static ProtocolHandler obtainAttributes(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new ProtocolHandler(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    /**
     * Prefers the McfHelper lookup of the attribute's resource id, and falls back to the
     * TypedArray's own value when there is no value, the id is 0, or the helper returns null.
     */
    public ColorStateList getColorStateList(int index) {
        ColorStateList tl;

        TypedArray v = (TypedArray) this.mSessionId;
        if (v.hasValue(index)) {
            int resourceId = v.getResourceId(index, 0);
            if ( (resourceId != 0)
              && (tl = McfHelper.getColorStateList((Context)config, resourceId)) != null) {
                return tl;
            }
        }

        return v.getColorStateList(index);
    }

    /**
     * Unlike getColorStateList, a nonzero resource id returns the McfHelper result even when it is
     * null, with no fallback to the TypedArray.
     */
    public Drawable getDrawable(int i) {
        TypedArray v = (TypedArray) this.mSessionId;
        if (v.hasValue(i)) {
            int resourceId = v.getResourceId(i, 0);
            if (resourceId != 0) {
                return McfHelper.getDrawable((Context)config, resourceId);
            }
        }

        return v.getDrawable(i);
    }

    /**
     * Returns null when the attribute has no resource id, without calling requestFontResult.
     */
    public Typeface getFont(int id, int style, x_2 requestFontResult) {
        Typeface typeface = null;
        int resourceId = ((TypedArray) this.mSessionId).getResourceId(id, 0);

        if (resourceId == 0) {
            return null;
        }

        // Reuses one TypedValue across calls, so concurrent calls on the same handler would share
        // it.
        TypedValue typedValue = (TypedValue) this.mObjectMapper;
        if (typedValue == null) {
            typedValue = new TypedValue();
            this.mObjectMapper = typedValue;
        }

        TypedValue value = typedValue;
        ThreadLocal<TypedValue> threadLocal = ThemeCaches.threadLocalValues;

        Context context = (Context) this.config;
        // A restricted context skips all loading and returns null without calling
        // requestFontResult.
        if (!context.isRestricted()) {
            Resources resources = context.getResources();
            resources.getValue(resourceId, value, true);
            CharSequence charSequence = value.string;
            if (charSequence != null) {
                String fontPath = charSequence.toString();

                // A resolved value outside "res/" calls requestFontResult.a() and returns null.
                if (!fontPath.startsWith("res/")) {
                    requestFontResult.a();

                } else {
                    // The cache is keyed by resources, id and style, so the same font id requested
                    // in another style misses the cache.
                    Typeface typefaceFromCache =
                            (Typeface) TypefaceCompat.typefaceCache.get(TypefaceCompat.resourceKey(resources, resourceId, style));

                    if (typefaceFromCache != null) {
                        // A cache hit is also reported through a TypefaceRunnable posted to the
                        // main looper, so the callback always runs on the main thread even when
                        // the typeface is returned directly.
                        new Handler(Looper.getMainLooper()).post(new TypefaceRunnable(requestFontResult, typefaceFromCache, 3));
                        typeface = typefaceFromCache;
                    } else {
                        try {
                            // An .xml path is parsed as a font-family description, and loading
                            // with its callback is handed to TypefaceCompat.createFromFontResult.
                            if (fontPath.toLowerCase().endsWith(".xml")) {
                                FontResult parseFontFile = FontResourceParser.parse(resources.getXml(resourceId), resources);

                                if (parseFontFile == null) {
                                    Log.e("ResourcesCompat", "Failed to find font-family tag");
                                    requestFontResult.a();
                                    return typeface;
                                } else {
                                    return TypefaceCompat.createFromFontResult(context, parseFontFile, resources, resourceId, style, requestFontResult);
                                }
                            } else {
                                // A non-XML font is loaded directly; success is posted to the main
                                // thread, while failure calls a() at once and returns null.
                                Typeface createFromResource = TypefaceCompat.createFromResource(resources, resourceId, style);
                                if (createFromResource != null) {
                                    new Handler(Looper.getMainLooper()).post(new TypefaceRunnable(requestFontResult, createFromResource, 3));
                                } else {
                                    requestFontResult.a();
                                }

                                return createFromResource;
                            }
                        } catch (XmlPullParserException e) {
                            Log.e("ResourcesCompat", "Failed to parse xml resource " + fontPath, e);
                        } catch (IOException e) {
                            Log.e("ResourcesCompat", "Failed to read xml resource " + fontPath, e);
                        }
                        // Reached only after a parse or read error is logged; the method then
                        // returns null.
                        requestFontResult.a();
                    }
                }
            } else {
                // A resource whose value carries no string is not a font file path, so this
                // reports its name and hex id.
                throw new Resources.NotFoundException("Resource \"" + resources.getResourceName(resourceId) + "\" (" + Integer.toHexString(resourceId) + ") is not a Font: " + value);
            }
        }
        return typeface;
    }

    /**
     * Parses the bytes once and routes by message type to the BleServer held in mSessionId: 0, 1,
     * 2, 4 and 7 are handled, and any other type is dropped silently.
     */
    public void onDataReceived(BluetoothSocket socket, byte[] data) {
        McfBleDataParser mcfBleDataParser = new McfBleDataParser(data);
        int messageType = mcfBleDataParser.messageType;
        // One consumer is built per incoming message and passed to whichever handler runs.
        CasterActionConsumer consumer = new CasterActionConsumer(this, socket, 3);
        if (messageType == 0) {
            BluetoothDevice remoteDevice = socket.getRemoteDevice();
            SendFunction sendFunction = new SendFunction(this, socket, 1);
            CertificateSender certificateSender = new CertificateSender(this, socket);
            ((BleServer) this.mSessionId).handlePublicKey(mcfBleDataParser, remoteDevice, consumer, sendFunction, certificateSender);
        } else if (messageType == 1) {
            ((BleServer) this.mSessionId).handleCertificateReceived(mcfBleDataParser, socket.getRemoteDevice(), mcfBleDataParser.extraPayload, consumer);
        } else if (messageType == 2) {
            BluetoothDevice remoteDevice = socket.getRemoteDevice();
            SocketListener socketListener = new SocketListener(this, socket, 1);
            // Keeps the socket of the latest handover request in config, replacing any earlier
            // one.
            this.config = socket;
            ((BleServer) this.mSessionId).handleHandoverRequest(mcfBleDataParser, remoteDevice, consumer, socketListener);

        } else if (messageType == 4) {
            BluetoothDevice remoteDevice = socket.getRemoteDevice();
            SendFunction sendFunction = new SendFunction(this, socket, 0);
            BleServer bleServer = (BleServer) this.mSessionId;
            McfBleProfile profile = bleServer.getProfile(remoteDevice);

            // Without a profile for the device, a data exchange packet is sent back at once and
            // the BleServer handler is not called.
            if (profile == null) {
                Logger.e("McfCocServer", "onReceivedDataExchangeTypeInfo", "Failure! No matching gattProfile");
                bleServer.getClass();

                sendMessage(socket, BlePacketBuilder.buildDataExchangeUuidPacket(new byte[]{4, 2}, 5, bleServer.getAllowedTransferSid(), bleServer.defaultPublicKey));

            } else {
                // Attaches the socket to the profile before delegating, so later sends for that
                // device can reach it.
                profile.socket = socket;

                byte[] gBytes = mcfBleDataParser.gBytes;
                ((BleServer) this.mSessionId).handleDataExchangeTypeInfo(mcfBleDataParser, remoteDevice, gBytes, consumer, sendFunction);
            }
        } else if (messageType == 7) {
            ((BleServer) this.mSessionId).handleDataExchangeTypeInfoPartial(mcfBleDataParser, socket.getRemoteDevice(), mcfBleDataParser.hBytes, consumer);
        }
    }

    /**
     * Builds the handover response payload, logs it as hex, and wraps it in a data exchange packet
     * with kind 3. A null profile uses transfer id -1 and three zero id bytes, otherwise the
     * profile's transferSid and idBytes.
     */
    public static boolean sendHandoverResponse(BluetoothSocket socket, McfBleProfile gattProfile, int responseCode, boolean accepted, int value, int extraValue, byte[] payload) {
        byte[] buildHandoverUuidResponsePayload = BlePacketBuilder.buildHandoverUuidResponsePayload(accepted, responseCode, value, extraValue, payload);
        Logger.info("McfCocServer", "sendHandoverResponseCoc", BinaryUtil.bytesToHex(buildHandoverUuidResponsePayload));

        byte[] buildDataExchangeUuidPacket;
        if (gattProfile == null) {
            buildDataExchangeUuidPacket = BlePacketBuilder.buildDataExchangeUuidPacket(buildHandoverUuidResponsePayload, 3, -1, new byte[]{0, 0, 0});
        } else {
            buildDataExchangeUuidPacket = BlePacketBuilder.buildDataExchangeUuidPacket(buildHandoverUuidResponsePayload, 3, gattProfile.transferSid, gattProfile.idBytes);
        }

        return sendMessage(socket, buildDataExchangeUuidPacket);
    }

    /**
     * Writes the whole array and flushes, leaving the stream open; an IOException is logged and
     * reported as false instead of thrown.
     */
    public static boolean sendMessage(BluetoothSocket socket, byte[] data) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Logger.e("McfCocServer", "sendMessage", "IOException : " + e.getMessage());
            return false;
        }
    }

    /**
     * After this the TypedArray must not be read again, so the attribute getters on this handler
     * stop working.
     */
    public void recycle2() {
        ((TypedArray) this.mSessionId).recycle();
    }

    /**
     * Links a new node after the current tail and makes it the tail; subscriber holds the value
     * and gattServer the name. Example: new ProtocolHandler("Foo") then append(1, "a") and
     * append(null, "b") gives toString "Foo{a=1, b=null}".
     */
    public void append(Object mCurrent, String mNext) {
        LegacyBleManager legacyBleManager = new LegacyBleManager();
        ((LegacyBleManager) this.mObjectMapper).caster = legacyBleManager;
        this.mObjectMapper = legacyBleManager;
        legacyBleManager.subscriber = mCurrent;
        legacyBleManager.gattServer = mNext;
    }

    @Override
    public String toString() {
        // Only the name/value list form (type 4) renders its entries.
        switch (this.type) {
            case 4:
            break;

            default:
                return super.toString();
        }

        StringBuilder builder = new StringBuilder(32);
        builder.append((String) this.config);

        builder.append('{');

        // Starts after the empty head node created by the type 4 constructor, so that node is
        // never printed.
        LegacyBleManager mCurrent = (LegacyBleManager) ((LegacyBleManager) this.mSessionId).caster;

        String str = "";

        while (mCurrent != null) {
            Object current = mCurrent.subscriber;
            builder.append(str);

            String next = (String) mCurrent.gattServer;

            // A null name prints the value alone, without "=".
            if (next != null) {
                builder.append(next);
                builder.append('=');
            }

            // Wraps the array in a one-element Object[] so deepToString also handles primitive
            // arrays, then trims the outer brackets; for example, int {1, 2} gives "[[1, 2]]" and
            // then "[1, 2]".
            if (current != null && current.getClass().isArray()) {
                String arrayToDeepString = Arrays.deepToString(new Object[]{current});

                builder.append(arrayToDeepString, 1, arrayToDeepString.length() - 1);
            } else {
                builder.append(current);
            }

            mCurrent = (LegacyBleManager) mCurrent.caster;

            // The separator is empty before the first entry and ", " before every later one.
            str = ", ";
        }

        return builder.append('}').toString();
    }

}
