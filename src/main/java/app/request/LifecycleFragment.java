/*
 * Fragment that keeps a map of LifecycleCallback values keyed by string and walks it on every
 * lifecycle event. Each handler calls the framework's super implementation first and then iterates
 * the map; the per-entry work is a getClass() call, which throws if a value is null. On save, each
 * key gets an empty nested Bundle in the outgoing state, and on create the nested bundles are
 * looked up by the same keys.
 */
package app.request;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import collection.ParcelStack;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleFragment extends Fragment implements CallbackTask {
    /**
     * Under the Collections.synchronizedMap contract, single calls are synchronized but iteration
     * is not.
     */
    public final Map lifecycleCallbacks;

    static {
        new WeakHashMap();
    }

    public LifecycleFragment() {
        this.lifecycleCallbacks = Collections.synchronizedMap(new ParcelStack());
    }

    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] strArr) {
        super.dump(prefix, fd, writer, strArr);
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Iterator<LifecycleCallback> intent1;
        super.onActivityResult(requestCode, resultCode, intent);
        intent1 = this.lifecycleCallbacks.values().iterator();
        while(intent1.hasNext()) {
            intent1.next().getClass();
        }
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LifecycleCallback callback;
        for (Map.Entry entry : (Set<Map.Entry>) this.lifecycleCallbacks.entrySet()) {
            callback = (LifecycleCallback) entry.getValue();
            // A null bundle skips the per-key lookup.
            if (bundle != null)
                //noinspection unchecked
                bundle.getBundle((String) entry.getKey());
            callback.getClass();
        }
    }

    public final void onDestroy() {
        super.onDestroy();
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
    }

    public final void onResume() {
        super.onResume();
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
    }

    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // With a null outgoing bundle, nothing is written after super.
        if (bundle == null)
            return;
        Bundle bundle1;
        for (Map.Entry entry : (Set<Map.Entry>) this.lifecycleCallbacks.entrySet()) {
            bundle1 = new Bundle();
            ((LifecycleCallback)entry.getValue()).getClass();
            // Keys are cast to String to match the lookup in onCreate, so a key of any other type
            // throws ClassCastException here.
            bundle.putBundle((String) entry.getKey(), bundle1);
        }
    }

    public final void onStart() {
        super.onStart();
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
    }

    public final void onStop() {
        super.onStop();
        Iterator<LifecycleCallback> iterator = this.lifecycleCallbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
    }
}
