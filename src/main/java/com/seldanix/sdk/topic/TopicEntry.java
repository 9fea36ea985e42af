package com.seldanix.sdk.topic;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.util.Pack;

public final class TopicEntry {
    private String value;
    public String key;

    public TopicEntry() {}

    public TopicEntry(String key) {
        this.key = key;
    }

    public TopicEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final Pack toPack() {
        Pack pack = new Pack();
        pack.put(Constants.decode(""), this.key);
        pack.put(Constants.decode(""), this.value);
        pack.put(Constants.decode(""), String.valueOf(System.currentTimeMillis()));
        return pack;
    }
}
