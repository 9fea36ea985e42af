package com.seldanix.sdk.task.tasks;

import android.content.Context;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.controller.handler.TopicSubscriber;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.topic.TopicEntry;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.task.Task;
import com.seldanix.sdk.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

public class SubscribeTask implements Task {

    @Override
    public int run(Context context, Pack task) {

        if (task == null) {
            SeldaNixLogger.error("Null task passed to SubscribeTask, task execution aborted.");
            return TaskResult.FAIL;
        }

        String action;

        try {
            action = task.getString(Constants.decode(""), null);
        } catch (NumberFormatException ignore) {
            SeldaNixLogger.warn("No action defined for SubscribeTask");
            action = Constants.decode("");
        }

        TopicSubscriber subscriber = new TopicSubscriber(context);
        String strTopicList = task.getString(Constants.decode(""), null);
        if (strTopicList == null) {
            SeldaNixLogger.error("No topic list given for SubscribeTask, aborting task");
            return TaskResult.FAIL;
        }

        List<TopicEntry> topicList = new ArrayList<>();

        for (String topic : strTopicList.split("")) {
            topicList.add(new TopicEntry(topic));
        }

        List<TopicEntry> failList = subscriber.handle(action, topicList);
        if (failList.size() == 0) {
            return TaskResult.SUCCESS;
        } else {
            task.put(Constants.decode(""), TopicSubscriber.serialize(failList));
            return TaskResult.RESCHEDULE;
        }
    }
}
