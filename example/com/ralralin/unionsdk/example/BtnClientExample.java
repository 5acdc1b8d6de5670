/*
 * Drives a BtnClient against a BtnServerStandIn on localhost. The client gets one MASTER address
 * at the server's port, a node id, a node group and an ISslOption that returns no SslContext. Once
 * started, the client sends GETCONFIG synchronously and prints a field of the parsed reply. It
 * then listens for PUSHMESSAGE and has the server push one to its node id. A latch joins the
 * callback thread to main, and the finally block shuts down the client and then the server on
 * every path.
 */
package com.ralralin.unionsdk.example;

import com.ralralin.unionsdk.btn.api.BtnClient;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.BtnNetSocketAddress;
import com.ralralin.unionsdk.btn.api.env.BtnNetworkOption;
import com.ralralin.unionsdk.btn.api.env.DownloadFileOption;
import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.network.BtnResponse;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.btn.server.BtnServerStandIn;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.RequestOption;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.google.protobuf.ByteString;

import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the BTN server stand-in on a free loopback port and a BtnClient with a node group
 * against it, sends a GETCONFIG synchronously, takes one PUSHMESSAGE through listenEvent and shuts
 * both down.
 */
public class BtnClientExample {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system choose the port; getPort below reads back the one in use, and the
        // client's address must name it.
        BtnServerStandIn server = new BtnServerStandIn(30).start(0);
        BtnClient client = new BtnClient();
        try {
            BtnNetworkOption networkOption = new BtnNetworkOption();
            networkOption.setBtnSocketAddressList(Collections.singletonList(new BtnNetSocketAddress(
                new InetSocketAddress("localhost", server.getPort()), NetSocketAddressTypeEnum.MASTER)));
            RequestOption requestOption = new RequestOption();
            requestOption.setBtnServerRecoveryTime(3000);
            NodeRegisterConfig node = new NodeRegisterConfig();
            // The same id is passed to server.push below as the push's target.
            node.setNodeId("0a0b0c0d");
            NodeGroupRegisterConfig nodeGroup = new NodeGroupRegisterConfig();
            nodeGroup.setNodePreUrl("example/group");
            ISslOption plainTcp = new ISslOption() {
                @Override
                public SslContext getSslContext() {
                    return null;
                }
            };
            // A false return skips both requests; the finally block still shuts both sides down.
            if (!client.startup(networkOption, requestOption, plainTcp, node, nodeGroup, new DownloadFileOption())) {
                System.out.println("client did not start");
                return;
            }

            // The result is cast to BtnResponse to reach its TnMessage, whose body is parsed as a
            // GetConfigResp.
            BtnResponse response = (BtnResponse)client.getBtnClientNetwork().sendSyncRequest(
                new ProtobufRequest(TnCmdIdEnums.GETCONFIG, GetConfigEntity.GetConfig.getDefaultInstance()), true, true,
                3000);
            System.out.println("GETCONFIG: groupUpdateIntervalSec = " + GetConfigRespEntity.GetConfigResp
                .parseFrom(response.getTnMessage().getTnBody()).getGroupUpdateIntervalSec());

            final CountDownLatch pushed = new CountDownLatch(1);
            // The listener is registered before the push, so the callback is in place when the
            // message arrives. It prints the sender's endpoint, the header's trackId and the body
            // length.
            client.getBtnClientNetwork().listenEvent(new IEventCallBack() {
                @Override
                public void onEvent(EventMessage message) {
                    TnMessage tnMessage = (TnMessage)message.getMessage();
                    System.out.println("PUSHMESSAGE from " + message.getEndpoint() + ": trackId = "
                        + tnMessage.getTnHeader().getTrackId() + ", " + tnMessage.getTnBody().length + " body bytes");
                    pushed.countDown();
                }
            }, TnCmdIdEnums.PUSHMESSAGE);
            // The body is a Ping whose nid holds the UTF-8 bytes of "hello", so the callback
            // reports that message's serialized length.
            server.push("0a0b0c0d", TnCmdIdEnums.PUSHMESSAGE, 7,
                PingEntity.Ping.newBuilder().setNid(ByteString.copyFromUtf8("hello")).build());
            // This prints false if no push counted the latch down within five seconds.
            System.out.println("push received: " + pushed.await(5, TimeUnit.SECONDS));
        } finally {
            client.shutDown();
            server.stop();
        }
    }
}
