/*
 * Carries a configuration change: a Pack of values to apply and an array of entries to remove,
 * both read by the nested Parser from the literal keys "update" and "remove".
 */
package com.seldanix.sdk.command;

import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

public final class UpdateConfigCommand extends DownstreamMessage {

    Pack update;
    JsonArray remove;

    @Override
    public MessageType getType() {
        return MessageType.UPDATE_CONFIG;
    }

    public Pack getConfig() {
        Pack value = null;
        try {
            value = this.update;
        } catch (Exception e) {
            return null;
        }
        return value;
    }

    /**
     * When remove is null, calling toString throws NullPointerException, which is caught so the
     * method returns null; otherwise it returns the array's string form.
     */
    public String getRemoved() {
        Object remove = null;
        try {
            remove = this.remove.toString();
        } catch (Exception e) {
            return null;
        }
        return remove.toString();
    }

    public static final class Parser extends MessageParser {
        @Override
        public DownstreamMessage parse(Pack pack) {
            final UpdateConfigCommand msg = new UpdateConfigCommand();

            msg.update = pack.getPack("update", null);
            msg.remove = pack.getListPack("remove");
            return msg;
        }
    }
}
