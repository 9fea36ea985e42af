package com.seldanix.sdk.command;

import com.seldanix.sdk.util.Pack;

/**
 * A command sent to this device through FCM
 */
public abstract class DownstreamMessage {
    public String messageId;

    public abstract MessageType getType();

    /**
     * Writes the keys every command shares; subclasses add theirs on top. Versioned commands also
     * write show_once and min_version_code, the same keys parseCommon reads.
     */
    public Pack toMap() {
        Pack map = new Pack();
        map.put("message_id", messageId);
        if (this instanceof VersionedCommand) {
            map.putBoolean("show_once", ((VersionedCommand) this).showOnce);
            map.putInt("min_version_code", ((VersionedCommand) this).minVersionCode);
        }
        return map;
    }
}
