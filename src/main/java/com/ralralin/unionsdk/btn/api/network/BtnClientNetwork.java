/*
 * Runs the client side of the BTN link. startup builds a timer manager, a message processor and a
 * connection pool, in that order. It then registers the node on every active connection and, when
 * a group prefix is set, registers the node group, reads the interval from getConfig and schedules
 * a repeating group task. Each connection then gets a heartbeat task and a set of callbacks. On
 * reconnect, a pool thread registers again and schedules a retry task if that fails. Every send
 * picks a connection by endpoint or from the pool, checks the shared registration flags, encodes
 * the request and hands it to that connection, so startup must finish before any send.
 */
package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.BtnClient;
import com.ralralin.unionsdk.btn.api.codec.ProtobufCodec;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.ErrorCodeEnums;
import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.BtnNetSocketAddress;
import com.ralralin.unionsdk.btn.api.env.BtnNetworkOption;
import com.ralralin.unionsdk.btn.api.env.DownloadFileOption;
import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.event.BtnEventHandler;
import com.ralralin.unionsdk.btn.api.response.Result;
import com.ralralin.unionsdk.btn.api.task.BtnHeartBeatTask;
import com.ralralin.unionsdk.btn.api.task.BtnNodeGroupRegisterTask;
import com.ralralin.unionsdk.btn.api.task.BtnReRegisterNodeAndNodeGroupTask;
import com.ralralin.unionsdk.btn.api.utils.BtnCommUtil;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegRespEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnCommon;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.env.RequestOption;
import com.ralralin.unionsdk.event.EventInfo;
import com.ralralin.unionsdk.event.EventManager;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IConnectionCallback;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.network.ConnectionEventMessage;
import com.ralralin.unionsdk.network.MessageProcessor;
import com.ralralin.unionsdk.network.connection.INetwork;
import com.ralralin.unionsdk.network.connection.TcpConnection;
import com.ralralin.unionsdk.task.TaskType;
import com.ralralin.unionsdk.task.TimerTaskManager;
import com.ralralin.unionsdk.utils.ExecutorUtils;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance owns its event manager, connection pool, timer tasks and thread pool, and the
 * registration state shared by all its connections.
 */
public class BtnClientNetwork implements INetwork<ProtobufRequest> {

    /**
     * log
     */
    private static final Logger logger = LoggerFactory.getLogger(BtnClientNetwork.class);

    /**
     * @Fields networkOption : network option
     */
    private BtnNetworkOption networkOption;

    /**
     * @Fields eventManager : eventManager
     */
    private final EventManager eventManager = new EventManager();

    /**
     * @Fields timerTaskManager : timerTaskManager
     */
    private TimerTaskManager timerTaskManager;

    /**
     * @Fields btnConnectionPoolManager : Btn connectionManager
     */
    private final BtnConnectionPoolManager btnConnectionPoolManager = new BtnConnectionPoolManager();

    /**
     * @Fields btnEventHandler : client business processing
     */
    private BtnEventHandler btnEventHandler;

    /**
     * @Fields listeningExecutorService : 线程池
     */
    private ListeningExecutorService listeningExecutorService;

    /**
     * @Fields groupUpdateIntervalMs : 默认定时任务注册节点组的时间间隔（毫秒），后续通过getConfig接口修改
     */
    private int groupUpdateIntervalMs = 3000;

    /**
     * @Fields btnNodeGroupRegisterTaskId : 定时任务注册节点组id
     */
    private Long btnNodeGroupRegisterTaskId;

    /**
     * @Fields reBtnNodeGroupRegisterTaskId : 如果注册节点/节点组失败,重新注册节点/节点组定时任务id
     */
    private Long reBtnNodeGroupRegisterTaskId = 0L;

    /**
     * @Fields nodeRegisterConfig : 节点注册参数
     */
    private NodeRegisterConfig nodeRegisterConfig;

    /**
     * @Fields nodeGroupRegisterConfig : 节点组注册参数
     */
    private NodeGroupRegisterConfig nodeGroupRegisterConfig = null;

    /**
     * @Fields btnClientNetwork : 当前对象的引用，供定时任务使用
     */
    private final BtnClientNetwork btnClientNetwork = this;

    /**
     * @Fields nodeGroupIsNecessaryRegisterStatus : 节点是否需要注册节点组
     */
    private boolean nodeGroupIsNecessaryRegisterStatus = false;

    /**
     * @Fields nodeGroupIsAreadyRegister : 节点组是否已经注册过
     */
    private boolean nodeGroupIsAreadyRegister = false;

    /**
     * Source of the recovery, heartbeat and async timeouts used by the send paths.
     */
    private RequestOption requestOption;

    /**
     * Maps "host:port" to the address role. onConnect looks up its endpoint here to log the role,
     * so the key format must match the endpoint strings in connection events.
     */
    private Map<String, NetSocketAddressTypeEnum> netSocketAddressTypeEnumHashMap = new ConcurrentHashMap<>();

