/*
 * Decodes each received BTN frame, refreshes the last active time of the connection it came on,
 * and routes it. A frame whose header gives a request id with a saved context for that endpoint
 * completes that request. Any other frame goes to the event callback stored under its command id,
 * or is dropped with a warning. Frames are handled either on the caller's thread through
 * processMsg, or queued on the priority pool with a rising counter as their priority. onResponse
 * is the one place a pending request is finished, whether it is sync or async.
 */
package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.codec.ProtobufCodec;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.network.MessageContext;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.task.TimerTaskManager;
import com.ralralin.unionsdk.utils.ExecutorUtils;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles received BTN frames. A frame whose track id matches a saved request context is that
 * request's reply; any other frame is an event for the callback registered under its command id.
 */
public class BtnMessageProcessor extends MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(BtnMessageProcessor.class);

    private final TimerTaskManager timerTaskManager;

    public BtnMessageProcessor(NetworkOption networkOption, TimerTaskManager timerTaskManager) {
        super(networkOption);
        this.timerTaskManager = timerTaskManager;
        // Both the pool's thread count and its queue size come from the network option.
        this.priorityThreadPoolExecutor = ExecutorUtils.getPriorityThreadPoolExecutor(
            networkOption.getMessageProcessThreadPoolSize(), "messageProcessorPriority",
            networkOption.getMessageProcessQueueSize());
    }

    /**
     * @param message one whole frame as byte[]
     * @param endpoint the connection's endpoint
     */
    @Override
    public boolean processMsg(Object message, String endpoint) {
        // The cast requires the message to be a whole frame as a byte[], which is what
        // BtnPbMessageDecoder emits; any other type throws ClassCastException.
        TnMessage tnMessage = new ProtobufCodec().decode((byte[])message);
        // The pool manager may not be set yet. In that case the activity refresh is skipped, but
        // the frame is still routed.
        if (connectionPoolManager != null) {
            TcpConnection connection = connectionPoolManager.getConnection(endpoint);
            if (connection != null) {
                connection.updateLastActiveTime();
            }
        }
        // The key is derived from the header by ProtobufRequest.uniqueRequestId and is looked up
        // together with the endpoint. So a reply only matches a request sent on the same endpoint.
        MessageContext context = getAndDeleteContext(ProtobufRequest.uniqueRequestId(tnMessage.getTnHeader()), endpoint);
        if (context != null) {
            // The reply is always wrapped as SUCCESS; the body is not inspected here, so any error
            // carried inside the protobuf message is left to the caller.
            BtnResponse response = new BtnResponse(ChainErrorCode.SUCCESS);
            response.setTnMessage(tnMessage);
            context.setResponse(response);
            onResponse(context, ChainErrorCode.SUCCESS);
            return true;
        }
        // Event callbacks are keyed by the command id as a decimal string. For example, cmdId 7
        // looks up "7".
        IEventCallBack callBack = getEventMsgCallbacks().get(String.valueOf(tnMessage.getTnHeader().getCmdId()));
        if (callBack == null) {
            logger.warn("【BtnMessageProcessor】endpoint:{}, no request or event for cmdId:{}, trackId:{}", endpoint,
                tnMessage.getTnHeader().getCmdId(), tnMessage.getTnHeader().getTrackId());
            // Returning false reports that the frame matched neither a request nor an event.
            return false;
        }
        EventMessage eventMessage = new EventMessage();
        eventMessage.setMessage(tnMessage);
        eventMessage.setEndpoint(endpoint);
        callBack.onEvent(eventMessage);
        return true;
    }

    /**
     * Hands the frame to processMsg on the priority pool, earlier frames first.
     */
    @Override
    public boolean processMsgWithPriorityThreadPool(final byte[] message, final String endpoint) {
        // Once shutDown has run, new frames are refused with false instead of being submitted to a
        // stopped pool.
        if (priorityThreadPoolExecutor.isShutdown()) {
            return false;
        }
        priorityThreadPoolExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return processMsg(message, endpoint);
            }
        }, priorityCount.getAndIncrement());
        return true;
    }

    /**
     * Completes a request: a sync one is signalled under its lock, an async one has its timeout
     * task unregistered and its callback called with the context's response.
     */
    @Override
    protected void onResponse(MessageContext context, ChainErrorCode errorCode) {
        // For a sync request, the response is already set on the context, so signalling the
        // condition is all that is needed to wake the waiting thread.
        if (context.getRequestType() == MessageContext.RequestType.SYNC_REQUEST) {
            context.getLock().lock();
            try {
                context.getCondition().signal();
            } finally {
                context.getLock().unlock();
            }
            return;
        }
        // The timeout task is cancelled before the callback runs; a null task id is ignored by
        // unRegisterTask.
        timerTaskManager.unRegisterTask(context.getTaskId());
        // An async context may have no callback, in which case the reply is simply discarded.
        if (context.getCallBack() != null) {
            context.getCallBack().onResponse(errorCode, context.getResponse());
        }
    }

    @Override
    public boolean shutDown() {
        // The pool is stopped before the base class shuts down, so no queued frame starts after
        // that point.
        priorityThreadPoolExecutor.shutdown();
        return super.shutDown();
    }
}
