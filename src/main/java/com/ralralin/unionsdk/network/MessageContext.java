/*
 * Holds what one outstanding request needs in order to be finished. The sending side waits on the
 * condition for a sync request, or stores the callback and timeout task id for an async one. The
 * receiving side sets the response and then signals or calls back.
 */
package com.ralralin.unionsdk.network;

import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State of one request waiting for its reply: a sync request waits on the condition, an async one
 * has a callback and a timeout task.
 */
public class MessageContext {

    public enum RequestType {
        SYNC_REQUEST,
        ASYNC_REQUEST
    }

    private final RequestType requestType;
    /**
     * Each context has its own lock and condition, so signalling one request wakes only that
     * request's waiter.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    /**
     * The field is volatile so that a response set on the processing thread is seen by the thread
     * that wakes or runs the callback.
     */
    private volatile Response response;
    private IAsyncCallBack callBack;
    /**
     * A null task id means no timeout task is registered; unRegisterTask ignores null.
     */
    private Long taskId;

    public MessageContext(RequestType requestType) {
        this.requestType = requestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondition() {
        return condition;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public IAsyncCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(IAsyncCallBack callBack) {
        this.callBack = callBack;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
