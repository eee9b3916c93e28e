/*
 * Handles parsed caster advertisements for the subscriber: creates or refreshes entries in the
 * owner's device table, queues GATT connections for connectable casters, and reports changes to
 * the listener. For connectable packets, the sequence byte and scan record pick the path. A new
 * device or sequence resets the entry and connects; changed content with the same sequence only
 * reports features; a repeat reports cached data, reconnects to fill the cache, or is ignored.
 * Non-connectable packets only update the table and report. onScanResult drops every result while
 * the owner has a handover target.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.ScanResult;

import app.ble.SubscriberListener;
import app.scan.ScanResultListener;
import app.scan.ScanResultMatcher;
import app.store.BleDbManager;
import app.ble2.ParserState;
import ble.device.BleDeviceState;
import logging.Logger;
import app.util.BinaryUtil;

/**
 * Scan callback for handling the result of BLE scan when casters are detected.
 */
final public class ScanResultHandler implements ScanResultListener, ScanResultMatcher {

    @Override
    public void onScanResult(ScanResult result, ParserState parsed) {
        var subscriberBleBehavior = this.owner;
        // The handover check comes before any table access, so nothing is created or updated
        // during a handover.
        if (subscriberBleBehavior.hasHandoverTarget()) {
            Logger.error(subscriberBleBehavior.logTag,
                    "onMcfScanResult",
                    "Ignore - caused by handover");
            return;
        }
        boolean connectable = result.isConnectable();
        BleDbManager bleDbManager = subscriberBleBehavior.deviceTable;
        SubscriberListener subscriberListener = subscriberBleBehavior.listener;
        if (connectable) {
            byte msgId = parsed.statusByte;
            // The hex string of selectBuffer() is the key for the table lookup and for any new
            // entry.
            var deviceAddress = BinaryUtil.bytesToHex(parsed.selectBuffer());
            var bleDeviceState = bleDbManager.getByDeviceId(deviceAddress);
            var subscriberManager = subscriberBleBehavior.connectionManager;
            // A new entry is only created here; it reaches the table through the reset and
            // addOrReplace after this if chain.
            if (bleDeviceState == null) {
                bleDeviceState = new BleDeviceState(deviceAddress);
                var deviceAddressString = deviceAddress;
                Logger.info(subscriberBleBehavior.logTag,
                        "handleCasterAdvertise",
                        "make new one. (" + deviceAddressString + " / #" + BinaryUtil.byteToHex(msgId) + ")");
            } else {
                // A false result is logged as an updated seqNum and falls through to the reset and
                // a new connection.
                boolean isNewPacket = bleDeviceState.matchesSequenceNumber(msgId);
                /*
                 * Invalidate the connection when seqNum is changed.
                 */
                if (!isNewPacket) {
                    Logger.info(subscriberBleBehavior.logTag,
                            "handleCasterAdvertise",
                            "seqNum is updated (" + deviceAddress + " / #" + BinaryUtil.byteToHex(msgId) + ")");
                } else {
                    boolean isContentSame = bleDeviceState.isSameScanRecord(parsed.primaryCodec);

                    // Extra data changed for the same seqNum: update and report it.
                    if (!isContentSame) {
                        Logger.info(subscriberBleBehavior.logTag,
                                "handleCasterAdvertise",
                                "AppExtraData is updated (" + deviceAddress + " / #" + BinaryUtil.byteToHex(msgId) + ")");

                        SubscriberBleBehavior.applyScanResult(bleDeviceState, result, parsed);

                        subscriberListener.updateSubscribedFeatures(bleDeviceState);
                        return;
                    } else {
                        // connId is read from the rssi field; when it is 0, the stored device is
                        // replaced by the one from this result.
                        int connId = bleDeviceState.rssi;
                        if (connId == 0) bleDeviceState.setDevice(result.getDevice());

                        // A connected device announcing a sequence byte not yet received is
                        // checked against the cache instead of being treated as a duplicate.
                        if (bleDeviceState.connected && msgId != bleDeviceState.dataReceivedSequenceNumber) {
                            int newHandle = 0;
                            if (parsed.hasFlag) {
                                newHandle = parsed.messageType;
                            }
                            bleDeviceState.setHandle(newHandle);
                            bleDeviceState.setDataReceivedSequenceNumber(msgId);
                            int requiredSid = subscriberBleBehavior.computeGattRequiredServices(bleDeviceState);
                            int cachedSid = bleDeviceState.mtu;
                            // The cache covers the request when every required bit is set in mtu.
                            // Example: required 0b0110 with cached 0b0111 gives ~cached & required
                            // = 0, so data is reported again. Cached 0b0100 leaves bit 0b0010, so
                            // a connection is queued instead.
                            boolean status = (~cachedSid & requiredSid) == 0;
                            Logger.debug(subscriberBleBehavior.logTag,
                                    "hasInCache",
                                    new CacheMismatchSupplier(requiredSid, cachedSid, status));
                            if (status) {
                                Logger.info(subscriberBleBehavior.logTag,
                                        "handleCasterAdvertise",
                                        "Report Again (" + deviceAddress + ", "
                                                + connId + " / #" + BinaryUtil.byteToHex(msgId) + ")");

                                // The entry is re-stored before the listener sees it.
                                bleDbManager.addOrReplace(bleDeviceState);
                                subscriberListener.onGattPacketFromBle(bleDeviceState);
                                return;
                            }

                            Logger.info(subscriberBleBehavior.logTag,
                                    "handleCasterAdvertise",
                                    "Get Again (" + deviceAddress + ", " + connId + " / #" + BinaryUtil.byteToHex(msgId) + ")");
                            // Regain the data if the cache lacks the required services.
                            subscriberManager.queueConnect(parsed, result.getDevice(), bleDeviceState);
                            return;
                        }

                        // Ignore the Duplicate connection.

                        if (connId != 0) {
                            // Three duplicate checks run in order: a nonzero connId, scanInterval
                            // 2, then a sequence byte already received. Each returns without
                            // touching the table. The supplier is built only when logging is
                            // enabled.
                            if (Logger.logEnabled) {
                                Logger.debug(subscriberBleBehavior.logTag,
                                        "handleCasterAdvertise",
                                        new DuplicateNoticeSupplier(deviceAddress, connId, msgId, 0));
                            }
                            return;
                        }

                        if (bleDeviceState.scanInterval == 2) {
                            if (Logger.logEnabled) {
                                Logger.debug(subscriberBleBehavior.logTag,
                                        "handleCasterAdvertise",
                                        new DuplicateNoticeSupplier(deviceAddress, connId, msgId, 1));
                            }
                            return;
                        }

                        if (msgId == bleDeviceState.dataReceivedSequenceNumber) {
                            if (Logger.logEnabled) {
                                Logger.debug(subscriberBleBehavior.logTag,
                                        "handleCasterAdvertise",
                                        new DuplicateNoticeSupplier(deviceAddress, connId, msgId, 2));
                            }
                            return;
                        }
                        // A repeat that passes all three checks is logged and then handled like a
                        // new sequence: reset and reconnected.
                        if (Logger.logEnabled) {
                            Logger.debug(subscriberBleBehavior.logTag,
                                    "handleCasterAdvertise",
                                    new DuplicateConnectionMessage(deviceAddress, msgId, 4));
                        }
                    }
                }
            }
            // Reset the device state for new device or the invalidated connection with updated seqNum.
            SubscriberBleBehavior.applyScanResult(bleDeviceState, result, parsed);
            // Clear cached GATT data before reconnecting.
            bleDeviceState.setDataCache(null);
            // mtu is also the cached-services mask checked above, so after this reset only a
            // required mask of 0 counts as cached.
            bleDeviceState.setMtu(0);
            bleDeviceState.charCache = null;
            bleDeviceState.auxCache = null;

            // The connection is queued before the entry is stored, and features are reported only
            // when primaryCodec is non-null.
            subscriberManager.queueConnect(parsed, result.getDevice(), bleDeviceState);
            bleDbManager.addOrReplace(bleDeviceState);

            if (parsed.primaryCodec != null) {
                subscriberListener.updateSubscribedFeatures(bleDeviceState);
            }
            return;
        }

        // For non-connectable packets the same key is used, but no connection is queued. The entry
        // is re-stored and reported unless it is a full duplicate.
        byte msgId = parsed.statusByte;
        var deviceAddress = BinaryUtil.bytesToHex(parsed.selectBuffer());
        var bleDeviceState = bleDbManager.getByDeviceId(deviceAddress);
        if (bleDeviceState == null) {
            bleDeviceState = new BleDeviceState(deviceAddress);
            SubscriberBleBehavior.applyScanResult(bleDeviceState, result, parsed);
            Logger.info(subscriberBleBehavior.logTag,
                    "handleCasterNonConnAdvertise",
                    "make new one. (" + deviceAddress + " / #" + BinaryUtil.byteToHex(msgId) + ")");
        } else if (!bleDeviceState.matchesSequenceNumber(msgId)) {
            var deviceAddressString = deviceAddress;
            Logger.info(subscriberBleBehavior.logTag,
                    "handleCasterNonConnAdvertise",
                    "seqNum is updated (" + deviceAddressString + " / #" + BinaryUtil.byteToHex(msgId) + ")");

            SubscriberBleBehavior.applyScanResult(bleDeviceState, result, parsed);

            // A new sequence also drops the cached GATT data and the mtu mask, as in the
            // connectable reset.
            bleDeviceState.setDataCache(null);
            bleDeviceState.setMtu(0);
            bleDeviceState.charCache = null;
            bleDeviceState.auxCache = null;
        } else
        // Ignore the Duplicate connection.
        if (!bleDeviceState.isSameScanRecord(parsed.primaryCodec)) {
            // Same sequence with a changed record: fields are refreshed but the caches are kept.
            Logger.info(subscriberBleBehavior.logTag,
                    "handleCasterNonConnAdvertise",
                    "AppExtraData is updated (" + deviceAddress + " / #" + BinaryUtil.byteToHex(msgId) + ")");

            SubscriberBleBehavior.applyScanResult(bleDeviceState, result, parsed);
        } else {
            // Same sequence and record: only a debug line is written, with no table update or
            // report.
            if (Logger.logEnabled) {
                Logger.debug(subscriberBleBehavior.logTag,
                        "handleCasterNonConnAdvertise",
                        new DuplicateConnectionMessage(msgId, deviceAddress, 3));
            }
            return;
        }

        bleDbManager.addOrReplace(bleDeviceState);
        subscriberListener.updateSubscribedFeatures(bleDeviceState);
    }

    @Override
    public boolean matches(ScanResult result, ParserState parsed) {
        SubscriberBleBehavior subscriberBleBehavior = this.owner;
        // When parsed.active is set, connectability is bit 0 of modeByte (0x03 passes, 0x02
        // fails); otherwise it comes from the scan result. Connectable packets with parsed.enabled
        // are rejected as handover packets, and the rest pass only when useExtended is set.
        boolean hasProperties = parsed.active;
        // Only connectable advertisements pass the filter
        if (hasProperties ? (parsed.modeByte & 1) != 0 : result.isConnectable()) {
            if (parsed.enabled) {
                if (Logger.logEnabled) {
                    Logger.verbose(subscriberBleBehavior.logTag, "filterFunction", "Ignore - Handover packet");
                }
            } else {
                if (parsed.useExtended) {
                    return true;
                }
                if (Logger.logEnabled) {
                    Logger.verbose(subscriberBleBehavior.logTag, "filterFunction", "Ignore - No deviceId");
                }
            }
        }
        return false;
    }

    public ScanResultHandler(SubscriberBleBehavior subscriberBleBehavior) {
        this.owner = subscriberBleBehavior;
    }

    public final SubscriberBleBehavior owner;

}
