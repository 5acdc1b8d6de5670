/*
 * Push event whose items are topic results. It gives PushEvent the topic-push message type and an
 * empty EventTopicResult for each item being decoded.
 */
package com.alipay.mychain.sdk.message.event;

import com.alipay.mychain.sdk.domain.event.EventTopicResult;
import com.alipay.mychain.sdk.message.MessageType;

import java.math.BigInteger;
import java.util.List;

/**
 * New results under the subscribed topics.
 */
public class PushTopicsEvent extends PushEvent<EventTopicResult> {

    public PushTopicsEvent() {
        super(MessageType.MSG_TYPE_EVENT_PUSH_TOPICS);
    }

    public PushTopicsEvent(BigInteger id, List<EventTopicResult> topicResults) {
        super(MessageType.MSG_TYPE_EVENT_PUSH_TOPICS, id, topicResults);
    }

    /**
     * Returns the very list PushEvent holds, not a copy, so changes to it show in later encoding.
     */
    public List<EventTopicResult> getTopicResults() {
        return getItems();
    }

    @Override
    protected EventTopicResult newItem() {
        return new EventTopicResult();
    }
}
