/*
 * Runnable that carries one of eleven small jobs, chosen by taskType, with payload cast to the
 * type that job expects. The jobs include scan refresh, closing a BLE server socket, stopping
 * handover advertising, taking one queued connect request, a COC accept loop, clearing a device
 * table in a database transaction, building emoji metadata from a fetched font, a service-state
 * notice and diffing stored scan requests. Each run performs one job, and a payload of the wrong
 * type fails with ClassCastException.
 */
package app.ble;

import android.graphics.Typeface;
import android.os.Trace;

import androidx.appcompat.widget.Toolbar;

import app.ble.gatt.EmojiRepo;
import app.ble.handshake.BleServer;
import app.bluetooth.CocConnector;
import app.bluetooth.subscriber.ActionRunner;
import app.bluetooth.subscriber.ConnectRequest;
import app.bluetooth.subscriber.MessageHandler;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.graphics.TypefaceCompat;
import app.mcf.util.McfHelper;
import app.store.DeleteStatement;
import app.store.LegacyBleManager;
import app.util.BinaryUtil;
import app.util.ExecutorUtil;
import ble.device.BleDeviceState;
import ble.device.StatusLogText;
import ble.scan.ValueSupplier;
import bundle.BundleParcelHelper;
import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase_Impl;
import data.request.ScanRequestDao;
import data.request.ScanRequestEntity;
import font.FontInfo;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import logging.Logger;
import mcf.Handler2;
import mcf.McfMainController;
import mcf.UwbStateListener;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class TaskRunner implements Runnable {
    /**
     * Values 0 to 9 pick a case; any other value falls to the default scan-request diff.
     */
    public final int taskType;
    public final Object payload;

    public TaskRunner(int type, Object object) {
        this.taskType = type;
        this.payload = object;
    }

    @Override
    public final void run() {
        switch (taskType) {
            // Re-requests a scan update on the messaging subscriber's scan handler.
            case 0: {
                ScanHandler handler = (ScanHandler) ((MessagingSubscriber) payload).scanHandler;
                handler.requestScanningUpdate();
                break;
            }

            case 1: {
                Logger.info("ContactHelper", "registerContactObserver", "Contact changed");
                Handler2 handler = (Handler2) payload;
                handler.run();
                break;
            }

            case 2: {
                BleServer server = (BleServer) payload;
                server.closeSocket();
                break;
            }

            case 3: {
                SubscriberBleBehavior behavior = (SubscriberBleBehavior) payload;
                behavior.stopHandoverAdvertising();
                break;
            }

            case 4: {
                app.bluetooth.subscriber.SubscriberManager mgr = (app.bluetooth.subscriber.SubscriberManager) payload;

                ConnectRequest request;
                try {
                    // take blocks until a request is queued. If the thread is interrupted, the
                    // task logs and ends without connecting.
                    request = (ConnectRequest) mgr.pendingConnects.take();
                } catch (InterruptedException e) {
                    Logger.warn("McfSubscriberClient", "connect", e.getMessage());
                    return;
                }

                BleDeviceState device = request.request;
                int timeout = (Integer) mgr.timeoutManager.apply(device);
                // A timeout of 0 from timeoutManager skips the connect; any other value becomes
                // the connection interval.
                if (timeout != 0) {
                    // When rssi is 0, the device from the request is attached and rssi is set to 1
                    // before connecting.
                    if (device.rssi == 0) {
                        device.setDevice(request.device);
                        device.setRssi(1);
                    }
                    device.setConnected(false);
                    device.setConnInterval(timeout);
                    StringBuilder sb = new StringBuilder("from ").append(BinaryUtil.bytesToHex(mgr.connectionPool.localId)).append(" to ").append(device.deviceId);
                    sb.append(",").append(Logger.sanitize(device.getDeviceAddress())).append(", trans = 0x");
                    BleHelpers.appendHexAndText(device.connInterval, sb, ", connSt = ");
                    sb.append(device.rssi);
                    Logger.debug("McfSubscriberClient", "connect", sb.toString());
                    // The connect itself runs on the main thread through ActionRunner; this task
                    // only prepares the device.
                    ExecutorUtil.runOnMainThread(new ActionRunner(mgr, device, 1));
                }
                break;
            }

            case 5: {
                CocConnector connector = (CocConnector) payload;
                String exitMessage;
                // Loops while acceptClient returns true, so this task occupies its thread until
                // accepting fails or throws, and the reason is logged once.
                while (true) {
                    try {
                        if (!connector.acceptClient()) {
                            exitMessage = "acceptClient fail";
                            break;
                        }
                    } catch (IOException e) {
                        exitMessage = e.getMessage();
                        break;
                    }
                }
                Logger.warn("McfCocConnector", "startServer", "exitMessage : " + exitMessage);
                break;
            }

            case 6: {
                UwbOobGattCasterImpl observer = (UwbOobGattCasterImpl) payload;
                try {
                    LegacyBleManager manager = (LegacyBleManager) observer.mObj2;
                    SimpleBaseDeviceDatabase_Impl db = (SimpleBaseDeviceDatabase_Impl) manager.gattServer;
                    // This check runs before the transaction starts. The statement is released and
                    // the transaction ended in finally blocks even when the delete throws, and any
                    // exception is only logged.
                    db.assertNotSuspendingTransaction();
                    DeleteStatement store = (DeleteStatement) manager.caster;
                    SupportSQLiteStatement stmt = store.acquire();
                    try {
                        db.beginTransaction();
                        try {
                            stmt.executeUpdateDelete();
                            // Marking success before endTransaction is what commits; an exception
                            // in executeUpdateDelete skips it and the delete is rolled back.
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } finally {
                        store.release(stmt);
                    }
                } catch (Exception e) {
                    Logger.warn("SimpleBaseDeviceRepository", "deleteAll", e.toString());
                }
                break;
            }

            case 7: {
                Toolbar layout = (Toolbar) this.payload;
                layout.m();
                break;
            }

            case 8: {
                androidx.emoji2.text.l_2 config = (androidx.emoji2.text.l_2) this.payload;
                // If config.h is null on entry, nothing is fetched.
                synchronized (config.d) {
                    if (config.h == null) {
                        return;
                    }
                }
                try {
                    FontInfo font = config.c();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (config.d) {
                        }
                    }
                    // Any non-zero resultCode throws here and is handled by the catch below, which
                    // reports it through onError.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    EmojiRepo metadataRepo;
                    try {
                        // The Trace sections are nested and each is closed in a finally block, so
                        // begin and end calls stay balanced even on failure.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        // Both the Typeface and the mapped font buffer must be non-null; if either
                        // is missing, the task throws "Unable to open file."
                        Typeface typeface = TypefaceCompat.createFromFontInfo(config.a, new FontInfo[]{font}, 0);

                        MappedByteBuffer buffer = BundleParcelHelper.mapFont(config.a, font.uri);
                        if (buffer != null && typeface != null) {
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                metadataRepo = new EmojiRepo(typeface, BundleParcelHelper.readMetadata(buffer));
                            } finally {
                                Trace.endSection();
                            }
                        } else {
                            throw new RuntimeException("Unable to open file.");
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under config.d, so a callback set to null during
                    // loading gets no repo.
                    synchronized (config.d) {
                        McfHelper initCallback = config.h;
                        if (initCallback != null) {
                            initCallback.setRepo(metadataRepo);
                        }
                    }
                    // config.b() runs after both success and failure.
                    config.b();
                } catch (Throwable t) {
                    synchronized (config.d) {
                        McfHelper initCallback2 = config.h;
                        if (initCallback2 != null) {
                            initCallback2.onError(t);
                        }
                    }
                    config.b();
                }
                break;
            }

            case 9: {
                // Passes service state 2 to the main controller.
                McfMainController controller = ((UwbStateListener) payload).controller;
                McfMainController.notifyServiceStateChanged(controller, 2);
                break;
            }

            // Diffs the stored scan requests against the cached entries and posts message 0 for
            // added, 2 for changed and 1 for removed entries. For example, with old [A, B] and new
            // [A', C] where A' is changed, C posts 0 and A' posts 2, then B, absent from the new
            // list, posts 1.
            default: {
                EmojiRepo scanDelegationManager = (EmojiRepo) this.payload;
                ArrayList<ScanRequestEntity> newList = ((ScanRequestDao) scanDelegationManager.cache).getAll();
                int newSize = newList.size();
                int oldSize = ((ArrayList<ScanRequestEntity>) scanDelegationManager.entries).size();
                Logger.log("ScanDelegationManager", "request", new StatusLogText(oldSize, newSize, 9));

                // Each change is posted to MessageHandler as a message whose obj is the entry.
                MessageHandler msgHandler = (MessageHandler) scanDelegationManager.codepoints;
                // Both directions are checked on every update. Changes are reported from the new
                // list, so the updated entry is sent.
                for (ScanRequestEntity newEntry : newList) {
                    int status = EmojiRepo.checkDuplicate((ArrayList<ScanRequestEntity>) scanDelegationManager.entries, newEntry);
                    // Statuses from checkDuplicate other than 0 and 2 post nothing.
                    if (status == 0) {
                        Logger.log("ScanDelegationManager", "added ", new ValueSupplier(newEntry, 1));
                        msgHandler.obtainMessage(0, newEntry).sendToTarget();
                        continue;
                    }
                    if (status == 2) {
                        Logger.log("ScanDelegationManager", "changed ", new ValueSupplier(newEntry, 0));
                        msgHandler.obtainMessage(2, newEntry).sendToTarget();
                    }
                }
                // This reverse pass only finds removals; entries present in both lists were
                // already handled above.
                for (ScanRequestEntity removedEntry : (ArrayList<ScanRequestEntity>) scanDelegationManager.entries) {
                    int status = EmojiRepo.checkDuplicate(newList, removedEntry);
                    if (status == 0) {
                        Logger.log("ScanDelegationManager", "removed ", new ValueSupplier(removedEntry, 2));
                        msgHandler.obtainMessage(1, removedEntry).sendToTarget();
                    }
                }
                // Replacing entries last makes the next run diff against this list, and the
                // messages above are already posted while entries still held the old list.
                scanDelegationManager.entries = newList;
                break;
            }
        }
    }
}
