/*
 * Tests EventService subscriptions against a node object that holds blocks, topics, accounts and
 * contracts, and counts subscriptions and refused listens. Each test subscribes Events callbacks,
 * then either changes the node or feeds pushed messages to the EventManager, and waits on the
 * callback's queue for what arrives. The TimerTaskManager the service is built with is started
 * before each test and stopped after it. JUnit builds a new instance per test, so every test gets
 * a fresh node, task manager and service.
 */
package com.alipay.mychain.sdk.api.service;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.env.ClientEnv;
import com.alipay.mychain.sdk.api.service.event.EventConnectCallback;
import com.alipay.mychain.sdk.api.service.event.EventManager;
import com.alipay.mychain.sdk.api.service.event.EventRegisterTask;
import com.alipay.mychain.sdk.codec.CodecFactory;
import com.alipay.mychain.sdk.codec.ICodec;
import com.alipay.mychain.sdk.common.CodecType;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.account.Account;
import com.alipay.mychain.sdk.domain.account.Identity;
import com.alipay.mychain.sdk.domain.block.BlockHeader;
import com.alipay.mychain.sdk.domain.contract.Contract;
import com.alipay.mychain.sdk.domain.event.EventTopicResult;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.ListenContractEventRequest;
import com.alipay.mychain.sdk.message.event.ListenTopicsEventRequest;
import com.alipay.mychain.sdk.message.event.PushAccountEvent;
import com.alipay.mychain.sdk.message.event.PushBlockEvent;
import com.alipay.mychain.sdk.message.event.PushContractEvent;
import com.alipay.mychain.sdk.message.event.PushTopicsEvent;
import com.alipay.mychain.sdk.network.INetwork;
import com.alipay.mychain.sdk.network.StandInChainNode;
import com.alipay.mychain.sdk.task.TimerTaskManager;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.alipay.mychain.sdk.domain.event.EventDataType.ACCOUNT;
import static com.alipay.mychain.sdk.domain.event.EventDataType.BLOCK;
import static com.alipay.mychain.sdk.domain.event.EventDataType.CONTRACT;
import static com.alipay.mychain.sdk.domain.event.EventDataType.TOPIC;
import static com.alipay.mychain.sdk.domain.event.EventModelType.PULL;
import static com.alipay.mychain.sdk.domain.event.EventModelType.PUSH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EventServiceTest {

    private final ClientEnv env = new ClientEnv();
    private final StandInChainNode node = new StandInChainNode();
    private final TimerTaskManager taskManager = new TimerTaskManager();
    private final EventService service = new EventService(env, node, taskManager);

    @Before
    public void start() {
        taskManager.start();
    }

    @After
    public void stop() {
        taskManager.stop();
    }

    @Test(timeout = 20000)
    public void pollDeliversEventsOfEachDataType() throws Exception {
        Events blocks = new Events();
        Events topics = new Events();
        Events accounts = new Events();
        Events contracts = new Events();
        // The contract is added before listening with owner 9 and added again after listening with
        // owner 8. The delivered contract must carry owner 8, so what the poll reports is the
        // node's state after subscribing.
        node.addContract(new Contract(id(2), id(9)));
        BigInteger blockId = service.listenEvent(new ListenBlockEventRequest(), blocks, BLOCK, PULL);
        BigInteger topicId = service.listenEvent(new ListenTopicsEventRequest(Arrays.asList("t1"), PULL), topics, TOPIC, PULL);
        // An ACCOUNT subscription is made with a contract-event request that names account 1, and
        // its callback receives account events. The data type argument, not the request class,
        // decides what is delivered.
        BigInteger accountId = service.listenEvent(new ListenContractEventRequest(id(1), PULL), accounts, ACCOUNT, PULL);
        BigInteger contractId = service.listenEvent(new ListenContractEventRequest(id(2), PULL), contracts, CONTRACT, PULL);
        node.addBlock(block(7));
        node.addBlock(block(8));
        node.addTopicResult(new EventTopicResult("t1", new byte[]{1}));
        node.addAccount(new Account(id(1), BigInteger.TEN));
        node.addContract(new Contract(id(2), id(8)));

        PushBlockEvent blockEvent = blocks.next(PushBlockEvent.class);
        assertEquals(blockId, blockEvent.getId());
        // Both added blocks must arrive in a single event, with their headers in order and the
        // second one numbered 8.
        assertEquals(2, blockEvent.getBlockHeaders().size());
        assertEquals(BigInteger.valueOf(8), blockEvent.getBlockHeaders().get(1).getNumber());
        PushTopicsEvent topicsEvent = topics.next(PushTopicsEvent.class);
        assertEquals(topicId, topicsEvent.getId());
        assertArrayEquals(new byte[]{1}, topicsEvent.getTopicResults().get(0).getData());
        PushAccountEvent accountEvent = accounts.next(PushAccountEvent.class);
        assertEquals(accountId, accountEvent.getId());
        assertEquals(BigInteger.TEN, accountEvent.getAccounts().get(0).getBalance());
        PushContractEvent contractEvent = contracts.next(PushContractEvent.class);
        assertEquals(contractId, contractEvent.getId());
        assertEquals(id(8).hexStrValue(), contractEvent.getContracts().get(0).getOwner().hexStrValue());
    }

    @Test(timeout = 10000)
    public void pushedEventReachesItsSubscriberAndNoOther() throws Exception {
        Events events = new Events();
        service.listenEvent(new ListenBlockEventRequest(PUSH), events, BLOCK, PUSH);
        // The server-side id recorded for the push subscription; pushed messages carry this id.
        BigInteger serverId = service.getEventManager().getAllEvent().get(0).getServerEventId();
        EventManager manager = service.getEventManager();
        // Each codec encodes and decodes every pushed message before the handler sees it, so
        // dispatch is checked on decoded messages of each wire format.
        for (CodecType codecType : CodecType.values()) {
            ICodec codec = CodecFactory.getCodec(codecType);
            // Pushed under serverId + 1, which no subscription holds. The first block event to
            // arrive must be block 5, so this one has to be dropped.
            manager.pushBlockEventHandler(codec.decode(codec.encode(
                    new PushBlockEvent(serverId.add(BigInteger.ONE), Arrays.asList(block(4))))));
            manager.pushBlockEventHandler(codec.decode(codec.encode(
                    new PushBlockEvent(serverId, Arrays.asList(block(5))))));
            // Account and topic pushes carrying the block subscription's server id still reach its
            // callback, so the id, not the data type, picks the subscriber.
            manager.pushAccountEventHandler(codec.decode(codec.encode(
                    new PushAccountEvent(serverId, Arrays.asList(new Account(id(1), BigInteger.ONE))))));
            manager.pushTopicsEventHandler(codec.decode(codec.encode(
                    new PushTopicsEvent(serverId, Arrays.asList(new EventTopicResult("t", new byte[]{6}))))));

            PushBlockEvent blockEvent = events.next(PushBlockEvent.class);
            assertEquals(serverId, blockEvent.getId());
            assertEquals(block(5).getHash(), blockEvent.getBlockHeaders().get(0).getHash());
            assertEquals(id(1).hexStrValue(), events.next(PushAccountEvent.class).getAccounts().get(0).getId().hexStrValue());
            assertArrayEquals(new byte[]{6}, events.next(PushTopicsEvent.class).getTopicResults().get(0).getData());
        }
        // A push subscription is not polled.
        node.addBlock(block(6));
        Thread.sleep(1500);
        assertTrue(events.queue.isEmpty());
    }

    @Test(timeout = 15000)
    public void registerTaskTriesAgainUntilTheNodeAccepts() throws Exception {
        Events events = new Events();
        // Identity.ZERO makes the node refuse the listen, so the register task keeps retrying. The
        // task holds this same request object, so changing its identity later changes what the
        // next try sends.
        ListenContractEventRequest request = new ListenContractEventRequest(Identity.ZERO, PULL);
        taskManager.registerTask(new EventRegisterTask(service, taskManager, request, events, ACCOUNT, PULL, "",
                env.getLogger()));
        // Waits at most 100 × 50 ms = 5 s for the first refusal.
        for (int i = 0; i < 100 && node.getRefusedListens() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(node.getRefusedListens() > 0);
        assertTrue(service.getEventManager().getAllEvent().isEmpty());
        request.setIdentity(id(1));
        // Waits again for up to 5 s, until a retry with identity 1 is accepted and registered.
        for (int i = 0; i < 100 && service.getEventManager().getAllEvent().isEmpty(); i++) {
            Thread.sleep(50);
        }
        node.addAccount(new Account(id(1), BigInteger.ONE));
        assertEquals(BigInteger.ONE, events.next(PushAccountEvent.class).getAccounts().get(0).getBalance());
    }

    @Test(timeout = 15000)
    public void connectRegistersEverySubscriptionAgainUnderItsId() throws Exception {
        Events blocks = new Events();
        BigInteger blockId = service.listenEvent(new ListenBlockEventRequest(), blocks, BLOCK, PULL);
        BigInteger pushId = service.listenEvent(new ListenBlockEventRequest(PUSH), new Events(), BLOCK, PUSH);

        // Calling the connect callback makes the service register both subscriptions again. The
        // loop below waits up to 5 s for two entries.
        new EventConnectCallback(service).onConnect(new InetSocketAddress("127.0.0.1", 18080));
        for (int i = 0; i < 100 && service.getEventManager().getAllEvent().size() < 2; i++) {
            Thread.sleep(50);
        }
        // Held again under its old id.
        assertTrue(service.unListenEvent(pushId));
        // Delivered once: the old poll task is gone.
        node.addBlock(block(1));
        assertEquals(blockId, blocks.next(PushBlockEvent.class).getId());
        Thread.sleep(1500);
        assertTrue(blocks.queue.isEmpty());
    }

    @Test(timeout = 15000)
    public void cancelStopsDelivery() throws Exception {
        Events events = new Events();
        BigInteger eventId = service.listenEvent(new ListenBlockEventRequest(), events, BLOCK, PULL);
        node.addBlock(block(1));
        // Consumes the first event so the queue is empty before cancelling.
        events.next(PushBlockEvent.class);

        // Only the first cancel finds the subscription. After it, no block reaches the callback
        // within 1.5 s and the node holds no subscription, so the cancel also reaches the node.
        assertTrue(service.unListenEvent(eventId));
        assertFalse(service.unListenEvent(eventId));
        node.addBlock(block(2));
        Thread.sleep(1500);
        assertTrue(events.queue.isEmpty());
        assertEquals(0, node.getSubscriptionCount());
    }

    @Test(timeout = 5000)
    public void listenGivesZeroWhenNoAnswerComesInTime() {
        // With a 200 ms request timeout and a network that never calls back, listenEvent must give
        // up well inside the 5 s test limit.
        env.getRequestOption().setSendRequestTimeoutMs(200);
        EventService silent = new EventService(env, new INetwork() {
            @Override
            public void sendAsyncRequest(Request request, Hash hash, IAsyncCallback callback, Integer timeout) {
            }
        }, taskManager);
        // Zero is the result when no answer comes, and nothing gets registered for it.
        assertEquals(BigInteger.ZERO, silent.listenEvent(new ListenBlockEventRequest(), new Events(), BLOCK, PULL));
        assertTrue(silent.getEventManager().getAllEvent().isEmpty());
    }

    /**
     * A 32-byte identity that is zero except for its last byte, so ids 1, 2, 8 and 9 differ only
     * in that byte.
     */
    private static Identity id(int last) {
        byte[] value = new byte[32];
        value[31] = (byte) last;
        return new Identity(value);
    }

    /**
     * The block hash carries the number in its first byte, so blocks numbered 0 to 255 get
     * distinct hashes; the hash comparison for block 5 relies on this.
     */
    private static BlockHeader block(int number) {
        byte[] hash = new byte[32];
        hash[0] = (byte) number;
        return new BlockHeader(BigInteger.valueOf(number), new Hash(hash));
    }

    /**
     * Collects every callback message in arrival order; next takes the oldest one.
     */
    private static class Events implements IEventCallback {
        final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();

        @Override
        public void onEvent(Message message) {
            queue.add(message);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            // Waits up to 5 s. A null means nothing arrived and fails the test, and a message of
            // another class fails the cast with ClassCastException.
            Message message = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            return type.cast(message);
        }
    }
}
