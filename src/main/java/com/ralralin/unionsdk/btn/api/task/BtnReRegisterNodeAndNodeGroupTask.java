/*
 * Runs as a recurring task after a connection to one endpoint is re-established, and keeps
 * registering the node, and when asked also its node group, until every step has succeeded. Each
 * step sends an asynchronous protobuf request through the shared network object. The reply
 * callback records success in this task's flags and in the network's own registration status. A
 * successful node registration also starts the group steps at once. run() reads the flags on every
 * tick to choose which steps to repeat, and ends the task once all needed flags are true.
 */
package com.ralralin.unionsdk.btn.api.task;

import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.btn.api.network.BtnResponse;
import com.ralralin.unionsdk.btn.api.utils.BtnCommUtil;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegRespEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.task.AbstractTask;
import com.ralralin.unionsdk.task.TaskType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds the registration progress for a single endpoint. The progress flags are set from reply
 * callbacks and read again by the next run(), so a step that fails or gets no reply is simply sent
 * again on a later tick.
 */
public class BtnReRegisterNodeAndNodeGroupTask extends AbstractTask {

    /**
     * Sends every request and receives the shared status updates: node registered on this
     * endpoint, group registered, and the new group update interval.
     */
    private final BtnClientNetwork btnClientNetwork;

    //是否需要注册节点组
    private final boolean isRegisterNodeGroup;
    //定时任务执行时的节点注册结果
    private boolean nodeRegResult;
    //定时任务执行时的节点组注册结果
    private boolean nodeGroupIsAreadyRegister;

    //定时任务对应的连接地址
    private final String endpoint;
    /**
     * Supplies the node URI prefix, node type, signature and public key for the group registration
     * request. It is read only when group registration runs.
     */
    private final NodeGroupRegisterConfig nodeGroupRegisterConfig;
    /**
     * Supplies the hex node id and app node type for node registration. The id is also the last
     * segment of the group node URI.
     */
    private final NodeRegisterConfig nodeRegisterConfig;
    /**
     * Becomes true once a config reply has been parsed and its group update interval handed to the
     * network. Until then, each run with a registered node and a required group fetches the config
     * again.
     */
    private boolean isAgainSetNodeGroupRgeisterConfig;
    /**
     * The starting flags let a caller resume partway. For example, nodeRegResult true with
     * nodeGroupIsAreadyRegister false means only the group and config steps are sent.
     */
    public BtnReRegisterNodeAndNodeGroupTask(
            Integer interval,
            TaskType type,
            BtnClientNetwork btnClientNetwork,
            boolean isRegisterNodeGroup,
            boolean nodeRegResult,
            boolean nodeGroupIsAreadyRegister,
            String endpoint,
            NodeGroupRegisterConfig nodeGroupRegisterConfig,
            NodeRegisterConfig nodeRegisterConfig,
            boolean isAgainSetNodeGroupRgeisterConfig) {

        super(interval, type);
        this.btnClientNetwork = btnClientNetwork;
        this.isRegisterNodeGroup = isRegisterNodeGroup;
        this.nodeRegResult = nodeRegResult;
        this.nodeGroupIsAreadyRegister = nodeGroupIsAreadyRegister;
        this.endpoint = endpoint;
        this.nodeGroupRegisterConfig=nodeGroupRegisterConfig;
        this.nodeRegisterConfig=nodeRegisterConfig;
        this.isAgainSetNodeGroupRgeisterConfig=isAgainSetNodeGroupRgeisterConfig;

    }

