package androidx.fragment.app;

import android.app.Activity;

/**
 * Copy of the fragment library's obfuscated activity class.
 */
public class f_2 extends Activity {
}
