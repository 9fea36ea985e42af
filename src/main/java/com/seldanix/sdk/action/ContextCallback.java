package com.seldanix.sdk.action;

import android.content.Context;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.util.Pack;

/**
 * An action a notification carries, run when the user taps it
 */
public abstract class ContextCallback {
    private final ActionType type;
    protected final Pack pack;

    protected ContextCallback(ActionType type, Pack pack) {
        this.type = type;
        this.pack = pack;
    }

    public final ActionType getType() {
        return type;
    }

    public final Pack serialize() {
        // Writes the type name into the callback's own pack and returns that same pack, so
        // repeated calls overwrite one entry.
        pack.put(Constants.decode(""), type.name());
        return pack;
    }

    public abstract void execute(Context context);

    public interface Parser {
        ContextCallback parse(Pack pack);
    }
}