    /**
     * Each step runs only if the previous one succeeded, and the first failure returns false. Once
     * the pool is up, later failures call shutDown, which also stops the pool, the timer and the
     * executor.
     */
    public boolean startup(NetworkOption networkOption, RequestOption requestOption, ISslOption iSslOption,
        NodeRegisterConfig nodeRegisterConfig, NodeGroupRegisterConfig nodeGroupRegisterConfig, BtnClient btnClient, DownloadFileOption downloadFileOption) {
        this.btnEventHandler = new BtnEventHandler(this.eventManager, btnClient, this, downloadFileOption);
        this.nodeRegisterConfig = nodeRegisterConfig;
        this.nodeGroupRegisterConfig = nodeGroupRegisterConfig;
        // The prefix is trimmed before the test, so "  " counts as no prefix. A null config or a
        // null prefix also turns off all group registration.
        this.nodeGroupIsNecessaryRegisterStatus =
            nodeGroupRegisterConfig != null && nodeGroupRegisterConfig.getNodePreUrl() != null
                && !"".equals(nodeGroupRegisterConfig.getNodePreUrl().trim());
        this.requestOption = requestOption;

        // Both argument checks run before anything starts, so these early returns leave nothing to
        // stop.
        if (iSslOption == null) {
            logger.error("【BtnClientNetwork】iSslOption not null");
            return false;
        }

        // init network option
        if (networkOption == null) {
            logger.error("【BtnClientNetwork】networkOption not null");
            return false;
        }
        // A NetworkOption that is not a BtnNetworkOption fails here with a ClassCastException.
        this.networkOption = (BtnNetworkOption)networkOption;

        // init timerTaskManager
        this.timerTaskManager = new TimerTaskManager();
        // The timer must run before the processor and pool are built, because both receive it.
        this.timerTaskManager.startTimerTask();

        // init messageProcessor
        MessageProcessor messageProcessor = new BtnMessageProcessor(networkOption, this.timerTaskManager);
        // If the processor fails to start, only the timer has been started so far, and only the
        // timer is stopped.
        boolean startup = messageProcessor.start();
        if (!startup) {
            this.timerTaskManager.shutdown();
            return false;
        }
        // start connectionPoolManager
        startup = this.btnConnectionPoolManager.startup(networkOption, iSslOption, messageProcessor, timerTaskManager,
                nodeRegisterConfig.getNodeId());
        if (!startup) {
            // The processor and the timer are already running, so both are stopped again.
            messageProcessor.shutDown();
            this.timerTaskManager.shutdown();
            return false;
        }
        // init ListeningExecutorService
        this.listeningExecutorService = ExecutorUtils.getListeningExecutorService(
            networkOption.getSendMessageThreadPoolSize(),
            "ClientNetwork_again_sender_node_nodeGroup_register_ThreadPool",
            networkOption.getSendMessageQueueSize());

        // The processor gets the pool only after the pool has started, so it can route replies to
        // its connections.
        messageProcessor.setConnectionPoolManager(this.btnConnectionPoolManager);

        // 节点注册
        boolean regResult = noderegAll(null);
        if (!regResult) {
            shutDown();
            return false;
        }
        /**
         * 需要注册节点组
         */
        if (this.nodeGroupIsNecessaryRegisterStatus) {
            // The request goes over any connection whose node is registered, with twice the
            // recovery time as timeout. A failure here also undoes startup, unlike a failure on
            // reconnect.
            regResult = nodeGroupReg(null);
            if (!regResult) {
                logger.error("【BtnClientNetwork】节点组注册失败");
                shutDown();
                return false;
            }
            // getConfig may replace groupUpdateIntervalMs with the server value. It runs before
            // the periodic task is built, so the task uses that interval. Its result is not
            // checked, and on failure the default is kept.
            getConfig(null);
            // The task repeats (ALWAYS) every groupUpdateIntervalMs. The id is kept so a later
            // interval change can swap this task out.
            BtnNodeGroupRegisterTask btnNodeGroupRegisterTask =
                new BtnNodeGroupRegisterTask(groupUpdateIntervalMs, TaskType.ALWAYS, this, nodeGroupRegisterConfig,
                    nodeRegisterConfig);
            btnNodeGroupRegisterTaskId = this.timerTaskManager.registerTask(btnNodeGroupRegisterTask);
        }

        // This map is filled before any connect callback is registered below, because those
        // callbacks read it.
        for (BtnNetSocketAddress btnNetSocketAddress : ((BtnNetworkOption)networkOption).getBtnSocketAddressList()) {
            netSocketAddressTypeEnumHashMap.put(
                btnNetSocketAddress.getNetSocketAddress().getHostName() + ":"
                    + btnNetSocketAddress.getNetSocketAddress().getPort(),
                btnNetSocketAddress.getNetSocketAddressTypeEnum());
        }
        // 增加心跳定时任务，定期要发送的心跳信息为連接的本地节点id
        for (TcpConnection tcpConnection : this.btnConnectionPoolManager.getTcpConnectionList()) {
            // One heartbeat task per pooled connection, all sharing the node id. The group prefix
            // is null when no group config was given.
            BtnHeartBeatTask btnHeartBeatTask =
                new BtnHeartBeatTask(this, networkOption.getHeartbeatIntervalMs(), networkOption.getRetryHeartbeatTimes(),
                    tcpConnection, nodeRegisterConfig.getNodeId(),
                        nodeGroupRegisterConfig == null ? null : nodeGroupRegisterConfig.getNodePreUrl());
            this.timerTaskManager.registerTask(btnHeartBeatTask);

            // register events
            boolean registerEvents = registerEvents(((BtnTcpConnection)tcpConnection).getBtnNetSocketAddress().getNetSocketAddress().getHostName() + ":"
                + ((BtnTcpConnection)tcpConnection).getBtnNetSocketAddress().getNetSocketAddress().getPort());
            if (!registerEvents) {
                logger.error("【BtnClientNetwork】注册时间监听失败");
                shutDown();
                return false;
            }
        }
        // Reached only when every connection got its heartbeat and its callbacks.
        return true;
    }

    /**
     * 修改节点注册组的时间，以毫秒为单位
     * @param groupUpdateIntervalSec 定时注册时间间隔（单位秒）
     */
    public synchronized void updateNodeRegisterTask(int groupUpdateIntervalSec) {
        // Seconds are turned into milliseconds before comparing, so passing 3 while the interval
        // is 3000 does nothing. The task is rebuilt only on a real change, for example 5 gives
        // 5000 and a new task.
        if (this.groupUpdateIntervalMs == groupUpdateIntervalSec * 1000) {
            return;
        }
        // The field changes first, because the replacement task reads it. The call below takes the
        // same lock again, which Java allows for the same thread.
        this.groupUpdateIntervalMs = groupUpdateIntervalSec * 1000;
        replaceNodeGroupRegisterTask();
    }

    /**
     * Replaces the periodic group task with one at the current interval.
     */
    private synchronized void replaceNodeGroupRegisterTask() {
        // Built from the current configs and interval, with the outer reference that timer tasks
        // call back into.
        BtnNodeGroupRegisterTask btnNodeGroupRegisterTask =
            new BtnNodeGroupRegisterTask(groupUpdateIntervalMs, TaskType.ALWAYS, btnClientNetwork,
                nodeGroupRegisterConfig,
                nodeRegisterConfig);
        // The old task is unregistered before the new one is added, so only one periodic group
        // task runs at a time. Every swap of the id holds this object's lock.
        this.timerTaskManager.unRegisterTask(btnNodeGroupRegisterTaskId);
        btnNodeGroupRegisterTaskId = this.timerTaskManager.registerTask(btnNodeGroupRegisterTask);
    }

    /**
     * 获取定义的信息
     *
     *         -1： 获取或解析config失败
     *         0： 不需要更新节点组定时任务的注册间隔时间
     *         1: 需要更新节点组定时任务的注册间隔时间
     * @return 是否需要获取到config接口修改时间
     */
    private int getConfig(String endpoint) {
        GetConfigEntity.GetConfig getConfig = GetConfigEntity.GetConfig.newBuilder().build();

        ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.GETCONFIG, getConfig);

        Response response;
        // A null or blank endpoint lets the pool pick any node-registered connection. Otherwise
        // the named endpoint is used. Group registration is not required either way.
        if (endpoint == null || "".equals(endpoint.trim())) {
            response = sendSyncRequest(protobufRequest, true, false, this.requestOption.getBtnServerRecoveryTime());
        } else {
            response =
                sendSyncRequest(protobufRequest, endpoint, true, false,
                    this.requestOption.getBtnServerRecoveryTime());
        }

