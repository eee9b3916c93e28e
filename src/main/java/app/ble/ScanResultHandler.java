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
import crypto.HashUtil;
import handover.HandoverRegistry;
import handover.HandoverService;
import logging.Logger;
import task.HandoverTask;

/**
 * Routes parsed scan results. Handover adverts start a handover to a known device. Other adverts
 * with a device id update the device table and notify the connection listener.
 */
public final class ScanResultHandler implements ScanResultListener {
    public final Object behavior;

    public ScanResultHandler(Object behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onScanResult(ScanResult scanResult, ParserState info) {
        CasterBleBehavior behavior = (CasterBleBehavior) this.behavior;
        boolean handover = info.isHandover;
        int skipUpdate = 0;
        BleDbManager deviceTable = behavior.deviceTable;
        if (handover) {
            // match the first 6 bytes of the advertised hash against the hashes of known devices
            byte[] hashSource = handover ? info.handoverHash : info.deviceHash;
            byte[] prefix = new byte[6];
            System.arraycopy(hashSource, 0, prefix, 0, 6);
            String hashHex = BinaryUtil.toHex(prefix);
            long latest = Long.MIN_VALUE;
            BleDeviceState matched = null;
            for (BleDeviceState candidate : (Collection<BleDeviceState>) ((ConcurrentCache) deviceTable.devices).values()) {
                if (candidate == null) {
                    continue;
                }
                String candidateHash = BinaryUtil.toHex(HashUtil.hash(candidate.keyBytes));
                // A candidate hash must be empty or at least 12 hex chars long, or substring
                // throws. When several devices match, the most recently seen one wins.
                if (candidateHash.isEmpty() || !candidateHash.substring(0, 12).equals(hashHex)) {
                    continue;
                }
                long lastSeen = candidate.lastSeenTime;
                if (lastSeen > latest) {
                    matched = candidate;
                    latest = lastSeen;
                }
            }
            if (matched == null) {
                Logger.debug(behavior.tag, "handleHandoverAdvertise", "Ignore - unknown hash nonce");
            } else if (behavior.activeHandover != null) {
                Logger.error(behavior.tag, "handleHandoverAdvertise", "Ignore - handover is active");
            } else if (behavior.gattClient == null && !behavior.handoverPending) {
                matched.setDevice(scanResult.getDevice());
                // skipUpdate is still 0 here, so a missing tx power is recorded as 0.
                matched.setTxPower(info.hasTxPower ? info.txPower : skipUpdate);
                matched.handoverType = info.handoverType;
                Logger.debug(behavior.tag, "handleHandoverAdvertise",
                        "deviceId = " + matched.deviceId + ", " + Logger.mask(matched.getAddress()));
                deviceTable.put(matched);
                behavior.notifyHandover();
                // Transport 2 is LE and phy 7 allows the 1M, 2M and coded PHYs. Scanning pauses
                // only if connectGatt returned a client. An IllegalArgumentException leaves
                // scanning running.
                if (matched.handoverType == 0) {
                    BluetoothDevice device = scanResult.getDevice();
                    Logger.debug(behavior.tag, "connectHandover", "address = " + Logger.mask(device.getAddress()));
                    try {
                        behavior.gattClient = device.connectGatt(behavior.context, false, behavior.gattCallback, 2, 7);
                    } catch (IllegalArgumentException e) {
                        Logger.error(behavior.tag, "connectHandover", "IllegalArgument : " + e.toString());
                    }
                    if (behavior.gattClient != null) {
                        behavior.pauseScanning();
                    }
                } else {
                    // Other handover types are marked pending first, so later adverts are ignored
                    // while the handover service runs on an executor.
                    behavior.handoverPending = true;
                    behavior.pauseScanning();
                    HandoverService handoverService = HandoverRegistry.service;
                    ExecutorUtil.execute(new HandoverTask(handoverService, matched, behavior.handoverCallback, 2));
                }
            } else {
                Logger.debug(behavior.tag, "handleHandoverAdvertise", "Ignore - handover is in progress");
            }
        } else if (!info.hasDeviceId) {
            if (Logger.logEnabled) {
                Logger.debug(behavior.tag, "onMcfScanResult", "Ignore - No deviceId");
            }
        } else {
            boolean connectable = scanResult.isConnectable();
            CasterConnectionListener listener = behavior.connectionListener;
            if (connectable) {
                byte seqNum = info.seqNum;
                String deviceId = BinaryUtil.toHex(info.getDeviceIdBytes());
                BleDeviceState device = deviceTable.get(deviceId);
                // A repeat of an already processed seqNum is only logged. The listener below is
                // still notified.
                if (device != null && device.hasSeqNum(seqNum) && device.processed) {
                    if (Logger.logEnabled) {
                        Logger.logLazy(behavior.tag, "handleAdvertise", new DuplicateConnectionMessage(seqNum, deviceId, 0));
                    }
                } else {
                    if (device == null) {
                        device = new BleDeviceState(deviceId);
                        Logger.debug(behavior.tag, "handleAdvertise",
                                "make new one. (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else if (!device.hasSeqNum(seqNum)) {
                        // A new seqNum resets processed, so the device is handled again.
                        device.processed = false;
                        Logger.debug(behavior.tag, "handleAdvertise",
                                "seqNum is updated (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else {
                        // On the same unprocessed seqNum, the update is skipped for a trusted idle
                        // device, or when connectionState is not 0 or linkState is 2.
                        int connectionState = device.connectionState;
                        if (connectionState == 0 && device.trusted && !device.processed) {
                            skipUpdate = 1;
                        }
                        if (connectionState != 0 || device.linkState == 2) {
                            skipUpdate = 1;
                        }
                        if (skipUpdate == 0) {
                            Logger.logLazy(behavior.tag, "handleAdvertise", new DuplicateConnectionMessage(deviceId, seqNum, 1));
                        }
                    }
                    if (skipUpdate == 0) {
                        CasterBleBehavior.updateDevice(device, scanResult, info);
                        deviceTable.put(device);
                    }
                }
                scanResult.getRssi();
                // This runs for every connectable advert with a device id, duplicates included.
                listener.onDeviceFound(device);
            } else {
                byte seqNum = info.seqNum;
                String deviceId = BinaryUtil.toHex(info.getDeviceIdBytes());
                BleDeviceState device = deviceTable.get(deviceId);
                if (device != null && device.hasSeqNum(seqNum) && device.processed) {
                    if (Logger.logEnabled) {
                        Logger.logLazy(behavior.tag, "handleNonConnAdvertise", new DuplicateConnectionMessage(seqNum, deviceId, 2));
                    }
                } else {
                    if (device == null) {
                        device = new BleDeviceState(deviceId);
                        Logger.debug(behavior.tag, "handleNonConnAdvertise",
                                "make new one. (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    } else if (!device.hasSeqNum(seqNum)) {
                        device.processed = false;
                        Logger.debug(behavior.tag, "handleNonConnAdvertise",
                                "seqNum is updated (" + deviceId + " / #" + BinaryUtil.byteToHex(seqNum) + ")");
                    }
                    // Non-connectable adverts have no skip rules: any seqNum that is not yet
                    // processed updates the device.
                    CasterBleBehavior.updateDevice(device, scanResult, info);
                    deviceTable.put(device);
                }
                scanResult.getRssi();
                listener.onDeviceFound(device);
            }
        }
    }
}
