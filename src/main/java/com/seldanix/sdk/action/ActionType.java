package com.seldanix.sdk.action;

public enum ActionType {
    /**
     * requiresData tells whether the action needs a data pack; parser builds the matching
     * ContextCallback.
     */
    APP(false, AppAction::new),
    DIALOG(true, DialogAction::new),
    REQUEST_ACCESS(true, RequestAccessAction::new);

    public final boolean requiresData;
    public final ContextCallback.Parser parser;

    ActionType(boolean requiresData, ContextCallback.Parser parser) {
        this.requiresData = requiresData;
        this.parser = parser;
    }

    /**
     * Returns the type with the given name, null when there is none
     */
    public static ActionType fromName(String name) {
        // Exact, case-sensitive match on the constant name. Null or unknown names give null.
        for (ActionType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
