/*
 * Each run builds a PING from the hex-decoded node id and the node prefix URL, then sends it
 * asynchronously on the task's single connection. Replies arrive later in a callback on another
 * thread. The callback and later runs share the missed-pong counter, which counts failed replies
 * in a row.
 */
package com.ralralin.unionsdk.btn.api.task;

import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.task.AbstractTask;
import com.ralralin.unionsdk.task.TaskType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.encoders.Hex;

/**
 * Sends a PING with the node id and node prefix URL to one connection every heartbeat interval. A
 * PONG refreshes the connection's last active time; after retryHeartbeatTimes missed pongs in a
 * row the connection is closed, so that the next send connects it again.
 */
public class BtnHeartBeatTask extends AbstractTask {

    private final BtnClientNetwork btnClientNetwork;

    private final int retryHeartbeatTimes;

    private final TcpConnection tcpConnection;

    private final String nodeId;

    private final String nodePreUrl;

    /**
     * This counter is shared between runs and reply callbacks on different threads, which is why
     * it is atomic.
     */
    private final AtomicInteger missedPongs = new AtomicInteger();

    public BtnHeartBeatTask(BtnClientNetwork btnClientNetwork, Integer heartbeatIntervalMs, Integer retryHeartbeatTimes,
        TcpConnection tcpConnection, String nodeId, String nodePreUrl) {
        // As an ALWAYS task, it is scheduled again by TimerTaskManager after every run.
        super(heartbeatIntervalMs, TaskType.ALWAYS);
        this.btnClientNetwork = btnClientNetwork;
        this.retryHeartbeatTimes = retryHeartbeatTimes;
        this.tcpConnection = tcpConnection;
        this.nodeId = nodeId;
        this.nodePreUrl = nodePreUrl;
    }

    @Override
    public void run() {
        // The endpoint is read once, so that the callback logs and refreshes the same endpoint the
        // ping was sent to.
        final String endpoint = tcpConnection.getEndpoint();
        // Hex.decode throws when the node id is not valid hex. A null prefix URL is sent as an
        // empty string, because generated protobuf setters reject null.
        PingEntity.Ping ping = PingEntity.Ping.newBuilder()
            .setNid(ByteString.copyFrom(Hex.decode(nodeId)))
            .setNodePreUrl(nodePreUrl == null ? "" : nodePreUrl)
            .build();
        IAsyncCallBack callBack = new IAsyncCallBack() {
            @Override
            public void onResponse(ChainErrorCode errorCode, Response response) {
                if (errorCode.isSuccess()) {
                    missedPongs.set(0);
                    try {
                        btnClientNetwork.updateLastActiveEndpointMaps(endpoint);
                    } catch (InvalidProtocolBufferException e) {
                        logger.error("【BtnHeartBeatTask】endpoint:{}, update last active time failed", endpoint, e);
                    }
                    return;
                }
                // For example, with retryHeartbeatTimes 3, the first two misses only log. The
                // third miss reaches 3, which resets the count and disconnects.
                int missed = missedPongs.incrementAndGet();
                logger.warn("【BtnHeartBeatTask】endpoint:{}, pong missed {} time(s), errorCode:{}", endpoint, missed,
                    errorCode.getErrorCode());
                if (missed >= retryHeartbeatTimes) {
                    // The count is reset before disconnecting, so the reconnected connection
                    // starts again from zero misses.
                    missedPongs.set(0);
                    logger.error("【BtnHeartBeatTask】endpoint:{}, {} pongs missed, close the connection", endpoint, missed);
                    tcpConnection.disConnect();
                }
            }
        };
        Response response = btnClientNetwork.sendAsyncRequest(new ProtobufRequest(TnCmdIdEnums.PINGMESSAGE, ping),
            callBack, endpoint, true, false);
        // A ping that could not be sent is only logged at this point.
        if (!response.getErrorCode().isSuccess()) {
            logger.warn("【BtnHeartBeatTask】endpoint:{}, ping not sent, errorCode:{}", endpoint,
                response.getErrorCode().getErrorCode());
        }
    }
}
