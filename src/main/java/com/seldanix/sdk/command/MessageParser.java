package com.seldanix.sdk.command;

import com.seldanix.sdk.util.Pack;

public abstract class MessageParser {

    /**
     * Builds the command from its payload. Implementations call parseCommon first for the shared
     * fields.
     */
    public abstract DownstreamMessage parse(Pack pack);

    /**
     * Reads the fields all commands share
     */
    public static void parseCommon(DownstreamMessage message, Pack pack) {
        // Missing keys give a null id, showOnce false and minVersionCode 0.
        message.messageId = pack.getString("message_id", null);
        if (message instanceof VersionedCommand) {
            ((VersionedCommand) message).showOnce = pack.getBoolean("show_once", false);
            ((VersionedCommand) message).minVersionCode = pack.getInt("min_version_code", 0);
        }
    }
}
