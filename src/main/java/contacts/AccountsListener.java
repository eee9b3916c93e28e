/*
 * Reacts to changes in the account list: it logs how many accounts there are and passes the first
 * account's name, or null for an empty list, to ContactHelper.setMySamsungAccountHash.
 */
package contacts;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

import app.ble.BleHelpers;

public final class AccountsListener implements OnAccountsUpdateListener {
    public final ContactHelper helper;

    public AccountsListener(final ContactHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onAccountsUpdated(final Account[] array) {
        final ContactHelper helper = this.helper;
        BleHelpers.logAppend(new StringBuilder("accounts len:"), array.length, "ContactHelper", "onAccountsUpdated");
        String name = null;
        // Only the first account is used; with an empty array, null is passed.
        if (array.length > 0) {
            name = array[0].name;
        }
        helper.setMySamsungAccountHash(name);
    }
}
