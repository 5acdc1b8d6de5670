/*
 * Base class that receives raw network messages, hands each one to a worker pool, and keeps two
 * lock-guarded tables: pending request contexts keyed by sequence and event callbacks keyed by
 * type. start must run first to create the pool; until then, and after shutDown, processMessage
 * and pushTimeoutMessage refuse work and return false. A request is registered with saveContext.
 * Its context is then claimed once through getAndDeleteContext, either by subclass code or by
 * processTimeoutMsg, which reports SDK_TIMED_OUT. Subclasses supply message handling in processMsg
 * and result delivery in onResponse.
 */
package com.ralralin.unionsdk.network;

import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.network.connection.ConnectionPoolManager;
import com.ralralin.unionsdk.utils.ExecutorUtils;
import com.ralralin.unionsdk.utils.PriorityThreadPoolExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理器，用于统一管理接收到的网络消息
 */
public abstract class MessageProcessor implements IProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

    /**
     * Null until start creates it; every submit path checks for null or shutdown under the lock
     * before using it.
     */
    protected ExecutorService msgProcessorExecutorService;
    private final NetworkOption networkOption;
    /** 保护线程池及缓存的并发访问 */
    private final Lock lock = new ReentrantLock();
    /** 异步回调消息 {@code <sequence, MessageContext> } */
    private final Map<String, MessageContext> messageContexts = new HashMap<String, MessageContext>();
    /** 事件推送回调消息 {@code <eventType, EventCallBack> } */
    private final Map<String, IEventCallBack> eventMsgCallbacks = new HashMap<String, IEventCallBack>();

    protected ConnectionPoolManager connectionPoolManager;
    protected PriorityThreadPoolExecutor priorityThreadPoolExecutor;
    /**
     * Starts at 1 and grows by one on each pushTimeoutMessage; the value is passed as the second
     * argument of submit(Runnable, T), which for a standard ExecutorService is the result the
     * returned Future yields.
     */
    protected AtomicLong priorityCount = new AtomicLong(1);

    public MessageProcessor(NetworkOption networkOption) {
        this.networkOption = networkOption;
    }

    public Map<String, MessageContext> getMessageContexts() {
        return messageContexts;
    }

    public Map<String, IEventCallBack> getEventMsgCallbacks() {
        return eventMsgCallbacks;
    }

    /**
     * 启动/初始化
     */
    public boolean start() {
        try {
            lock.lock();
            // Created only once: a second start reuses the pool, and after shutDown the shut-down
            // pool stays in place, so start then returns false rather than building a new one.
            if (msgProcessorExecutorService == null) {
                msgProcessorExecutorService = ExecutorUtils.getListeningExecutorService(
                        networkOption.getMessageProcessThreadPoolSize()
                        , "messageProcessor"
                        , networkOption.getMessageProcessQueueSize());
            }
            return !msgProcessorExecutorService.isShutdown();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 消息处理
     *
     * @param message 根据具体类型处理
     */
    @Override
    public Object processMessage(Object message, String endpoint) {
        // Returns right after queueing, as a Boolean: false when the pool is missing or shut down,
        // true once the task is submitted; processMsg runs later on a pool thread, outside the
        // lock.
        logger.info("【MessageProcessor】endpoint:{}, Message received", endpoint);
        try {
            lock.lock();

            if (msgProcessorExecutorService == null || msgProcessorExecutorService.isShutdown()) {
                return false;
            }

            msgProcessorExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    processMsg(message, endpoint);
                }
            });

        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * 消息处理
     *
     * @param message 根据具体类型处理
     * @param endpoint 远端地址信息
     */
    public abstract boolean processMsg(Object message, String endpoint);

    public abstract boolean processMsgWithPriorityThreadPool(byte[] message, String endpoint);

    /**
     * 上下文缓存
     *
     * @param sequence sequence
     * @param context messageContext
     * @param endpoint 远端地址信息
     */
    public boolean saveContext(String sequence, MessageContext context, String endpoint) {
        try {
            lock.lock();
            // A duplicate sequence leaves the stored context in place and, unlike the full-table
            // case, sets no response on the new one.
            if (messageContexts.containsKey(sequence)) {
                logger.warn("【MessageProcessor】endpoint:{}, saveContext, the sequence is existed, seq: {}", endpoint, sequence);
                return false;
            }

            int size = messageContexts.size();
            // The table is capped by the same messageProcessQueueSize used for the pool queue;
            // with the default 10000, the 10001st pending context gets a Response carrying
            // SDK_MESSAGE_REACHED_MAX_QUEUE_SIZE and is not stored.
            if (size >= networkOption.getMessageProcessQueueSize()) {
                Response response = new Response();
                response.setErrorCode(ChainErrorCode.SDK_MESSAGE_REACHED_MAX_QUEUE_SIZE);
                context.setResponse(response);
                logger.warn("【MessageProcessor】endpoint:{}, saveContext, message is reached max queue size: {}", endpoint, size);
                return false;
            }

            messageContexts.put(sequence, context);
            return true;

        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取并删除一条缓存中的请求上下文
     *
     * @param sequence sequence
     * @param endpoint 远端地址信息
     */
    public MessageContext getAndDeleteContext(String sequence, String endpoint) {
        logger.debug("【MessageProcessor】endpoint:{}, getContext, sequence: {}", endpoint, sequence);
        try {
            lock.lock();

            // Lookup and removal happen under one lock, so when a reply and a timeout race for the
            // same sequence only the first caller gets the context and the other gets null.
            MessageContext msgContext = messageContexts.get(sequence);
            messageContexts.remove(sequence);

            return msgContext;

        } finally {
            lock.unlock();
        }
    }

    /**
     * 外部调用，用于注册各种Event广播消息的处理回调
     *
     * @param type     EventCallBack 类型
     * @param callBack 对应回调接口
     */
    public boolean registerEvents(String type, IEventCallBack callBack) {
        try {
            lock.lock();
            // One callback per type: registering the same type again replaces the earlier
            // callback.
            eventMsgCallbacks.put(type, callBack);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 外部调用，解除注册的消息回调
     *
     * @param type EventCallBack 类型
     */
    public boolean unRegisterEvents(String type) {
        try {
            lock.lock();
            // Returns false for a type that was never registered or was already removed.
            if (!eventMsgCallbacks.containsKey(type)) {
                return false;
            }
            eventMsgCallbacks.remove(type);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 关闭
     */
    public boolean shutDown() {
        try {
            lock.lock();
            // shutdown stops new submissions but lets queued tasks run; those tasks then find the
            // tables cleared below, so a queued timeout sees a null context and does nothing.
            if (msgProcessorExecutorService != null && !msgProcessorExecutorService.isShutdown()) {
                msgProcessorExecutorService.shutdown();
            }

            messageContexts.clear();
            eventMsgCallbacks.clear();

            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将超时的上下文放置到消息处理线程池
     *
     * @param contextKey 上下文key
     * @param response 响应
     * @param remoteAddress 远端地址信息
     */
    public boolean pushTimeoutMessage(final String contextKey, final Response response, final String remoteAddress) {
        try {
            lock.lock();
            // Same guard as processMessage: without a running pool the timeout is dropped and
            // false is returned.
            if (msgProcessorExecutorService == null || msgProcessorExecutorService.isShutdown()) {
                return false;
            }
            msgProcessorExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    processTimeoutMsg(contextKey, response, remoteAddress);
                }
            }, priorityCount.getAndIncrement());
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 处理超时的上下文
     *
     * @param contextKey 上下文key
     * @param response 响应
     * @param remoteAddress 远端地址信息
     */
    public boolean processTimeoutMsg(final String contextKey, final Response response, final String remoteAddress) {
        // A null context means the sequence was already claimed or the tables were cleared, so
        // there is nothing to time out and true is still returned.
        final MessageContext context = getAndDeleteContext(contextKey, remoteAddress);
        if (null == context) {
            logger.debug("【MessageProcessor】endpoint:{}, processTimeoutMsg, msg context is null.", remoteAddress);
            return true;
        }
        // The response is attached before onResponse so the callback sees it together with
        // SDK_TIMED_OUT.
        context.setResponse(response);
        logger.debug("【MessageProcessor】endpoint:{}, processTimeoutMsg, on response.", remoteAddress);
        onResponse(context, ChainErrorCode.SDK_TIMED_OUT);
        return true;
    }

    /**
     *  回调上下文
     *
     * @param context 上下文
     * @param errorCode 错误码
     */
    protected abstract void onResponse(final MessageContext context, final ChainErrorCode errorCode);


    public void setConnectionPoolManager(ConnectionPoolManager connectionPoolManager) {
        this.connectionPoolManager = connectionPoolManager;
    }
}
