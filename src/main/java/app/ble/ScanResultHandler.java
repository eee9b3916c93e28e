/*
 * Routes each parsed BLE scan result into a CasterBleBehavior's device table. Handover adverts are
 * matched to a known device by a 6-byte hash prefix and, when no handover is running, start a GATT
 * or L2CAP connection. Adverts without an extended device id are dropped. All remaining adverts
 * are keyed by device id and sequence number: a new device or a changed sequence number updates
 * the stored entry, and each such advert, including repeats, is passed to the behavior's
 * servicesHolder through onPilotAdvPacket.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.Collection;

import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.DuplicateConnectionMessage;
import app.ble2.ParserState;
import app.scan.ScanResultListener;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.util.BinaryUtil;
import app.util.ExecutorUtil;
import ble.device.BleDeviceState;
import app.bluetooth.Advertising;
import app.bluetooth.CocConnector;
import contacts.TaskRunnable;
import logging.Logger;
import rendavo.ProtocolHandler;

public final class ScanResultHandler implements ScanResultListener {
    /**
     * Kept as Object and cast to CasterBleBehavior on every result, so the constructor must be
     * given one.
     */
    public final Object behavior;

    public ScanResultHandler(Object behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onScanResult(ScanResult scanResult, ParserState info) {
        CasterBleBehavior behavior = (CasterBleBehavior) this.behavior;
        boolean handover = info.enabled;
        // Serves both as the skip-update flag (0 or 1) and as the PSM fallback value in the
        // handover branch.
        int skipUpdate = 0;
        BleDbManager deviceTable = behavior.deviceTable;
        if (handover) {
            // match the first 6 bytes of the advertised hash against the hashes of known devices
            byte[] hashSource = handover ? info.longBuffer : info.longBuffer;
            byte[] prefix = new byte[6];
            System.arraycopy(hashSource, 0, prefix, 0, 6);
            String hashHex = BinaryUtil.bytesToHex(prefix);
            // The search starts at Long.MIN_VALUE so the first match always wins; after that,
            // among devices with the same prefix, the one with the newest timestamp is chosen.
            long latest = Long.MIN_VALUE;
            BleDeviceState matched = null;
            for (BleDeviceState candidate : (Collection<BleDeviceState>) ((ConcurrentCache) deviceTable.devices).values()) {
                if (candidate == null) {
                    continue;
                }
                // Compares the first 12 hex characters of the hashed featureBytes with the 12 hex
                // characters of the advertised prefix. The empty check keeps substring from
                // running on an empty string.
                String candidateHash = BinaryUtil.bytesToHex(ProtocolHandler.sha256(candidate.featureBytes));
                if (candidateHash.isEmpty() || !candidateHash.substring(0, 12).equals(hashHex)) {
                    continue;
                }
                long lastSeen = candidate.timestamp;
                if (lastSeen > latest) {
                    matched = candidate;
                    latest = lastSeen;
                }
            }
            // The checks run in order: unknown hash, then an active handoverAddress, then whether
            // a GATT client or an active handover already exists.
            if (matched == null) {
                Logger.debug(behavior.tag, "handleHandoverAdvertise", "Ignore - unknown hash nonce");
            } else if (behavior.handoverAddress != null) {
                Logger.error(behavior.tag, "handleHandoverAdvertise", "Ignore - handover is active");
            } else if (behavior.handoverGatt == null && !behavior.handoverActive) {
                // The scan's BluetoothDevice is attached before the device is stored, so
                // getDeviceAddress reports the advertiser.
                matched.setDevice(scanResult.getDevice());
                // skipUpdate is still 0 here, so a missing PSM is recorded as 0.
                matched.bondState = info.counter != 0 ? info.counter : skipUpdate;
                Logger.debug(behavior.tag, "handleHandoverAdvertise",
                        "deviceId = " + matched.deviceId + ", " + Logger.mask(matched.getDeviceAddress()));
                // The table update and the handover timer happen before either connection path is
                // taken.
                deviceTable.addOrReplace(matched);
                behavior.startHandoverTimer();
                // Without a PSM the handover runs over GATT: transport 2 is LE and phy 7 allows
                // the 1M, 2M and coded PHYs. Scanning pauses only if connectGatt returned a client.
                // An IllegalArgumentException leaves scanning running.
                if (matched.bondState == 0) {
                    BluetoothDevice device = scanResult.getDevice();
                    Logger.debug(behavior.tag, "connectHandover", "address = " + Logger.mask(device.getAddress()));
                    try {
                        behavior.handoverGatt = device.connectGatt(behavior.context, false, behavior.disconnectTask, 2, 7);
                    } catch (IllegalArgumentException e) {
                        Logger.error(behavior.tag, "connectHandover", "IllegalArgument : " + e.toString());
                    }
                    if (behavior.handoverGatt != null) {
                        behavior.stop();
                    }
                } else {
                    // With a PSM the handover is marked active first, so later adverts are ignored
                    // while the L2CAP connect runs on an executor.
                    behavior.handoverActive = true;
                    behavior.stop();
                    CocConnector handoverService = Advertising.advertiser;
                    ExecutorUtil.execute(new TaskRunnable(handoverService, matched, behavior.advertisingCallback, 2));
                }
            } else {
                Logger.debug(behavior.tag, "handleHandoverAdvertise", "Ignore - handover is in progress");
            }
        } else if (!info.useExtended) {
            if (Logger.logEnabled) {
                Logger.debug(behavior.tag, "onMcfScanResult", "Ignore - No deviceId");
            }
        } else {
            boolean connectable = scanResult.isConnectable();
            CasterConnectionListener listener = behavior.servicesHolder;
            if (connectable) {
                byte seqNum = info.statusByte;
                String deviceId = BinaryUtil.bytesToHex(info.selectBuffer());
                BleDeviceState device = deviceTable.getByDeviceId(deviceId);
                // A repeat of an already paired sequence number is only logged, but the listener
                // below is still notified.
                if (device != null && device.matchesSequenceNumber(seqNum) && device.paired) {
                    if (Logger.logEnabled) {
                        Logger.logLazy(behavior.tag, "handleAdvertise", new DuplicateConnectionMessage(seqNum, deviceId, 0));
                    }
                } else {
                    if (device == null) {
                        device = new BleDeviceState(deviceId);
                        Logger.debug(behavior.tag, "handleAdvertise",
                                "make new one. (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else if (!device.matchesSequenceNumber(seqNum)) {
                        // A new sequence number clears paired, so the device is treated as
                        // unprocessed again and its update is applied.
                        device.paired = false;
                        Logger.debug(behavior.tag, "handleAdvertise",
                                "seqNum is updated (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else {
                        // On the same unprocessed seqNum, the update is skipped for a trusted idle
                        // device, or when connectionState (rssi) is not 0 or scanInterval is 2.
                        int connectionState = device.rssi;
                        if (connectionState == 0 && device.featureBytes.length > 1 && !device.paired) {
                            skipUpdate = 1;
                        }
                        if (connectionState != 0 || device.scanInterval == 2) {
                            skipUpdate = 1;
                        }
                        if (skipUpdate == 0) {
                            Logger.logLazy(behavior.tag, "handleAdvertise", new DuplicateConnectionMessage(deviceId, seqNum, 1));
                        }
                    }
                    if (skipUpdate == 0) {
                        CasterBleBehavior.applyScanResult(device, scanResult, info);
                        deviceTable.addOrReplace(device);
                    }
                }
                scanResult.getRssi();
                listener.onPilotAdvPacket(device);
            } else {
                // Unlike the connectable path, there is no skip check here: an unpaired repeat of
                // the same sequence number is always re-applied and stored.
                byte seqNum = info.statusByte;
                String deviceId = BinaryUtil.bytesToHex(info.selectBuffer());
                BleDeviceState device = deviceTable.getByDeviceId(deviceId);
                if (device != null && device.matchesSequenceNumber(seqNum) && device.paired) {
                    if (Logger.logEnabled) {
                        Logger.logLazy(behavior.tag, "handleNonConnAdvertise", new DuplicateConnectionMessage(seqNum, deviceId, 2));
                    }
                } else {
                    if (device == null) {
                        device = new BleDeviceState(deviceId);
                        Logger.debug(behavior.tag, "handleNonConnAdvertise",
                                "make new one. (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else if (!device.matchesSequenceNumber(seqNum)) {
                        device.paired = false;
                        Logger.debug(behavior.tag, "handleNonConnAdvertise",
                                "seqNum is updated (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    }
                    CasterBleBehavior.applyScanResult(device, scanResult, info);
                    deviceTable.addOrReplace(device);
                }
                scanResult.getRssi();
                listener.onPilotAdvPacket(device);
            }
        }
    }
}
