/*
 * Runs `BtnClient` against a local `BtnServerStandIn` and checks startup registration, heartbeats,
 * request replies and timeouts, push routing, reconnection and shutdown. `setUp` starts a fresh
 * server per test. Each test then calls `start`, which boots the client with short timeouts from
 * the `heartbeatMs` and `group` fields, so tests that change those fields do so first. The server
 * side is observed with `take`, which waits up to a timeout for the next frame of a command and
 * returns null when none arrives. The server drives the client with `push`, `drop` and
 * `setSilent`. `net` is only set by `start`, from the started client.
 */
package com.ralralin.unionsdk.btn.api;

import com.google.protobuf.Message;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.NetSocketAddressTypeEnum;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.BtnNetSocketAddress;
import com.ralralin.unionsdk.btn.api.env.BtnNetworkOption;
import com.ralralin.unionsdk.btn.api.env.DownloadFileOption;
import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.btn.api.network.BtnResponse;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigRespEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.btn.server.BtnServerStandIn;
import com.ralralin.unionsdk.callback.IAsyncCallBack;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.env.ISslOption;
import com.ralralin.unionsdk.env.RequestOption;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import com.ralralin.unionsdk.exception.errorCode.IErrorCode;
import io.netty.handler.ssl.SslContext;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BtnClientTest {

    /**
     * The node id as hex. Registrations and pings carry it as raw bytes, compared after turning
     * them back into hex.
     */
    private static final String NODE = "0a0b0c0d";

    private BtnServerStandIn server;
    private BtnClient client = new BtnClient();
    private BtnClientNetwork net;
    /**
     * Read by `start`, so a test must change it before calling `start`.
     */
    private int heartbeatMs = 100;
    private String group = "tn://g";

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port. The chosen port is read back through `getPort`.
        server = new BtnServerStandIn(1).start(0);
    }

    @After
    public void tearDown() {
        // `shutDown` is also called here after tests that already shut down. A second call only
        // returns false.
        client.shutDown();
        server.stop();
    }

    /**
     * Binds a free loopback port, then closes it, giving a port number with no listener to connect
     * to.
     */
    private static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    private boolean start(int port, String nodeId, int... slavePort) {
        List<BtnNetSocketAddress> addresses = new ArrayList<>();
        // The first address is the master, and every extra port is added as a slave.
        addresses.add(new BtnNetSocketAddress(new InetSocketAddress("localhost", port), NetSocketAddressTypeEnum.MASTER));
        for (int slave : slavePort) {
            addresses.add(new BtnNetSocketAddress(new InetSocketAddress("localhost", slave), NetSocketAddressTypeEnum.SLAVE));
        }
        BtnNetworkOption option = new BtnNetworkOption();
        option.setBtnSocketAddressList(addresses);
        // Small retry counts and intervals make failures, retries and re-registration happen well
        // within the test timeouts.
        option.setRetryConnectTimes(1);
        option.setConnectTimeoutMs(1000);
        option.setHeartbeatIntervalMs(heartbeatMs);
        option.setRetryHeartbeatTimes(2);
        option.setNodeAndNodeGroupRegisterTimes(1);
        option.setReNodeAndNodeGroupRegisterInterval(200);
        RequestOption requestOption = new RequestOption();
        requestOption.setBtnServerRecoveryTime(300);
        requestOption.setHeartBeatTimeoutMs(200);
        requestOption.setSendAsyncRequestTimeoutMs(300);
        NodeRegisterConfig node = new NodeRegisterConfig();
        node.setNodeId(nodeId);
        NodeGroupRegisterConfig nodeGroup = new NodeGroupRegisterConfig();
        nodeGroup.setNodePreUrl(group);
        boolean started = client.startup(option, requestOption, new ISslOption() {
            @Override
            public SslContext getSslContext() {
                return null;
            }
        }, node, nodeGroup, new DownloadFileOption());
        // Taken even when startup fails, so a failed start leaves `net` as whatever the client
        // returns then, which is null when no connection was made.
        net = client.getBtnClientNetwork();
        return started;
    }

    private String endpoint() {
        return "localhost:" + server.getPort();
    }

    private static ProtobufRequest request(TnCmdIdEnums cmd) {
        // Every request carries an empty `GetConfig` body. Only the command id differs.
        return new ProtobufRequest(cmd, GetConfigEntity.GetConfig.getDefaultInstance());
    }

    private IErrorCode getConfig(boolean nodeGroupRegistered) {
        // Sends GETCONFIG to this server with a 500 ms timeout and keeps only the error code. The
        // last flag comes from the caller: false while waiting only for node registration, true
        // once the group should be registered too.
        return net.sendSyncRequest(request(TnCmdIdEnums.GETCONFIG), endpoint(), true, nodeGroupRegistered, 500)
            .getErrorCode();
    }

    private void await(String what, IErrorCode expected, boolean nodeGroupRegistered) throws InterruptedException {
        // Polls every 20 ms for up to 5 s. The assertion message names the state still being
        // waited for.
        long end = System.currentTimeMillis() + 5000;
        while (getConfig(nodeGroupRegistered) != expected) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void drain(TnCmdIdEnums cmd) throws InterruptedException {
        // A zero wait returns null as soon as no frame of this command is queued, so this empties
        // it and later takes see only new frames.
        while (server.take(cmd, 0) != null) {
            continue;
        }
    }

    /**
     * Adapts events into a queue so the test thread can wait for them with a timeout.
     */
    private static IEventCallBack into(final BlockingQueue<EventMessage> queue) {
        return new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                queue.add(message);
            }
        };
    }

    private static int cmdOf(EventMessage message) {
        // Pushed events carry a `TnMessage` as their payload.
        return ((TnMessage)message.getMessage()).getTnHeader().getCmdId();
    }

    @Test(timeout = 10000)
    public void startupRegistersNodeAndGroupAndKeepsHeartbeats() throws Exception {
        assertTrue(start(server.getPort(), NODE));

        // A zero wait works because startup returns only after registering, so the NODEREG frame
        // is already recorded.
        NodeRegEntity.NodeReg nodeReg = NodeRegEntity.NodeReg.parseFrom(server.take(TnCmdIdEnums.NODEREG, 0).getTnBody());
        assertEquals(NODE, Hex.toHexString(nodeReg.getNid().toByteArray()));
        assertEquals(NodeRegEntity.TnRouteType.ROUTE_TYPE_MASTER, nodeReg.getRouteType());
        assertEquals(group + "/" + NODE, NodeGroupRegEntity.NodeGroupReg
            .parseFrom(server.take(TnCmdIdEnums.NODEGROUPREG, 0).getTnBody()).getNodeUri().toStringUtf8());
        assertNotNull(server.take(TnCmdIdEnums.GETCONFIG, 0));
        // Pings follow the heartbeat schedule, so this waits up to 1 s.
        PingEntity.Ping ping = PingEntity.Ping.parseFrom(server.take(TnCmdIdEnums.PINGMESSAGE, 1000).getTnBody());
        assertEquals(NODE, Hex.toHexString(ping.getNid().toByteArray()));
        assertEquals(group, ping.getNodePreUrl());

        long active = net.getLastActiveTime(endpoint());
        assertTrue(active > 0);
        // After three heartbeat intervals the answered pings must have moved the endpoint's last
        // active time forward.
        Thread.sleep(3 * heartbeatMs);
        assertTrue(net.getLastActiveTime(endpoint()) > active);
    }

    @Test(timeout = 10000)
    public void startupFailsWhenNoServerAnswersOrTheNodeIsRefused() throws Exception {
        // No server listens, so startup fails and no network is made.
        assertFalse(start(closedPort(), NODE));
        assertNull(net);

        // An empty node id is still sent in NODEREG. The refused registration stops startup before
        // any group registration.
        assertFalse("empty node id", start(server.getPort(), ""));
        assertNotNull(server.take(TnCmdIdEnums.NODEREG, 0));
        assertNull(server.take(TnCmdIdEnums.NODEGROUPREG, 0));
    }

    @Test(timeout = 10000)
    public void anAddressDownAtStartupIsConnectedAndRegisteredLater() throws Exception {
        int slavePort = closedPort();
        // Startup succeeds on the master alone, while the slave port still has no listener.
        assertTrue(start(server.getPort(), NODE, slavePort));
        assertEquals(ChainErrorCode.SUCCESS, getConfig(true));

        // A server appearing later on the slave port must be connected and sent a NODEREG with the
        // slave route type.
        BtnServerStandIn slave = new BtnServerStandIn(1).start(slavePort);
        try {
            TnMessage nodeReg = slave.take(TnCmdIdEnums.NODEREG, 3000);
            assertEquals(NodeRegEntity.TnRouteType.ROUTE_TYPE_SLAVE,
                NodeRegEntity.NodeReg.parseFrom(nodeReg.getTnBody()).getRouteType());
            // GETCONFIG reaches the slave only after its node registration.
            assertNotNull("asked once the node is registered there", slave.take(TnCmdIdEnums.GETCONFIG, 3000));
        } finally {
            slave.stop();
        }
    }

    @Test(timeout = 10000)
    public void syncAndAsyncRequestsGetTheirRepliesOrTimeOut() throws Exception {
        assertTrue(start(server.getPort(), NODE));

        BtnResponse response =
            (BtnResponse)net.sendSyncRequest(request(TnCmdIdEnums.GETCONFIG), true, true, 1000);
        assertEquals(1, GetConfigRespEntity.GetConfigResp.parseFrom(response.getTnMessage().getTnBody())
            .getGroupUpdateIntervalSec());
        assertEquals(ChainErrorCode.SDK_TIMED_OUT,
            net.sendSyncRequest(request(TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE), true, false, 200).getErrorCode());

        final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
        IAsyncCallBack callBack = new IAsyncCallBack() {
            @Override
            public void onResponse(ChainErrorCode errorCode, Response reply) {
                replies.add(new Object[] {errorCode, reply});
            }
        };
        // Success here only means the request was sent. The outcome arrives later through the
        // callback.
        assertTrue(net.sendAsyncRequest(request(TnCmdIdEnums.GETCONFIG), callBack, true, true, 300)
            .getErrorCode().isSuccess());
        Object[] reply = replies.poll(1, TimeUnit.SECONDS);
        assertEquals(ChainErrorCode.SUCCESS, reply[0]);
        assertNotNull(((BtnResponse)reply[1]).getTnMessage());
        // Once a reply has arrived, the request's timeout must not call back a second time.
        assertNull("the timeout after a reply is not called back", replies.poll(500, TimeUnit.MILLISECONDS));

        assertTrue(net.sendAsyncRequest(request(TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE), callBack, true, false, 300)
            .getErrorCode().isSuccess());
        reply = replies.poll(1, TimeUnit.SECONDS);
        // On timeout, the callback gets `SDK_TIMED_OUT` both as its code and inside the `Response`
        // it is given.
        assertEquals(ChainErrorCode.SDK_TIMED_OUT, reply[0]);
        assertEquals(ChainErrorCode.SDK_TIMED_OUT, ((Response)reply[1]).getErrorCode());
    }

    @Test(timeout = 10000)
    public void serverPushesReachTheListenersOfTheirCommand() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        BlockingQueue<EventMessage> events = new LinkedBlockingQueue<>();
        TnCmdIdEnums[] cmds = {TnCmdIdEnums.PUSHMESSAGE, TnCmdIdEnums.KICKAWAY, TnCmdIdEnums.NODEGROUPAUTH,
            TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE};
        Message body = PingEntity.Ping.newBuilder().setNodePreUrl("pushed").build();
        for (TnCmdIdEnums cmd : cmds) {
            net.listenEvent(into(events), cmd);
            // Each push reaches the listener of its own command with the body unchanged and the
            // server's endpoint. `push` returns true while the node has a connection.
            assertTrue(server.push(NODE, cmd, 900000, body));
            EventMessage event = events.poll(1, TimeUnit.SECONDS);
            assertEquals(cmd.getCmdId().intValue(), cmdOf(event));
            assertEquals(body, PingEntity.Ping.parseFrom(((TnMessage)event.getMessage()).getTnBody()));
            assertEquals(endpoint(), event.getEndpoint());
        }

        // A null callback removes KICKAWAY listening.
        net.unListenEvent(null, TnCmdIdEnums.KICKAWAY);
        server.push(NODE, TnCmdIdEnums.KICKAWAY, 900001, body);
        server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900002, body);
        // KICKAWAY was pushed first, so the first event being PUSHMESSAGE shows the KICKAWAY push
        // was not delivered.
        assertEquals(TnCmdIdEnums.PUSHMESSAGE.getCmdId().intValue(), cmdOf(events.poll(1, TimeUnit.SECONDS)));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 10000)
    public void pushesGoToTheDownloadListeners() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        BlockingQueue<EventMessage> metaData = new LinkedBlockingQueue<>();
        BlockingQueue<EventMessage> files = new LinkedBlockingQueue<>();
        Message body = PingEntity.Ping.getDefaultInstance();

        // A PUSHMESSAGE whose track id matches a metadata key, kept as the string "900041", goes
        // to that listener. Other track ids go to the file listener.
        net.listenGetDownloadFileMetaData(into(metaData), 900041);
        net.listenDownloadFile(into(files));
        assertEquals(Collections.singleton("900041"), net.getDownloadingFileKeys());
        server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900042, body);
        server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900041, body);
        assertEquals(900041, ((TnMessage)metaData.poll(1, TimeUnit.SECONDS).getMessage()).getTnHeader().getTrackId());
        assertEquals(900042, ((TnMessage)files.poll(1, TimeUnit.SECONDS).getMessage()).getTnHeader().getTrackId());

        // Removing the key sends later pushes with that track id to the file listener instead.
        net.unListenGetDownloadFileMetaData(900041);
        assertTrue(net.getDownloadingFileKeys().isEmpty());
        server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900041, body);
        assertEquals(900041, ((TnMessage)files.poll(1, TimeUnit.SECONDS).getMessage()).getTnHeader().getTrackId());
        assertNull(metaData.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 10000)
    public void serverPingIsAnsweredWithPong() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        BlockingQueue<EventMessage> pings = new LinkedBlockingQueue<>();
        net.listenEvent(into(pings), TnCmdIdEnums.PINGMESSAGE);
        PingEntity.Ping ping = PingEntity.Ping.newBuilder().setNodePreUrl("server").build();

        assertTrue(server.push(NODE, TnCmdIdEnums.PINGMESSAGE, 900077, ping));

        // The client answers a server ping with a PONG that echoes its track id and body, and
        // still passes the ping on to listeners.
        TnMessage pong = server.take(TnCmdIdEnums.PONGMESSAGE, 1000);
        assertEquals(900077, pong.getTnHeader().getTrackId());
        assertEquals(ping, PingEntity.Ping.parseFrom(pong.getTnBody()));
        assertNotNull(pings.poll(1, TimeUnit.SECONDS));
    }

    @Test(timeout = 15000)
    public void droppedConnectionLeavesThePoolAndIsRegisteredAgain() throws Exception {
        // Set before `start`, which reads it.
        heartbeatMs = 1000;
        assertTrue(start(server.getPort(), NODE));
        // One ping shows the connection is live before it is dropped.
        assertNotNull(server.take(TnCmdIdEnums.PINGMESSAGE, 2000));
        server.setSilent(TnCmdIdEnums.NODEREG, true);

        // After the server closes the node's connection, the client must remove the endpoint
        // within 500 ms. A last active time of 0 marks it as gone.
        server.drop(NODE);
        long end = System.currentTimeMillis() + 500;
        while (net.getLastActiveTime(endpoint()) != 0) {
            assertTrue("removed from the pool", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals(ChainErrorCode.CONNECTION_IS_NULL, getConfig(false));

        // Reconnected but with node registration unanswered, requests fail with
        // `NODE_NOT_REGISTER_ERROR` until NODEREG is answered again.
        await("reconnected, node not registered", ChainErrorCode.NODE_NOT_REGISTER_ERROR, false);
        server.setSilent(TnCmdIdEnums.NODEREG, false);
        await("node and group registered again", ChainErrorCode.SUCCESS, true);
        assertTrue(net.getLastActiveTime(endpoint()) > 0);
        // The push succeeds again, so the server knows the node's new connection.
        assertTrue(server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900005, PingEntity.Ping.getDefaultInstance()));
    }

    @Test(timeout = 10000)
    public void withoutAGroupTheNodeIsRegisteredAgainWithNoGroupRequest() throws Exception {
        // With an empty group prefix, reconnecting sends NODEREG but never NODEGROUPREG.
        group = "";
        heartbeatMs = 1000;
        assertTrue(start(server.getPort(), NODE));
        // Clears the startup NODEREG so the next take sees only the re-registration.
        drain(TnCmdIdEnums.NODEREG);

        server.drop(NODE);
        assertNotNull("registered again", server.take(TnCmdIdEnums.NODEREG, 3000));
        await("registered again", ChainErrorCode.SUCCESS, true);
        assertNull(server.take(TnCmdIdEnums.NODEGROUPREG, 500));
    }

    @Test(timeout = 10000)
    public void missedPongsCloseTheConnectionWhichConnectsAndRegistersAgain() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        drain(TnCmdIdEnums.NODEREG);
        // With pings unanswered, the missed heartbeats must close the connection, and the client
        // connects again and sends a new NODEREG within 3 s.
        server.setSilent(TnCmdIdEnums.PINGMESSAGE, true);

        assertNotNull("registered on a new connection", server.take(TnCmdIdEnums.NODEREG, 3000));
        server.setSilent(TnCmdIdEnums.PINGMESSAGE, false);
        await("registered again", ChainErrorCode.SUCCESS, true);
        assertTrue(server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 900006, PingEntity.Ping.getDefaultInstance()));
    }

    @Test(timeout = 10000)
    public void groupRegistrationRepeatsAtTheIntervalFromGetConfig() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        // The first NODEGROUPREG comes from startup. The next two must follow within 2.5 s, in
        // line with the 1-second interval from the GETCONFIG reply.
        assertNotNull(server.take(TnCmdIdEnums.NODEGROUPREG, 0));
        long start = System.currentTimeMillis();
        assertNotNull(server.take(TnCmdIdEnums.NODEGROUPREG, 1500));
        assertNotNull(server.take(TnCmdIdEnums.NODEGROUPREG, 1500));
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test(timeout = 10000)
    public void shutDownStopsHeartbeatsAndClosesTheConnection() throws Exception {
        assertTrue(start(server.getPort(), NODE));
        assertNotNull(server.take(TnCmdIdEnums.PINGMESSAGE, 1000));

        // The first shutdown returns true. The one at the end returns false because the client is
        // already down.
        assertTrue(client.shutDown());

        // Pings sent before shutdown are cleared, so any ping within three intervals afterwards
        // would be new.
        drain(TnCmdIdEnums.PINGMESSAGE);
        assertNull(server.take(TnCmdIdEnums.PINGMESSAGE, 3 * heartbeatMs));
        assertFalse("node connection closed", server.push(NODE, TnCmdIdEnums.PUSHMESSAGE, 1,
            PingEntity.Ping.getDefaultInstance()));
        assertFalse(client.shutDown());
    }
}
