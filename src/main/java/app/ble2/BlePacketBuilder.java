/*
 * Builds the byte payloads for a BLE data exchange: length-type-value records, session headers,
 * handover request and response bodies, and size-capped framed chunks. Each record is a 2-byte
 * length, a 1-byte type and the value, and the length counts all three, so it is always 3 plus the
 * value size. buildAdditionalInfo starts from the stream made by buildAdditionalInfoBaseStream and
 * appends optional records. createExchangeAdditionalInfoPartialData appends only optional records
 * and encrypts them through the profile. sendLargeDataExchangeData cuts a byte array into framed
 * pieces and hands each to a caller-supplied function. A failed write is logged, and whatever was
 * written up to that point is returned.
 */
package app.ble2;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import app.ble.BleHelpers;
import alarm.DataBundle;
import app.util.BinaryUtil;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Function;

/**
 * Holds only static members and constants, so callers use it without an instance.
 */
public abstract class BlePacketBuilder {

    /**
     * GATT service identifier; the read, write and notify characteristic identifiers are assigned
     * in the static block below.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("594a34fc-31db-11ea-978f-2e728ce88125");
    public static final UUID READ_UUID;
    public static final UUID WRITE_UUID;
    public static final UUID NOTIFY_UUID;

    static {
        ParcelUuid.fromString("594a32cc-31db-11ea-978f-2e728ce88125");
        READ_UUID = UUID.fromString("594a3010-31db-11ea-978f-2e728ce88125");
        WRITE_UUID = UUID.fromString("594a36e6-31db-11ea-978f-2e728ce88125");
        NOTIFY_UUID = UUID.fromString("594a3952-31db-11ea-978f-2e728ce88125");
    }

    /**
     * Returns a new array one byte longer, with 0 at index 0; for example {5, 6} becomes {0, 5,
     * 6}. The catch is there because OutputStream.write(byte[]) declares IOException, which an
     * in-memory stream does not throw in practice.
     */
    public static byte[] prependZeroByte(byte[] original) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(0);
            bos.write(original);
        } catch (IOException e) {
            Logger.error("McfBleService", "addMoreDataByte", "IOException : " + e);
        }

        return bos.toByteArray();
    }

    // put collected app auth data items
    public static void appendAppAuthData(ByteArrayOutputStream dataStream, ArrayList appAuthData) {
        try {
            if (appAuthData != null && !appAuthData.isEmpty()) {
                // Each entry becomes its own type-7 record; for example a 10-byte entry writes
                // length 13, type 7 and the 10 bytes, 13 bytes in all. The raw list is cast, so a
                // non-byte[] element throws ClassCastException, which the IOException catch does
                // not handle.
                for (byte[] d10 : (ArrayList<byte[]>) appAuthData) {
                    // Length (2B)
                    dataStream.write(BinaryUtil.shortToBytes((short) (3 + d10.length)));
                    // Type (1B)
                    dataStream.write(7);
                    // Value (n B)
                    dataStream.write(d10);
                }
            }
        } catch (IOException e) {
            Logger.error("McfBleService", "appendAppAuthData", "IOException : " + e);
        }
    }

    /**
     * Null or empty contents add nothing. The (short) cast keeps only the low 16 bits, so a value
     * longer than 32764 bytes gets a length that no longer matches its size.
     */
    public static void appendContents(ByteArrayOutputStream bos, byte[] contents) {
        try {
            if (contents != null && contents.length > 0) {
                bos.write(BinaryUtil.shortToBytes((short) (3 + contents.length)));
                bos.write(6);
                bos.write(contents);
            }
        } catch (IOException e) {
            Logger.error("McfBleService", "appendContents", "IOException : " + e);
        }
    }

    /**
     * The hash is written as a type-10 record only when it is exactly 6 bytes, giving a 9-byte
     * record; any other length is skipped silently, with no log.
     */
    public static void appendSamsungAccountHash(ByteArrayOutputStream bos, byte[] hash) {
        try {
            if (hash != null && hash.length == 6) {
                bos.write(BinaryUtil.shortToBytes((short) (3 + hash.length)));
                bos.write(10);
                bos.write(hash);
            }
        } catch (IOException e) {
            Logger.error("McfBleService", "appendSamsungAccountHash", "IOException : " + e);
        }
    }

    /**
     * Same layout as the app auth records, but with type 8; each list entry yields one record.
     */
    public static void appendUwbConfigData(ByteArrayOutputStream dataStream, ArrayList uwbConfigData) {
        try {
            if (uwbConfigData != null && !uwbConfigData.isEmpty()) {
                for (byte[] d10 : (ArrayList<byte[]>) uwbConfigData) {
                    // Length (2B)
                    dataStream.write(BinaryUtil.shortToBytes((short) (3 + d10.length)));
                    // Type (1B)
                    dataStream.write(8);
                    // Value (n B)
                    dataStream.write(d10);
                }
            }

        } catch (IOException e) {
            Logger.error("McfBleService", "appendUwbConfigData", "IOException : " + e);
        }
    }

    //==============================================================================================
    // additional info
    //----------------------------------------------------------------------------------------------
    public static ByteArrayOutputStream buildAdditionalInfoBaseStream(byte[] public_key, byte[] reserved_data) {
        // Basic data
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        // Writes the four base records in the fixed order name (type 1), address (2), public key
        // (3) and reserved data (4). public_key and reserved_data must not be null, because
        // reading .length throws NullPointerException outside the IOException catch.
        try {
            // Device Name (TL)
            byte[] adv_info_value = bluetoothAdapter.getName().getBytes(StandardCharsets.UTF_8);
            // The name is encoded as UTF-8, so its record length follows the byte count, not the
            // character count.
            dataStream.write(BinaryUtil.shortToBytes((short) (3 + adv_info_value.length)));
            dataStream.write(1);
            dataStream.write(adv_info_value);

            // Device Address (TL)
            byte[] address = BinaryUtil.hexStringToBytes(bluetoothAdapter.getAddress().replace(":", ""));  //colon must be removed
            dataStream.write(BinaryUtil.shortToBytes((short) (3 + address.length)));
            // Type 2 holds the adapter address as raw bytes converted from the hex digits.
            dataStream.write(2);
            dataStream.write(address);

            // public key
            dataStream.write(BinaryUtil.shortToBytes((short) (3 + public_key.length)));
            dataStream.write(3);
            dataStream.write(public_key);

            // reserved data
            dataStream.write(BinaryUtil.shortToBytes((short) (3 + reserved_data.length)));
            dataStream.write(4);
            dataStream.write(reserved_data);

        } catch (IOException e) {
            Logger.error("McfBleService", "buildAdditionalInfoBaseStream", "IOException : " + e);
        }

        // The stream is returned still open so that callers can append further records to it.
        return dataStream;
    }

    // build additional info to send
    public static byte[] buildAdditionalInfo(byte[] public_key, byte[] reserved_data, byte[] samsungAccountHash, byte[] contents, ArrayList attestedAppAuthData, ArrayList uwbConfigData, byte[] accessToken) {
        // The final order is types 1 to 4 from the base stream, then 10, 6, 7 and 8, then 9; any
        // optional record whose input is null or does not qualify is left out.
        ByteArrayOutputStream dataStream = buildAdditionalInfoBaseStream(public_key, reserved_data);

        appendSamsungAccountHash(dataStream, samsungAccountHash);
        appendContents(dataStream, contents);
        appendAppAuthData(dataStream, attestedAppAuthData);
        appendUwbConfigData(dataStream, uwbConfigData);

        try {
            // Like the account hash, the access token is written as a type-9 record only when it
            // is exactly 6 bytes.
            if (accessToken != null && accessToken.length == 6) {
                // Length (2B)
                dataStream.write(BinaryUtil.shortToBytes((short) (3 + accessToken.length)));
                // Type (1B)
                dataStream.write(9);
                // Value (n B)
                dataStream.write(accessToken);
            }

        } catch (IOException e) {
            Logger.error("McfBleService", "appendAccessToken", "IOException : " + e);
        }

        return dataStream.toByteArray();
    }

    /**
     * The packet is the length field, transfer id, session SID, initial vector and UUID. The
     * constant 10 stands for the fixed fields after the length field and is not derived from
     * initVector.length, so the vector must have the size the constant expects.
     */
    public static byte[] buildDataExchangeUuidPacket(byte[] uuid, int transferId, int transferBleSid, byte[] initVector) {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try {
            // length of field (2B), used to indicate the byte length in this data packet excluding the "length of field" itself.
            dataStream.write(BinaryUtil.shortToBytes((short)(10 + uuid.length)));
            // transferId (1B)
            dataStream.write(transferId & 0xFF);
            // TransferBleSID
            dataStream.write(BinaryUtil.intToBytes(transferBleSid));
            // Initial vector
            dataStream.write(initVector);
            // The UUID has no length of its own; a reader gets its size by taking the fixed part
            // away from the length field.
            dataStream.write(uuid);

        } catch (IOException e) {
            Logger.error("McfBleService", "buildDataExchangeUuidPacket", "IOException : " + e);
        }

        return dataStream.toByteArray();
    }

    public static byte[] buildHeader(int transferBleSid, byte[] initialVector, int tx_id, int session_data_type, byte[] rand) {
        // A zero SID counts as "not set", and the method returns a single zero byte instead of a
        // header.
        if (transferBleSid == 0) {
            Logger.warn("McfBleService", "buildHeader", "TransferBleSID is not set");
            return new byte[]{0};
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // TxSession SID
            os.write(BinaryUtil.intToBytes(transferBleSid));
            // Initial vector
            os.write(initialVector);
            // transferId (1B)
            os.write(tx_id & 0xFF);
            // Session data type of payload (1B)
            os.write(session_data_type & 0xFF);
            // The random bytes are optional and go last with no length prefix, so the header size
            // depends on whether rand was given.
            if (rand != null) {
                os.write(rand);
            }

        } catch (IOException e) {
            Logger.errorWithThrowable("McfBleService", "preparePublicKey", "IOException : ", e);
        }

        return os.toByteArray();
    }

    public static byte[] buildHandoverUuidRequestPayload(byte[] uuid) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // 0x01, UUID length (1B), UUID
            os.write(0x01);
            // write(int) keeps only the low 8 bits, so the one-byte length is correct only for
            // UUIDs up to 255 bytes; a 16-byte UUID gives 18 bytes: 0x01, 0x10, then the UUID.
            os.write(uuid.length);
            os.write(uuid);
        } catch (IOException e) {
            Logger.error("McfBleService", "buildHandoverUuidRequestPayload", "IOException : " + e);
        }

        return os.toByteArray();
    }

    public static byte[] buildHandoverUuidResponsePayload(boolean response, int transferBleSid, int transferId, int tx_id, byte[] uuid) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // 0x01, response flag (0x00 accepted / 0x01 otherwise), session SID, then ids when accepted
            os.write(0x01);
            // An accepted response is 0x01, 0x00, the SID, the transfer id and tx_id; a rejected
            // one is 0x01, 0x01 and the SID only. In both cases the UUID is appended when it is
            // non-null.
            if (response) {
                os.write(0x00);
                os.write(BinaryUtil.intToBytes(transferBleSid));
                os.write(transferId & 0xFF);
                os.write(tx_id & 0xFF);
            } else {
                os.write(0x01);
                os.write(BinaryUtil.intToBytes(transferBleSid));
            }
            if (uuid != null) {
                os.write(uuid);
            }

        } catch (IOException e) {
            Logger.error("McfBleService", "buildHandoverUuidResponsePayload", "IOException : " + e);
        }

        return os.toByteArray();
    }


    public static byte[] createExchangeAdditionalInfoPartialData(McfBleProfile profile, int transferId, DataBundle json, DataBundle authData, DataBundle uwbConfig) {
        // A null bundle gives a null value here, and the append helpers then skip it, so only the
        // bundles that are present produce records.
        byte[] jsonBytes = (json != null) ? json.toEncodedBytes(transferId) : null;
        ArrayList authDataArray = (authData != null) ? authData.encodeEntries() : null;
        ArrayList uwbConfigArray = (uwbConfig != null) ? uwbConfig.encodeEntries() : null;

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

        // Only types 6, 7 and 8 are written, with no base records. If every input is null or
        // empty, an empty array is encrypted.
        appendContents(dataStream, jsonBytes);
        appendAppAuthData(dataStream, authDataArray);
        appendUwbConfigData(dataStream, uwbConfigArray);

        byte[] encrypted = profile.encryptAes(dataStream.toByteArray());

        StringBuilder builder = new StringBuilder("0x");
        // The log line shows the transfer id in hex, the input sizes and the encrypted length.
        BleHelpers.logAppend(builder.append(Integer.toHexString(transferId))
                .append((jsonBytes != null) ? ", jsonLen = " + jsonBytes.length : "")
                .append((authDataArray != null) ? ", authSize = " + authDataArray.size() : "")
                .append((uwbConfigArray != null) ? ", uwbSize = " + uwbConfigArray.size() : "")
                .append(", encrypted len = "), encrypted.length,
                "McfBleService", "createExchangeAdditionalInfoPartialData");

        return encrypted;
    }

    /**
     * Splits the data into chunks of at most 230 bytes and passes each framed packet to upstream.
     */
    public static boolean sendLargeDataExchangeData(byte[] data, int transferId, int transferBleSid, byte[] initialVector, Function upstream) {
        // Each piece carries at most 230 data bytes; the frame fields are added on top of this.
        int packetMaxSize = 230;
        int size = data.length;
        int startIndex = 0;
        int offset = 0;
        boolean hasMoreData = false;

        // For example, 500 bytes go out as 230 bytes (flag 1, 270 left), 230 bytes (flag 1, 40
        // left) and 40 bytes (flag 0). An empty array skips the loop and returns true without
        // sending anything.
        while (size > 0) {

            if (size > packetMaxSize) {
                hasMoreData = true;
                size -= packetMaxSize;
                offset = packetMaxSize;

            } else {
                hasMoreData = false;
                offset = size;
                size = 0;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // The constant 6 + 5 stands for the frame fields that follow the length field, so
                // a full piece declares 241.
                os.write(BinaryUtil.shortToBytes((short) (6 + 5 + offset)));
                os.write(transferId & 0xFF);
                os.write(BinaryUtil.intToBytes(transferBleSid));
                os.write(initialVector);
                // A flag of 1 tells the receiver that more pieces follow, and 0 marks the last
                // one.
                os.write(hasMoreData ? 1 : 0);
                os.write(data, startIndex, offset);
            } catch (IOException e) {
                Logger.errorWithThrowable("McfBleService", "sendLargeDataExchangeData", "IOException : ", e);
                return false;
            }

            // startIndex moves forward by the bytes just copied, so the next piece starts where
            // this one ended.
            startIndex += offset;

            if (Logger.logEnabled) {
                Logger.debug("McfBleService", "sendLargeDataExchangeData", "hasMoreData = " + (hasMoreData ? 1 : 0) + ", sending = " + offset + ", remaining = " + size + ", offset = " + startIndex);
            }

            // upstream must return a Boolean. A false result stops the loop and returns false, and
            // the pieces already passed to it are not taken back.
            if (!(Boolean) upstream.apply(os.toByteArray())) {
                Logger.error("McfBleService", "sendLargeDataExchangeData", "send fail");
                return false;
            }
        }
        return true;
    }
}
