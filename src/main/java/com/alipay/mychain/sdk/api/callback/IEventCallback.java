package com.alipay.mychain.sdk.api.callback;

import com.alipay.mychain.sdk.message.Message;

/**
 * Receives the events of one subscription, each as a push event message.
 */
public interface IEventCallback {

    /**
     * For a BLOCK subscription, EventExample casts the message to PushBlockEvent.
     */
    void onEvent(Message message);
}
