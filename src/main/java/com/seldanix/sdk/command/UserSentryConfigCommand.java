/*
 * Parses a message string and a percentage, defaulting the message to an empty string and the
 * percent to 100.
 */
package com.seldanix.sdk.command;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.util.Pack;

public final class UserSentryConfigCommand extends DownstreamMessage {

    public String message;
    public int percent;

    @Override
    public MessageType getType() {
        return MessageType.CONFIG_USER_SENTRY;
    }

    public static final class Parser extends MessageParser {
        @Override
        public DownstreamMessage parse(Pack pack) {
            SeldaNixLogger.debug("");
            final UserSentryConfigCommand msg = new UserSentryConfigCommand();

            msg.message = pack.getString(Constants.decode(""), "");
            msg.percent = pack.getInt(Constants.decode(""), 100);

            // Any value outside 0 to 100 is reset to 100 rather than moved to the nearer bound, so
            // 150 and -5 both become 100 while 0 stays 0.
            if (msg.percent > 100 || msg.percent < 0) {
                msg.percent = 100;
            }

            return msg;
        }
    }
}
