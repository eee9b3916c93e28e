package androidx.fragment.app;

import android.content.DialogInterface;

/**
 * Copy of the fragment library's DialogFragment: only the cancel hook its subclass overrides.
 */
public class DialogFragment implements DialogInterface.OnCancelListener {

    /** Called when the dialog is cancelled; a plain dialog fragment has nothing more to do. */
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