    @Override
    public void run() {
        logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务执行重新注册节点和节点组", endpoint);
        //没有注册成功就开始重新注册
        if (!this.nodeRegResult) {

            logger.info("【BtnReRegisterNodeAndNodeGroupTask】{} 重新连接后定时任务开始重复注册节点", endpoint);
            // The request only gets sent here. nodeRegResult changes later, in the reply callback,
            // so the checks below normally still see false on this tick. On success the callback
            // starts the group steps itself.
            nodeRegAsync();
        }
        if (this.nodeRegResult && this.isRegisterNodeGroup && !this.nodeGroupIsAreadyRegister) {

            logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务开始在重连网络之后重复注册节点组", endpoint);
            nodeGroupRegAsync();
        }
        // The config fetch depends only on its own flag and not on whether the group is already
        // registered. It can therefore still be pending after the group has succeeded.
        if (this.nodeRegResult && this.isRegisterNodeGroup && !this.isAgainSetNodeGroupRgeisterConfig) {

            logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务开始在重连网络之后重复查询注册组的config时间", endpoint);
            getConfigAsync();
        }
        // The task is done when no group is needed and the node is registered. It is also done
        // when a group is needed and node, group and config are all true. For example,
        // isRegisterNodeGroup false with nodeRegResult true stops the task, whatever the other two
        // flags hold.
        if ((!this.isRegisterNodeGroup && this.nodeRegResult) ||
                (this.nodeRegResult && this.isRegisterNodeGroup && this.isAgainSetNodeGroupRgeisterConfig && this.nodeGroupIsAreadyRegister)) {

            logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务中注册节点和节点组已全部执行成功，删除当前定时任务", endpoint);
            // The log message treats an interval of -1 as removing this scheduled task, so no
            // later run repeats any step.
            setInterval(-1);
        }
    }

