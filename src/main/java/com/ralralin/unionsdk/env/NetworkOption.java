/*
 * Holds the tunable settings for the network layer as a mutable bean: server endpoints, thread
 * pool and queue sizes, timeouts, retry counts, heartbeat timing, maximum message body size and
 * node-group registration retries. Each field starts with a default and has a plain getter and
 * setter. The only logic is in the string form of the endpoint setter, which parses "host:port"
 * entries and appends them to the endpoint list. MessageProcessor reads the message processing
 * pool size and queue size when it builds its executor and when it caps its pending-context table.
 */
package com.ralralin.unionsdk.env;

import com.ralralin.unionsdk.exception.ChainException;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络层配置参数
 */
public class NetworkOption {

    /** 网络服务器连接点列表 */
    private List<InetSocketAddress> socketAddressList = new ArrayList<InetSocketAddress>();
    /** 网络请求发送及响应处理线程池大小 */
    private Integer networkThreadPoolSize = 4;
    /** 网络连接通信最大重试连接次数 */
    private Integer retryConnectTimes = 3;
    /**
     * Connect timeout, default 3000 ms (3 seconds); like the other Integer options it can be set
     * to null through its setter.
     */
    private Integer connectTimeoutMs = 3000;
    /** 发送消息超时时间 默认60秒 */
    private Integer waitChannelSendMsgResultTimeoutMs = 60000;
    /** 消息处理线程池 */
    private Integer messageProcessThreadPoolSize = 8;
    /** 消息队列最大长度 */
    private Integer messageProcessQueueSize = 10000;
    /** 网络请求发送线程池大小 */
    private Integer sendMessageThreadPoolSize = 1;
    /** 每个通道的请求队列大小 */
    private Integer sendMessageQueueSize = 10000;
    /** 网络心跳PING/PONG 心跳频率 */
    private Integer heartbeatIntervalMs = 5000;
    /** 心跳消息PING-PONG 最大重试次数 */
    private Integer retryHeartbeatTimes = 3;
    /** 网络请求发送的最大message大小, 默认10K */
    private Integer maxBodySize = 10 * 1024;

    /** 建链成功后，节点到节点组注册最大次数(含第一次) */
    private int nodeAndNodeGroupRegisterTimes = 3;
    /** 节点到节点组注册重试间隔 */
    private int reNodeAndNodeGroupRegisterInterval = 1000 * 10;

    public Integer getNetworkThreadPoolSize() {
        return networkThreadPoolSize;
    }

    /**
     * Sizes here are not range-checked; zero, negative or null values pass straight through to
     * whatever reads them.
     */
    public void setNetworkThreadPoolSize(Integer networkThreadPoolSize) {
        this.networkThreadPoolSize = networkThreadPoolSize;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this configuration
     * directly.
     */
    public List<InetSocketAddress> getSocketAddressList() {
        return socketAddressList;
    }

    /**
     * Replaces the list object itself; a later call to the varargs overload adds to whatever list
     * was passed here, so that list has to accept add.
     */
    public void setSocketAddressList(List<InetSocketAddress> socketAddressList) {
        this.socketAddressList = socketAddressList;
    }

    /**
     * Appends to the current list rather than replacing it, so calling it twice keeps both sets of
     * endpoints; a null array is rejected with a ChainException carrying SYSTEM_ERROR.
     */
    public void setSocketAddressList(String... ipAndPorts) {
        if (ipAndPorts == null){
            throw new ChainException(ChainErrorCode.SYSTEM_ERROR.getErrorCode(), "ip and port not null");
        }
        for (String ipAndPort : ipAndPorts) {
            String[] ipAndPortArr = ipAndPort.split(":");
            if(ipAndPortArr == null || ipAndPortArr.length != 2){
                throw new ChainException( ChainErrorCode.SYSTEM_ERROR.getErrorCode(), "The IP and port formats are incorrect");
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric port, and
            // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535 and
            // tries to resolve the host name here.
            InetSocketAddress socketAddress = new InetSocketAddress(ipAndPortArr[0], Integer.valueOf(ipAndPortArr[1]));
            // Entries parsed before a failing entry stay in the list, since each one is added as
            // soon as it parses.
            socketAddressList.add(socketAddress);
        }
    }

    public Integer getRetryConnectTimes() {
        return retryConnectTimes;
    }

    public void setRetryConnectTimes(Integer retryConnectTimes) {
        this.retryConnectTimes = retryConnectTimes;
    }

    public Integer getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(Integer connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public Integer getMessageProcessThreadPoolSize() {
        return messageProcessThreadPoolSize;
    }

    public void setMessageProcessThreadPoolSize(Integer messageProcessThreadPoolSize) {
        this.messageProcessThreadPoolSize = messageProcessThreadPoolSize;
    }

    public Integer getMessageProcessQueueSize() {
        return messageProcessQueueSize;
    }

    public void setMessageProcessQueueSize(Integer messageProcessQueueSize) {
        this.messageProcessQueueSize = messageProcessQueueSize;
    }

    public Integer getSendMessageThreadPoolSize() {
        return sendMessageThreadPoolSize;
    }

    public void setSendMessageThreadPoolSize(Integer sendMessageThreadPoolSize) {
        this.sendMessageThreadPoolSize = sendMessageThreadPoolSize;
    }

    public Integer getSendMessageQueueSize() {
        return sendMessageQueueSize;
    }

    public void setSendMessageQueueSize(Integer sendMessageQueueSize) {
        this.sendMessageQueueSize = sendMessageQueueSize;
    }

    public Integer getHeartbeatIntervalMs() {
        return heartbeatIntervalMs;
    }

    public void setHeartbeatIntervalMs(Integer heartbeatIntervalMs) {
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    public Integer getRetryHeartbeatTimes() {
        return retryHeartbeatTimes;
    }

    public void setRetryHeartbeatTimes(Integer retryHeartbeatTimes) {
        this.retryHeartbeatTimes = retryHeartbeatTimes;
    }

    public Integer getMaxBodySize() {
        return maxBodySize;
    }

    public void setMaxBodySize(Integer maxBodySize) {
        this.maxBodySize = maxBodySize;
    }

    public int getNodeAndNodeGroupRegisterTimes() {
        return nodeAndNodeGroupRegisterTimes;
    }

    public void setNodeAndNodeGroupRegisterTimes(int nodeAndNodeGroupRegisterTimes) {
        this.nodeAndNodeGroupRegisterTimes = nodeAndNodeGroupRegisterTimes;
    }

    /**
     * Defaults to 1000 * 10 = 10000.
     */
    public int getReNodeAndNodeGroupRegisterInterval() {
        return reNodeAndNodeGroupRegisterInterval;
    }

    public void setReNodeAndNodeGroupRegisterInterval(int reNodeAndNodeGroupRegisterInterval) {
        this.reNodeAndNodeGroupRegisterInterval = reNodeAndNodeGroupRegisterInterval;
    }

    public Integer getWaitChannelSendMsgResultTimeoutMs() {
        return waitChannelSendMsgResultTimeoutMs;
    }

    public void setWaitChannelSendMsgResultTimeoutMs(Integer waitChannelSendMsgResultTimeoutMs) {
        this.waitChannelSendMsgResultTimeoutMs = waitChannelSendMsgResultTimeoutMs;
    }
}
