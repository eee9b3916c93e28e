/*
 * Shared handshake and handover logic for one remote peer, with subclasses supplying packet
 * offsets and result callbacks. A public key message sets the remote key, derives the secret and
 * sends the local certificate chain through a caller-given function. A certificate message
 * verifies the peer, marks the shared McfBleProfile connected and sends extra info through a
 * caller-given supplier. A data-exchange message then decrypts and applies the peer's profile,
 * which requires that connected flag. Results go to onSuccess with session 0, 1 or 2, and problems
 * go to onError or onFailure.
 */
package app.ble.handshake;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import alarm.DataBundle;

import app.ble.gatt.ClientCallbacks;

import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.ble2.BlePacketBuilder;

import app.util.BinaryUtil;
import app.util.ContextUtil;

import contacts.ContactHelper;
import contacts.ContactHelperHolder;

import ble.device.MessageLogText;

import logging.Logger;

public abstract class ExchangeHandler
{
    public final Context context;
    public String tag;
    public final McfBleProfile state;
    public int connectState;
    public String remoteAddress;
    public ClientCallbacks transport;

    /**
     * Logs and stores only on a real change, so repeating the current state is a no-op.
     */
    public final void setConnectState(int cur)
    {
        if (connectState != cur)
        {
            Logger.d(tag, "setConnectState", new MessageLogText(cur, 2, this));
            connectState = cur;
        }
    }

    /**
     * These subclass offsets and sizes are all indexes into the handover response array read by
     * handleHandoverResponse.
     */
    public abstract int getSuccessMinLength();

    public abstract int getHandoverDataOffset();

    public abstract int getSuccessStatusOffset();

    public abstract int getHandoverOffset();

    public abstract int getFailureOffset();

    public abstract int getMaxSize();

    public abstract boolean canHandle(ClientCallbacks cb);

    public abstract void onSuccess(McfBleProfile profile, int session);

    public abstract void onFailure(McfBleProfile profile, int session, int failureReason);

    public abstract boolean onPayload(McfBleProfile profile, int bleSid, DataBundle dataBundle, DataBundle mcfData);

    public abstract void onError(int jointId, int error);

    public abstract void onDeviceName(String remoteIdentifier);

    public abstract boolean onSingleData(McfBleProfile profile, int bleSid, DataBundle dataBundle);

    public abstract void onStart();

    public abstract void onStop();

    public abstract boolean isConnected();

    public abstract boolean isReady();

    public abstract String getName();

    /**
     * A failed verification reports onError(-2, 1) and leaves connected untouched. On success,
     * connected is set and 6 fresh random bytes go into pendingBytes before bCheck runs; bCheck
     * must return a Boolean, and false reports onError(-2, 3). The contact observer is readied
     * last.
     */
    public final void handleCertificate(McfBleDataParser message, byte[] encryptedData, Supplier bCheck)
    {
        Logger.d(tag, "handleCertificate", new ReceivedMessageLog(message, encryptedData, 0));
        McfBleProfile state = this.state;
        if (!state.verifyCompressedCertificate(encryptedData))
        {
            Logger.e(tag, "handleCertificate", "[SAK] Failed to verify received certificate");
            onError(-2, 1);
            return;
        }
        else
        {
            state.connected = true;
            state.pendingBytes = BinaryUtil.randomBytes(6);
        }
        Logger.i(tag, "handleCertificate", "Success to verify certificate");
        if (!((Boolean) bCheck.get()))
        {
            Logger.e(tag, "handleCertificate", "Fail to send additional info");
            onError(-2, 3);
            return;
        }
        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
        var obs = ContactHelperHolder.INSTANCE;
        obs.readyContactObserver();
    }

    public final void handleDataExchangeTypeInfo(McfBleDataParser data, byte[] encryptedData)
    {
        McfBleProfile bleProfileBase;
        // Refuses peers that have not passed handleCertificate, reporting onError(-2, 1).
        if (!state.connected)
        {
            Logger.e(tag, "handleDataExchangeTypeInfo", "Not Certified Device = " + BinaryUtil.bytesToHex(data.mode));
            onError(-2, 1);
            return;
        }
        bleProfileBase = state;
        int bleSid;
        bleSid = BinaryUtil.bytesToInt(data.handle);
        byte[] data2 = bleProfileBase.decryptAes(encryptedData);
        data.parseAdditionalInfo(bleSid, data2);
        bleProfileBase.setTransferSid(bleSid);
        bleProfileBase.applyRemoteProfile(data);
        bleProfileBase.contactKey = data.extraBytes;
        bleProfileBase.localLabel = data.name;
        bleProfileBase.remoteLabel = data.hexList;
        bleProfileBase.connectionType = data.signal;
        // Contact info is applied outside China, or in China only when bit 0x40000 of the sid is
        // set; for example, sid 0x40001 in China applies it, while 0x1 sets contactState to 2
        // instead.
        if (!ContextUtil.isChina() ||
                (ContextUtil.isChina() && (bleSid & 0x40000) != 0))
            bleProfileBase.setContactInfo(data.extraData, data.jBytes);
        else bleProfileBase.contactState = 2;
        bleProfileBase.verified = true;
        Logger.v(tag, "handleDataExchangeTypeInfo", "RECEIVED from " + BinaryUtil.bytesToHex(data.mode) + ", len = " + encryptedData.length + bleProfileBase);
        onSuccess(bleProfileBase, 0);
    }

