package com.seldanix.sdk;

import com.seldanix.sdk.util.Pack;

/**
 * The content of a notification, as the app's NotificationListener receives it
 */
public final class NotificationData {
    public String title;
    public String content;
    public String bigTitle;
    public String bigContent;
    public String summary;
    public String json;
    public String iconUrl;
    public String imageUrl;
    public String buttons;

    public static NotificationData fromPack(Pack pack) {
        // Each field is the raw string under its key, null when the key is missing. Buttons and
        // json stay unparsed text.
        NotificationData data = new NotificationData();
        data.title = pack.getString("title", null);
        data.content = pack.getString("content", null);
        data.bigTitle = pack.getString("bigTitle", null);
        data.bigContent = pack.getString("bigContent", null);
        data.summary = pack.getString("summary", null);
        data.json = pack.getString("json", null);
        data.iconUrl = pack.getString("iconUrl", null);
        data.imageUrl = pack.getString("imageUrl", null);
        data.buttons = pack.getString("buttons", null);
        return data;
    }
}
