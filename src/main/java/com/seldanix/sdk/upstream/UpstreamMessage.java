package com.seldanix.sdk.upstream;

import com.seldanix.sdk.util.Pack;

/**
 * A message this device sends to SeldaNix through FCM
 */
public abstract class UpstreamMessage {
    public String messageId;

    public abstract UpstreamType getType();

    public Pack toMap() {
        Pack map = new Pack();
        map.put("message_id", messageId);
        map.putInt("type", getType().code);
        return map;
    }

    public enum UpstreamType {
        REGISTER(1), NOTIFICATION(2), REFACTORED_UPSTREAM(3);

        public final int code;

        UpstreamType(int code) {
            this.code = code;
        }
    }
}