    /**
     * Does the same decrypt and parse as handleDataExchangeTypeInfo, but without the connected
     * check or the contact, label and verified updates, and reports session 1.
     */
    public final void handleDataExchangeTypeInfoPartial(McfBleDataParser data, byte[] encryptedData)
    {
        McfBleProfile bleProfileBase;
        var bleSid = BinaryUtil.bytesToInt(data.handle);
        bleProfileBase = state;
        byte[] data2 = bleProfileBase.decryptAes(encryptedData);
        data.parseAdditionalInfo(bleSid, data2);
        bleProfileBase.setTransferSid(bleSid);
        bleProfileBase.applyRemoteProfile(data);
        Logger.v(tag, "handleDataExchangeTypeInfoPartial", "RECEIVED from " + BinaryUtil.bytesToHex(data.mode) + ", len = " + encryptedData.length + bleProfileBase);
        onSuccess(bleProfileBase, 1);
    }

    public final void handleHandoverResponse(byte[] encryptedData)
    {
        int length = encryptedData.length;
        // The sid sits in the 4 bytes at getHandoverDataOffset, so shorter input reports
        // onError(-3, 3).
        if (length < getHandoverDataOffset() + 4)
        {
            Logger.warn(tag, "handleHandoverResponse", "Not sufficient data length " + length);
            onError(-3, 3);
            return;
        }
        byte[] tempData = new byte[4];
        System.arraycopy(encryptedData, getHandoverDataOffset(), tempData, 0, 4);
        int bleSid = BinaryUtil.bytesToInt(tempData);
        // A result byte of 0 means success; any other value takes the failure path.
        byte result = encryptedData[getMaxSize()];
        UUID serviceUuid = BlePacketBuilder.SERVICE_UUID;
        if (result == 0)
        {
            if (length < getSuccessMinLength())
            {
                Logger.warn(tag, "handleHandoverResponse", "Not sufficient data length " + length + " for success case");
                onError(-3, 3);
                return;
            }
            byte conType = encryptedData[getSuccessStatusOffset()];
            byte challenge = encryptedData[getHandoverOffset()];
            state.connectionType = conType & 0xFF;
            state.challenge = challenge & 0xFF;
            // Bytes past getSuccessMinLength are decrypted into jsonSession; if that length were
            // 10 and the response 16 bytes long, 6 bytes are decrypted, while an exactly 10-byte
            // response clears jsonSession.
            if (length > getSuccessMinLength())
            {
                byte[] contents = Arrays.copyOfRange(encryptedData, getSuccessMinLength(), length);
                Logger.v(tag, "handleHandoverResponse", "Service activated success. bleSID = 0x" + Integer.toHexString(bleSid) + ", contentsLen = " + contents.length + ", conT = " + conType + ", ch = " + challenge);
                state.jsonSession = new DataBundle("HORspOk", bleSid, state.decryptAes(contents));
            }
            else
            {
                Logger.v(tag, "handleHandoverResponse", "Service activated success. bleSID = 0x" + Integer.toHexString(bleSid));
                state.jsonSession = null;
            }
            onSuccess(state, 2);
        }
        else
        {

            // Trailing bytes after getFailureOffset are decrypted the same way under the HORspFail
            // label, and the failure is always reported as onFailure(state, -3, 3).
            if (length > getFailureOffset())
            {
                byte[] contents = Arrays.copyOfRange(encryptedData, getFailureOffset(), length);
                Logger.v(tag, "handleHandoverResponse", "Service activated failure. bleSID = 0x" + Integer.toHexString(bleSid) + ", contentsLen = " + contents.length);
                state.jsonSession = new DataBundle("HORspFail", bleSid, state.decryptAes(contents));
            }
            else
            {
                Logger.v(tag, "handleHandoverResponse", "Service activated failure. bleSID = 0x" + Integer.toHexString(bleSid));
                state.jsonSession = null;
            }
            onFailure(state, -3, 3);
        }
    }

    public final void handlePublicKey(McfBleDataParser data, Function bCheck)
    {
        byte[] bytes;
        // A missing payload is replaced by a single zero byte, so the logger and
        // setRemotePublicKey never see null.
        if (data.payload != null) bytes = data.payload;
        else
        {
            bytes = new byte[1];
            bytes[0] = 0;
        }
        Logger.d(tag, "handlePublicKey", new ReceivedMessageLog(data, bytes, 1));
        McfBleProfile bleProfileBase = state;
        bleProfileBase.setRemotePublicKey(bytes);
        bleProfileBase.computeSecretKey();
        bleProfileBase.setRemoteDeviceId(BinaryUtil.bytesToHex(data.mode));
        byte[] certBytes = bleProfileBase.buildCertificateChain();
        // A null chain reports onError(-2, 1) and posts a debug message. Otherwise bCheck receives
        // the chain and must return a Boolean, with false reporting onError(-2, 3); success
        // triggers no callback here.
        if (certBytes == null)
        {
            Logger.e(tag, "handlePublicKey", "Fail to store certificate");
            BinaryUtil.postDebugMessage(context, "Not exist SAK! Failed to generate attestation certificate chain");
            onError(-2, 1);
        }
        else if (!((Boolean) bCheck.apply(certBytes)))
        {
            Logger.e(tag, "handlePublicKey", "Fail to send certificate");
            onError(-2, 3);
        }
    }

    public ExchangeHandler(Context context, String tag, McfBleProfile state)
    {
        this.context = context;
        this.tag = tag;
        this.state = state;
        connectState = 0;
        // Copied once, so later changes to state.deviceId are not seen here.
        remoteAddress = state.deviceId;
    }

}
