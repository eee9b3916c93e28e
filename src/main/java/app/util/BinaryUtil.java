/*
 * Static helpers that convert between byte arrays, big-endian ints and shorts, and hex text, plus
 * a few device checks. The conversions share only the read-only hex digit table.
 * isWifiAwareSupported caches its answer in wifiAwareState, and watchState is a shared slot that
 * other code fills in. postDebugMessage hands a message to the main thread, and only on debuggable
 * builds.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import app.ble.BleHelpers;
import app.bluetooth.subscriber.ActionRunner;
import bluetooth.BluetoothUtil;
import logging.Logger;

public abstract class BinaryUtil {
    /**
     * randomBytes draws from this single shared instance on every call.
     */
    public static final Random random = new Random();
    public static final char[] hexChars = "0123456789ABCDEF".toCharArray();
    /**
     * Both states use -1 for not yet determined, 0 for no and 1 for yes.
     */
    public static int watchState = -1;
    public static int wifiAwareState = -1;

    public static String bytesToHexDump(final byte[] data) {
        if (data == null) {
            return "";
        }
        // Each byte takes five chars (space, 0, x, two digits), plus the opening bracket, a space
        // and the closing bracket; {0x01, 0x02} gives "[ 0x01 0x02 ]" and an empty array gives "[
        // ]".
        final char[] result = new char[data.length * 5 + 3];
        result[0] = '[';
        result[1] = ' ';
        for (int i = 0; i < data.length; ++i) {
            final int v = data[i] & 0xFF;
            // Slot 1+5i overlaps the layout: for i = 0 it rewrites the space set just above, so
            // each byte ends up with exactly one leading space.
            result[1 + 5 * i] = ' ';
            result[2 + 5 * i] = '0';
            result[3 + 5 * i] = 'x';
            result[4 + 5 * i] = BinaryUtil.hexChars[v >>> 4];
            result[5 + 5 * i] = BinaryUtil.hexChars[v & 0xF];
        }
        result[result.length - 2] = ' ';
        result[result.length - 1] = ']';
        return new String(result);
    }

    /**
     * Exactly four bytes take the direct big-endian path. Shorter input is left-padded with zeros,
     * and longer input keeps only its last four bytes; {0x01, 0x02} becomes {0, 0, 1, 2} = 258.
     */
    public static int bytesToInt(final byte[] data) {
        if (data.length == 4) {
            return (data[3] & 0xFF) | (data[2] & 0xFF) << 8 | (data[1] & 0xFF) << 16 | (data[0] & 0xFF) << 24;
        }
        final byte[] to = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (data.length + i < 4) {
                to[i] = 0;
            } else {
                to[i] = data[data.length + i - 4];
            }
        }
        return ByteBuffer.wrap(to).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Uses the same padding rule for two bytes: {0x7F} becomes {0, 0x7F} = 127, and {0x01, 0x02,
     * 0x03} keeps {0x02, 0x03} = 515.
     */
    public static short bytesToShort(final byte[] data) {
        if (data.length == 2) {
            return (short) ((data[1] & 0xFF) | (data[0] & 0xFF) << 8);
        }
        final byte[] to = new byte[2];
        for (int i = 0; i < 2; ++i) {
            if (data.length + i < 2) {
                to[i] = 0;
            } else {
                to[i] = data[data.length + i - 2];
            }
        }
        return ByteBuffer.wrap(to).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public static byte[] randomBytes(final int length) {
        final byte[] bytes = new byte[length];
        BinaryUtil.random.nextBytes(bytes);
        return bytes;
    }

    public static boolean isPermissionDenied(final Context context, final String permission) {
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) only for a granted permission, so any
        // other result counts as denied.
        return context.checkSelfPermission(permission) != 0;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "0A1F" gives {0x0A, 0x1F}. A
     * null string yields a single zero byte rather than an empty array.
     */
    public static byte[] hexStringToBytes(final String hex) {
        if (hex == null) {
            return new byte[]{0};
        }
        final int len = hex.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Big-endian inverse of bytesToInt: 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(final int value) {
        final byte[] result = new byte[4];
        result[0] = (byte) (value >> 24 & 0xFF);
        result[1] = (byte) (value >> 16 & 0xFF);
        result[2] = (byte) (value >> 8 & 0xFF);
        result[3] = (byte) (value & 0xFF);
        return result;
    }

    public static boolean isWifiAwareSupported(final Context context) {
        // The check runs only while the state is unknown, and later calls read the cached 0 or 1.
        // If no WifiManager is available, the state stays -1, the call returns false, and the
        // check is repeated next time.
        if (BinaryUtil.wifiAwareState == -1) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                BinaryUtil.wifiAwareState = 1;
                if (!context.getPackageManager().hasSystemFeature("android.hardware.wifi.aware")) {
                    Logger.warn("Utils", "updateIsSupportWifiAware", "aware not supported");
                    BinaryUtil.wifiAwareState = 0;
                } else if ("dm3q".equalsIgnoreCase(BluetoothUtil.getSystemProperty("ro.product.device", "")) && BluetoothUtil.platformVersion < 160000) {
                    final String availableAware = BluetoothUtil.getSystemProperty("wlan.p2p.availableAware", "0");
                    if (!"1".equals(availableAware)) {
                        Logger.warn("Utils", "updateIsSupportWifiAware", "aware not supported, wrong prop. expected 1, but " + availableAware);
                        BinaryUtil.wifiAwareState = 0;
                    }
                }
            }
        }
        return BinaryUtil.wifiAwareState == 1;
    }

    public static byte[] shortToBytes(final short value) {
        final byte[] result = new byte[2];
        result[0] = (byte) (value >> 8 & 0xFF);
        result[1] = (byte) (value & 0xFF);
        return result;
    }

    public static void postDebugMessage(final Context context, final String message) {
        if (Logger.debuggable) {
            // Posting with zero delay moves the ActionRunner onto the main thread even when called
            // from a worker thread.
            new Handler(Looper.getMainLooper()).postDelayed(new ActionRunner(context, message, 7), 0L);
        }
    }

    public static String byteToHex(final byte b) {
        final char[] result = {BinaryUtil.hexChars[(b & 0xFF) >>> 4], BinaryUtil.hexChars[b & 0xF]};
        return new String(result);
    }

    public static String bytesToHex(final byte[] data) {
        if (data == null) {
            return "";
        }
        final int hexLength = data.length * 2;
        final char[] result = new char[hexLength];
        for (int j = 0, i = 0, length = Math.min(data.length, hexLength); i < length; ++i) {
            final int v = data[i] & 0xFF;
            result[j++] = BinaryUtil.hexChars[v >>> 4];
            result[j++] = BinaryUtil.hexChars[v & 0xF];
        }
        return new String(result);
    }

    public static String appendHex(final int value, final StringBuilder sb) {
        return BleHelpers.appendHex(value, sb);
    }

    public static void appendHexAndText(final int value, final StringBuilder sb, final String text) {
        BleHelpers.appendHexAndText(value, sb, text);
    }
}
