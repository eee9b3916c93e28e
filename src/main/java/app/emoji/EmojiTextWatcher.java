package app.emoji;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import emoji.LoadCallback;

/**
 * Copy of the emoji library's text watcher for an edit text: it is switched on and off through
 * enabled, and initCallback is the load callback it registered while the emoji data loads.
 */
public final class EmojiTextWatcher implements TextWatcher {
    public final EditText view;
    public boolean enabled = true;
    public LoadCallback initCallback;

    public EmojiTextWatcher(EditText view) {
        this.view = view;
    }

    /** Once the emoji data has loaded (state 1) the shown text is redrawn. */
    public static void refresh(EditText view, int loadState) {
        if (loadState == 1 && view != null) {
            view.invalidate();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (enabled && view != null && !view.isInLayout()) {
            view.invalidate();
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
