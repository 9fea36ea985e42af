package com.seldanix.sdk.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AccountStore {
    private final Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the names of the accounts on this device
     */
    public List<String> getAccountNames() {
        List<String> names = new ArrayList<>();
        // Only accounts this app is allowed to see are returned; with none the list is empty,
        // never null.
        for (Account account : AccountManager.get(context).getAccounts()) {
            names.add(account.name);
        }
        return names;
    }
}
