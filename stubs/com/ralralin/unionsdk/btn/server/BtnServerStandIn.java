// Stand-in for the BTN server, which cannot be had here: a small TCP server on a loopback port
// speaking the same frames, for tests and examples only.
package com.ralralin.unionsdk.btn.server;

import com.ralralin.unionsdk.btn.api.codec.ProtobufCodec;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.network.BtnPbMessageDecoder;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;

/**
 * Registers nodes per connection (retCode 0, non-zero for an empty node id) and node groups (for a
 * connection whose node is registered), answers GETCONFIG with the interval it was started with
 * and PING with PONG of the same track id. It keeps every frame it receives, can push a frame to a
 * registered node, drop a node's connection, and leave given commands unanswered.
 */
public class BtnServerStandIn {

    private static final AttributeKey<String> NODE_ID = AttributeKey.valueOf("nodeId");

    private final int groupUpdateIntervalSec;

    private final EventLoopGroup group = new NioEventLoopGroup(2);

    private final Map<String, Channel> nodes = new ConcurrentHashMap<>();

    private final Set<String> nodeGroups = ConcurrentHashMap.newKeySet();

    private final Set<Integer> silentCmdIds = ConcurrentHashMap.newKeySet();

    private final Map<Integer, BlockingQueue<TnMessage>> received = new ConcurrentHashMap<>();

    private Channel serverChannel;

    public BtnServerStandIn(int groupUpdateIntervalSec) {
        this.groupUpdateIntervalSec = groupUpdateIntervalSec;
    }

    /**
     * Listens on 127.0.0.1 at the port, or at a free one for 0.
     */
    public BtnServerStandIn start(int port) throws InterruptedException {
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new BtnPbMessageDecoder(), new ByteArrayEncoder(), new FrameHandler());
                }
            })
            .bind("127.0.0.1", port).sync().channel();
        return this;
    }

    public int getPort() {
        return ((InetSocketAddress)serverChannel.localAddress()).getPort();
    }

    /**
     * The next frame received with this command, or null when none comes in time.
     */
    public TnMessage take(TnCmdIdEnums cmd, long timeoutMs) throws InterruptedException {
        return queue(cmd.getCmdId()).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Frames of this command are kept but not answered while silent.
     */
    public void setSilent(TnCmdIdEnums cmd, boolean silent) {
        if (silent) {
            silentCmdIds.add(cmd.getCmdId());
        } else {
            silentCmdIds.remove(cmd.getCmdId());
        }
    }

    /**
     * Sends a frame to the connection the node registered on; false when it has none.
     */
    public boolean push(String nodeId, TnCmdIdEnums cmd, int trackId, Message body) {
        Channel channel = nodes.get(nodeId);
        if (channel == null || !channel.isActive()) {
            return false;
        }
        channel.writeAndFlush(frame(cmd, trackId, body));
        return true;
    }

    /**
     * Closes the connection the node registered on.
     */
    public void drop(String nodeId) throws InterruptedException {
        Channel channel = nodes.remove(nodeId);
        if (channel != null) {
            channel.close().sync();
        }
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private BlockingQueue<TnMessage> queue(int cmdId) {
        BlockingQueue<TnMessage> queue = received.get(cmdId);
        if (queue == null) {
            received.putIfAbsent(cmdId, new LinkedBlockingQueue<TnMessage>());
            queue = received.get(cmdId);
        }
        return queue;
    }

    private static byte[] frame(TnCmdIdEnums cmd, int trackId, Message body) {
        ProtobufRequest request = new ProtobufRequest(cmd, body);
        request.setTrackId(trackId);
        return new ProtobufCodec().encode(request);
    }

    private class FrameHandler extends SimpleChannelInboundHandler<byte[]> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, byte[] msg) throws InvalidProtocolBufferException {
            TnMessage tnMessage = new ProtobufCodec().decode(msg);
            int cmdId = tnMessage.getTnHeader().getCmdId();
            queue(cmdId).add(tnMessage);
            TnCmdIdEnums cmd = TnCmdIdEnums.forCmdId(cmdId);
            if (cmd == null || silentCmdIds.contains(cmdId)) {
                return;
            }
            Message reply = answer(ctx.channel(), cmd, tnMessage.getTnBody());
            if (reply != null) {
                TnCmdIdEnums replyCmd = cmd == TnCmdIdEnums.PINGMESSAGE ? TnCmdIdEnums.PONGMESSAGE : cmd;
                ctx.writeAndFlush(frame(replyCmd, tnMessage.getTnHeader().getTrackId(), reply));
            }
        }

        private Message answer(Channel channel, TnCmdIdEnums cmd, byte[] body) throws InvalidProtocolBufferException {
            switch (cmd) {
                case NODEREG:
                    NodeRegEntity.NodeReg nodeReg = NodeRegEntity.NodeReg.parseFrom(body);
                    if (nodeReg.getNid().isEmpty()) {
                        return NodeRegRespEntity.NodeRegResp.newBuilder().setRetCode(1).setRetMsg("empty node id").build();
                    }
                    String nodeId = Hex.toHexString(nodeReg.getNid().toByteArray());
                    channel.attr(NODE_ID).set(nodeId);
                    nodes.put(nodeId, channel);
                    return NodeRegRespEntity.NodeRegResp.newBuilder().setRetCode(0).setRetMsg("ok").build();
                case NODEGROUPREG:
                    if (channel.attr(NODE_ID).get() == null) {
                        return NodeGroupRegRespEntity.NodeGroupRegResp.newBuilder().setRetCode(2)
                            .setRetMsg("node not registered").build();
                    }
                    nodeGroups.add(NodeGroupRegEntity.NodeGroupReg.parseFrom(body).getNodeUri().toStringUtf8());
                    return NodeGroupRegRespEntity.NodeGroupRegResp.newBuilder().setRetCode(0).setRetMsg("ok").build();
                case GETCONFIG:
                    return GetConfigRespEntity.GetConfigResp.newBuilder()
                        .setGroupUpdateIntervalSec(groupUpdateIntervalSec).build();
                case PINGMESSAGE:
                    return PingEntity.Ping.parseFrom(body);
                default:
                    return null;
            }
        }
    }
}
