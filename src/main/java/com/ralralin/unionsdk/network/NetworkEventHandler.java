/*
 * Bridges channel events for one TCP connection to the rest of the SDK. Incoming messages go to
 * the processor, and an error marks the connection DISCONNECTED and notifies it once. The status
 * check runs both before and inside a lock on this handler, so concurrent errors produce a single
 * notification.
 */
package com.ralralin.unionsdk.network;

import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.network.netty.channel.ChannelStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEventHandler implements INetworkEventHandler {

    private final IProcessor processor;

    private final TcpConnection tcpConnection;

    private static final Logger logger = LoggerFactory.getLogger(NetworkEventHandler.class);

    public NetworkEventHandler(IProcessor processor, TcpConnection tcpConnection) {
        this.processor = processor;
        this.tcpConnection = tcpConnection;
    }

    @Override
    public void onMessage(Object msg, String remoteAddress) {
        // With no processor the message is dropped without a log entry.
        if(processor != null){
            processor.processMessage(msg, remoteAddress);
        }
    }

    /**
     * 一个通道的操作不允许多线程执行，因此此处需要保证原子性
     */
    @Override
    public void onError(String remoteAddress) {
        // Fast path without the lock: if the connection is already down or reconnecting, only a
        // warning is logged.
        if (tcpConnection.getChannelStatus() != ChannelStatus.DISCONNECTED
                && tcpConnection.getChannelStatus() != ChannelStatus.CONNECTING) {
            synchronized (this) {
                // Re-checked under the lock because another thread may have handled an error
                // between the first check and acquiring the monitor.
                if (tcpConnection.getChannelStatus() == ChannelStatus.DISCONNECTED
                        || tcpConnection.getChannelStatus() == ChannelStatus.CONNECTING) {
                    logger.warn("【NetworkEventHandler.onError()】 channel already disconnected,endpoint:{}", remoteAddress);
                    return;
                }
                // The status is set before notifyEvent, so any error that arrives during or after
                // the notification takes one of the early-return branches.
                tcpConnection.setChannelStatus(ChannelStatus.DISCONNECTED);
                tcpConnection.notifyEvent(remoteAddress);
            }
        } else {
            logger.warn("【NetworkEventHandler.onError()】 channel already disconnected,endpoint:{}", remoteAddress);
        }
    }

}
