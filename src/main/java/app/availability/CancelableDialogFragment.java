/*
 * Supplies the fragment's dialog: a preset AlertDialog in the dialog field is returned as is,
 * otherwise an empty AlertDialog is built once and reused, and cancel events go to an optional
 * listener.
 */
package app.availability;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.connection.ActivityHelper;

public class CancelableDialogFragment extends DialogFragment {
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog createdDialog = null;
    public AlertDialog dialog;

    public CancelableDialogFragment() {
    }

    public CancelableDialogFragment(int i) {
    }

    /**
     * Forwards the cancel only when cancelListener is set; with no listener the cancel is dropped.
     */
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            return alertDialog;
        }
        // Turned off only on the fallback path, before the empty dialog is built or reused.
        setShowsDialog(false);
        if (this.createdDialog == null) {
            Activity activity = getActivity();
            ActivityHelper.checkNotNull(activity);
            this.createdDialog = new AlertDialog.Builder(activity).create();
        }
        return this.createdDialog;
    }
}
