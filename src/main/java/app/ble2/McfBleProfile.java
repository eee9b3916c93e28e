/*
 * Keeps the state of one BLE peer link and the cryptography that runs over it. A local EC key pair
 * comes from generateKeyPair2, and the peer's key arrives through setRemotePublicKey.
 * computeSecretKey then turns the ECDH secret into the AES key that encryptAes and decryptAes use.
 * For attestation, each side builds a gzipped chain with buildCertificateChain, whose challenge is
 * the peer's public key. The receiver checks that chain with verifyCompressedCertificate against
 * its own public key. Incoming chunks collect in receivedData, and reset clears the per-connection
 * state so the profile can be reused.
 */
package app.ble2;

import app.ble.DebugMessageSupplier;

import app.bluetooth.subscriber.LogMessageSupplier;
import app.bluetooth.subscriber.LogMessageSupplier2;

import app.ble.BleHelpers;

import app.util.BinaryUtil;

import alarm.DataBundle;

import app.store.BleDbManager;

import rendavo.CertificateUtils;
import rendavo.ProtocolHandler;
import rendavo.SakHelper;

import logging.Logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.ArraySet;
import android.util.Base64;

import com.samsung.android.security.keystore.AttestationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds mutable public fields with no locking of its own; the only locks are on the shared helper
 * objects used during key generation, key decoding and attestation.
 */
public final class McfBleProfile {

    /**
     * applyRemoteProfile replaces these, reset clears them, the copy constructor shares them, and
     * toString prints only whether each one is set.
     */
    public DataBundle jsonSession, authSession, uwbSession;
    /**
     * No method in this class reads or writes these, so reset and the copy constructor leave them
     * unchanged.
     */
    public DataBundle spareJsonSession, spareAuthSession, spareUwbSession;

    /**
     * storeReceivedChunk fills this and drainReceivedData or reset empties it; because it is
     * final, the same buffer object survives every reset.
     */
    public final ByteArrayOutputStream receivedData = new ByteArrayOutputStream();  // buffer of received chunks
    public String deviceId;  // remote device ID
    /**
     * contactState is 0 after reset and becomes 1 or 2 in setContactInfo; contactResult keeps the
     * raw result of the resolver's compare.
     */
    public int contactState, contactResult;
    public String contactName = "";
    /**
     * The default is a one-byte array holding zero, not an empty array, and reset restores that
     * same value.
     */
    public byte[] contactId = {0};
    /**
     * reset sets handoverSid to 0 but keeps transferSid, which changes only through
     * setTransferSid.
     */
    public int handoverSid, transferSid;
    public boolean verified;
    /**
     * reset sets pendingBytes back to a single zero byte, while contactKey keeps the value given
     * to the constructor.
     */
    public byte[] pendingBytes = {0}, contactKey = {0};
    public String localLabel = "", remoteLabel = "";
    public KeyPair keyPair;  // the local ephemeral key pair
    public PublicKey remotePublicKey;  // the public key of the remote device
    public byte[] secretKey;  // the AES key derived from the ECDH secret
    public int connectionType;
    public BluetoothDevice bluetoothDevice = null;
    public BluetoothSocket socket = null;
    public boolean connected;
    /**
     * reset sets this to 0, and toString prints it as CH.
     */
    public int challenge;

    /**
     * Parsed once from hex in the constructor; neither reset nor the copy constructor touches it.
     */
    public byte[] idBytes;

    /**
     * Rebuilt by setRemoteDeviceId whenever the device ID changes, so log lines follow the current
     * ID.
     */
    public String logTag;

    /**
     * Its value is cast to ProtocolHandler, which supplies the key generator, the key factory and
     * the shared lock; the helper itself is the monitor and ready flag for attestation.
     */
    public SakHelper sakHelper;
    public ByteCodec contactResolver;

