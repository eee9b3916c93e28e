/*
 * Keeps one of four unrelated kinds of state in the same three object fields plus an int, chosen
 * by the constructor that sets mode. The other methods cast those fields to the type their mode
 * put there, so each method may only be called on an instance built by the matching constructor.
 * In mode 0, addOrReplace, the finders and removeByDeviceId share a cache keyed by device id and
 * bounded by maxSize, and printList, logEntry and toString write that cache to the log. In mode 2,
 * readObject returns one BER element per call, or null at end of input, and nests new mode-2
 * instances over child streams; readEncodables and readTagged drain those instances. Mode 1 styles
 * an ImageView, and mode 3 extracts values from an X.509 certificate inside its constructor.
 */
package app.store;

import app.ble.BleHelpers;
import app.ble.LogMessageSupplier;
import app.bluetooth.subscriber.LazyLogMessage;
import app.mcf.util.McfHelper;
import app.util.BinaryUtil;
import asn1.Asn1Object;
import asn1.Asn1ParsingException;
import asn1.Asn1TaggedObject;
import asn1.Asn1Utils;
import asn1.Asn1Vector;
import asn1.LoadableObject;
import asn1.BerFactory;
import asn1.BerInputStream;
import asn1.BerOctetString;
import asn1.BerSequence;
import asn1.ByteTaggedObject;
import asn1.ConstructedTagged;
import asn1.DefiniteLengthStream;
import asn1.DerFactory;
import asn1.DerOctetString;
import asn1.DerSequence;
import asn1.IndefiniteLengthStream;
import asn1.TaggedObjectParser;
import asn1.TaggedStreamParser;
import attrs.AttrIds;
import contacts.DescriptionSupplier;
import ble.device.BleDeviceState;
import logging.Logger;
import rendavo.CertificateUtils;
import rendavo.ProtocolHandler;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.SystemProperties;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.widget.H_2;
import androidx.appcompat.widget.s;
import androidx.appcompat.widget.u0_2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared holder whose behaviour depends on {@link #mode}: 0 keeps a bounded device cache,
 * 1 applies image attributes and tint to an {@link ImageView}, 2 reads BER encoded objects
 * from a stream, 3 parses an attestation certificate.
 */
public final class BleDbManager {
    /**
     * Holds the log tag string in mode 0, the ImageView in mode 1 and the BerInputStream being
     * read in mode 2. In mode 3 it holds the first issuer-name part containing UID, or the empty
     * string when the certificate has no issuer name.
     */
    public Object target;
    /**
     * Cache capacity in mode 0 (20), the limit passed to every length read and child stream in
     * mode 2, and in mode 3 the integer found under tag 702 of the authorization list, or 3 if
     * there is none.
     */
    public int maxSize;
    /**
     * Only toString reads this; the other methods rely on the caller having used the matching
     * constructor.
     */
    public int mode;
    /**
     * Holds the device cache in mode 0, the tint read by applyImageTint in mode 1 and, in mode 2,
     * an 11-slot byte-array table passed to every primitive creation. In mode 3 it holds the
     * octets of the first tag-0 element, or null if there is none.
     */
    public Object devices;

    /**
     * Builds the log tag from the prefix, e.g. prefix "Scan" gives "Scan_BleDBManager", and caps
     * the cache at 20 entries; the earlier assignment of target is overwritten.
     */
    public BleDbManager(String prefix) {
        mode = 0;
        target = "BleDBManager";
        devices = new ConcurrentCache();
        target = prefix.concat("_BleDBManager");
        maxSize = 20;
    }

    /**
     * Mode 1 leaves devices null, so applyImageTint skips the tint step while it stays null.
     */
    public BleDbManager(ImageView target) {
        mode = 1;
        maxSize = 0;
        this.target = target;
    }

    /**
     * Uses the stream's own limit as the limit for everything read below it.
     */
    public BleDbManager(DefiniteLengthStream stream) {
        this(stream, stream.limit);
    }

    /**
     * The limit is passed unchanged to readLength and to every child stream and nested parser that
     * readObject creates.
     */
    public BleDbManager(BerInputStream stream, int limit) {
        mode = 2;
        target = stream;
        maxSize = limit;
        devices = new byte[11][];
    }

    /**
     * Parses both extensions eagerly, so a missing or malformed required extension surfaces as
     * CertificateParsingException from the constructor. The first extension must hold at least 8
     * bytes and the second must be non-empty.
     */
    public BleDbManager(X509Certificate certificate) throws CertificateParsingException {
        mode = 3;
        int i;
        byte[] bytes = certificate.getExtensionValue("1.3.6.1.4.1.236.11.3.23.7");
        if (bytes == null || bytes.length < 8) {
            throw new CertificateParsingException("Did not find extension with OID 1.3.6.1.4.1.236.11.3.23.7");
        }

        // Treats bytes 1, 3 and 5 as one-byte lengths of three nested two-byte headers. When the
        // outer length is not the inner length plus 4 and the first API level is below O, the
        // array is cut to the inner content plus 6 header bytes and both outer lengths are
        // rewritten. For example, bytes[5] = 10 gives a 16-byte array with bytes[1] = 14 and
        // bytes[3] = 12.
        if (bytes[1] - 4 != bytes[5]) {
            if (SystemProperties.getInt("ro.product.first_api_level", Build.VERSION.SDK_INT) < Build.VERSION_CODES.O) {
                byte[] newBytes = new byte[bytes[5] + 6];
                System.arraycopy(bytes, 0, newBytes, 0, bytes[5] + 6);
                newBytes[1] = (byte) (bytes[5] + 4);
                newBytes[3] = (byte) (bytes[5] + 2);
                bytes = newBytes;
            }
        }

        // Only the first element tagged 0 is kept; devices stays null if the sequence has none.
        ASN1Sequence collect = CertificateUtils.parseSequence(bytes);
        this.devices = null;

        try {
            for (i = 0; i < collect.size(); i++) {
                ASN1Encodable enc = collect.getObjectAt(i);
                if (enc instanceof ASN1TaggedObject) {
                    ASN1TaggedObject tagged = (ASN1TaggedObject) enc;
                    if (tagged.getTagNo() == 0) {
                        this.devices = CertificateUtils.readOctets(tagged);
                        break;
                    }
                }
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            // An out-of-range index is only logged, so construction goes on with devices still
            // null.
            Logger.logError("AttestatedCertParser", "AttestatedCertParser", "sequence index is too small to get challenge " + e.getMessage());
            e.printStackTrace();
        }

        // Keeps the whole first comma-separated part of the issuer name that contains UID,
        // including its attribute name. If the name exists but no part matches, target stays null.
        String[] issuerParts = null;
        if (certificate.getIssuerDN() != null) {
            issuerParts = certificate.getIssuerDN().toString().split(",");
        }
        if (issuerParts != null) {
            for (String part : issuerParts) {
                if (part.contains("UID")) {
                    this.target = part;
                    break;
                }
            }
        } else {
            this.target = "";
        }

        byte[] keyDescription = certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        if (keyDescription == null || keyDescription.length == 0) {
            throw new CertificateParsingException("Did not find extension with OID 1.3.6.1.4.1.11129.2.1.17");
        }

        // Element 7 of the second extension must be a sequence, and maxSize falls back to 3 when
        // tag 702 is absent from it.
        ASN1Encodable authorization = CertificateUtils.parseSequence(keyDescription).getObjectAt(7);
        int n = 3;

        if (!(authorization instanceof ASN1Sequence)) {
            throw new CertificateParsingException("Expected sequence for authorization list, found "
                    .concat(authorization.getClass().getName()));
        }
        ASN1Sequence authList = (ASN1Sequence) authorization;
        ASN1SequenceParser enumerator = authList.parser();
        ASN1TaggedObject challenge = CertificateUtils.nextTagged(enumerator);

        // Walks the tagged entries in order and stops at the first one numbered 702, or when
        // nextTagged returns null.
        while (challenge != null) {
            if (challenge.getTagNo() != 702) {
                challenge = CertificateUtils.nextTagged(enumerator);
                continue;
            }

            // Accepts either INTEGER or ENUMERATED and converts it with CertificateUtils.toInt;
            // any other type aborts construction.
            ASN1Primitive value = challenge.getBaseObject().toASN1Primitive();
            if (value instanceof ASN1Integer) {
                n = CertificateUtils.toInt(((ASN1Integer) value).getValue());
            } else {
                if (!(value instanceof ASN1Enumerated)) {
                    throw new CertificateParsingException("Integer value expected, " + value.getClass().getName() + " found.");
                }
                n = CertificateUtils.toInt(((ASN1Enumerated) value).getValue());
            }
            break;
        }
        this.maxSize = n;
    }

    /**
     * Merges a device state into the cache; synchronized so two addOrReplace calls on one instance
     * run one at a time. Entries are matched by non-empty device id first. Entries whose id
     * differs but whose non-empty addressKey matches are removed at the end.
     */
    public synchronized void addOrReplace(BleDeviceState state) {
        List<BleDeviceState> samePublicKey = new ArrayList<>(8);
        List<String> samDeviceId = new ArrayList<>(8);
        BleDeviceState recent = null;
        long latest = Long.MIN_VALUE;
        String oldest = null;
        final String deviceId = state.deviceId;
        final String address = state.addressKey;

        // An empty id on either side never matches by id, so such entries fall through to the
        // address test; null values are skipped.
        for (BleDeviceState device : (Collection<BleDeviceState>) ((ConcurrentCache) devices).values()) {
            if (device == null) {
                continue;
            }

            if (device.deviceId.length() > 0 && deviceId.length() > 0 && device.deviceId.equals(deviceId)) {
                if (device.timestamp > latest) {
                    latest = device.timestamp;
                    recent = device;
                }
                samePublicKey.add(device);
            } else if (device.addressKey.length() > 0 && address.length() > 0 && device.addressKey.equals(address)) {
                samDeviceId.add(device.deviceId);
            }
        }

        // With no id match, the state is stamped with the current time and stored under its device
        // id, then the cache is trimmed if needed.
        if (samePublicKey.size() == 0) {
            state.timestamp = System.currentTimeMillis();
            ((ConcurrentCache) devices).put(deviceId, state);
            Logger.logLazy((String) target, "addOrReplaceIfExist", new DescriptionSupplier(this, deviceId, state));

            // Over capacity, the entry with the smallest timestamp is evicted through
            // removeByDeviceId; with maxSize 20, the 21st entry triggers one eviction. On equal
            // timestamps the first entry iterated is chosen, because the comparison is strict.
            if (((ConcurrentCache) devices).size() > maxSize) {
                long min = Long.MAX_VALUE;
                for (final Map.Entry<String, BleDeviceState> entry : (Set<Map.Entry<String, BleDeviceState>>) ((ConcurrentCache) devices).entrySet()) {
                    BleDeviceState oldestState = entry.getValue();
                    if (oldestState == null) {
                        continue;
                    }

                    if (oldestState.timestamp < min) {
                        min = oldestState.timestamp;
                        oldest = entry.getKey();
                    }
                }
                Logger.logLazy((String) target, "addOrReplaceIfExist", new LogMessageSupplier(1, oldest));
                if (oldest != null) {
                    removeByDeviceId(oldest);
                }
            }
            printList(((ConcurrentCache) devices).values());
        } else if (samePublicKey.size() == 1) {
            if (recent != null) {
                recent.copyFrom(state);
                Logger.logLazy((String) target, "addOrReplaceIfExist", new LazyLogMessage(this, recent, 5));
                recent.timestamp = System.currentTimeMillis();
                logEntry(recent);
            }
        } else {
            // When more than one entry shares the id, the problem is only logged; the cache is not
            // changed and the new state is not stored.
            Logger.logError((String) target, "addOrReplaceIfExist", "DB has duplicates : " + samePublicKey.size());
        }

        // This removal runs after insertion and eviction, so the cache can end below maxSize.
        if (samDeviceId.size() > 0) {
            for (String s : samDeviceId) {
                Logger.logDebug((String) target, "addOrReplaceIfExist", "remove duplicates : deviceId = " + s);
                ((ConcurrentCache) devices).remove(s);
            }
            printList(((ConcurrentCache) devices).values());
        }
    }

    /**
     * Mode 1 only: applies the tint held in devices to the view's current drawable, using the
     * view's drawable state; nothing happens without a drawable or a tint.
     */
    public void applyImageTint() {
        final ImageView imageView = (ImageView) target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            int i = H_2.a;
        }
        if (drawable != null) {
            u0_2 tint = (u0_2) devices;
            if (tint != null) {
                s.c(drawable, tint, imageView.getDrawableState());
            }
        }
    }

    /**
     * Returns the entry with the largest timestamp whose getDeviceAddress() equals str, or null
     * when none match. On equal timestamps the first entry iterated wins.
     */
    public BleDeviceState findLatestByKey(String str) {
        long j = Long.MIN_VALUE;
        BleDeviceState mcfBaseDevice = null;
        for (BleDeviceState mcfBaseDevice2 : (Collection<BleDeviceState>) ((ConcurrentCache)devices).values()) {
            if (mcfBaseDevice2 == null || !mcfBaseDevice2.getDeviceAddress().equals(str)) {
                continue;
            }
            if (mcfBaseDevice2.timestamp > j) {
                j = mcfBaseDevice2.timestamp;
                mcfBaseDevice = mcfBaseDevice2;
            }
        }
        return mcfBaseDevice;
    }

    /**
     * Same search as findLatestByKey but on addressKey; a null argument returns null before any
     * scanning.
     */
    public BleDeviceState findLatestByAddress(String str) {
        BleDeviceState mcfBaseDevice = null;
        if (str == null) {
            return null;
        }
        long j = Long.MIN_VALUE;
        for (BleDeviceState mcfBaseDevice2 : (Collection<BleDeviceState>) ((ConcurrentCache)devices).values()) {
            if (mcfBaseDevice2 == null || !mcfBaseDevice2.addressKey.equals(str)) {
                continue;
            }
            if (mcfBaseDevice2.timestamp > j) {
                j = mcfBaseDevice2.timestamp;
                mcfBaseDevice = mcfBaseDevice2;
            }
        }
        return mcfBaseDevice;
    }

    /**
     * Direct lookup, which works because addOrReplace stores each state under its deviceId.
     */
    public BleDeviceState getByDeviceId(String str) {
        return (BleDeviceState) ((ConcurrentCache)devices).get(str);
    }

    /**
     * Mode 1 only: reads the styled attributes for defStyleAttr and records them on the view with
     * saveAttributeDataForStyleable. It then sets a fallback image and the tint.
     */
    public void loadFromAttributes(int defStyleAttr) {
        ImageView imageView = (ImageView) target;
        ProtocolHandler attributes = ProtocolHandler.obtainAttributes(imageView.getContext(), null, AttrIds.attrIdsE, defStyleAttr);
        imageView.saveAttributeDataForStyleable(imageView.getContext(), AttrIds.attrIdsE, null, (TypedArray) attributes.mSessionId, defStyleAttr, 0);
        try {
            Drawable drawable = imageView.getDrawable();
            int resourceId;
            // The resource at index 1 is loaded only when the view has no drawable yet and that
            // index holds a resource id other than -1.
            if (drawable == null && (resourceId = ((TypedArray) attributes.mSessionId).getResourceId(1, -1)) != -1 && (drawable = McfHelper.getDrawable(imageView.getContext(), resourceId)) != null) {
                imageView.setImageDrawable(drawable);
            }
            if (drawable != null) {
                int i = H_2.a;
            }
            // Index 2 sets the tint list and index 3 the tint mode, each only when the attribute
            // is present, so unset attributes leave the view's current values alone.
            if (((TypedArray) attributes.mSessionId).hasValue(2)) {
                imageView.setImageTintList(attributes.getColorStateList(2));
            }
            if (((TypedArray) attributes.mSessionId).hasValue(3)) {
                imageView.setImageTintMode(H_2.b(((TypedArray) attributes.mSessionId).getInt(3, -1), null));
            }
        } finally {
            // The finally block makes recycle2 run even when a step above throws.
            attributes.recycle2();
        }
    }

    /**
     * Logs a header and one numbered tab-separated row per device, starting at 1. Any exception
     * while formatting is logged and swallowed, so it does not reach the caller.
     */
    public void printList(Collection<BleDeviceState> list) {
        final String tag = (String) target;
        // Skips all formatting work when logging is off.
        if (!Logger.logEnabled) {
            return;
        }
        try {
            Logger.logInfo(tag, "", "============== BleDbManager List ==============");
            Logger.logInfo(tag, "", "#.\t  #  \tDid\tBleSID\tTSid\tHostName\tHostBTAddr\tbBTDev\tConnSt\tContSt\tSeqNum\tDataSeq\tbAuth\tbRep\tbJson\tbByte\tContName\tbInCont\tContK\tLNonce\tRNonce\tHash\tHSid\tConnTy\tChNum\tCocCH\tbKeepConn\tUpdTime\t");
            int num = 1;
            for (BleDeviceState device : list) {
                Locale locale = Locale.US;
                Logger.logInfo(tag, (num++)+".\t", device.toTabSeparated());
            }
        } catch(Exception e) {
            Logger.logError(tag, "printAllList: ", "Exception : "+e);
        }
    }

    /**
     * Logs only the changed fields of the given device to Logger.
     * The fields to be output are determined from the updated information.(Called by addOrReplace)
     */
    public void logEntry(BleDeviceState state) {
        StringBuilder stringBuilder;
        try {
            // Each set change flag appends one field ending in a comma and a space. For example,
            // flags 1 and 4 give "DeviceId = X, Addr = ..., BleSID = 0x..., ".
            stringBuilder = new StringBuilder("DeviceId = ").append(state.deviceId).append(", ");
            stringBuilder.append(state.hasChangeFlag(1) ? "Addr = " + Logger.formatAddress(state.getDeviceAddress()) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(4) ? "BleSID = 0x" + Integer.toHexString(state.handle) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(8) ? "TSid = 0x" + Integer.toHexString(state.connInterval) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(16) ? "HSid = 0x" + Integer.toHexString(state.deviceClass) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(8192) ? "HostName = " + Logger.formatName(state.deviceName) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(16384) ? "HostBTAddr = " + Logger.formatAddress(state.addressKey) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(32768) ? "ConnSt = " + state.rssi + ", " : "");
            stringBuilder.append(state.hasChangeFlag(2048) ? "ContSt = " + state.scanInterval + ", " : "");
            stringBuilder.append(state.hasChangeFlag(65536) ? "bAuth = " + state.connected + ", " : "");
            stringBuilder.append(state.hasChangeFlag(131072) ? "bJson = " + (state.dataCache == null ? 0 : state.dataCache.entries.size()) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(262144) ? "bByte = " + (state.scanRecord == null ? 0 : state.scanRecord.entries.size()) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(524288) ? "ConnTy = " + state.connectionType + ", " : "");
            stringBuilder.append(state.hasChangeFlag(4096) ? "bInCont = " + state.deviceType + ", " : "");
            stringBuilder.append(state.hasChangeFlag(512) ? "ContName = " + state.alias + ", " : "");
            stringBuilder.append(state.hasChangeFlag(1024) ? "ContK = " + Logger.formatKey(BinaryUtil.bytesToHex(state.nameBytes)) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(1048576) ? "ChNum = " + state.channelNumber + ", " : "");
            stringBuilder.append(state.hasChangeFlag(64) ? "LNonce = " + Logger.formatNonce(BinaryUtil.bytesToHex(state.featureBytes)) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(128) ? "RNonce = " + Logger.formatNonce(BinaryUtil.bytesToHex(state.serviceBytes)) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(32) ? "SeqNum = " + BinaryUtil.byteToHex(state.sequenceNumber) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(2097152) ? "DataSeq = " + BinaryUtil.byteToHex(state.dataReceivedSequenceNumber) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(4194304) ? "DSid = 0x" + Integer.toHexString(state.mtu) + ", " : "");
            stringBuilder.append(state.hasChangeFlag(8388608) ? "HState = " + state.handoverState + ", " : "");
            // updateMask is zeroed only after every field has been appended; a
            // NullPointerException above skips this reset.
            state.updateMask = 0;
        } catch (NullPointerException e) {
            // On a null field the partial text is dropped and an empty message is logged instead.
            Logger.logError("McfBaseDevice", "toStringForValue", "NullPointerException : " + e.getMessage());
            stringBuilder = new StringBuilder();
        }
        Logger.logMessage((String) target, "", stringBuilder.toString());
    }

    /**
     * Mode 2 only: reads one BER header and returns an object for that element. The contents of
     * constructed elements are handed to nested mode-2 instances over child streams.
     */
    public Asn1Object readObject() throws IOException {
        BerInputStream in = (BerInputStream) target;
        final int tag = in.read();
        boolean indefiniteLengthFound = false;
        // A tag read of -1 marks the end of input, and the null returned here ends readEncodables'
        // loop.
        if (tag == -1) {
            return null;
        }
        if (in instanceof IndefiniteLengthStream) {
            IndefiniteLengthStream indStream = (IndefiniteLengthStream) in;
            indStream.eofOn00 = false;
            indStream.checkEof();
        }
        int tagNo = Asn1Utils.readTagNumber(in, tag);
        boolean header_constructed = false;
        // Bit 0x20 of the identifier byte is the BER constructed flag. For example, 0x30
        // (SEQUENCE, number 16) is constructed and 0x04 (OCTET STRING) is primitive.
        if ((tag & 0x20) != 0) {
            header_constructed = true;
        }
        // Universal numbers 4, 16, 17 and 8 (OCTET STRING, SEQUENCE, SET, EXTERNAL) are the only
        // ones this method can wrap when constructed, and readLength is told when one of them is
        // seen.
        if (tagNo == 4 || tagNo == 16 || tagNo == 17 || tagNo == 8) {
            indefiniteLengthFound = true;
        }
        int maxSize = this.maxSize;
        final int length = Asn1Utils.readLength(in, maxSize, indefiniteLengthFound);

        // A negative length means indefinite length, which BER allows only for constructed
        // encodings.
        if (length < 0) {
            if (!header_constructed) {
                throw new IOException("indefinite-length primitive encoding encountered");
            }
            // The contents are read through a new IndefiniteLengthStream by a nested mode-2
            // instance with the same limit.
            IndefiniteLengthStream indStream = new IndefiniteLengthStream(in, maxSize);
            BleDbManager sp = new BleDbManager(indStream, maxSize);

            // The application bit is tested before the context bit, so an identifier with both
            // bits set (private class) takes the application branch here and in the definite
            // branch.
            if ((tag & 64) != 0) // application specific
            {
                return new TaggedStreamParser(tagNo, sp);
            }
            if ((tag & 128) != 0) // context specific
            {
                return new ConstructedTagged(true, tagNo, sp);
            }

            // In indefinite form, SEQUENCE and SET get kind codes 0 and 1 for TaggedObjectParser,
            // while the definite branch below uses 3 and 4; EXTERNAL uses 2 in both.
            switch (tagNo) {
                case 4:
                    return new BerOctetString(sp);
                case 16: {
                    TaggedObjectParser seq = new TaggedObjectParser(0);
                    seq.payload = sp;
                    return seq;
                }
                case 17: {
                    TaggedObjectParser seq = new TaggedObjectParser(1);
                    seq.payload = sp;
                    return seq;
                }
                case 8:
                    return new TaggedObjectParser(2, sp);
                default:
                    throw new Asn1ParsingException(BleHelpers.appendHex(tagNo, new StringBuilder("unknown BER object encountered: 0x")));
            }
        } else {
            // For a definite length, the contents are bounded to length bytes by a
            // DefiniteLengthStream.
            DefiniteLengthStream defStream = new DefiniteLengthStream(in, length, maxSize);

            if ((tag & 64) != 0) // application specific
            {
                // Application-class contents are read in full at once, unlike the other cases,
                // which wrap the stream.
                return new ByteTaggedObject(header_constructed, tagNo, defStream.readAll(), 1);
            }
            if ((tag & 128) != 0) // context specific
            {
                return new ConstructedTagged(header_constructed, tagNo, new BleDbManager(defStream));
            }

            // Constructed universal types get a nested mode-2 instance over the bounded stream;
            // any other tag number is rejected.
            if (header_constructed) {
                switch (tagNo) {
                    case 4:
                        return new BerOctetString(new BleDbManager(defStream));
                    case 16: {
                        TaggedObjectParser seq = new TaggedObjectParser(3);
                        seq.payload = new BleDbManager(defStream);
                        return seq;
                    }
                    case 17: {
                        TaggedObjectParser seq = new TaggedObjectParser(4);
                        seq.payload = new BleDbManager(defStream);
                        return seq;
                    }
                    case 8:
                        return new TaggedObjectParser(2, new BleDbManager(defStream));
                    default:
                        throw new IOException("unknown tag " + tagNo + " encountered");
                }
            }

            switch (tagNo) {
                // A primitive OCTET STRING keeps the bounded stream as its source instead of
                // reading the bytes now.
                case 4: {
                    BerOctetString octets = new BerOctetString();
                    octets.source = defStream;
                    return octets;
                }
                default:
                    try {
                        // Other primitives are built from the bounded stream using the 11-slot
                        // table from the constructor. An IllegalArgumentException from that step
                        // is reported as a corrupted stream.
                        return Asn1Utils.createPrimitive(tagNo, defStream, (byte[][]) devices);
                    }
                    catch (IllegalArgumentException e) {
                        throw new Asn1ParsingException("corrupted stream detected", e);
                    }
            }
        }
    }

    /**
     * Builds a tagged object from this instance's remaining input. Primitive content is read in
     * full into an octet string, which requires target to be a DefiniteLengthStream.
     */
    public Asn1TaggedObject readTagged(int tagClass, boolean constructed) throws IOException {
        BerInputStream in = (BerInputStream)target;
        if (!constructed) {
            DefiniteLengthStream   definiteStream = (DefiniteLengthStream)in;

            return new Asn1TaggedObject(false, tagClass, new DerOctetString(definiteStream.readAll()), 2);
        }
        else {
            // Constructed content is read as a list of children. Exactly one child gives an
            // explicitly tagged object holding it; any other count gives an implicitly tagged
            // sequence, with zero children mapped to the shared empty sequence.
            Asn1Vector         v = this.readEncodables();

            // Indefinite input yields BER forms (final argument 0) and definite input yields DER
            // forms (final argument 2).
            if (in instanceof IndefiniteLengthStream) {
                return v.count == 1
                        ? new Asn1TaggedObject(true, tagClass, v.get(0), 0)
                        : new Asn1TaggedObject(false, tagClass, v.count < 1 ? BerFactory.EMPTY_SEQUENCE : new BerSequence(v), 0);
            }
            else {
                if (v.count == 1) {
                    return new Asn1TaggedObject(true, tagClass, v.get(0), 2);
                }
                DerSequence sequence;
                if (v.count < 1) {
                    sequence = DerFactory.EMPTY_SEQUENCE;
                } else {
                    sequence = new DerSequence(v);
                    sequence.cachedLength = -1;
                }
                return new Asn1TaggedObject(false, tagClass, sequence, 2);
            }
        }
    }

    /**
     * Reads elements until readObject returns null, converting each with createObject when it is a
     * LoadableObject and with toPrimitive otherwise. With no elements it returns Asn1Vector(0).
     */
    public Asn1Vector readEncodables() throws IOException {
        Asn1Object    obj = this.readObject();
        if (obj == null) {
            return new Asn1Vector(0);
        }
        Asn1Vector v = new Asn1Vector();
        do {
            if(obj instanceof LoadableObject) {
                v.add(((LoadableObject)obj).createObject());
            }else
                v.add(obj.toPrimitive());
        }
        while ((obj = this.readObject()) != null);
        return v;
    }

    /**
     * Removes the cache entry under deviceId and logs the removal lazily. addOrReplace uses this
     * for evictions, while its address-duplicate removals call the cache directly.
     */
    public void removeByDeviceId(String deviceId) {
        ((ConcurrentCache) devices).remove(deviceId);
        LazyLogMessage message = new LazyLogMessage(6, this, deviceId, false);
        Logger.logLazy((String) target, "remove", message);
    }

    @Override
    public String toString() {
        String stringBuilder;
        // Only mode 0 has a custom form, the same table that printList logs, joined with newlines.
        // If building it throws, the exception is logged and the empty string is returned.
        switch (mode) {
            case 0: {
                stringBuilder = "";
                try {
                    StringBuilder builder = new StringBuilder(512);
                    builder.append("============== BleDbManager List ==============").append("\n");
                    builder.append("  #  \tDid\tBleSID\tTSid\tHostName\tHostBTAddr\tbBTDev\tConnSt\tContSt\tSeqNum\tDataSeq\tbAuth\tbRep\tbJson\tbByte\tContName\tbInCont\tContK\tLNonce\tRNonce\tHash\tHSid\tConnTy\tChNum\tCocCH\tbKeepConn\tUpdTime\t").append("\n");
                    int num = 1;
                    for (BleDeviceState result : (Collection<BleDeviceState>) ((ConcurrentCache) devices).values()) {
                        Locale locale = Locale.US;
                        builder.append((num++)+".\t");
                        builder.append(result.toTabSeparated()).append("\n");

                    }
                    stringBuilder = builder.toString();
                } catch(Exception e) {
                    String string = "Exception : "+e;
                    Logger.logError((String) target, "toString", string);
                }
                return stringBuilder;
            }
            default:
                stringBuilder = super.toString();
        }
        return stringBuilder;
    }
}
