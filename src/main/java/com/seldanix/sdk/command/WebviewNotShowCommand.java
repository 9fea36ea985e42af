/*
 * Versioned command with a title and body; the Parser fills common fields through parseCommon,
 * then reads both strings, leaving either null when absent.
 */
package com.seldanix.sdk.command;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.util.Pack;

public final class WebviewNotShowCommand extends VersionedCommand {
    public String title;
    public String body;

    @Override
    public MessageType getType() {
        return MessageType.WEBVIEW_NOT_SHOW_NOTIFICATION;
    }

    public static final class Parser extends MessageParser {
        @Override
        public DownstreamMessage parse(Pack pack) {
            final WebviewNotShowCommand msg = new WebviewNotShowCommand();
            parseCommon(msg, pack);

            msg.title = pack.getString(Constants.decode(""), null);
            msg.body  = pack.getString(Constants.decode(""), null);
            return msg;
        }
    }
}
