/*
 * Models a downstream notification command: display fields such as titles, text, images, LED
 * timing and flags, plus an optional tap callback and a list of action buttons. The nested Parser
 * builds an instance from a Pack. It fills defaults for absent or malformed values and turns
 * callback Packs into ContextCallback objects through buildCallback and ActionListParser. It also
 * sorts actions by descending order. toMap goes the other way, adding these fields to the Pack
 * from the superclass and serializing each action through NotificationAction.toJson. buildCallback
 * puts extra entries into the callback Pack it receives before parsing it.
 */
package com.seldanix.sdk.command;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.action.ActionType;
import com.seldanix.sdk.action.ContextCallback;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NotificationCommand extends VersionedCommand {

    public String title;
    public String message;
    public String bigTitle;
    public String bigContent;
    public String summary;
    public ContextCallback callback;
    public int priority;
    public String imageUrl;
    public String iconUrl;
    public String bigIconUrl;
    public boolean silent;
    public int ledColor;
    public int ledOnMs;
    public int ledOffMs;
    public List<NotificationAction> actions;
    public boolean ongoing;
    public String ticker;
    public Pack extras;
    public boolean autoCancel;
    public String backgroundImageUrl;
    public String smallIcon;
    public boolean localOnly;
    public boolean sticky;
    public boolean persistent;
    public String campaignId;
    public String soundUrl;

    @Override
    public MessageType getType() {
        return MessageType.NOTIFICATION;
    }

    /**
     * True only for a non-null value that StringUtil.isValidUrl accepts; the parser stores an
     * empty string rather than null when the key is absent, so the null check matters only when
     * the field is set directly.
     */
    public boolean hasSoundUrl() {
        return soundUrl != null && StringUtil.isValidUrl(soundUrl);
    }

    @Override
    public Pack toMap() {
        // Starting from the superclass map keeps the common fields, so this method only adds the
        // notification-specific entries.
        final Pack map = super.toMap();

        map.put(Constants.decode(""), title);
        map.put(Constants.decode(""), message);
        map.put(Constants.decode(""), bigTitle);
        map.put(Constants.decode(""), bigContent);
        map.put(Constants.decode(""), summary);
        // The callback entry is written only when a callback exists, so a null callback leaves the
        // key absent instead of mapped to null.
        if (callback != null) {
            map.put(Constants.decode(""), callback.serialize());
        }
        // Numeric and boolean fields are stored as strings, matching the parser, which reads them
        // back with Integer.parseInt and Boolean.parseBoolean.
        map.put(Constants.decode(""), String.valueOf(priority));
        map.put(Constants.decode(""), iconUrl);
        map.put(Constants.decode(""), imageUrl);
        map.put(Constants.decode(""), bigIconUrl);
        map.put(Constants.decode(""), String.valueOf(ledColor));
        map.put(Constants.decode(""), String.valueOf(ledOnMs));
        map.put(Constants.decode(""), String.valueOf(ledOffMs));
        map.put("", String.valueOf(silent));
        map.put(Constants.decode(""), String.valueOf(ongoing));
        map.put(Constants.decode(""), ticker);
        map.put(Constants.decode(""), extras);
        map.put(Constants.decode(""), String.valueOf(autoCancel));
        map.put(Constants.decode(""), backgroundImageUrl);

        map.put(Constants.decode(""), campaignId);

        // A null actions list omits the key, while an empty list writes an empty array; actions
        // are serialized in the list's current order, which after parsing is highest order first.
        if (actions != null) {
            final JsonArray array = new JsonArray();
            for (NotificationAction a : actions) {
                array.add(a.toJson());
            }

            map.put(Constants.decode(""), array);
        }

        return map;
    }

    public static final class Parser extends MessageParser {
        @Override
        public DownstreamMessage parse(Pack pack) {
            final NotificationCommand msg = new NotificationCommand();
            // Common fields are filled by parseCommon before the notification-specific ones.
            parseCommon(msg, pack);

            msg.title = pack.getString(Constants.decode(""), null);
            msg.message = pack.getString(Constants.decode(""), null);
            msg.bigTitle = pack.getString(Constants.decode(""), null);

            msg.bigContent = pack.getString(Constants.decode(""), null);
            msg.summary = pack.getString(Constants.decode(""), null);
            // An absent or empty expanded body falls back to the plain message, so bigContent ends
            // up null only when message is null too.
            if (msg.bigContent == null || msg.bigContent.isEmpty()) {
                msg.bigContent = msg.message;
            }

            try {
                // Integer.parseInt throws NumberFormatException both for a missing value (null)
                // and for non-numeric text such as "high", so either case lands on the default
                // priority 2, while "4" parses to 4.
                msg.priority = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.priority = 2;
            }

            msg.imageUrl = pack.getString(Constants.decode(""), null);
            msg.iconUrl = pack.getString(Constants.decode(""), null);
            msg.bigIconUrl = pack.getString(Constants.decode(""), null);

            // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
            // other value leaves silent false.
            msg.silent = Boolean.parseBoolean(pack.getString("", ""));
            // Yields null when the payload has no callback Pack; otherwise the callback is parsed
            // with the whole notification pack available as a data source.
            msg.callback = buildCallback(pack.getPack(Constants.decode(""), null), pack);

            try {
                // Same pattern as priority: a missing or non-numeric value gives ledColor 0,
                // ledOffMs 1000 and ledOnMs 500.
                msg.ledColor = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.ledColor = 0;
            }

            try {
                msg.ledOffMs = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.ledOffMs = 1000;
            }

            try {
                msg.ledOnMs = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.ledOnMs = 500;
            }

            msg.ongoing = Boolean.parseBoolean(pack.getString(Constants.decode(""), ""));
            msg.ticker = pack.getString(Constants.decode(""), null);
            msg.extras = pack.getPack(Constants.decode(""), null);
            // autoCancel falls back to true, while localOnly and persistent fall back to false.
            msg.autoCancel = pack.getBoolean(Constants.decode(""), true);
            msg.smallIcon = pack.getString(Constants.decode(""), null);
            msg.localOnly = pack.getBoolean(Constants.decode(""), false);
            msg.backgroundImageUrl = pack.getString(Constants.decode(""), null);

            msg.persistent = pack.getBoolean(Constants.decode(""), false);
            msg.campaignId = pack.getString(Constants.decode(""), null);

            //parse the value of actions from the notification payload (pack)
            final JsonArray actionsArray = pack.getListPack(Constants.decode(""));
            // Without an actions array msg.actions stays null; otherwise it becomes the list from
            // ActionListParser, which may be empty.
            if (actionsArray != null) {
                msg.actions = ActionListParser.parseActions(pack, actionsArray);
                // Highest order first
                Collections.sort(msg.actions, new Comparator<NotificationAction>() {
                    @Override
                    public int compare(NotificationAction o1, NotificationAction o2) {
                        return o1.order > o2.order ? -1 : (o1.order < o2.order ? 1 : 0);
                    }
                });
            }

            msg.soundUrl = pack.getString(Constants.decode(""), "");

            return msg;
        }

        /**
         * Fallback used by buildCallback when the callback's type name does not resolve to an
         * ActionType.
         */
        public static final ActionType defaultType = ActionType.APP;

        /**
         * Returns null for a null callback Pack; otherwise resolves the type, copies message data
         * into callbackData when the type requires it, and hands callbackData to that type's
         * parser. It is called for the notification itself and for each action, always with the
         * notification pack as the source.
         */
        private static ContextCallback buildCallback(Pack callbackData, final Pack pack) {
            if (null == callbackData) {
                return null;
            }

            ActionType type = ActionType.fromName((callbackData.getString(Constants.decode(""), null)));
            type = type == null ? defaultType : type;

            // Copy the message fields into the action data when the action type uses them
            if (type.requiresData) {
                // The branch depends on whether both of two message fields are present; each
                // branch copies eight values into callbackData.
                if (pack.getString(Constants.decode(""), null) != null
                        && pack.getString(Constants.decode(""), null) != null) {
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));

                } else {
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    callbackData.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                }

                // These three are copied in both branches and fall back to an empty string rather
                // than null.
                callbackData.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));
                callbackData.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));
                callbackData.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));

                // A DIALOG callback gets an action list with nested DIALOG actions removed, taken
                // from the first list key or, when that is absent, from a second one; if neither
                // exists removeDialogActions returns null and null is stored. Other types get the
                // first list unfiltered.
                if (type == ActionType.DIALOG) {
                    if (pack.getListPack(Constants.decode(""))
                            != null) {
                        callbackData.put(Constants.decode(""),
                                removeDialogActions(pack.getListPack(Constants.decode(""))));
                    } else {
                        callbackData.put(Constants.decode(""),
                                removeDialogActions(pack.getListPack(Constants.decode(""))));
                    }
                } else {
                    callbackData.put(Constants.decode(""),
                            pack.getListPack(Constants.decode(""))
                    );
                }
            }

            // Parsing comes after all copying so the type's parser sees the enriched callbackData.
            return type.parser.parse(callbackData);
        }

        /**
         * Builds a new array of the entries whose callback is missing or whose type is not DIALOG,
         * keeping their order; entries with types APP, DIALOG and no callback give APP and the
         * callback-less one. A null list yields null.
         */
        private static JsonArray removeDialogActions(JsonArray list) {
            if (null == list) {
                return null;
            }

            final JsonArray res = new JsonArray();

            for (int i = 0; i < list.size(); i++) {
                final Pack a = list.getPack(i);
                final Pack callbackData = a.getPack(Constants.decode(""), null);
                if (callbackData == null || ActionType.fromName(callbackData.getString(Constants.decode(""), null)) != ActionType.DIALOG) {
                    res.add(a);
                }
            }

            return res;
        }

        public static final class ActionListParser {
            /**
             * Builds one NotificationAction per array entry, using parent as the data source for
             * each action's callback; order and count fall back to 0. The callback is built before
             * the visibility check, so a dropped action still runs buildCallback, and the returned
             * list is new, possibly empty, never null.
             */
            public static List<NotificationAction> parseActions(Pack parent, JsonArray actionsArray) {
                final List<NotificationAction> actions = new ArrayList<>();

                for (int i = 0; i < actionsArray.size(); i++) {
                    final Pack map = actionsArray.getPack(i);
                    final NotificationAction action = new NotificationAction();

                    action.title = map.getString(Constants.decode(""), null);
                    action.order = map.getInt(Constants.decode(""), 0);
                    action.count = map.getInt(Constants.decode(""), 0);
                    action.iconName = map.getString(Constants.decode(""), null);

                    action.callback = Parser.buildCallback(map.getPack(Constants.decode(""), null), parent);

                    // An empty string counts the same as null, so an action with title "" and no
                    // icon is dropped, while one with only an icon is kept.
                    if ((action.iconName == null || action.iconName.isEmpty()) && (action.title == null
                            || action.title.isEmpty())) {
                        //In case, icon and title both are missing, don't render action
                        continue;
                    }

                    actions.add(action);
                }

                return actions;
            }
        }
    }

    /**
     * One action button; order is package-private, so only code in this package, such as the
     * parser's sort, reads it.
     */
    public static final class NotificationAction {
        public String title;
        public String iconName;
        int order;
        public ContextCallback callback;
        public int count;

        /**
         * Writes count, order, title and iconName, plus the serialized callback only when one is
         * set; toMap calls this for each action.
         */
        public Pack toJson() {
            final Pack map = new Pack();
            map.putInt(Constants.decode(""), count);
            map.putInt(Constants.decode(""), order);
            map.put(Constants.decode(""), title);
            map.put(Constants.decode(""), iconName);

            if (callback != null) {
                map.put(Constants.decode(""), callback.serialize());
            }

            return map;
        }
    }
}
