/*
 * For nested scrolling, target is the NestedScrollView, primary and parent are the parents for
 * scroll type 0 and type 1, useIndicator enables dispatch, and nestedOffsets is a reusable int[2].
 * For scanning, target is a FilteredScanManager, primary a BleScanner, parent a BaAdvertiseManager
 * emptied by drain, and useIndicator picks the filter set. For completion reporting, primary is
 * the lock, useIndicator the completion flag, nestedOffsets the stored Exception and target the
 * Boolean result. Because the casts differ, one instance must be used in only one of these roles.
 */
package app.bluetooth.subscriber;

import android.util.Log;
import android.view.ViewParent;

import androidx.core.widget.NestedScrollView;

import app.ble.callbacks.BaAdvertiseEntry;
import app.ble.callbacks.BaAdvertiseManager;
import app.ble.callbacks.FilteredScanManager;
import ble.BleScanner;
import di.ParcelableException;
import scan.BaScanPolicy;
import scroll.NestedPreScrollParent;
import scroll.NestedScrollParent;
import tasks.CompletionException;

/**
 * Shared holder whose fields take different roles depending on which methods are used:
 * scanning, nested scrolling dispatch or task completion reporting.
 */
public final class ScanController implements ScanLifecycle {
    public Object nestedOffsets;
    public Object parent;
    public Object primary;
    public Object target;
    public boolean useIndicator;

    /**
     * Returns whether the type-0 parent took the pre-fling. Disabled dispatch, a missing parent,
     * or a parent that throws AbstractMethodError (which is logged) all give false.
     */
    public boolean dispatchNestedPreFling(float f10, float f11) {
        if (this.useIndicator) {
            ViewParent parentForType = getParentForType(0);
            if (parentForType != null) {
                try {
                    return parentForType.onNestedPreFling((NestedScrollView) this.target, f10, f11);
                } catch (AbstractMethodError e10) {
                    Log.e("ViewParentCompat", "ViewParent " + parentForType + " does not implement interface method onNestedPreFling", e10);
                }
            }
        }
        return false;
    }

    /**
     * i and i10 are the deltas, iArr receives the parent's consumption, iArr2 the window offset,
     * and i11 the scroll type. The method returns true when the parent consumed any distance on
     * either axis.
     */
    public boolean dispatchNestedPreScroll(int i, int i10, int[] iArr, int[] iArr2, int i11) {
        ViewParent parentForType;
        int i12;
        int i13;
        if (!this.useIndicator || (parentForType = getParentForType(i11)) == null) {
            return false;
        }
        // Zero deltas skip the parent and only zero the offset array.
        if (i != 0 || i10 != 0) {
            if (iArr2 != null) {
                ((NestedScrollView) this.target).getLocationInWindow(iArr2);
                int i14 = iArr2[0];
                i13 = iArr2[1];
                i12 = i14;
            } else {
                i12 = 0;
                i13 = 0;
            }
            // Without a caller array, the shared nestedOffsets buffer is allocated once and
            // reused, and its contents are overwritten on each call.
            if (iArr == null) {
                if (((int[]) this.nestedOffsets) == null) {
                    this.nestedOffsets = new int[2];
                }
                iArr = (int[]) this.nestedOffsets;
            }
            // Consumption is reset first, so a parent that takes nothing leaves zeros and the
            // method returns false.
            iArr[0] = 0;
            iArr[1] = 0;
            // A NestedPreScrollParent gets the type-aware call. Plain ViewParents are called only
            // for type 0, so type 1 pre-scrolls reach only NestedPreScrollParent parents.
            boolean z = parentForType instanceof NestedPreScrollParent;
            if (z) {
                ((NestedPreScrollParent) parentForType).onNestedPreScroll(i, i10, iArr, i11);
            } else if (i11 == 0) {
                try {
                    parentForType.onNestedPreScroll((NestedScrollView) this.target, i, i10, iArr);
                } catch (AbstractMethodError e10) {
                    Log.e("ViewParentCompat", "ViewParent " + parentForType + " does not implement interface method onNestedPreScroll", e10);
                }
            }
            if (iArr2 != null) {
                ((NestedScrollView) this.target).getLocationInWindow(iArr2);
                iArr2[0] = iArr2[0] - i12;
                iArr2[1] = iArr2[1] - i13;
            }
            return iArr[0] != 0 || iArr[1] != 0;
        }
        if (iArr2 != null) {
            iArr2[0] = 0;
            iArr2[1] = 0;
        }
        return false;
    }

