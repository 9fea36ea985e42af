package com.seldanix.sdk;

import com.seldanix.sdk.util.Pack;

/**
 * The notification button the user tapped
 */
public final class NotificationButtonData {
    private int id = -1;
    private String title;

    public static NotificationButtonData fromPack(Pack pack) {
        NotificationButtonData data = new NotificationButtonData();
        try {
            // A value that is present but not a number leaves id at -1 rather than failing the
            // whole parse.
            data.id = pack.getInt(Constants.decode(""), -1);
        } catch (RuntimeException notANumber) {
            // no id: stays -1
        }
        // Stays null when absent.
        data.title = pack.getString(Constants.decode(""), null);
        return data;
    }

    /**
     * Returns the button's id, -1 when there is none
     */
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "NotificationButtonData{id=" + id + ", title=" + title + "}";
    }
}
