package com.seldanix.sdk.upstream;

import com.seldanix.sdk.util.Pack;

/**
 * The receipt of the user's response to a notification
 */
public final class NotificationMessage extends UpstreamMessage {
    public String id;
    public String responseAction;
    public Integer buttonId;

    @Override
    public UpstreamType getType() {
        return UpstreamType.NOTIFICATION;
    }

    @Override
    public Pack toMap() {
        Pack map = super.toMap();
        map.put("id", id);
        map.put("response_action", responseAction);
        map.put("button_id", buttonId);
        return map;
    }
}
