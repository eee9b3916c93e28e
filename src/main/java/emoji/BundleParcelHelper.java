/*
 * Finds the content providers that answer the emoji-font load action and keeps the first one that
 * belongs to a system app. It builds a font request for that provider, pinned to the provider's
 * signing certificates, and hands it back wrapped, or null when no provider qualifies.
 */
package emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;

import androidx.emoji2.text.l_2;
import androidx.emoji2.text.m_2;

import java.util.ArrayList;
import java.util.List;

/** Copy of the emoji library's default configuration lookup. */
public final class BundleParcelHelper {

    private BundleParcelHelper() {
    }

    /**
     * The font-request configuration of the system app that serves the emoji font, or null when
     * no system app does.
     */
    public static m_2 getFontProvider(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 ask for no extra filtering. An empty result skips the loop and reaches the final
        // null.
        List<ResolveInfo> providers = packageManager.queryIntentContentProviders(
                new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        for (ResolveInfo resolveInfo : providers) {
            ProviderInfo provider = resolveInfo.providerInfo;
            // A provider with no application info, or one outside a system app, is skipped, so
            // only a system app can serve the font.
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES);
                List<byte[]> certificates = new ArrayList<>();
                for (Signature signature : packageInfo.signatures) {
                    certificates.add(signature.toByteArray());
                }
                // All of the package's signatures go in as a single certificate set.
                List<List<byte[]>> certificateSets = new ArrayList<>();
                certificateSets.add(certificates);
                FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", certificateSets);
                return new m_2(new l_2(context, request));
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can't be found, the search ends here with null, and later
                // providers in the list are not tried.
                return null;
            }
        }
        return null;
    }
}