        // A failed send returns -1 without logging here, so the caller logs it.
        if (response.getErrorCode().isSuccess()) {
            BtnResponse btnResponse = (BtnResponse)response;
            TnMessage tnMessage = btnResponse.getTnMessage();
            if (null == tnMessage) {
                logger.error("【BtnClientNetwork】endpoint:{}, 获取config接口报错啦...返回的 tnMessage 为 空", endpoint);
                return -1;
            }
            byte[] tnBody = tnMessage.getTnBody();
            try {
                GetConfigRespEntity.GetConfigResp getConfigResp =
                    GetConfigRespEntity.GetConfigResp.parseFrom(tnBody);

                // For example, a server value of 3 while the interval is 3000 gives 0. A server
                // value of 10 makes the interval 10000 and gives 1.
                if (this.groupUpdateIntervalMs == getConfigResp.getGroupUpdateIntervalSec() * 1000) {
                    return 0;
                }

                this.groupUpdateIntervalMs = getConfigResp.getGroupUpdateIntervalSec() * 1000;
                logger.info(
                    "【BtnClientNetwork】endpoint:{}, 获取config接口成功，获取的时间是：{} 秒, 则发送当时任务的间隔时间是：{} 毫秒", endpoint,
                    getConfigResp.getGroupUpdateIntervalSec(), this.groupUpdateIntervalMs);
                return 1;
            } catch (InvalidProtocolBufferException e) {
                logger.error("【BtnClientNetwork】endpoint:{}, 获取config接口报错啦...解析tnBody时解析失败:{}", endpoint,
                    e.getMessage());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Scans the configured addresses, not live connections. A null argument takes the first
     * address, and a named one takes the first match. Master maps to the master route, and
     * anything else, no match or an empty list maps to slave.
     */
    public NodeRegEntity.TnRouteType getTnRoutType(String endpointArg) {
        List<BtnNetSocketAddress> socketAddressList = this.networkOption.getBtnSocketAddressList();
        for (int i = 0; i < socketAddressList.size(); i++) {
            BtnNetSocketAddress socketAddress = socketAddressList.get(i);
            String endpoint =
                    socketAddress.getNetSocketAddress().getHostName() + ":" + socketAddress.getNetSocketAddress().getPort();
            // With a non-null argument, only the address whose "host:port" equals it is
            // considered.
            if (endpointArg != null && !endpointArg.equals(endpoint)) {
                continue;
            }
            // 根据地址类型确定节点所需要的路由类型
            if (socketAddress.getNetSocketAddressTypeEnum().getValue() == NetSocketAddressTypeEnum.MASTER.getValue()) {
                return NodeRegEntity.TnRouteType.ROUTE_TYPE_MASTER;
            } else {
                return NodeRegEntity.TnRouteType.ROUTE_TYPE_SLAVE;
            }
        }
        return NodeRegEntity.TnRouteType.ROUTE_TYPE_SLAVE;
    }

    /**
     * Sends NODEREG over each active connection, optionally only to one endpoint, and marks each
     * one that succeeds as registered. A transport failure is logged and skipped. A null reply
     * body, a non-zero return code, a parse error or a missing connection returns false at once,
     * even if earlier connections succeeded. It returns true only if at least one reply came back.
     */
    public boolean noderegAll(String endpointArg) {
        int successCount = 0;
        List<TcpConnection> tcpConnectionList = this.btnConnectionPoolManager.getTcpConnectionList();
        for (int i = 0; i < tcpConnectionList.size(); i++) {
            BtnTcpConnection btnTcpConnection = (BtnTcpConnection)tcpConnectionList.get(i);
            // Inactive channels are skipped before a track id is taken.
            if (!btnTcpConnection.channelIsActive()) {
                continue;
            }
            // The id is taken before the endpoint filter, so connections that are filtered out
            // still use up an id.
            Integer nodeRegTrackId = TnCommon.getHostIncrementInt();
            BtnNetSocketAddress btnNetSocketAddress = btnTcpConnection.getBtnNetSocketAddress();
            // 判断是否过滤连接
            String endpoint = btnTcpConnection.getEndpoint();
            // A null argument registers on all connections. A given endpoint limits the loop to
            // the connection with that exact endpoint.
            if (endpointArg != null && !endpointArg.equals(endpoint)) {
                continue;
            }
            NodeRegEntity.TnRouteType routeTypeMaster;
            // 根据地址类型确定节点所需要的路由类型
            if (btnNetSocketAddress.getNetSocketAddressTypeEnum().getValue() == NetSocketAddressTypeEnum.MASTER.getValue()) {
                routeTypeMaster = NodeRegEntity.TnRouteType.ROUTE_TYPE_MASTER;
            } else {
                routeTypeMaster = NodeRegEntity.TnRouteType.ROUTE_TYPE_SLAVE;
            }
            // The node id must be a hex string. Its decoded bytes become the nid, and each request
            // gets a fresh sequence number.
            NodeRegEntity.NodeReg nodeReg = NodeRegEntity.NodeReg.newBuilder()
                .setRouteType(routeTypeMaster)
                .setSeq(BtnCommUtil.getSeq())
                .setNid(ByteString.copyFrom(Hex.decode(this.nodeRegisterConfig.getNodeId()))).setAppNodeType(
                    nodeRegisterConfig.getAppNodeType())
                .build();
            try {
                logger.info("【BtnClientNetwork】开始进行节点注册，注册的ip = {}, 节点id = {}", endpoint, this.nodeRegisterConfig.getNodeId());

                ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.NODEREG, nodeReg);
                protobufRequest.setTrackId(nodeRegTrackId);

                // Node registration is not required here, because this request is what sets it.
                // The exact endpoint is used so the flag lands on the right connection.
                Response response =
                    sendSyncRequest(protobufRequest, endpoint, false, false,
                        this.requestOption.getBtnServerRecoveryTime());
                if (response.getErrorCode().isSuccess()) {
                    // The count goes up when the transport succeeds, before the return code is
                    // checked.
                    successCount = successCount + 1;
                    BtnResponse btnResponse = (BtnResponse)response;
                    TnMessage tnMessage = btnResponse.getTnMessage();
                    if (null == tnMessage) {
                        return false;
                    }
                    byte[] tnBody = tnMessage.getTnBody();
                    NodeRegRespEntity.NodeRegResp nodeRegResp = NodeRegRespEntity.NodeRegResp.parseFrom(tnBody);

                    // 返回码非0则注册失败
                    if (nodeRegResp.getRetCode() != 0) {
                        logger.error("【BtnClientNetwork】ip = {} 注册节点失败, 节点id = {}, 失败原因：errorCode = {}, errorDesc = {}", endpoint, this.nodeRegisterConfig.getNodeId(),
                            nodeRegResp.getRetCode(), nodeRegResp.getRetMsg());
                        return false;
                    }

                    logger.info("【BtnClientNetwork】节点注册到 ip = {} 成功，节点id = {}, 成功Code = {}, desc = {}", endpoint, this.nodeRegisterConfig.getNodeId(),
                        nodeRegResp.getRetCode(), nodeRegResp.getRetMsg());
                    // The connection is fetched again by endpoint to set its flag, and only
                    // connections set here count as registered for later sends.
                    Result<BtnTcpConnection> btnTcpConnectionResult = getConnection(endpoint, false, false);
                    if (btnTcpConnectionResult.getErrorCode().isSuccess()) {
                        btnTcpConnectionResult.getData().setNodeRegisterStatus(true);
                    } else {
                        logger.error("【BtnClientNetwork】endpoint:{}, 节点id = {}, 修改连接是否注册节点时，获取连接失败...", endpoint,
                            this.nodeRegisterConfig.getNodeId());
                        return false;
                    }
                } else {
                    logger.error("【BtnClientNetwork】ip = {} 注册节点失败, 节点id = {}, 失败原因：errorCode = {}, errorDesc = {}", endpoint, this.nodeRegisterConfig.getNodeId(),
                        response.getErrorCode().getErrorCode(), response.getErrorCode().getErrorDesc());
                    // 如果全部失败,则终止流程
                    if (i == tcpConnectionList.size() - 1) {
                        if (successCount == 0) {
                            logger.error("【BtnClientNetwork】所有节点注册失败, 节点id = {}", this.nodeRegisterConfig.getNodeId());
                            return false;
                        }
                    }
                    // 若有成功的,则继续执行
                    if (tcpConnectionList.size() - 1 == successCount) {
                        logger.info("【BtnClientNetwork】所有节点注册成功, 节点id = {}", this.nodeRegisterConfig.getNodeId());
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                logger.error("【BtnClientNetwork】node register fail, 节点id = {}", this.nodeRegisterConfig.getNodeId(), e);
                return false;
            }
        }
        // This covers an empty list, a list with every connection inactive or filtered out, and a
        // run where every send failed.
        if (successCount == 0) {
            return false;
        }
        return true;
    }

    /**
     * 将连接的是否注册节点状态更改为true
     * @param endpoint
     */
    public void setConnectionNodeRegisterStatus(String endpoint) {
        // 获取连接
        Result<BtnTcpConnection> btnTcpConnectionResult = btnClientNetwork.getConnection(endpoint, false, false);
        if (btnTcpConnectionResult.getErrorCode().isSuccess()) {
            logger.info("【BtnClientNetwork】endpoint:{}, 节点id：{}, 修改连接的节点注册状态为true成功", endpoint,
                this.nodeRegisterConfig.getNodeId());
            btnTcpConnectionResult.getData().setNodeRegisterStatus(true);
        } else {
            logger.info("【BtnClientNetwork】endpoint:{}, 节点id:{}, 修改连接是否注册节点时，获取连接失败...", endpoint, this.nodeRegisterConfig.getNodeId());
        }
    }

    /**
     * 注册节点组
     *
     * @return 是否成功
     */
    public boolean nodeGroupReg(String endpoint) {
        // Returns false without sending when no prefix was configured. A caller cannot tell this
        // apart from a failed registration.
        if (!this.nodeGroupIsNecessaryRegisterStatus) {
            logger.info("【BtnClientNetwork】不需要注册节点组");
            return false;
        }

        // The URI is the prefix, "/" and the node id, turned into bytes with the platform's
        // default charset. For example "grp" and "ab12" give "grp/ab12". A null signed string or
        // public key is sent as empty bytes.
        NodeGroupRegEntity.NodeGroupReg nodeGroupReg = NodeGroupRegEntity.NodeGroupReg.newBuilder()
            .setNodeUri(ByteString
                .copyFrom((nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId()).getBytes()))
            .setNodeType(nodeGroupRegisterConfig.getNodeType())
            .setSignedStr(ByteString
                .copyFrom(nodeGroupRegisterConfig.getSignedStr() == null ? new byte[0] : nodeGroupRegisterConfig.getSignedStr()))
            .setPubKey(ByteString
                .copyFrom(nodeGroupRegisterConfig.getPublicKey() == null ? new byte[0] : nodeGroupRegisterConfig.getPublicKey()))
            .setSeq(BtnCommUtil.getSeq()).build();

        ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.NODEGROUPREG, nodeGroupReg);

        Response response;
        // A blank endpoint lets the pool choose. Either way the node must already be registered on
        // that connection, and the timeout is twice the recovery time.
        if (endpoint == null || "".equals(endpoint.trim())) {
            response =
                sendSyncRequest(protobufRequest, true, false,
                    this.requestOption.getBtnServerRecoveryTime() * 2);
        } else {
            response = sendSyncRequest(protobufRequest, endpoint, true, false,
                this.requestOption.getBtnServerRecoveryTime() * 2);
        }

        if (response.getErrorCode().isSuccess()) {
            BtnResponse btnResponse = (BtnResponse)response;
            TnMessage tnMessage = btnResponse.getTnMessage();
            byte[] tnBody = tnMessage.getTnBody();
            try {
                NodeGroupRegRespEntity.NodeGroupRegResp nodeGroupRegResp = NodeGroupRegRespEntity.NodeGroupRegResp.parseFrom(tnBody);
                if (nodeGroupRegResp.getRetCode() != 0) {
                    logger.error("【BtnClientNetwork】endpoint:{}, 节点组/节点id：{}, 节点组注册失败...失败原因：errorCode={}, errorDesc={}", endpoint,
                        nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId(),
                        nodeGroupRegResp.getRetCode(), nodeGroupRegResp.getRetMsg());
                    return false;
                }
                logger.info("【BtnClientNetwork】endpoint:{}, 节点组/节点id：{}, 节点组注册成功...code={}, desc={}", endpoint,
                    nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId(),
                    nodeGroupRegResp.getRetCode(), nodeGroupRegResp.getRetMsg());
                // This sets the flag for the whole client, so other connections see the group as
                // registered without sending their own request.
                this.nodeGroupIsAreadyRegister = true;
                return true;
            } catch (InvalidProtocolBufferException e) {
                logger.error("【BtnClientNetwork】endpoint:{}, 节点组/节点id：{}, 节点组注册失败，解析message的body对象时报错:{}", endpoint,
                    nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId(),
                    e.getMessage());
                return false;
            }
        }
        // Reached when no usable connection exists or the send failed. The pool or transport error
        // code is logged.
        logger.error("【BtnClientNetwork】endpoint:{}, 节点组/节点id：{}, 节点组注册失败，errorCode:{}, errorDesc：{}", endpoint,
            nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId(),
            response.getErrorCode().getErrorCode(), response.getErrorCode().getErrorDesc());
        return false;
    }

    public boolean shutDown() {

        // Events are unregistered while the pool still holds the connections. Connections whose
        // node flag is false fail the lookup and keep their handlers.
        for (TcpConnection tcpConnection : this.btnConnectionPoolManager.getTcpConnectionList()) {
            unRegisterEvents(((BtnTcpConnection)tcpConnection).getBtnNetSocketAddress().getNetSocketAddress().getHostName() + ":"
                + ((BtnTcpConnection)tcpConnection).getBtnNetSocketAddress().getNetSocketAddress().getPort());
        }

        // shutdown connection pool manager
        this.btnConnectionPoolManager.shutDown();
        // close timer task manager
        this.timerTaskManager.shutdown();
        // shutdown listeningExecutorService
        this.listeningExecutorService.shutdown();
        return true;
    }

    /**
     * The connection is found by endpoint without a registration check, since this runs before
     * registration on reconnect. It gets one connect/disconnect callback and five command
     * handlers.
     */
    private boolean registerEvents(String endpoint) {
        Result<BtnTcpConnection> btnTcpConnectionResult = getConnection(endpoint, false, false);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return false;
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        // registerEvents ,添加事件
        btnTcpConnection.addConnectionCallbackList(new IConnectionCallback() {
            @Override
            public void onConnect(EventMessage eventMessage) {
                // The event is cast to a ConnectionEventMessage, and its endpoint drives every
                // step of the job below.
                ConnectionEventMessage connectionEventMessage = (ConnectionEventMessage)eventMessage;

                // The work runs on the executor because it makes several synchronous requests that
                // would otherwise block the callback thread.
                listeningExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean nodeRegResult = false;
                        boolean nodeGroupRegResult = false;
                        // 注册节点
                        for (int i = 0; i < networkOption.getNodeAndNodeGroupRegisterTimes(); i++) {
                            // nodereg
                            nodeRegResult = noderegAll(connectionEventMessage.getEndpoint());
                            if (!nodeRegResult) {
                                // node register fail,try again
                                logger.info("【BtnClientNetwork】endpoint:{}, 节点注册重试次数：{}", connectionEventMessage.getEndpoint(),
                                    (i + 1));
                                continue;
                            }
                            // The group flag is shared, so if another connection already
                            // registered the group, this connection skips it.
                            if (nodeGroupIsNecessaryRegisterStatus && !nodeGroupIsAreadyRegister) {
                                // 重试次数
                                for (int j = 0; j < networkOption.getNodeAndNodeGroupRegisterTimes(); j++) {
                                    // nodeGroupreg
                                   nodeGroupRegResult = nodeGroupReg(connectionEventMessage.getEndpoint());
                                   if (nodeGroupRegResult) {
                                       break;
                                   }
                                   logger.info("【BtnClientNetwork】endpoint:{}, 节点组注册重试次数：{}", connectionEventMessage.getEndpoint(),
                                       (j + 1));
                                }
                            }
                            break;
                        }
                        // Only the node result is passed on. The pool gets a null connection and
                        // decides what to store from the endpoint and this map.
                        Map<String, Boolean> nodeAndNodeGroupStatus = new HashMap<>();
                        nodeAndNodeGroupStatus.putIfAbsent("nodeRegResult", nodeRegResult);
                        // 保存连接
                        saveConnection(connectionEventMessage.getEndpoint(), null,
                            nodeAndNodeGroupStatus);

                        // The endpoint must be a key of the role map, or getDesc is called on
                        // null.
                        logger.info(
                            "node register | destEndpoint={} | destEndpointRole={} | nodeId={} | nodeRegResult={}",
                            connectionEventMessage.getEndpoint(), netSocketAddressTypeEnumHashMap.get(connectionEventMessage.getEndpoint()).getDesc(), nodeRegisterConfig.getNodeId(), nodeRegResult);
                        boolean isAgainSetNodeGroupRgeisterConfig = false;
                        // The interval is asked for again only when a group is in use and this
                        // connection's node is registered.
                        if (nodeGroupIsNecessaryRegisterStatus && nodeRegResult) {
                            // get config接口
                            int config = getConfig(connectionEventMessage.getEndpoint());
                            // A result of 1 means getConfig already changed the interval, so the
                            // periodic task is rebuilt to match.
                            if (config == 1) {
                                // 重新注册节点组任务
                                replaceNodeGroupRegisterTask();
                                isAgainSetNodeGroupRgeisterConfig = true;
                            }
                            // Both 0 and 1 set the flag to true, so it is false only when
                            // getConfig failed. It is passed on to the retry task.
                            if (config == -1) {
                                logger.error("【BtnClientNetwork】endpoint:{}, 查询的config时间失败", connectionEventMessage.getEndpoint());
                            } else {
                                isAgainSetNodeGroupRgeisterConfig = true;
                                logger.info("【BtnClientNetwork】endpoint:{}, 查询的config时间无变化，不需要更新定时注册组的定时任务的时间", connectionEventMessage.getEndpoint());
                            }
                        }

                        // Done when the node registered and the group is either not needed or
                        // already registered, possibly by another connection. Any other case
                        // schedules the repeating retry task.
                        if (nodeRegResult && (!nodeGroupIsNecessaryRegisterStatus || nodeGroupIsAreadyRegister)) {

                            // The group line is logged only when this job's own nodeGroupReg
                            // succeeded.
                            if (nodeGroupRegResult) {
                                logger.info("node group register | destEndpoint={} | destEndpointRole={} | isNecessaryRegNodeGroup={} | nodeGroupId={} | nodeGroupRegResult={}",
                                    connectionEventMessage.getEndpoint(), netSocketAddressTypeEnumHashMap.get(connectionEventMessage.getEndpoint()).getDesc(), nodeGroupIsNecessaryRegisterStatus,
                                    nodeGroupRegisterConfig.getNodePreUrl(), nodeGroupIsAreadyRegister);
                                logger.info("【BtnClientNetwork】endpoint:{}, 节点组已经注册成功，不需要添加到定时任务中执行", connectionEventMessage.getEndpoint());
                            }
                            logger.info("【BtnClientNetwork】endpoint:{}, 节点已经注册成功，不需要添加到定时任务中执行", connectionEventMessage.getEndpoint());
                        } else {
                            logger.info("【BtnClientNetwork】endpoint:{}, 定时任务重新注册节点和节点组参数：nodeRegResult:{}, nodeGroupIsNecessaryRegisterStatus:{}, nodeGroupIsAreadyRegister:{}",
                                connectionEventMessage.getEndpoint(), nodeRegResult, nodeGroupIsNecessaryRegisterStatus, nodeGroupIsAreadyRegister);
                            // The task gets snapshots of the flags taken now, plus the endpoint,
                            // configs and the outer reference, and runs at the configured
                            // re-register interval.
                            BtnReRegisterNodeAndNodeGroupTask btnReRegisterNodeAndNodeGroupTask =
                                    new BtnReRegisterNodeAndNodeGroupTask(networkOption.getReNodeAndNodeGroupRegisterInterval(),
                                            TaskType.ALWAYS, btnClientNetwork, nodeGroupIsNecessaryRegisterStatus, nodeRegResult, nodeGroupIsAreadyRegister, connectionEventMessage.getEndpoint(), nodeGroupRegisterConfig,
                                            nodeRegisterConfig, isAgainSetNodeGroupRgeisterConfig);
                            reBtnNodeGroupRegisterTaskId = timerTaskManager.registerTask(btnReRegisterNodeAndNodeGroupTask);
                        }
                    }
                });
            }

            @Override
            public void onDisConnect(EventMessage eventMessage) {
                // The endpoint identifies which pooled connection to drop.
                ConnectionEventMessage connectionEventMessage = (ConnectionEventMessage)eventMessage;
                if (logger.isDebugEnabled()) {
                    logger.debug("【BtnClientNetwork】loadbalance callback called,endpoint:{}", connectionEventMessage.getEndpoint());
                }
                // Removal may also clear the shared group flag. The next onConnect then tries to
                // register the group again.
                removeConnection(connectionEventMessage.getEndpoint());
            }
        });
        // registerEvents
        btnTcpConnection.registerEvents(TnCmdIdEnums.NODEGROUPAUTH, new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                btnEventHandler.nodeGroupAuthEventHandler(message);
            }
        });
        btnTcpConnection.registerEvents(TnCmdIdEnums.PINGMESSAGE, new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                btnEventHandler.pingMessageEventHandler(message);
            }
        });
        btnTcpConnection.registerEvents(TnCmdIdEnums.PUSHMESSAGE, new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                btnEventHandler.pushMessageEventHandler(message);
            }
        });
        btnTcpConnection.registerEvents(TnCmdIdEnums.KICKAWAY, new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                btnEventHandler.kickAwayEventHandler(message);
            }
        });
        btnTcpConnection.registerEvents(TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE, new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                btnEventHandler.ClientChainMessage(message);
            }
        });
        return true;
    }

    /**
     * get connection from connectionPoolManager
     *
     * @return BtnTcpConnection
     */
    private BtnTcpConnection getConnection(boolean isNecessaryNodeRegistered) {
        // The pool picks a connection and may return null when none fits.
        return (BtnTcpConnection)this.btnConnectionPoolManager.getConnection(isNecessaryNodeRegistered);
    }

    /**
     * 获取endpoint的连接
     *
     * @param endpoint
     * @return BtnTcpConnection
     */
    private BtnTcpConnection getConnection(String endpoint) {
        // An exact endpoint lookup in the pool, which may return null.
        return (BtnTcpConnection)this.btnConnectionPoolManager.getConnection(endpoint);
    }

    /**
     * The connection is always put in the result, even when an error code is set, so callers check
     * the data and the code separately. A node-registered connection whose group is not yet
     * registered only logs, and the code stays SUCCESS.
     */
    private Result<BtnTcpConnection> getConnectionForHeatBeat(String endpoint) {
        Result<BtnTcpConnection> result = new Result<>(ChainErrorCode.SUCCESS);
        BtnTcpConnection connectionForHeartBeart = (BtnTcpConnection)this.btnConnectionPoolManager.getConnectionForHeartBeart(endpoint);
        // Checks run in order: an inactive channel, then the node flag, then the shared group
        // flag. Only the first one that applies takes effect.
        if (!connectionForHeartBeart.channelIsActive()) {
            result.setErrorCode(ChainErrorCode.CONNECTION_IS_DISCONNECTED);
            this.connectionIsNullLog(connectionForHeartBeart.getEndpoint(), true, connectionForHeartBeart.getBtnNetSocketAddress().getNetSocketAddressTypeEnum().getDesc(), "connection is disconnect");
        } else if (!connectionForHeartBeart.isNodeRegisterStatus()) {
            result.setErrorCode(ChainErrorCode.forNumber(ErrorCodeEnums.BTN_SDK_NODE_NOT_REGISTER.getValue()));
            this.nodeNotRegisterLog(connectionForHeartBeart.getEndpoint(), true, connectionForHeartBeart.getBtnNetSocketAddress().getNetSocketAddressTypeEnum().getDesc());
        } else if (nodeGroupIsNecessaryRegisterStatus && !nodeGroupIsAreadyRegister) {
            nodeGroupNotRegisterLog(connectionForHeartBeart.getEndpoint(), connectionForHeartBeart, true, connectionForHeartBeart.getBtnNetSocketAddress().getNetSocketAddressTypeEnum().getDesc());
        }
        result.setData(connectionForHeartBeart);
        return result;
    }

    private void saveConnection(String endpoint, BtnTcpConnection connection,
        Map<String, Boolean> nodeAndNodeGroupStatus) {
        // Passes straight to the pool with the same arguments.
        this.btnConnectionPoolManager.saveConnection(endpoint, connection, nodeAndNodeGroupStatus);
    }

    /**
     * Clears the group flag only when the pool has no node-registered connection left, so the
     * group is registered again after a full outage.
     */
    @Override
    public boolean removeConnection(String endpoint) {
        boolean bool = this.btnConnectionPoolManager.removeConnection(endpoint);
        // 判断是否需要将 节点组是否已经注册成功修改为false
        if (getConnection(true) == null) {
            logger.error("all connection is disconnected, set nodeGroupIsAreadyRegister = false, endpoint:{}", endpoint);
            this.nodeGroupIsAreadyRegister = false;
        }
        return bool;
    }

    public boolean unRegisterEvents(String endpoint) {
        // The node must be registered on this connection. Otherwise this returns false and none of
        // its handlers are removed.
        Result<BtnTcpConnection> btnTcpConnectionResult = getConnection(endpoint, true, false);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return false;
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        // Only the five command handlers are removed. The connection callback added in
        // registerEvents stays.
        btnTcpConnection.unRegisterEvents(TnCmdIdEnums.NODEGROUPAUTH);
        btnTcpConnection.unRegisterEvents(TnCmdIdEnums.PINGMESSAGE);
        btnTcpConnection.unRegisterEvents(TnCmdIdEnums.PUSHMESSAGE);
        btnTcpConnection.unRegisterEvents(TnCmdIdEnums.KICKAWAY);
        btnTcpConnection.unRegisterEvents(TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE);
        return true;
    }

    public boolean listenEvent(IEventCallBack callBack, TnCmdIdEnums cmdIdEnums) {
        // Stored in the client-wide event manager under the command id as a long.
        EventInfo eventInfo = new EventInfo(callBack, cmdIdEnums.getCmdId().longValue());
        this.eventManager.addEvent(eventInfo);
        return true;
    }

    public boolean unListenEvent(IEventCallBack callBack, TnCmdIdEnums cmdIdEnums) {
        // Removes by command id alone, so every entry under that id goes.
        this.eventManager.delEvent(cmdIdEnums.getCmdId().longValue());
        return true;
    }

    /**
     * 监听获取文件元数据数据
     * @param eventCallBack
     * @param key
     * @return
     */
    public boolean listenGetDownloadFileMetaData(IEventCallBack eventCallBack, long key) {
        // 添加监听事件
        this.btnEventHandler.addEventCallBackMap("downloadFileMetaData_" + key, eventCallBack);
        return true;
    }

    /**
     * 取消监听下载元数据数据
     * @return
     */
    public boolean unListenGetDownloadFileMetaData(long key) {
        // 移除监听事件
        this.btnEventHandler.removeEventCallBackMap("downloadFileMetaData_" + key);
        return true;
    }

    /**
     * 监听下载文件数据
     * @param eventCallBack
     * @return
     */
    public boolean listenDownloadFile(IEventCallBack eventCallBack) {
        // 添加监听事件
        this.btnEventHandler.addEventCallBackMap("downloadFile", eventCallBack);
        return true;
    }

    /**
     * Any suitable pooled connection is used. A failed connection check comes back as a
     * BtnResponse with that error code, not as an exception.
     */
    public Response sendSyncRequest(ProtobufRequest protobufRequest, boolean isNecessaryNodeRegistered,
        boolean isNecessaryNodeGroupRegistered, int requestTimeouts) {
        Result<BtnTcpConnection> btnTcpConnectionResult =
            getConnection(null, isNecessaryNodeRegistered, isNecessaryNodeGroupRegistered);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return new BtnResponse(btnTcpConnectionResult.getErrorCode());
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        // 3、encode ProtobufRequest
        byte[] bytes = protobufEncode(protobufRequest, btnTcpConnection.getEndpoint());
        // 4、send message
        return btnTcpConnection.sendSyncRequest(bytes, protobufRequest.getUniqueRequestId(), requestTimeouts,
            protobufRequest.getTnCmdIdEnums().getCmdId());
    }

    /**
     * A null or blank endpoint lets the pool choose, honouring the node flag. Otherwise the exact
     * endpoint is used. Checks then return the first failure: no connection, then node required
     * but not registered, then group in use, requested and not registered. The group test reads
     * the client-wide flag, not the connection.
     */
    private Result<BtnTcpConnection> getConnection(String endpoint, boolean isNecessaryNodeRegistered,
        boolean isNecessaryNodeGroupRegistered) {
        BtnTcpConnection connection = null;
        if (endpoint == null || "".equals(endpoint.trim())) {
            connection = getConnection(isNecessaryNodeRegistered);
        } else {
            connection = getConnection(endpoint);
        }
        Result<BtnTcpConnection> result = new Result<>(ChainErrorCode.SUCCESS);
        if (connection == null) {
            this.connectionIsNullLog(endpoint, isNecessaryNodeRegistered, null, "connection is null");
            result.setErrorCode(ChainErrorCode.CONNECTION_IS_NULL);
            return result;
        } else if (isNecessaryNodeRegistered && !connection.isNodeRegisterStatus()) {
            this.nodeNotRegisterLog(connection.getEndpoint(), true, connection.getBtnNetSocketAddress().getNetSocketAddressTypeEnum().getDesc());
            result.setErrorCode(ChainErrorCode.NODE_NOT_REGISTER_ERROR);
            return result;
        } else if (this.nodeGroupIsNecessaryRegisterStatus && isNecessaryNodeGroupRegistered
            && !this.nodeGroupIsAreadyRegister) {
            this.nodeGroupNotRegisterLog(connection.getEndpoint(), connection, isNecessaryNodeRegistered, connection.getBtnNetSocketAddress().getNetSocketAddressTypeEnum().getDesc());
            result.setErrorCode(ChainErrorCode.NODE_GROUP_NOT_REGISTER_ERROR);
            return result;
        }
        result.setData(connection);
        return result;
    }

    /**
     * Writes one pipe-separated key=value error line with every status set to false. A null
     * endpoint prints a fixed text instead.
     */
    private void connectionIsNullLog(String endpoint, boolean isNecessaryNodeRegistered, String endpointRole, String desc) {
        logger.error("connStatus={} | destEndpoint={} | destEndpointRole = {} | nodeGroupId={} | nodeId={} | nodeRegStatus={} |isNecessaryNodeRegistered={} | nodeGroupRegStatus={} | justConnStatus={} | {}",
                false,
                endpoint == null ? " no BTN server IP available" : endpoint,
                endpointRole,
                this.nodeGroupRegisterConfig == null ? "null" : nodeGroupRegisterConfig.getNodePreUrl(),
                nodeRegisterConfig.getNodeId(),
                false,
                isNecessaryNodeRegistered,
                false, false, desc);
    }

    /**
     * Same layout as connectionIsNullLog, but with justConnStatus true, since the connection
     * exists and only its node registration is missing.
     */
    private void nodeNotRegisterLog(String endpoint, boolean isNecessaryNodeRegistered, String endpointRole) {
        logger.error("connStatus={} | destEndpoint={} | destEndpointRole = {} | nodeGroupId={} | nodeId={} | nodeRegStatus={} | isNecessaryNodeRegistered={} | nodeGroupRegStatus={} | justConnStatus={} | connection not register nodeId on btn server",
                false,
                endpoint == null ? " no BTN server IP available" : endpoint,
                endpointRole,
                this.nodeGroupRegisterConfig == null ? "null" : nodeGroupRegisterConfig.getNodePreUrl(),
                nodeRegisterConfig.getNodeId(),
                false,
                isNecessaryNodeRegistered,
                false, true);
    }

    /**
     * Called only when group registration is in use, and that means the group config is non-null,
     * so its prefix can be read here.
     */
    private void nodeGroupNotRegisterLog(String endpoint, BtnTcpConnection connection, boolean isNecessaryNodeRegistered,
        String endpointRole) {
        logger.error("connStatus={} | destEndpoint={} | destEndpointRole = {} | nodeGroupId={} | nodeId={} | nodeRegStatus={} | isNecessaryNodeRegistered={} | nodeGroupRegStatus={} | justConnStatus={} | connection not register node group id on btn server",
                false,
                endpoint == null ? " no BTN server IP available" : endpoint,
                endpointRole,
                this.nodeGroupRegisterConfig.getNodePreUrl(),
                nodeRegisterConfig.getNodeId(),
                connection.isNodeRegisterStatus(),
                isNecessaryNodeRegistered,
                false, true);
    }

    /**
     * Same as the pool-choice overload, except that a non-blank endpoint pins the connection.
     */
    public Response sendSyncRequest(ProtobufRequest protobufRequest, String endpoint,
        boolean isNecessaryNodeRegistered, boolean isNecessaryNodeGroupRegistered, int requestTimeouts) {
        Result<BtnTcpConnection> btnTcpConnectionResult =
            getConnection(endpoint, isNecessaryNodeRegistered, isNecessaryNodeGroupRegistered);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return new BtnResponse(btnTcpConnectionResult.getErrorCode());
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        byte[] bytes = protobufEncode(protobufRequest, btnTcpConnection.getEndpoint());
        return btnTcpConnection.sendSyncRequest(bytes, protobufRequest.getUniqueRequestId(), requestTimeouts,
            protobufRequest.getTnCmdIdEnums().getCmdId());
    }

    /**
     * Uses the given timeout. The callback is passed to the connection along with the request's
     * unique id.
     */
    public Response sendAsyncRequest(ProtobufRequest protobufRequest, IAsyncCallBack callback,
        boolean isNecessaryNodeRegistered, boolean isNecessaryNodeGroupRegistered, int timeout) {
        Result<BtnTcpConnection> btnTcpConnectionResult =
            getConnection(null, isNecessaryNodeRegistered, isNecessaryNodeGroupRegistered);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return new BtnResponse(btnTcpConnectionResult.getErrorCode());
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        byte[] bytes = protobufEncode(protobufRequest, btnTcpConnection.getEndpoint());
        return btnTcpConnection.sendAsyncRequest(bytes, protobufRequest.getUniqueRequestId(), callback, timeout,
            protobufRequest.getTnCmdIdEnums().getCmdId());
    }

    /**
     * Pings take their own path: the registration arguments are ignored and the heartbeat timeout
     * is used. Other commands use the async timeout from requestOption, because this overload
     * takes no timeout argument.
     */
    public Response sendAsyncRequest(ProtobufRequest protobufRequest, IAsyncCallBack callback, String endpoint,
        boolean isNecessaryNodeRegistered, boolean isNecessaryNodeGroupRegistered) {
        protobufRequest.setBodyMaxLength(this.networkOption.getMaxBodySize());
        if (protobufRequest.getTnCmdIdEnums() != null && protobufRequest.getTnCmdIdEnums() == TnCmdIdEnums.PINGMESSAGE) {
            // Pings skip the group check. Only a null connection or the not-registered code stops
            // them, so a disconnected result still goes on to send.
            Result<BtnTcpConnection> result = getConnectionForHeatBeat(endpoint);
            BtnTcpConnection connectionForHeatBeat = result.getData();
            if (connectionForHeatBeat == null) {
                // The ping path returns a plain Response, while the other paths return a
                // BtnResponse.
                Response response = new Response();
                response.setErrorCode(ChainErrorCode.CONNECTION_IS_NULL);
                return response;
            } else if(result.getErrorCode().getErrorCode() == ErrorCodeEnums.BTN_SDK_NODE_NOT_REGISTER.getValue()) {
                Response response = new Response();
                response.setErrorCode(ChainErrorCode.forNumber(ErrorCodeEnums.BTN_SDK_NODE_NOT_REGISTER.getValue()));
                return response;
            }
            byte[] bytes = protobufEncode(protobufRequest, connectionForHeatBeat.getEndpoint());
            return connectionForHeatBeat.sendAsyncRequest(bytes, protobufRequest.getUniqueRequestId(), callback,
           this.requestOption.getHeartBeatTimeoutMs(), TnCmdIdEnums.PINGMESSAGE.getCmdId());
        }

        Result<BtnTcpConnection> btnTcpConnectionResult =
            getConnection(endpoint, isNecessaryNodeRegistered, isNecessaryNodeGroupRegistered);
        if (!btnTcpConnectionResult.getErrorCode().isSuccess()) {
            return new BtnResponse(btnTcpConnectionResult.getErrorCode());
        }
        BtnTcpConnection btnTcpConnection = btnTcpConnectionResult.getData();
        byte[] bytes = protobufEncode(protobufRequest, btnTcpConnection.getEndpoint());
        return btnTcpConnection.sendAsyncRequest(bytes, protobufRequest.getUniqueRequestId(), callback,
            this.requestOption.getSendAsyncRequestTimeoutMs(), protobufRequest.getTnCmdIdEnums().getCmdId());
    }

    /**
     * The max body length is set before encoding. The bytes are decoded again only to log the
     * magic number, so every send encodes once and decodes once.
     */
    private byte[] protobufEncode(ProtobufRequest protobufRequest, String endpoint) {
        protobufRequest.setBodyMaxLength(this.networkOption.getMaxBodySize());
        // 4、encode ProtobufRequest
        ProtobufCodec protobufCodec = new ProtobufCodec();
        byte[] encode = protobufCodec.encode(protobufRequest);
        logger.info(
            "【BtnClientNetwork send body data endpoint:{}, magicNumber:{}, cmdId:{}, trackId:{}, length:{}", endpoint,
            protobufCodec.decode(encode).getTnHeader().getMagicNumber(), protobufRequest.getTnCmdIdEnums().getCmdId(),
            protobufRequest.getTrackId(), encode.length);
        return encode;
    }

    @Override
    public long getLastActiveTime(String endpoint) {
        // Returns 0 both when there is no pool and when no connection has that endpoint.
        if (this.btnConnectionPoolManager == null) {
            return 0;
        }
        TcpConnection connection = this.btnConnectionPoolManager.getConnection(endpoint);
        if (connection != null) {
            return connection.getLastActiveTime();
        }
        return 0;
    }

    /**
     * Refreshes the connection's last-active time. An unknown endpoint is ignored.
     */
    public void updateLastActiveEndpointMaps(String endpoint) throws InvalidProtocolBufferException {
        if (this.btnConnectionPoolManager == null) {
            return;
        }
        TcpConnection connection = this.btnConnectionPoolManager.getConnection(endpoint);
        if (connection != null) {
            connection.updateLastActiveTime();
        }
    }

    /**
     * The shared flag that getConnection and the heartbeat lookup read.
     */
    public boolean isNodeGroupIsAreadyRegister() {
        return nodeGroupIsAreadyRegister;
    }

    /**
     * Lets callers set the shared flag directly. The send checks and onConnect decisions read it.
     */
    public void setNodeGroupIsAreadyRegister(boolean nodeGroupIsAreadyRegister) {
        this.nodeGroupIsAreadyRegister = nodeGroupIsAreadyRegister;
    }

    /**
     * Passes straight to the event handler, which owns the set.
     */
    public Set<String> getDownloadingFileKeys() {
        return this.btnEventHandler.getDownloadingFileKeys();
    }
}