    public McfBleProfile(String idInHex, int transferSid, String deviceId, byte[] contactKey, SakHelper sakHelper, ByteCodec contactResolver) {
        // The hex string is converted to raw bytes here, and the hex form is not kept.
        this.idBytes = BinaryUtil.hexStringToBytes(idInHex);
        this.transferSid = transferSid;
        this.deviceId = deviceId;
        this.contactKey = contactKey;
        this.sakHelper = sakHelper;
        this.contactResolver = contactResolver;
        // The tag takes the form McfBleProfile(<deviceId>) and is used by every log call that goes
        // through logTag.
        this.logTag = BleHelpers.concat3("McfBleProfile(", deviceId, ")");
    }

    /** Copy constructor. */
    public McfBleProfile(McfBleProfile other) {
        // Copies references only, so arrays and sessions are shared with the source. keyPair,
        // remotePublicKey, secretKey, socket, connected, idBytes, logTag, sakHelper,
        // contactResolver and the spare sessions are not copied, and the copy starts with an empty
        // receive buffer. The key, contact and logging methods therefore need those fields set on
        // the copy first.
        this.jsonSession = other.jsonSession;
        this.authSession = other.authSession;
        this.uwbSession = other.uwbSession;
        this.deviceId = other.deviceId;
        this.contactState = other.contactState;
        this.contactResult = other.contactResult;
        this.contactName = other.contactName;
        this.contactId = other.contactId;
        this.transferSid = other.transferSid;
        this.handoverSid = other.handoverSid;
        this.verified = other.verified;
        this.pendingBytes = other.pendingBytes;
        this.contactKey = other.contactKey;
        this.connectionType = other.connectionType;
        this.challenge = other.challenge;
        this.remoteLabel = other.remoteLabel;
        this.localLabel = other.localLabel;
        this.bluetoothDevice = other.bluetoothDevice;
    }

    /** Reset our current connection and negotiation state. */
    public final void reset() {
        // Clears the keys, buffers, labels and sessions. It keeps deviceId, transferSid,
        // contactKey, idBytes, logTag, the helpers and the spare sessions, so the profile still
        // identifies the same peer afterwards.
        keyPair = null;
        remotePublicKey = null;
        // Empties the buffer in place instead of replacing it, because the field is final.
        receivedData.reset();
        pendingBytes = new byte[]{0};
        contactId = new byte[]{0};
        secretKey = null;
        connected = false;
        verified = false;
        this.localLabel = "";
        this.remoteLabel = "";
        connectionType = 0;
        challenge = 0;

        jsonSession = null;
        authSession = null;
        uwbSession = null;

        bluetoothDevice = null;
        socket = null;

        handoverSid = 0;
        contactState = 0;
        contactName = "";
        contactResult = 0;
    }

