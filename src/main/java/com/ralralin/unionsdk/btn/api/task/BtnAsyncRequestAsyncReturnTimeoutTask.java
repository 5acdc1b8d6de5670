package com.ralralin.unionsdk.btn.api.task;

import com.ralralin.unionsdk.btn.api.network.BtnResponse;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.task.AbstractTask;
import com.ralralin.unionsdk.task.TaskType;

/**
 * Runs once, when an async request's timeout has passed: hands an SDK_TIMED_OUT response for its
 * context to the message processor, which calls the callback unless the reply came first.
 */
public class BtnAsyncRequestAsyncReturnTimeoutTask extends AbstractTask {

    private final MessageProcessor messageProcessor;

    private final String contextKey;

    private final String endpoint;

    public BtnAsyncRequestAsyncReturnTimeoutTask(MessageProcessor messageProcessor, int timeout, String contextKey,
        String endpoint) {
        // The timeout in milliseconds is the interval, so the task runs a single time after that
        // delay.
        super(timeout, TaskType.ONCE);
        this.messageProcessor = messageProcessor;
        this.contextKey = contextKey;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        // contextKey and endpoint must be the ones the request's context was saved under, or no
        // context is found.
        messageProcessor.pushTimeoutMessage(contextKey, new BtnResponse(ChainErrorCode.SDK_TIMED_OUT), endpoint);
    }
}
