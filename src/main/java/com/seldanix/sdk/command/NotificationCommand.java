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
    public String subtitle;
    public String summary;
    public String imageUrl;
    public ContextCallback icon;
    public int priority;
    public String deepLink;
    public String category;
    public String group;
    public boolean silent;
    public int ledColor;
    public int vibrationMs;
    public int timeoutMs;
    public List<NotificationAction> actions;
    public boolean ongoing;
    public String sound;
    public Pack extras;
    public boolean autoCancel;
    public String tag;
    public String url;
    public boolean localOnly;
    public boolean sticky;
    public boolean persistent;
    public String campaignId;
    public String channelId;

    @Override
    public MessageType getType() {
        return MessageType.NOTIFICATION;
    }

    public boolean hasChannelId() {
        return channelId != null && StringUtil.isValidUrl(channelId);
    }

    @Override
    public Pack toMap() {
        final Pack map = super.toMap();

        map.put(Constants.decode(""), title);
        map.put(Constants.decode(""), message);
        map.put(Constants.decode(""), subtitle);
        map.put(Constants.decode(""), summary);
        map.put(Constants.decode(""), imageUrl);
        if (icon != null) {
            map.put(Constants.decode(""), icon.serialize());
        }
        map.put(Constants.decode(""), String.valueOf(priority));
        map.put(Constants.decode(""), category);
        map.put(Constants.decode(""), deepLink);
        map.put(Constants.decode(""), group);
        map.put(Constants.decode(""), String.valueOf(ledColor));
        map.put(Constants.decode(""), String.valueOf(vibrationMs));
        map.put(Constants.decode(""), String.valueOf(timeoutMs));
        map.put("", String.valueOf(silent));
        map.put(Constants.decode(""), String.valueOf(ongoing));
        map.put(Constants.decode(""), sound);
        map.put(Constants.decode(""), extras);
        map.put(Constants.decode(""), String.valueOf(autoCancel));
        map.put(Constants.decode(""), tag);

        map.put(Constants.decode(""), campaignId);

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
            parseCommon(msg, pack);

            msg.title = pack.getString(Constants.decode(""), null);
            msg.message = pack.getString(Constants.decode(""), null);
            msg.subtitle = pack.getString(Constants.decode(""), null);

            msg.summary = pack.getString(Constants.decode(""), null);
            msg.imageUrl = pack.getString(Constants.decode(""), null);
            if (msg.summary == null || msg.summary.isEmpty()) {
                msg.summary = msg.message;
            }

            try {
                msg.priority = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.priority = 2;
            }

            msg.deepLink = pack.getString(Constants.decode(""), null);
            msg.category = pack.getString(Constants.decode(""), null);
            msg.group = pack.getString(Constants.decode(""), null);

            msg.silent = Boolean.parseBoolean(pack.getString("", ""));
            msg.icon = buildIcon(pack.getPack(Constants.decode(""), null), pack);

            try {
                msg.ledColor = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.ledColor = 0;
            }

            try {
                msg.timeoutMs = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.timeoutMs = 1000;
            }

            try {
                msg.vibrationMs = Integer.parseInt(pack.getString(Constants.decode(""), null));
            } catch (NumberFormatException e) {
                msg.vibrationMs = 500;
            }

            msg.ongoing = Boolean.parseBoolean(pack.getString(Constants.decode(""), ""));
            msg.sound = pack.getString(Constants.decode(""), null);
            msg.extras = pack.getPack(Constants.decode(""), null);
            msg.autoCancel = pack.getBoolean(Constants.decode(""), true);
            msg.url = pack.getString(Constants.decode(""), null);
            msg.localOnly = pack.getBoolean(Constants.decode(""), false);
            msg.tag = pack.getString(Constants.decode(""), null);

            msg.persistent = pack.getBoolean(Constants.decode(""), false);
            msg.campaignId = pack.getString(Constants.decode(""), null);

            //parse the value of actions from the notification payload (pack)
            final JsonArray actionsArray = pack.getListPack(Constants.decode(""));
            if (actionsArray != null) {
                new ActionListParser();
                msg.actions = ActionListParser.parseActions(pack, actionsArray);
                // Highest order first
                Collections.sort(msg.actions, new Comparator<NotificationAction>() {
                    @Override
                    public int compare(NotificationAction o1, NotificationAction o2) {
                        return o1.order > o2.order ? -1 : (o1.order < o2.order ? 1 : 0);
                    }
                });
            }

            msg.channelId = pack.getString(Constants.decode(""), "");

            return msg;
        }

        public static final ActionType defaultType = ActionType.APP;

        private static ContextCallback buildIcon(Pack icon, final Pack pack) {
            if (null == icon) {
                return null;
            }

            ActionType at = ActionType.fromName((icon.getString(Constants.decode(""), null)));
            at = at == null ? defaultType : at;

            final boolean isIcon = at.requiresData;

            // Copy the message fields into the action data when the action type uses them
            if (isIcon) {
                if (pack.getString(Constants.decode(""), null) != null
                        && pack.getString(Constants.decode(""), null) != null) {
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));

                } else {
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                    icon.put(Constants.decode(""),
                            pack.getString(Constants.decode(""), null));
                }

                icon.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));
                icon.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));
                icon.put(Constants.decode(""), pack.getString(Constants.decode(""), ""));

                if (at == ActionType.DIALOG) {
                    if (pack.getListPack(Constants.decode(""))
                            != null) {
                        icon.put(Constants.decode(""),
                                removeDialogActions(pack.getListPack(Constants.decode(""))));
                    } else {
                        icon.put(Constants.decode(""),
                                removeDialogActions(pack.getListPack(Constants.decode(""))));
                    }
                } else {
                    icon.put(Constants.decode(""),
                            pack.getListPack(Constants.decode(""))
                    );
                }
            }

            return at.parser.parse(icon);
        }

        private static JsonArray removeDialogActions(JsonArray list) {
            if (null == list) {
                return null;
            }

            final JsonArray res = new JsonArray();

            for (int i = 0; i < list.size(); i++) {
                final Pack a = list.getPack(i);
                final Pack icon = a.getPack(Constants.decode(""), null);
                if (icon == null || ActionType.fromName(icon.getString(Constants.decode(""), null)) != ActionType.DIALOG) {
                    res.add(a);
                }
            }

            return res;
        }

        public static final class ActionListParser {
            public static List<NotificationAction> parseActions(Pack parent, JsonArray actionsArray) {
                final List<NotificationAction> actions = new ArrayList<>();

                for (int i = 0; i < actionsArray.size(); i++) {
                    final Pack map = actionsArray.getPack(i);
                    final NotificationAction action = new NotificationAction();

                    action.title = map.getString(Constants.decode(""), null);
                    action.order = map.getInt(Constants.decode(""), 0);
                    action.count = map.getInt(Constants.decode(""), 0);
                    action.url = map.getString(Constants.decode(""), null);

                    action.icon = Parser.buildIcon(map.getPack(Constants.decode(""), null), parent);

                    if ((action.url == null || action.url.isEmpty()) && (action.title == null
                            || action.title.isEmpty())) {
                        //In case, actionUrl and actionName both are missing, don't render action
                        continue;
                    }

                    actions.add(action);
                }

                return actions;
            }
        }
    }

    public static final class NotificationAction {
        public String title;
        public String url;
        int order;
        public ContextCallback icon;
        public int count;

        public Pack toJson() {
            final Pack map = new Pack();
            map.putInt(Constants.decode(""), count);
            map.putInt(Constants.decode(""), order);
            map.put(Constants.decode(""), title);
            map.put(Constants.decode(""), url);

            if (icon != null) {
                map.put(Constants.decode(""), icon.serialize());
            }

            return map;
        }
    }
}
