/*
 * Runs one block-event subscription end to end. It builds an EventService over a StandInChainNode
 * and a started TimerTaskManager, listens for blocks in PULL mode, and adds two blocks to the
 * node. The main thread then waits on a latch that the callback counts down, and cancels the
 * subscription once both headers are seen or ten seconds pass.
 */
package com.alipay.mychain.sdk.example;

import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.env.ClientEnv;
import com.alipay.mychain.sdk.api.service.EventService;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.block.BlockHeader;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.PushBlockEvent;
import com.alipay.mychain.sdk.network.StandInChainNode;
import com.alipay.mychain.sdk.task.TimerTaskManager;

import java.math.BigInteger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Subscribes to block events of the stand-in chain node, prints the two blocks the poll brings,
 * then cancels.
 */
public class EventExample {

    public static void main(String[] args) throws InterruptedException {
        ClientEnv env = new ClientEnv();
        StandInChainNode node = new StandInChainNode();
        TimerTaskManager taskManager = new TimerTaskManager();
        // The manager must be running before listenEvent, because a PULL subscription is polled by
        // a task registered on it.
        taskManager.start();
        EventService eventService = new EventService(env, node, taskManager);

        // The latch counts block headers, not events: one PushBlockEvent carrying both headers
        // counts it down twice.
        final CountDownLatch received = new CountDownLatch(2);
        BigInteger eventId = eventService.listenEvent(new ListenBlockEventRequest(), new IEventCallback() {
            @Override
            public void onEvent(Message message) {
                PushBlockEvent event = (PushBlockEvent) message;
                for (BlockHeader blockHeader : event.getBlockHeaders()) {
                    System.out.println("event " + event.getId() + ": block " + blockHeader.getNumber()
                            + " hash " + blockHeader.getHash());
                    received.countDown();
                }
            }
        }, EventDataType.BLOCK, EventModelType.PULL);
        // listenEvent returns zero when the node did not accept within the request timeout, which
        // is 10000 ms by default.
        System.out.println("subscribed to block events, event id " + eventId);

        for (int number = 1; number <= 2; number++) {
            byte[] hash = new byte[32];
            // Block n gets a hash of 31 zero bytes followed by the byte n, so blocks 1 and 2 have
            // different hashes.
            hash[31] = (byte) number;
            node.addBlock(new BlockHeader(BigInteger.valueOf(number), new Hash(hash)));
        }
        if (!received.await(10, TimeUnit.SECONDS)) {
            System.out.println("blocks did not arrive in time");
        }

        // This prints true only if a subscription with that id was held; cancelling also stops its
        // poll task.
        System.out.println("cancelled: " + eventService.unListenEvent(eventId));
        taskManager.stop();
    }
}