    /**
     * Decrypt a base64-encoded AES-encrypted message.
     *
     * @param message the encrypted data (Initialization Vector (IV)) is extracted from the header of this param
     * @return decrypted message in bytes format if successful; or empty bytes
     * @see #encryptAes(byte[]) for encryption method
     */
    public final byte[] decryptAes(byte[] message) {
        byte[] ivAndData;
        // The key is read once, so a concurrent reset cannot swap it out in the middle of
        // decryption; a null or empty key fails right away with an empty result.
        byte[] mAESSecretKey = this.secretKey;
        byte[] EMPTY = new byte[0];
        if (message == null || mAESSecretKey == null || mAESSecretKey.length == 0) {
            Logger.error("Crypto", "decryptAES256", "invalid input");
            ivAndData = EMPTY;
        } else {
            try {
                Cipher dstCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The input must be base64 of IV followed by ciphertext, the layout encryptAes
                // produces. Malformed base64 throws IllegalArgumentException, which is caught and
                // turned into an empty result.
                ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(message, Base64.DEFAULT));
                // The block size is 16 for AES, so the first 16 decoded bytes become the IV.
                byte[] iv = new byte[dstCipher.getBlockSize()];
                buffer.get(iv, 0, iv.length);
                // Because wrap is used, capacity equals the decoded length. For 48 decoded bytes,
                // 32 are ciphertext; fewer than 16 bytes makes the IV read throw
                // BufferUnderflowException, which is also caught.
                byte[] cipherText = new byte[(buffer.capacity() - iv.length)];
                buffer.get(cipherText);
                dstCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mAESSecretKey, "AES"), new IvParameterSpec(iv));
                // doFinal strips the PKCS5 padding, and a wrong key usually shows up as
                // BadPaddingException. An empty array therefore means either a failure or an empty
                // plaintext, and callers cannot tell the two apart.
                ivAndData = dstCipher.doFinal(cipherText);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | BufferUnderflowException | NegativeArraySizeException | IllegalArgumentException e) {
                Logger.error("Crypto", "decryptAES256Bytes", e.getMessage());
                ivAndData = EMPTY;
            }
        }
        return ivAndData;
    }

    /**
     * Encrypt plaintext with AES/CBC using secretKey.
     * note: Initialization Vector (IV) is attached to the header of the ciphertext
     *
     * @param payload - message to be encrypted with secretKey
     * @return base64-encoded bytes of IV and ciphertext, or empty bytes on failure
     */
    public final byte[] encryptAes(byte[] payload) {
        byte[] ivAndData;
        byte[] mAESSecretKey = this.secretKey;
        byte[] EMPTY = new byte[0];
        if (payload == null || mAESSecretKey == null || mAESSecretKey.length == 0) {
            Logger.error("Crypto", "encryptAES256", "invalid input");
            ivAndData = EMPTY;
        } else {
            try {
                Cipher encCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // No IV is passed, so the provider picks a random one, and the next line reads it
                // back so it can be sent with the data.
                encCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mAESSecretKey, "AES"));
                byte[] iv = encCipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
                byte[] joinedBytes = encCipher.doFinal(payload);
                // Example: a 20-byte payload pads to 32 bytes of ciphertext, and with the 16-byte
                // IV in front that makes 48 bytes, which becomes 64 base64 characters.
                byte[] ivAndCipherText = new byte[(iv.length + joinedBytes.length)];
                System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
                System.arraycopy(joinedBytes, 0, ivAndCipherText, iv.length, joinedBytes.length);
                // Uses Base64.DEFAULT, the same flag decryptAes decodes with.
                ivAndData = Base64.encode(ivAndCipherText, Base64.DEFAULT);
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | InvalidParameterSpecException | IllegalBlockSizeException e) {
                Logger.error("Crypto", "encryptAES256Bytes", e.getMessage());
                ivAndData = EMPTY;
            }
        }
        return ivAndData;
    }

    /** Generates a new 256-bit local key pair. */
    public final void generateKeyPair2() {
        KeyPair keyPair;
        // The generator is the object held in mSessionId. It is shared, so initialization and
        // generation run under the mObjectMapper lock, the same lock setRemotePublicKey holds
        // while decoding keys.
        ProtocolHandler handler = (ProtocolHandler) this.sakHelper.value;
        synchronized (handler.mObjectMapper) {
            ((KeyPairGenerator) handler.mSessionId).initialize(256);
            keyPair = ((KeyPairGenerator) handler.mSessionId).generateKeyPair();
        }
        this.keyPair = keyPair;
    }

    /** Computes the secret key from the ECDH secret of our local private key and the remote public key. */
    public final void computeSecretKey() {
        byte[] rawSecret;
        // Both generateKeyPair2 and setRemotePublicKey must have run first; otherwise the method
        // only logs a warning and leaves any earlier secretKey in place.
        if (keyPair != null && remotePublicKey != null) {
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey remotePublicKey = this.remotePublicKey;
            if (privateKey == null || remotePublicKey == null) {
                Logger.error("SakHelper", "generateSecretKey", "invalid parameter");
                rawSecret = null;
            } else {
                byte[] rawSecretBytes = new byte[0];
                try {
                    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                    keyAgreement.init(privateKey);
                    keyAgreement.doPhase(remotePublicKey, true);
                    rawSecretBytes = keyAgreement.generateSecret();
                } catch (NoSuchAlgorithmException e) {
                    Logger.error("Crypto", "ecdh", e.getMessage());
                } catch (InvalidKeyException e2) {
                    Logger.error("Crypto", "ecdh", e2.getMessage());
                }
                // If the agreement fails, the secret stays empty and secretKey becomes null, so
                // encryptAes and decryptAes then return empty arrays. The hash output is used
                // directly as the AES key, so its length must be a valid AES key size.
                rawSecret = rawSecretBytes.length == 0 ? null : ProtocolHandler.sha256(rawSecretBytes);
            }
            this.secretKey = rawSecret;
            return;
        }
        Logger.warn(logTag, "createSecretKeyHash", "not ready");
    }

    /** Returns the local public key, X.509-encoded and then base64-encoded. */
    public final byte[] encodedPublicKey() {
        // Without a key pair this returns a single zero byte, not an empty array, so a check for
        // length 0 will not catch the missing key.
        byte[] EMPTY_BYTES = new byte[]{0};
        KeyPair keyPair = this.keyPair;
        byte[] encoded;
        if (keyPair == null) {
            Logger.warn("SakHelper", "getPublicKeyFromKeyPair", "keyPair is not set");
            encoded = EMPTY_BYTES;
        } else {
            // getEncoded gives the X.509 SubjectPublicKeyInfo form, and base64 of that is exactly
            // what setRemotePublicKey decodes on the peer.
            encoded = Base64.encode(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        }
        return encoded;
    }

    /** Returns the received chunks and clears the buffer. */
    public final byte[] drainReceivedData() {
        ByteArrayOutputStream receivedData = this.receivedData;
        // The bytes are copied before the reset, so the returned message is complete and the next
        // chunks start a new one.
        byte[] data = receivedData.toByteArray();
        receivedData.reset();
        return data;
    }

    /** Creates an attestation certificate chain for the remote public key and gzips the serialized chain. */
    public final byte[] buildCertificateChain() {
        // The remote key's encoding becomes the attestation challenge; the peer checks it against
        // its own public key in verifyCompressedCertificate. Every failure path here returns null.
        PublicKey publicKey = this.remotePublicKey;
        byte[] EMPTY_CERT = null;
        if (publicKey == null) {
            Logger.error(logTag, "makeCertificate", "No remote publicKey");
            return EMPTY_CERT;
        }

        byte[] serializedPublicKey = publicKey.getEncoded();
        ArrayList<X509Certificate> certificateFingerprint;
        SakHelper helper = this.sakHelper;

        // Locking the helper keeps the ready flag and the attestation calls from interleaving
        // across profiles that share it.
        synchronized (helper) {
            // The first call takes the creation path. ready is set only when a non-empty chain
            // comes back, so a failure retries creation next time, and later calls attest against
            // the fixed alias.
            if (!helper.ready) {
                certificateFingerprint = SakHelper.createCertificateChain(serializedPublicKey);
                if (!certificateFingerprint.isEmpty()) {
                    helper.ready = true;
                }
                Logger.info("SakHelper", "getCertificateChain", "attestKey with creation done. # of X509 Certificates=" + certificateFingerprint.size());
            } else {
                try {
                    AttestationUtils attestationUtils = new AttestationUtils();
                    certificateFingerprint = CertificateUtils.toCertificateList(attestationUtils.attestKey("MCF_SAK_CERT", serializedPublicKey));
                    Logger.info("SakHelper", "getCertificateChain", "attestKey done. # of X509 Certificates=" + certificateFingerprint.size());
                } catch (IllegalArgumentException | ProviderException | NullPointerException exc) {
                    Logger.info("SakHelper", "getCertificateChain", exc.getMessage());
                    certificateFingerprint = new ArrayList(0);
                }
            }
        }

        if (certificateFingerprint.isEmpty()) {
            Logger.error("SakHelper", "getCompressedCertificate", "No certificate chain");
            return EMPTY_CERT;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Java serialization of the ArrayList of X509Certificate; the class filter in
        // verifyCompressedCertificate accepts exactly this shape.
        try (ObjectOutputStream oos = new ObjectOutputStream(outputStream);) {
            oos.writeObject(certificateFingerprint);
        } catch (IOException iOException) {
            Logger.exception("SakHelper", "serializeCertificateChain", iOException.getMessage());
        }
        Logger.debug("SakHelper", "serializeCertificateChain", new DebugMessageSupplier(16, outputStream));

        byte[] input = outputStream.toByteArray();
        ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream();
        try (OutputStream os = new GZIPOutputStream(outputStream2);) {
            os.write(input);
            os.flush();
            // The stream is closed before toByteArray so the GZIP trailer gets written, since
            // flush alone leaves the data incomplete; the second close from try-with-resources
            // does nothing.
            os.close();
            byte[] compressed = outputStream2.toByteArray();
            Logger.debug("SakHelper", "getCompressedCertificate", new LogMessageSupplier(2, input, compressed));
            EMPTY_CERT = compressed;
        } catch (IOException iOException) {
            Logger.error("SakHelper", "getCompressedCertificate", "IOException : " + iOException.getMessage());
        }
        return EMPTY_CERT;
    }

    /** Sets both the contact ID and contact name from a byte-serialized identifier. */
    public final void setContactInfo(byte[] identifier, byte[] buffer) {
        // The compare result decides contactState, and decode supplies the display name, with null
        // turned into an empty string.
        ByteCodec contactResolver = this.contactResolver;
        int decodingResult = contactResolver.compare(identifier, buffer);
        String name = contactResolver.decode(identifier);
        if (name == null)
            name = "";
        this.contactId = identifier;
        this.contactResult = decodingResult;
        this.contactName = name;

        Logger.debug(logTag, "setContactInfo", new LogMessageSupplier2(name, decodingResult, identifier));

        // Any non-zero compare result gives state 1, and zero gives state 2.
        if (decodingResult != 0)
            this.contactState = 1;
        else
            this.contactState = 2;
    }

    /**
     * Update our log-tag and assigned device ID if the device ID changed.
     *
     * @param deviceId the remote device ID
     */
    public final void setRemoteDeviceId(String deviceId) {
        // Requires the current deviceId to be non-null. An equal ID changes nothing, not even the
        // log tag.
        if (!this.deviceId.equals(deviceId)) {
            this.logTag = BleHelpers.concat3("McfBleProfile(", deviceId, ")");
            // The log happens before the assignment so it can show both the old and the new ID.
            Logger.info(logTag, "setRemoteDeviceId", this.deviceId + " to " + deviceId);
            this.deviceId = deviceId;
        }
    }

    /**
     * Update our current state with the latest payload from the peer device.
     *
     * @param parsedData the parsed data from the peer device
     */
    public final void applyRemoteProfile(McfBleDataParser parsedData) {
        // The device ID is the hex form of the parser's mode bytes. All three sessions are
        // replaced as a whole, even when the parser left them null.
        setRemoteDeviceId(BinaryUtil.bytesToHex(parsedData.mode));
        this.jsonSession = parsedData.gattJson;
        this.authSession = parsedData.sensorRecords;
        this.uwbSession = parsedData.sensorInfo;
    }

    /** Decodes the base64-encoded public key of the remote device and stores it. */
    public final void setRemotePublicKey(byte[] encodedPublicKey) {

        PublicKey publicKey;
        SakHelper helper = this.sakHelper;
        // A null input clears the remote key.
        if (encodedPublicKey == null) {
            helper.getClass();
            publicKey = null;
        } else {
            byte[] EMPTY_BYTES = new byte[]{0};
            ProtocolHandler handler = (ProtocolHandler) helper.value;
            byte[] decodedKeyBytes;
            try {
                // Bad base64 turns into a single zero byte, which the key factory rejects, so the
                // result is a null key rather than an exception.
                decodedKeyBytes = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                Logger.error("Crypto", "base64Decode", e.getMessage());
                decodedKeyBytes = EMPTY_BYTES;
            }
            // The factory is the object held in config, and it is guarded by the same lock as the
            // key generator in generateKeyPair2.
            synchronized (handler.mObjectMapper) {
                try {
                    publicKey = ((KeyFactory) handler.config).generatePublic(new X509EncodedKeySpec(decodedKeyBytes));
                } catch (InvalidKeySpecException | NullPointerException e) {
                    Logger.error("Crypto", "generatePublicKey", e.getMessage());
                    publicKey = null;
                }
            }
        }
        // The field is overwritten even with null, so a bad packet drops any earlier remote key,
        // and computeSecretKey then only warns.
        this.remotePublicKey = publicKey;
    }

    /** Updates the transfer BLE session ID, logging the change. */
    public final void setTransferSid(int sessionId) {
        // Only an actual change is logged and stored.
        if (this.transferSid != sessionId) {
            Logger.debug(this.logTag, "setTransferBleSID", new HexRangeSupplier(this, sessionId, 0));
            this.transferSid = sessionId;
        }
    }

    /** Appends a received chunk to the buffer and logs if the write fails. */
    public final void storeReceivedChunk(byte[] data) {
        try {
            // Chunks are appended in arrival order with no length prefix or separator;
            // drainReceivedData returns them joined together.
            this.receivedData.write(data);
        } catch (IOException exc) {
            Logger.error(this.logTag, "storeReceivedChunk", "Fail to store. size = " + data.length);
        }
    }

    /**
     * Decompresses and deserializes the X.509 attestation chain, then verifies its challenge, key origin and path.
     *
     * @param packet the gzipped, serialized certificate chain to be verified.
     * @return true if the certificate chain is verified, false otherwise.
     */
    public final boolean verifyCompressedCertificate(byte[] packet) {
        // A local key pair is required, and every failure below returns false.
        KeyPair keyPair = this.keyPair;
        if (keyPair == null) {
            Logger.warn(logTag, "verifyCertificate", "LocalKeyPair is not set");
            return false;
        } else {
            boolean nonceAcquired = false;
            // The expected challenge is this side's own public key, because the peer's
            // buildCertificateChain attests the key it received from here.
            byte[] certAndNonce = keyPair.getPublic().getEncoded();

            byte[] decompressedCertificateList;
            ArrayList<X509Certificate> deserializedCerts;

            // The data is decompressed in 1024-byte reads. Input that is not gzip, or is cut
            // short, throws IOException and makes the method return false.
            try (GZIPInputStream ungzippedStream = new GZIPInputStream(new ByteArrayInputStream(packet))) {
                ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream();
                byte[] temp = new byte[1024];
                int numOfBytes;

                // Continuously read bytes from the input stream until the end of the stream is reached
                while ((numOfBytes = ungzippedStream.read(temp)) != -1) {
                    decompressedStream.write(temp, 0, numOfBytes);
                }
                ungzippedStream.close();
                decompressedCertificateList = decompressedStream.toByteArray();
            } catch (IOException e) {
                Logger.error("SakHelper", "verifyCompressedCertificate", "IOException : " + e.getMessage());
                return nonceAcquired;
            }

            ByteArrayInputStream byteStream = new ByteArrayInputStream(decompressedCertificateList);
            // ArrayList, byte[] and the certificate replacement form are allowed by name. Any
            // other class loads only if it is a subtype of X509Certificate; anything else throws
            // InvalidClassException, which leaves an empty list that fails the size check.
            try (ObjectInputStream objectStream = new ObjectInputStream(byteStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String className = desc.getName();
                    if (!ArrayList.class.getName().equals(className)
                            && !byte[].class.getName().equals(className)
                            && !"java.security.cert.Certificate$CertificateRep".equals(className)) {
                        Class<?> resolved = super.resolveClass(desc);
                        if (X509Certificate.class.isAssignableFrom(resolved)) {
                            return resolved;
                        }
                        throw new InvalidClassException(className, "Unexpected class in certificate chain");
                    }
                    return super.resolveClass(desc);
                }
            }) {
                // If the top-level object is not an ArrayList, the cast throws ClassCastException,
                // which is caught the same way.
                deserializedCerts = (ArrayList) objectStream.readObject();
            }
            catch (IOException | ClassNotFoundException | ClassCastException e) {
                deserializedCerts = new ArrayList<X509Certificate>(0);
                Logger.exception("SakHelper", "deserializeCertificateChain", e.getMessage());
            }

            int chainSize = deserializedCerts.size();
            // The chain needs at least the attested leaf plus one issuer; fewer than two entries
            // is rejected before any parsing.
            if (chainSize < 2) {
                Logger.error("SakVerifier", "verifyCertificate", "Invalid certification chain size: " + chainSize);
                return false;
            }

            BleDbManager certAdapter;
            int auth;
            try {
                certAdapter = new BleDbManager(deserializedCerts.get(0));  // This certificate includes the challenge as an extension
                // maxSize is read as the key origin value, and devices is read as the challenge
                // bytes from the leaf.
                auth = certAdapter.maxSize;
            } catch (CertificateParsingException e) {
                Logger.error("SakVerifier", "verifyCertificate", "CertificateParsingException : " + e.getMessage());
                return nonceAcquired;
            }

            boolean nonceVerified;
            byte[] nonce = (byte[]) certAdapter.devices;
            // The challenge must be present, non-empty and equal byte for byte to the local public
            // key encoding.
            if (nonce != null && nonce.length != 0) {
                nonceVerified = Arrays.equals(certAndNonce, nonce);
            } else {
                Logger.error("SakVerifier", "checkChallengeOfAttestationCert", "No challenge in the certificate");
                nonceVerified = false;
            }

            if (!nonceVerified) {
                Logger.error("SakVerifier", "verifyCertificate", "The challenge is not same.");
                return false;
            }

            boolean integrityVerified;
            // Only an origin value of 0 is accepted.
            if (auth != 0) {
                Logger.error("SakVerifier", "checkKeyGeneratedInKeyMaster", "origin type error : " + auth);
                integrityVerified = false;
            } else {
                integrityVerified = true;
            }
            if (!integrityVerified) {
                Logger.error("SakVerifier", "verifyCertificate", "The key was not generated in keyMaster");
                return false;
            }

            boolean signatureVerified;
            // The cert store and the path both come from the received list, and the path keeps its
            // order with the leaf first.
            CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(deserializedCerts);
            try {
                CertStore certStore = CertStore.getInstance("Collection", certStoreParams);
                CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(deserializedCerts);
                ArraySet<TrustAnchor> trustAnchors = new ArraySet<>();
                // The only trust anchor is the root that CertificateUtils returns for the parsed
                // leaf, with no name constraints.
                trustAnchors.add(new TrustAnchor(CertificateUtils.getRootCertificate(certAdapter), null));

                CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
                PKIXParameters pkixParameters = new PKIXParameters(trustAnchors);
                pkixParameters.addCertStore(certStore);
                // Revocation checking is turned off, so PKIX checks signatures and validity
                // periods only.
                pkixParameters.setRevocationEnabled(false);
                PKIXCertPathValidatorResult validationResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, pkixParameters);

                // The key PKIX reports for the end of the path must equal the leaf certificate's
                // key.
                if (validationResult.getPublicKey().equals(deserializedCerts.get(0).getPublicKey())) {
                    // Verify that the public key returned is the same as in the attestation certificate.
                    signatureVerified = true;
                } else {
                    signatureVerified = false;
                    Logger.error("SakVerifier", "validateCertificatePath", "Wrong public key returned");
                }

            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | CertPathValidatorException | CertificateException e) {
                Logger.error("SakVerifier", "validateCertificatePath", "Cannot verify certificate chain : " + e.getMessage());
                signatureVerified = false;
            }
            if (!signatureVerified) {
                return false;
            }

            // This is reached only after the challenge, origin and path checks have all passed.
            Logger.info("SakVerifier", "verifyCertificate", "Certificate chain is verified.");
            return true;
        }
    }

    /** Prints the fields of this profile. */
    @Override
    public final String toString() {

        // The Bluetooth address is masked, and sessions appear only as present or absent, so no
        // payload or key material is printed.
        StringBuilder sb = new StringBuilder();

        sb.append("ID : ").append(this.deviceId);
        sb.append(", AD : ").append(this.bluetoothDevice != null ? Logger.maskAddress(this.bluetoothDevice.getAddress()) : null);
        sb.append(", TSID : ").append(this.transferSid);
        sb.append(", HSID : ").append(this.handoverSid);
        sb.append(", CT :  ").append(this.connectionType);
        sb.append(", CH : ").append(this.challenge);

        sb.append(", JSON : ").append(this.jsonSession != null);
        sb.append(", AUTH : ").append(this.authSession != null);
        sb.append(", UWB : ").append(this.uwbSession != null);

        return sb.toString();
    }
}
