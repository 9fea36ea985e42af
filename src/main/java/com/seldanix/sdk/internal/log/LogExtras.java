/*
 * Wraps a Bundle of string pairs, created on first use, that log calls attach to a record; it can
 * be filled in pairs, iterated by key or copied into a HashMap.
 */
package com.seldanix.sdk.internal.log;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LogExtras implements Iterable<String> {

    private Bundle bundle;

    public LogExtras() {

    }

    public LogExtras(String... params) {
        this();
        // Rounds the argument count down to an even number, so a trailing key without a value is
        // dropped: 5 arguments store 2 pairs.
        for (int i = 0; i < (params.length / 2) * 2; i += 2) {
            put(params[i], params[i + 1]);
        }
    }

    public final void put(String key, String value) {
        getBundle().putString(key, value);
    }

    public final Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public final Map<String, String> toMap() {
        Map<String, String> vars = new HashMap<>();
        for (String var : getBundle().keySet()) {
            vars.put(var, bundle.getString(var));
        }
        return vars;
    }

    @Override
    public final Iterator<String> iterator() {
        return getBundle().keySet().iterator();
    }
}
