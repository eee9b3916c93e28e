/*
 * Dialog fragment whose onCancel has an empty body, so cancel events trigger nothing.
 */
package app.availability;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class NonCancelableDialogFragment extends DialogFragment {
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
