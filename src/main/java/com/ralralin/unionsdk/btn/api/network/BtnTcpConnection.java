/*
 * Keeps a TCP connection to one node and sends it framed byte messages, either waiting for the
 * reply or handing it to a callback. Each request is tracked by a MessageContext saved in the
 * shared MessageProcessor under a caller-supplied key and this endpoint. Synchronous sends block
 * on the context's condition until signalled or timed out. Asynchronous sends register the
 * callback plus a timer task and return at once. connect() walks the configured addresses of the
 * current address type with retries, under the inherited reentrantLock, and reports the outcome
 * through notifyEvent, which also resets the node registration flag on disconnect.
 */
package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.BtnNetSocketAddress;
import com.ralralin.unionsdk.btn.api.env.BtnNetworkOption;
import com.ralralin.unionsdk.btn.api.task.BtnAsyncRequestAsyncReturnTimeoutTask;
import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.event.IConnectionCallback;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.exception.errorCode.IErrorCode;
import com.ralralin.unionsdk.network.ConnectionEventMessage;
import com.ralralin.unionsdk.network.MessageContext;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.network.netty.ClientInitializer;
import com.ralralin.unionsdk.network.netty.channel.ChannelStatus;
import com.ralralin.unionsdk.task.AbstractTask;
import com.ralralin.unionsdk.task.TimerTaskManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BtnTcpConnection extends TcpConnection {

    private static final Logger logger = LoggerFactory.getLogger(BtnTcpConnection.class);

    /**
     * Used only by sendAsyncRequest, to schedule the timeout task whose id is stored on the
     * request's context.
     */
    private final TimerTaskManager timerTaskManager;
    // 标记节点注册状态.
    private boolean nodeRegisterStatus = false;
    /**
     * Current address; connect() reads its type to choose candidates, so it must be set before the
     * first connect() call or that call throws on a null dereference. connect() then overwrites it
     * with each same-type address it tries.
     */
    private BtnNetSocketAddress btnNetSocketAddress;
    private String nodeId;

    public BtnTcpConnection(NetworkOption networkOption,
                            ISslOption sslOption,
                            MessageProcessor messageProcessor,
                            TimerTaskManager timerTaskManager,
                            String nodeId) {
        super(networkOption, sslOption, messageProcessor);
        this.timerTaskManager = timerTaskManager;
        this.nodeId = nodeId;
    }

    public Response sendSyncRequest(byte[] msg, String contextKey, int requestTimeouts, int cmdId) {
        return sendSyncRequestActural(msg, contextKey, requestTimeouts, cmdId);
    }

    /**
     * A failed saveContext returns the context's own response when it carries a non-success code,
     * otherwise MESSAGEPROCESSOR_SAVECONTEXT_ERROR. After a successful save the context is always
     * deleted again, whatever the outcome.
     */
    private Response sendSyncRequestActural(byte[] msg, String contextKey, int requestTimeouts, int cmdId) {

        MessageContext context = new MessageContext(MessageContext.RequestType.SYNC_REQUEST);

        boolean result = messageProcessor.saveContext(contextKey, context, this.endpoint);
        if (!result) {
            // 内部错误.
            if (context.getResponse() != null) {
                if (ChainErrorCode.SUCCESS != context.getResponse().getErrorCode()) {
                    // 并发多线程下，获取接收的结果.
                    return context.getResponse();
                }
            }
            return new BtnResponse(ChainErrorCode.MESSAGEPROCESSOR_SAVECONTEXT_ERROR);
        }
        IErrorCode errCode = ChainErrorCode.SUCCESS;
        try {
            // The lock is taken before sending and held until await, which releases it while
            // waiting, so a signal sent under the same lock after the send cannot slip in before
            // the wait begins.
            context.getLock().lock();

            // The second flag is true only for the ping and pong command ids.
            result = sendRequestInternal(msg, cmdId == TnCmdIdEnums.PINGMESSAGE.getCmdId()
                    || cmdId == TnCmdIdEnums.PONGMESSAGE.getCmdId());
            if (!result) {
                errCode = ChainErrorCode.SDK_SENDREQUEST_INTERNAL_ERROR;
                logger.error("【BtnTcpConnection】endpoint:{}, sendSyncRequest, send message internal error", this.endpoint);
            } else {

                Channel channel = getChannel();
                SocketAddress socketAddress = null;
                if (null != channel) {
                    socketAddress = channel.remoteAddress();
                }

                // Tag used only to pair the start and end log lines. nextInt gives 0..99999, the
                // modulo by 99901 and the +100 give 100..100000; for example 500 becomes 600 and
                // 99950 becomes 149.
                int random = new Random().nextInt(100000) % (100000 - 100 + 1) + 100;
                logger.info("【BtnTcpConnection】ip:port={}, {}同步等待结果响应开始", socketAddress == null ? "null" : socketAddress.toString(), random);

                // requestTimeouts is in milliseconds; false here means the wait ran out without a
                // signal and becomes SDK_TIMED_OUT.
                result = context.getCondition().await(requestTimeouts, TimeUnit.MILLISECONDS);

                logger.info("【BtnTcpConnection】ip:port={}, {}同步等待结果响应结束", socketAddress == null ? "null" : socketAddress.toString(), random);

                if (!result) {
                    logger.debug("【BtnTcpConnection】ip:port={}，{}sendSyncRequest, sdk timeout.", socketAddress == null ? "null" : socketAddress.toString(), random);
                    errCode = ChainErrorCode.SDK_TIMED_OUT;
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including an interrupt during await, ends as
            // SDK_SENDREQUEST_INTERNAL_ERROR; the cause's stack trace is logged when there is one.
            if (e.getCause() != null) {
                logger.error("【BtnTcpConnection】endpoint:{}, caught exception: cause{}\n{}", this.endpoint, e.getMessage(),
                        ExceptionUtils.getStackTrace(e.getCause()));
            } else {
                logger.error("【BtnTcpConnection】endpoint:{}, caught exception: cause", this.endpoint, e);
            }
            result = false;
            errCode = ChainErrorCode.SDK_SENDREQUEST_INTERNAL_ERROR;
        } finally {
            context.getLock().unlock();
        }

        // Removing the context on every path frees the key for reuse and keeps late replies from
        // finding a waiter.
        messageProcessor.getAndDeleteContext(contextKey, this.endpoint);
        if (!result) {
            return new BtnResponse(errCode);
        }
        // Only reached after a signalled wait, so this is the response placed on the context by
        // whoever signalled it.
        return context.getResponse();
    }

    /**
     * SUCCESS here means only that the send was accepted; the reply arrives through the callback.
     * With a null callback no context is saved and no timeout task is created, so the message is
     * sent with nothing waiting for an answer.
     */
    public Response sendAsyncRequest(byte[] msg,
                                     String contextKey,
                                     IAsyncCallBack callback,
                                     int timeout, int cmdId) {
        MessageContext context = new MessageContext(MessageContext.RequestType.ASYNC_REQUEST);
        // 注册回调信息.
        if (callback != null) {
            context.setCallBack(callback);
            boolean result = messageProcessor.saveContext(contextKey, context, this.endpoint);
            if (!result) {
                // 内部错误.
                if (context.getResponse() != null) {
                    if (ChainErrorCode.SUCCESS != context.getResponse().getErrorCode()) {
                        // 并发多线程下，获取接收的结果.
                        return context.getResponse();
                    }
                }
                return new BtnResponse(ChainErrorCode.MESSAGEPROCESSOR_SAVECONTEXT_ERROR);
            }
            // 设置异步调用结果超时任务.
            AbstractTask task = new BtnAsyncRequestAsyncReturnTimeoutTask(this.messageProcessor,
                    timeout, contextKey, this.endpoint);
            // The task gets the same key and endpoint as the saved context, and its id is kept on
            // the context.
            Long taskId = this.timerTaskManager.registerTask(task);
            context.setTaskId(taskId);
        }

        boolean result = sendRequestInternal(msg, cmdId == TnCmdIdEnums.PINGMESSAGE.getCmdId()
                || cmdId == TnCmdIdEnums.PONGMESSAGE.getCmdId());
        if (!result) {
            // Drops the context saved above so the callback is not left registered after a failed
            // send; with a null callback nothing was saved by this call.
            messageProcessor.getAndDeleteContext(contextKey, this.endpoint);
            return new BtnResponse(ChainErrorCode.SDK_SENDREQUEST_INTERNAL_ERROR);
        }
        return new BtnResponse(ChainErrorCode.SUCCESS);
    }

    public boolean registerEvents(final TnCmdIdEnums tnCmdIdEnums,
            final IEventCallBack eventCallBack) {
        // Events are keyed by the command id as a decimal string, e.g. id 5 becomes "5";
        // unRegisterEvents builds the same key.
        return messageProcessor.registerEvents(tnCmdIdEnums.getCmdId()+"", eventCallBack);
    }

    public void unRegisterEvents(final TnCmdIdEnums tnCmdIdEnums) {
        messageProcessor.unRegisterEvents(tnCmdIdEnums.getCmdId()+"");
    }

    /**
     * Runs under reentrantLock and, for each non-null callback, calls onConnect when CONNECTED and
     * onDisConnect when DISCONNECTED; any other status, such as CONNECTING, reaches no callback.
     */
    @Override
    public void notifyEvent(String endpoint) {
        try {
            reentrantLock.lock();
            ConnectionEventMessage connectionEventMessage = new ConnectionEventMessage();
            connectionEventMessage.setEndpoint(endpoint);
            connectionEventMessage.setConnection(this);
            // Going to DISCONNECTED clears the node registration flag, with or without callbacks,
            // so after a reconnect the node reads as unregistered.
            if (channelStatus == ChannelStatus.DISCONNECTED) {
                nodeRegisterStatus = false;
            }
            for (IConnectionCallback connectionCallback : connectionCallbackList) {
                if (connectionCallback == null) {
                    continue;
                }
                if (channelStatus == ChannelStatus.CONNECTED) {
                    logger.info("【BtnTcpConnection】endpoint:{}, notifyEvent, network is connected.", endpoint);
                    connectionCallback.onConnect(connectionEventMessage);
                } else if (channelStatus == ChannelStatus.DISCONNECTED) {
                    logger.error("【BtnTcpConnection】 endpoint:{}, notifyEvent, network is disConnected.", endpoint);
                    connectionCallback.onDisConnect(connectionEventMessage);
                }
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Returns true at once if already CONNECTED and false if another attempt is CONNECTING;
     * otherwise it disconnects, marks CONNECTING and scans addresses starting at connectIndex.
     */
    @Override
    public boolean connect() {
        try {
            reentrantLock.lock();
            if (channelStatus == ChannelStatus.CONNECTED) {
                logger.warn("【BtnTcpConnection】 channel is CONNECTED and status is: {}, endpoint: {}", channelStatus, endpoint);
                return true;
            } else if (channelStatus == ChannelStatus.CONNECTING) {
                logger.warn("【BtnTcpConnection】 channel is CONNECTING and status is: {}, endpoint: {}", channelStatus, endpoint);
                return false;
            } else {
                disConnect();
                channelStatus = ChannelStatus.CONNECTING;
                // The start index is copied so each pass is offset from where the last successful
                // or attempted address was.
                int index = connectIndex;
                BtnNetworkOption btnNetworkOption = (BtnNetworkOption) this.networkOption;
                List<BtnNetSocketAddress> btnSocketAddressList = btnNetworkOption.getBtnSocketAddressList();
                // Only addresses whose type value equals this one are tried.
                NetSocketAddressTypeEnum netSocketAddressTypeEnum = btnNetSocketAddress.getNetSocketAddressTypeEnum();
                BtnNetSocketAddress btnNetSocketAddressInner = null;
                for (int i = 0; i < btnSocketAddressList.size(); i++) {
                    // Wraps modulo the size of getSocketAddressList; with start index 2 and 4
                    // addresses the order is 2, 3, 0, 1.
                    this.connectIndex = (index + i) % this.networkOption.getSocketAddressList().size();
                    btnNetSocketAddressInner = btnSocketAddressList.get(this.connectIndex);
                    // 只连接与当前地址类型相同的地址.
                    if(netSocketAddressTypeEnum.getValue() != btnNetSocketAddressInner.getNetSocketAddressTypeEnum().getValue()){
                        continue;
                    }
                    // Both fields change before any attempt, so after a failed scan they name the
                    // last same-type address tried.
                    this.btnNetSocketAddress = btnNetSocketAddressInner;
                    this.endpoint = btnNetSocketAddressInner.getNetSocketAddress().getHostName() + ":" +
                            btnNetSocketAddressInner.getNetSocketAddress().getPort();
                    logger.info("reconnect endpoint:{}, connectIndex:{}, addressType:{}",
                            this.endpoint, this.connectIndex,netSocketAddressTypeEnum.getValue());
                    // Up to getRetryConnectTimes attempts per address; a value of zero skips the
                    // address entirely.
                    for (int j = 0; j < this.networkOption.getRetryConnectTimes(); j++) {
                        List<ChannelHandler> channelHandlers = new ArrayList<ChannelHandler>();
                        channelHandlers.add(new BtnPbMessageDecoder());
                        // A new handler list and ClientInitializer with BtnPbMessageDecoder are
                        // built for each attempt.
                        this.bootstrap.handler(new ClientInitializer(this.sslOption, this.networkEventHandler, channelHandlers));
                        ChannelFuture channelFuture = this.bootstrap.connect(btnNetSocketAddressInner.getNetSocketAddress());
                        // 仅为了保存监听器中的结果.
                        final AtomicBoolean connectResult = new AtomicBoolean(false);
                        final AtomicBoolean connectResultActural=new AtomicBoolean(false);
                        channelFuture.addListener(new ChannelFutureListener() {
                            // The listener keeps its own copy of the endpoint, set once via
                            // setEndpoint when it is created.
                            private String endpoint;

                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                                if (future.isSuccess()) {
                                    connectResult.set(true);
                                    logger.info("【BtnTcpConnection】 endpoint:{}, connect success:", this.endpoint);
                                }
                                connectResultActural.set(true);
                            }

                            public ChannelFutureListener setEndpoint(String endpoint) {
                                this.endpoint = endpoint;
                                return this;
                            }
                        }.setEndpoint(this.endpoint));
                        logger.info("【BtnTcpConnection】 endpoint:{}, start connection...", this.endpoint);
                        long startTime = System.currentTimeMillis();
                        // True only if the future completed within connectTimeoutMs; a completed
                        // future may still have failed.
                        boolean result = channelFuture.awaitUninterruptibly(this.networkOption.getConnectTimeoutMs());
                        logger.info("【BtnTcpConnection】 endpoint:{}, start connection...result = {} , networkOption.getConnectTimeoutMs() = {}",this.endpoint ,result,this.networkOption.getConnectTimeoutMs());
                        // 等待监听器执行结束.
                        int count=0;
                        // Loops until the listener has run or more than connectTimeoutMs has
                        // passed since startTime. The check below therefore reads the listener's
                        // result.
                        while(!connectResultActural.get()){
                            if(System.currentTimeMillis()-startTime>this.networkOption.getConnectTimeoutMs()){
                                logger.info("【BtnTcpConnection】 endpoint:{}, wait channelFuture.addListener() execute end timeout, break while ", this.endpoint);
                                break;
                            }
                            if(count++ ==0){
                                logger.info("【BtnTcpConnection】 endpoint:{}, wait channelFuture.addListener() execute end", this.endpoint);
                            }
                        }
                        // Success needs both a completed future and a listener that saw isSuccess.
                        if (result && connectResult.get()) {
                            this.channel = channelFuture.channel();
                            this.channelStatus = ChannelStatus.CONNECTED;
                            break;
                        } else {
                            logger.warn( "【BtnTcpConnection】 endpoint:{}, wait start connection failed" ,this.endpoint);
                        }

                        // Logs only when another attempt follows: with 3 retries, j=0 logs attempt
                        // 2, j=1 logs attempt 3, and j=2 logs nothing.
                        if (j + 2 <= this.networkOption.getRetryConnectTimes()) {
                            logger.warn("【BtnTcpConnection】 endpoint:{}, begin retry connect, Start {} retry", this.endpoint, j + 2);
                        }
                    }

                    // The first address that connects ends the scan.
                    if (this.channelStatus == ChannelStatus.CONNECTED) {
                        break;
                    }
                }
                if (this.channelStatus == ChannelStatus.CONNECTED) {
                    logger.info("【BtnTcpConnection】endpoint:{}, status = CONNECTED, return true", endpoint);
                    // Success refreshes the activity time, then notifyEvent fires onConnect for
                    // each registered callback.
                    updateLastActiveTime();
                    //可监听回调事件供业务方使用
                    this.notifyEvent(this.endpoint);
                    return true;
                }
                logger.warn("【BtnTcpConnection】endpoint:{}, status = DISCONNECTED, return false", this.endpoint);
                // Failure leaves the status DISCONNECTED, so the notification fires onDisConnect
                // and clears nodeRegisterStatus.
                this.channelStatus = ChannelStatus.DISCONNECTED;
                this.notifyEvent(this.endpoint);
                return false;
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Not taken under the lock. A missing or inactive channel sets DISCONNECTED here without
     * notifying callbacks and without clearing nodeRegisterStatus.
     */
    @Override
    public boolean channelIsActive() {
        if (this.channel != null && this.channel.isActive()) {
            return true;
        }
        this.channelStatus = ChannelStatus.DISCONNECTED;
        return false;
    }

    public boolean isNodeRegisterStatus() {
        return nodeRegisterStatus;
    }

    /**
     * Set from outside; inside this class only notifyEvent resets it, on a DISCONNECTED status.
     */
    public void setNodeRegisterStatus(boolean nodeRegisterStatus) {
        this.nodeRegisterStatus = nodeRegisterStatus;
    }

    public BtnNetSocketAddress getBtnNetSocketAddress() {
        return btnNetSocketAddress;
    }

    /**
     * Changes which address type the next connect() accepts.
     */
    public void setBtnNetSocketAddress(BtnNetSocketAddress btnNetSocketAddress) {
        this.btnNetSocketAddress = btnNetSocketAddress;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

}