    /**
     * Builds and sends one node registration request. The result is handled only in the callback,
     * which on success marks the node registered and chains the group steps.
     */
    private void nodeRegAsync() {

        // The node id is a hex string decoded to raw bytes. For example, "0a1b" becomes the two
        // bytes 0x0a and 0x1b. A new sequence number is taken on every attempt.
        NodeRegEntity.NodeReg nodeReg = NodeRegEntity.NodeReg.newBuilder()
                .setRouteType(btnClientNetwork.getTnRoutType(endpoint))
                .setSeq(BtnCommUtil.getSeq())
                .setNid(ByteString.copyFrom(Hex.decode(nodeRegisterConfig.getNodeId())))
                .setAppNodeType(nodeRegisterConfig.getAppNodeType())
                .build();

        IAsyncCallBack asyncCallback = new IAsyncCallBack() {
            @Override
            public void onResponse(ChainErrorCode chainErrorCode, Response response) {

                try {
                    // Both the transport-level code and the response's own code must report
                    // success before the body is read. Otherwise the failure is logged and
                    // nodeRegResult stays false.
                    if (chainErrorCode.isSuccess() && response.getErrorCode().isSuccess()) {
                        BtnResponse btnResponse = (BtnResponse) response;
                        TnMessage tnMessage = btnResponse.getTnMessage();
                        if (null == tnMessage) {

                            logger.error("【BtnReRegisterNodeAndNodeGroupTask】{}  重新连接后定时任务节点注册失败...失败原因：tnMessage解析失败", endpoint);
                            return;
                        }

                        byte[] tnBody = tnMessage.getTnBody();
                        // The body is a protobuf NodeRegResp. Only retCode 0 counts as success,
                        // and any other value leaves the node unregistered for the next run.
                        NodeRegRespEntity.NodeRegResp nodeRegResp = NodeRegRespEntity.NodeRegResp.parseFrom(tnBody);
                        if (nodeRegResp.getRetCode() != 0) {

                            logger.error("【BtnReRegisterNodeAndNodeGroupTask】ip = {} 重新连接后定时任务注册节点失败, 失败原因：errorCode = {}, errorDesc = {}",
                                    endpoint, nodeRegResp.getRetCode(), nodeRegResp.getRetMsg());
                        } else {

                            // The network is told this endpoint's node is registered before the
                            // local flag is set. The local flag lets later runs skip node
                            // registration.
                            btnClientNetwork.setConnectionNodeRegisterStatus(endpoint);
                            nodeRegResult = true;

                            logger.info("node register task | destEndpoint={} | nodeId={} | nodeRegResult={}",
                                    endpoint, nodeRegisterConfig.getNodeId(), nodeRegResult);
                            logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务节点注册成功，成功code = {}, desc = {}",
                                    endpoint, nodeRegResp.getRetCode(), nodeRegResp.getRetMsg());

                            // The group steps follow the same gates as in run(), so a task
                            // with no group, or one already done, sends neither request.
                            //节点注册成功之后，执行重新获取config配置的时间
                            if (isRegisterNodeGroup && !isAgainSetNodeGroupRgeisterConfig) {
                                getConfigAsync();
                            }
                            //节点注册成功之后，执行注册节点组
                            if (isRegisterNodeGroup && !nodeGroupIsAreadyRegister) {
                                nodeGroupRegAsync();
                            }
                        }
                    } else {
                        logger.error("【BtnReRegisterNodeAndNodeGroupTask】ip = {}  重新连接后定时任务注册节点失败, 失败原因：errorCode = {}, errorDesc = {}",
                                endpoint, chainErrorCode.getErrorCode(), chainErrorCode.getErrorDesc());
                    }

                } catch (InvalidProtocolBufferException e) {
                    logger.error("【BtnReRegisterNodeAndNodeGroupTask】ip = {}  重新连接后定时任务注册节点失败, 失败原因：errorCode = {}, errorDesc = {}",
                            endpoint, chainErrorCode.getErrorCode(), chainErrorCode.getErrorDesc());
                }
            }
        };

        ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.NODEREG, nodeReg);

        Response response;
        // A null or blank endpoint is passed on as null, so the network decides the destination.
        if (!(endpoint == null || "".equals(endpoint.trim()))) {

            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, endpoint,false,false);
        } else {

            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, null,false,false);
        }
        // A null or failed immediate response means the request was not sent. No flag changes, so
        // the next run tries again.
        if (null == response || !response.getErrorCode().isSuccess()) {

            logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务，异步注册节点时，同步结果返回失败，说明发送异步消息失败", endpoint);
        }
    }

    /**
     * Asks the endpoint for its config and hands the group update interval to the network's node
     * register task.
     */
    private void getConfigAsync() {
        // The config request carries no fields, so every call sends the same empty message.
        GetConfigEntity.GetConfig getConfig = GetConfigEntity.GetConfig.newBuilder()
                .build();
        ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.GETCONFIG, getConfig);

        IAsyncCallBack asyncCallback = new IAsyncCallBack() {
            @Override
            public void onResponse(ChainErrorCode errorCode, Response response) {
                try {
                    // Any error returns without logging. isAgainSetNodeGroupRgeisterConfig stays
                    // false, so the fetch repeats on the next run.
                    if (!(errorCode.isSuccess() && response.getErrorCode().isSuccess())) {
                        return;
                    }
                    BtnResponse btnResponse = (BtnResponse) response;
                    TnMessage tnMessage = btnResponse.getTnMessage();
                    if (null != tnMessage) {
                        byte[] tnBody = tnMessage.getTnBody();
                        GetConfigRespEntity.GetConfigResp getConfigResp = GetConfigRespEntity.GetConfigResp.parseFrom(tnBody);
                        // The reply's interval, in seconds, is passed on before the flag is set. A
                        // parse failure skips both.
                        btnClientNetwork.updateNodeRegisterTask(getConfigResp.getGroupUpdateIntervalSec());

                        isAgainSetNodeGroupRgeisterConfig=true;
                        logger.info("【BtnReRegisterNodeAndNodeGroupTask】{} 获取config接口成功，获取的时间是：{} 秒",endpoint,getConfigResp.getGroupUpdateIntervalSec());

                    } else {
                        logger.error("【BtnReRegisterNodeAndNodeGroupTask】{} 获取config接口报错啦...返回的 tnMessage 为 空",endpoint);
                    }

                } catch (InvalidProtocolBufferException e) {
                    logger.error("【BtnReRegisterNodeAndNodeGroupTask】ip = {}  重新连接后定时任务注册节点失败, 失败原因：errorCode = {}, errorDesc = {}",
                            endpoint, errorCode.getErrorCode(), errorCode.getErrorDesc());
                }
            }
        };

        Response response;
        // StringUtils.isWhitespace is true for an empty or all-whitespace endpoint, so such an
        // endpoint is sent as null.
        if (!(endpoint == null || StringUtils.isWhitespace(endpoint))) {
            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, endpoint, true,false);
        } else {

            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, null, true,false);
        }

        if (null == response || !response.getErrorCode().isSuccess()) {

            logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务，异步注册节点时，同步结果返回失败，说明发送异步消息失败", endpoint);
        }
    }

    /**
     * Registers this node under its group and, on retCode 0, records the group as registered both
     * here and in the network.
     */
    private void nodeGroupRegAsync() {

        NodeGroupRegEntity.NodeGroupReg nodeGroupReg = NodeGroupRegEntity.NodeGroupReg.newBuilder()
                .setNodeUri(ByteString.copyFrom((nodeGroupRegisterConfig.getNodePreUrl() + "/" + nodeRegisterConfig.getNodeId()).getBytes()))
                .setNodeType(nodeGroupRegisterConfig.getNodeType())
                .setSignedStr(ByteString.copyFrom(nodeGroupRegisterConfig.getSignedStr() == null ? new byte[0] : nodeGroupRegisterConfig.getSignedStr()))
                .setPubKey(ByteString.copyFrom(nodeGroupRegisterConfig.getPublicKey() == null ? new byte[0] : nodeGroupRegisterConfig.getPublicKey()))
                .setSeq(BtnCommUtil.getSeq()).build();
        ProtobufRequest protobufRequest = new ProtobufRequest(TnCmdIdEnums.NODEGROUPREG, nodeGroupReg);

        IAsyncCallBack asyncCallback = new IAsyncCallBack() {
            @Override
            public void onResponse(ChainErrorCode chainErrorCode, Response response) {
                if (chainErrorCode.isSuccess() && response.getErrorCode().isSuccess()) {
                    BtnResponse btnResponse = (BtnResponse) response;
                    TnMessage tnMessage = btnResponse.getTnMessage();
                    // A successful reply without a message is a failed attempt, as in the node
                    // registration callback, so the next run retries.
                    if (null == tnMessage) {

                        logger.error("【BtnReRegisterNodeAndNodeGroupTask】{} 重新连接后定时任务节点组注册失败...失败原因：tnMessage解析失败", endpoint);
                        return;
                    }
                    byte[] tnBody = tnMessage.getTnBody();
                    try {
                        NodeGroupRegRespEntity.NodeGroupRegResp nodeGroupRegResp = NodeGroupRegRespEntity.NodeGroupRegResp.parseFrom(tnBody);
                        // Only retCode 0 marks success. Any other value is logged, and the group
                        // stays unregistered for the next run.
                        if (nodeGroupRegResp.getRetCode() != 0) {

                            logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务节点组注册失败...失败原因：errorCode={}, errorDesc={}",
                                    endpoint, nodeGroupRegResp.getRetCode(), nodeGroupRegResp.getRetMsg());
                        } else {
                            nodeGroupIsAreadyRegister = true;

                            logger.info("node group register task | destEndpoint={} | isNecessaryRegNodeGroup={} | nodeGroupId={} | nodeGroupRegResult={}",
                                    endpoint, isRegisterNodeGroup, nodeGroupRegisterConfig.getNodePreUrl(), nodeGroupIsAreadyRegister);
                            logger.info("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务节点组注册成功...code={}, desc={}",
                                    endpoint, nodeGroupRegResp.getRetCode(), nodeGroupRegResp.getRetMsg());

                            // The network-level flag is set as well as this task's own flag.
                            btnClientNetwork.setNodeGroupIsAreadyRegister(true);
                        }

                    } catch (InvalidProtocolBufferException e) {
                        logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务节点组注册失败，解析message的body对象时报错", endpoint, e.getMessage());
                    }
                } else {
                    logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务节点组注册失败...失败原因：errorCode={}, errorDesc={}",
                            endpoint, chainErrorCode.getErrorCode(), chainErrorCode.getErrorDesc());
                }
            }
        };

        Response response;
        if (!(endpoint == null || "".equals(endpoint.trim()))) {

            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, endpoint, true,false);
        } else {

            response = btnClientNetwork.sendAsyncRequest(protobufRequest, asyncCallback, null, true,false);
        }
        // When sending fails at once, nodeGroupIsAreadyRegister stays false and the next run with
        // a registered node sends the request again.
        if (null == response || !response.getErrorCode().isSuccess()) {

            logger.error("【BtnReRegisterNodeAndNodeGroupTask】 {} 重新连接后定时任务异步注册节点组时，同步结果返回失败，说明发送异步消息失败", endpoint);
        }
    }
}
