/*
 * Abstract base for a Netty TCP client connection that turns asynchronous channel writes into
 * blocking, prioritised sends. init() must run first: it builds the event loop group and the
 * bootstrap that subclasses use to open the channel. sendRequestInternal() queues each send on a
 * priority thread pool. The queued task reconnects through connect() when channelIsActive()
 * reports false, writes the bytes, and waits a bounded time for the write result, while the caller
 * blocks on the task's future. The channel and its status are volatile because sender threads,
 * Netty threads and callers read and write them.
 */
package com.ralralin.unionsdk.network.connection;

import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.event.IConnectionCallback;
import com.ralralin.unionsdk.network.IConnection;
import com.ralralin.unionsdk.network.INetworkEventHandler;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.network.NetworkEventHandler;
import com.ralralin.unionsdk.network.netty.channel.ChannelStatus;
import com.ralralin.unionsdk.utils.ExecutorUtils;
import com.ralralin.unionsdk.utils.PriorityThreadPoolExecutor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TcpConnection implements IConnection {
    protected Bootstrap bootstrap;

    /**
     * Starts DISCONNECTED and is set back to DISCONNECTED by disConnect(); other states are set
     * through setChannelStatus().
     */
    protected volatile ChannelStatus channelStatus = ChannelStatus.DISCONNECTED;
    protected volatile Channel channel;
    protected final NetworkOption networkOption;
    protected final ISslOption sslOption;

    private static final Logger logger = LoggerFactory.getLogger(TcpConnection.class);

    protected final Lock reentrantLock = new ReentrantLock();

    protected MessageProcessor messageProcessor;

    private static final String SENDER_WORKER = "TcpConn-SendMsgThreadPool";

    private final PriorityThreadPoolExecutor priorityThreadPoolExecutor;


    protected final INetworkEventHandler networkEventHandler;

    protected int connectIndex = 0;


    public int getConnectIndex() {
        return connectIndex;
    }

    public void setConnectIndex(int connectIndex) {
        this.connectIndex = connectIndex;
    }

    protected final List<IConnectionCallback> connectionCallbackList;

    /**
     * Written only under reentrantLock in updateLastActiveTime(); holds epoch milliseconds, or 0
     * before the first update.
     */
    protected Long lastActiveTime = 0L;

    /**
     * Supplies the priority of each non-heartbeat send: 1, 2, 3 and so on in submit order.
     * Heartbeats use 0 and take no number, so a heartbeat never shares a value with a regular
     * message.
     */
    private final AtomicLong priorityCount = new AtomicLong(1L);

    private EventLoopGroup eventLoopGroup;

    public TcpConnection(final NetworkOption networkOption, final ISslOption sslOption, final MessageProcessor messageProcessor) {

        this.networkOption = networkOption;
        this.sslOption = sslOption;
        this.messageProcessor = messageProcessor;
        // Pool size and queue capacity come from networkOption, so the number of sends that can
        // wait at once is bounded by configuration.
        this.priorityThreadPoolExecutor = ExecutorUtils.getPriorityThreadPoolExecutor(networkOption.getSendMessageThreadPoolSize(),
                SENDER_WORKER, networkOption.getSendMessageQueueSize());
        // The handler receives this connection, so events it handles can reach back to this
        // object.
        this.networkEventHandler = new NetworkEventHandler(messageProcessor, this);
        this.connectionCallbackList = new ArrayList<>();
    }

    @Override
    public boolean init() {
        // The second DefaultThreadFactory argument makes the Netty I/O threads daemons, so they
        // alone do not keep the JVM alive.
        this.eventLoopGroup = new NioEventLoopGroup(networkOption.getNetworkThreadPoolSize(), new DefaultThreadFactory("NettyWorkThreadPool", true));
        this.bootstrap = new Bootstrap();
        // Only the group and NIO socket channel type are set here; no remote address or handler is
        // configured, so a bootstrap.connect() needs both supplied elsewhere.
        this.bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class);
        return true;
    }

    @Override
    public boolean disConnect() {
        try {
            // The status is set before closing, so readers see DISCONNECTED even if the close is
            // interrupted or the channel is null.
            channelStatus = ChannelStatus.DISCONNECTED;
            if (null != channel) {
                // sync() blocks the caller until Netty finishes closing the channel.
                channel.close().sync();
            }
        } catch (InterruptedException e) {
            logger.error("【TcpConnection】disConnect fail,", e);
            // The close may not have completed, so the interrupt is kept and false returned.
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }


    /**
     * Once the pool is shut down, later calls to sendRequestInternal() fail at the isShutdown()
     * check and return false; the Netty event loop group is not touched here.
     */
    public boolean shutDown() {
        this.messageProcessor.shutDown();
        this.priorityThreadPoolExecutor.shutdown();
        return true;
    }

    public abstract boolean channelIsActive();

    public Channel getChannel() {
        return channel;
    }

    protected String endpoint;



    /**
     * Blocks the caller until the queued task finishes and returns its result. False covers a
     * shut-down pool, a failed reconnect, an inactive channel, a failed or timed-out write, an
     * interrupt and any exception thrown inside the task. heartBeat only changes the task's
     * priority.
     */
    protected boolean sendRequestInternal(final byte[] msg, final boolean heartBeat) {

        if (priorityThreadPoolExecutor == null || priorityThreadPoolExecutor.isShutdown()) {
            logger.error("【TcpConnection】endpoint:{}, senderWorker is null or shutdown", this.endpoint);
            return false;
        }

        Future<Boolean> booleanFuture = priorityThreadPoolExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean connect;
                if (!channelIsActive()) {
                    logger.warn("【TcpConnection】endpoint:{}, The last step in sending a message：channel disconnect，Reconnect", endpoint);

                    // connect() runs on the sender thread, so a slow reconnect also delays every
                    // send queued behind it on that thread.
                    connect = connect();
                    if (!connect) {
                        logger.error("【TcpConnection】endpoint:{}, channel is not active, do not continue sending messages", endpoint);
                        return false;
                    }
                }
                Channel channel = getChannel();
                // Checked again after a reconnect because getChannel() may return null or a
                // channel that has already closed.
                if (null != channel && channel.isActive()) {
                    // Captured before the write so the listener can still log the peer even if the
                    // channel closes meanwhile.
                    final SocketAddress socketAddress = channel.remoteAddress();
                    logger.info("【TcpConnection】ip:port is {}, channel Start sending message...", endpoint);
                    logger.trace("【TcpConnection】endpoint:{}, Messages sent msg : {}", endpoint, Hex.toHexString(msg));
                    ChannelFuture future = channel.writeAndFlush(msg);
                    // The latch and flag turn Netty's asynchronous write future into a synchronous
                    // result: the listener stores success and then releases the waiting sender
                    // thread.
                    final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    future.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) throws Exception {
                            if (channelFuture.isSuccess()) {
                                logger.info("【TcpConnection】sender ip:port is {}，send message success", null == socketAddress ? "null" : socketAddress.toString());
                                atomicBoolean.set(true);
                                countDownLatch.countDown();
                            } else {
                                logger.error("sendMsgStatus=false | toBtn=true | destEndpoint={} | [TcpConnection]send message failed，cause：tcp error", null == socketAddress ? "null" : socketAddress.toString());
                                countDownLatch.countDown();
                            }
                        }
                    });

                    // Example: with a timeout of 3000 ms, a write that completes after 3500 ms is
                    // reported as false, and its later success is only logged.
                    boolean await = countDownLatch.await(networkOption.getWaitChannelSendMsgResultTimeoutMs(),TimeUnit.MILLISECONDS);
                    if(!await){
                        logger.error("【TcpConnection】endpoint:{}, Timeout waiting for response sending result，Consider sending failed",endpoint);
                        return false;
                    } else {
                        return atomicBoolean.get();
                    }
                } else {
                    logger.warn("【TcpConnection】endpoint:{}, The last step in sending a message：channel Closed，Unable to send message",endpoint);
                    return false;
                }
            }
        },heartBeat?0:priorityCount.getAndIncrement());
        // An interrupt here is logged and turned into false, and the thread's interrupt flag is
        // restored.
        try {
            // get() has no timeout, so the caller also waits for any time the task spends queued
            // behind other sends.
            return booleanFuture.get();
        } catch (InterruptedException e) {
            logger.error("【TcpConnection】endpoint:{}, channel Exception in sending message：",endpoint,e);
            Thread.currentThread().interrupt();

            return false;
        } catch (ExecutionException e) {
            logger.error("【TcpConnection】endpoint:{}, channel Exception in sending message：",endpoint,e);
            return false;
        }
    }


    public ChannelStatus getChannelStatus() {
        return channelStatus;
    }

    public void setChannelStatus(ChannelStatus channelStatus) {
        this.channelStatus = channelStatus;
    }

    public abstract void notifyEvent(String endpoint);

    public void addConnectionCallbackList(final IConnectionCallback connectionCallback) {
        this.connectionCallbackList.add(connectionCallback);
    }

    public Long getLastActiveTime() {
        return lastActiveTime;
    }

    public void updateLastActiveTime() {
        try {
            reentrantLock.lock();
            this.lastActiveTime = System.currentTimeMillis();
        } finally {
            reentrantLock.unlock();
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