    /**
     * Reports consumed (i, i10) and unconsumed (i11, i12) distances after the view scrolls. It
     * returns true whenever a parent exists and any distance is nonzero, whatever the parent
     * consumed.
     */
    public boolean dispatchNestedScroll(int i, int i10, int i11, int i12, int[] iArr, int i13, int[] iArr2) {
        int[] iArr3;
        ViewParent parentForType;
        int i14;
        if (!this.useIndicator || (parentForType = getParentForType(i13)) == null) {
            return false;
        }
        int i15 = 0;
        if (i != 0 || i10 != 0 || i11 != 0 || i12 != 0) {
            if (iArr != null) {
                ((NestedScrollView) this.target).getLocationInWindow(iArr);
                i15 = iArr[0];
                i14 = iArr[1];
            } else {
                i14 = 0;
            }
            // iArr2 receives the share of the unconsumed distance the parent took; without it, the
            // shared buffer is used and zeroed first.
            if (iArr2 == null) {
                if (((int[]) this.nestedOffsets) == null) {
                    this.nestedOffsets = new int[2];
                }
                iArr3 = (int[]) this.nestedOffsets;
                iArr3[0] = 0;
                iArr3[1] = 0;
            } else {
                iArr3 = iArr2;
            }
            // A NestedScrollParent fills the array itself. For any other parent, the whole
            // unconsumed distance is added as consumed (unconsumed (0, 15) adds 15 to index 1)
            // before the older callbacks run.
            if (parentForType instanceof NestedScrollParent) {
                ((NestedScrollParent) parentForType).onNestedScroll((NestedScrollView) this.target, i, i10, i11, i12, i13, iArr3);
            } else {
                iArr3[0] = iArr3[0] + i11;
                iArr3[1] = iArr3[1] + i12;
                if (parentForType instanceof NestedPreScrollParent) {
                    ((NestedPreScrollParent) parentForType).onNestedScroll((NestedScrollView) this.target, i, i10, i11, i12, i13);
                } else if (i13 == 0) {
                    try {
                        parentForType.onNestedScroll((NestedScrollView) this.target, i, i10, i11, i12);
                    } catch (AbstractMethodError e10) {
                        Log.e("ViewParentCompat", "ViewParent " + parentForType + " does not implement interface method onNestedScroll", e10);
                    }
                }
            }
            // As in pre-scroll, the offset is the change in window position across the dispatch.
            if (iArr != null) {
                ((NestedScrollView) this.target).getLocationInWindow(iArr);
                iArr[0] = iArr[0] - i15;
                iArr[1] = iArr[1] - i14;
            }
            return true;
        }
        if (iArr != null) {
            iArr[0] = 0;
            iArr[1] = 0;
        }
        return false;
    }

    @Override
    public void drain() {
        while (true) {
            BaAdvertiseManager baAdvertiseManager = (BaAdvertiseManager) this.parent;
            if (baAdvertiseManager.size() <= 0) {
                return;
            }
            BaAdvertiseEntry baAdvertiseEntry = (BaAdvertiseEntry) baAdvertiseManager.getEntryAt(0);
            if (baAdvertiseEntry != null) {
                baAdvertiseManager.removeEntry(baAdvertiseEntry);
            }
        }
    }

    /**
     * Type 0 maps to primary, type 1 to parent, and any other type to null, which the dispatch
     * methods treat as having no parent.
     */
    public ViewParent getParentForType(int i) {
        if (i == 0) {
            return (ViewParent) this.primary;
        }
        if (i != 1) {
            return null;
        }
        return (ViewParent) this.parent;
    }

    @Override
    public void pause() {
    }

    @Override
    public void start() {
        FilteredScanManager filteredScanManager = (FilteredScanManager) this.target;
        BaScanPolicy baScanPolicy = this.useIndicator ? (BaScanPolicy) filteredScanManager.primaryFilters : (BaScanPolicy) filteredScanManager.secondaryFilters;
        if (baScanPolicy.filters.isEmpty()) {
            return;
        }
        BleScanner bleScanner = (BleScanner) this.primary;
        bleScanner.startScan2(baScanPolicy.filters, bleScanner.createSettings(baScanPolicy.interval, baScanPolicy.window).build(), baScanPolicy.toString());
    }

    @Override
    public void stop() {
        ((BleScanner) this.primary).stopScan2();
    }

    /**
     * Throws the exception describing a task that was completed more than once.
     */
    public void throwDuplicateCompletion() {
        // When the completion flag is false, the method returns without throwing.
        if (this.useIndicator) {
            int marker = CompletionException.initMarker;
            boolean complete;
            // Every read of the flag, failure and result locks on primary, so values written under
            // the same lock are seen together.
            synchronized (this.primary) {
                complete = this.useIndicator;
            }
            IllegalStateException exception;
            if (complete) {
                Exception failure;
                synchronized (this.primary) {
                    failure = (Exception) this.nestedOffsets;
                }
                String s;
                // The message suffix is failure when an exception is stored, result plus the value
                // when the task completed without one (for example result true), and unknown issue
                // otherwise.
                if (failure != null) {
                    s = "failure";
                } else {
                    int successful;
                    synchronized (this.primary) {
                        boolean done = this.useIndicator;
                        successful = 0;
                        if (done && (Exception) this.nestedOffsets == null) {
                            successful = 1;
                        }
                    }
                    if (successful != 0) {
                        Boolean result;
                        synchronized (this.primary) {
                            // These checks repeat under the lock. If the state changed since the
                            // earlier reads, they throw IllegalStateException or
                            // ParcelableException instead of building the message.
                            if (!this.useIndicator) {
                                throw new IllegalStateException("Task is not yet complete");
                            }
                            Exception cause = (Exception) this.nestedOffsets;
                            if (cause != null) {
                                throw new ParcelableException(cause);
                            }
                            result = (Boolean) this.target;
                        }
                        s = "result ".concat(String.valueOf(result));
                    } else {
                        s = "unknown issue";
                    }
                }
                // s is never empty here, so the text is always Complete with: followed by the
                // suffix, and the stored failure becomes the cause.
                exception = new CompletionException(s.length() != 0 ? "Complete with: ".concat(s) : new String("Complete with: "), failure);
            } else {
                // Reached when the flag reads false under the lock after the unlocked check at the
                // top saw it true.
                exception = new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
            }
            throw exception;
        }
    }
}
