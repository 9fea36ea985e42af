/*
 * Carries topic subscription changes: the Parser reads two string arrays from the payload and
 * wraps each string in a TopicEntry, giving one list to subscribe and one to unsubscribe.
 */
package com.seldanix.sdk.command;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.topic.TopicEntry;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

import java.util.ArrayList;
import java.util.List;

public final class UpdateSubscriptionsCommand extends DownstreamMessage {

    public List<TopicEntry> subscribe;
    public List<TopicEntry> unsubscribe;

    @Override
    public MessageType getType() {
        return MessageType.UPDATE_SUBSCRIPTIONS;
    }

    public static final class Parser extends MessageParser {
        @Override
        public DownstreamMessage parse(Pack pack) {
            final UpdateSubscriptionsCommand msg = new UpdateSubscriptionsCommand();
            parseCommon(msg, pack);

            final JsonArray subscribe = pack.getListPack(Constants.decode(""));
            final JsonArray unsubscribe = pack.getListPack(Constants.decode(""));

            // Both lists are created up front and always assigned, so a payload lacking either
            // array yields an empty list rather than null; two subscribe strings and no
            // unsubscribe array give sizes 2 and 0.
            final List<TopicEntry> subscribeList = new ArrayList<>();
            final List<TopicEntry> unsubscribeList = new ArrayList<>();

            if (subscribe != null) {
                for (int i = 0; i < subscribe.size(); i++) {
                    // Entries keep payload order and duplicates are not removed.
                    final TopicEntry entry = new TopicEntry(subscribe.getString(i));
                    subscribeList.add(entry);
                }
            }

            if (unsubscribe != null) {
                for (int i = 0; i < unsubscribe.size(); i++) {
                    final TopicEntry entry = new TopicEntry(unsubscribe.getString(i));
                    unsubscribeList.add(entry);
                }
            }

            msg.subscribe = subscribeList;
            msg.unsubscribe = unsubscribeList;

            return msg;
        }
    }
}
