package com.seldanix.sdk.command;

public enum MessageType {
    NOTIFICATION(1, new NotificationCommand.Parser()),
    UPDATE_CONFIG(2, new UpdateConfigCommand.Parser()),
    UPDATE_SUBSCRIPTIONS(3, new UpdateSubscriptionsCommand.Parser()),
    CONFIG_USER_SENTRY(4, new UserSentryConfigCommand.Parser()),
    WEBVIEW_NOT_SHOW_NOTIFICATION(5, new WebviewNotShowCommand.Parser());

    /**
     * Codes must stay unique, since fromCode returns the first match.
     */
    public final int code;
    public final MessageParser parser;

    MessageType(int code, MessageParser parser) {
        this.code = code;
        this.parser = parser;
    }

    /**
     * Returns the type with the given code, null when there is none
     */
    public static MessageType fromCode(int code) {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // An unknown code gives null, so callers must check before using parser.
        return null;
    }
}
