// Stand-in for a chain node, which cannot be had here. It is reached in-process as an INetwork:
// each request goes through RlpCodec (encoded, then decoded as the node receives it), each answer
// back the same way, and answers come through the callback on the node's own thread.
package com.alipay.mychain.sdk.network;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.codec.ICodec;
import com.alipay.mychain.sdk.codec.RlpCodec;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.account.Account;
import com.alipay.mychain.sdk.domain.block.BlockHeader;
import com.alipay.mychain.sdk.domain.contract.Contract;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.domain.event.EventItem;
import com.alipay.mychain.sdk.domain.event.EventTopicResult;
import com.alipay.mychain.sdk.errorcode.ErrorCode;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.message.event.CancelEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventResponse;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.ListenContractEventRequest;
import com.alipay.mychain.sdk.message.event.ListenEventResponse;
import com.alipay.mychain.sdk.message.event.ListenTopicsEventRequest;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A chain node's event subscriptions. A listen request that passes isValid gets a new server event
 * id; any other is refused with INVALID_REQUEST. A block listen subscribes to all blocks, a topics
 * listen to the topic results under its topics, a contract listen to the states of its identity: a
 * contract's when the node holds a contract with that id, an account's otherwise. A fetch answers
 * the subscription's items added since the subscription or its last fetch. A cancel drops the
 * subscriptions it names; neither it nor a fetch of a subscription not held gets an answer.
 */
public class StandInChainNode implements INetwork {

    private final ICodec codec = new RlpCodec();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("stand-in-node").setDaemon(true).build());
    private final Map<EventDataType, List<EventItem>> items = new EnumMap<>(EventDataType.class);
    private final Map<BigInteger, Subscription> subscriptions = new HashMap<>();
    private BigInteger lastEventId = BigInteger.ZERO;
    private int refusedListens;

    public StandInChainNode() {
        for (EventDataType type : EventDataType.values()) {
            items.put(type, new ArrayList<EventItem>());
        }
    }

    public synchronized void addBlock(BlockHeader blockHeader) {
        items.get(EventDataType.BLOCK).add(blockHeader);
    }

    public synchronized void addAccount(Account account) {
        items.get(EventDataType.ACCOUNT).add(account);
    }

    public synchronized void addContract(Contract contract) {
        items.get(EventDataType.CONTRACT).add(contract);
    }

    public synchronized void addTopicResult(EventTopicResult topicResult) {
        items.get(EventDataType.TOPIC).add(topicResult);
    }

    public synchronized int getRefusedListens() {
        return refusedListens;
    }

    public synchronized int getSubscriptionCount() {
        return subscriptions.size();
    }

    @Override
    public void sendAsyncRequest(Request request, Hash hash, final IAsyncCallback callback, Integer timeout) {
        final byte[] sent = codec.encode(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response answer = answer(codec.decode(sent));
                if (answer != null && callback != null) {
                    Response received = (Response) codec.decode(codec.encode(answer));
                    callback.onResponse(received.getErrorCode().getErrorCode(), received);
                }
            }
        });
    }

    private synchronized Response answer(Message message) {
        if (message instanceof FetchEventRequest) {
            return fetch(subscriptions.get(((FetchEventRequest) message).getEventId()));
        }
        if (message instanceof CancelEventRequest) {
            for (BigInteger eventId : ((CancelEventRequest) message).getIds()) {
                subscriptions.remove(eventId);
            }
            return null;
        }
        if (!((Request) message).isValid()) {
            refusedListens++;
            ListenEventResponse refusal = new ListenEventResponse();
            refusal.setErrorCode(ErrorCode.INVALID_REQUEST);
            return refusal;
        }
        Subscription subscription = new Subscription();
        if (message instanceof ListenBlockEventRequest) {
            subscription.type = EventDataType.BLOCK;
        } else if (message instanceof ListenTopicsEventRequest) {
            subscription.type = EventDataType.TOPIC;
            subscription.topics = ((ListenTopicsEventRequest) message).getTopics();
        } else {
            subscription.identity = ((ListenContractEventRequest) message).getIdentity().hexStrValue();
            subscription.type = EventDataType.ACCOUNT;
            for (EventItem item : items.get(EventDataType.CONTRACT)) {
                if (matches(subscription, item)) {
                    subscription.type = EventDataType.CONTRACT;
                }
            }
        }
        subscription.next = items.get(subscription.type).size();
        lastEventId = lastEventId.add(BigInteger.ONE);
        subscriptions.put(lastEventId, subscription);
        return new ListenEventResponse(lastEventId);
    }

    private FetchEventResponse fetch(Subscription subscription) {
        if (subscription == null) {
            return null;
        }
        List<EventItem> all = items.get(subscription.type);
        List<byte[]> found = new ArrayList<byte[]>();
        for (EventItem item : all.subList(subscription.next, all.size())) {
            if (matches(subscription, item)) {
                found.add(item.toRlp());
            }
        }
        subscription.next = all.size();
        return new FetchEventResponse(subscription.type, Rlp.encodeList(Rlp.encodeList(found)));
    }

    private static boolean matches(Subscription subscription, EventItem item) {
        if (item instanceof Account) {
            return ((Account) item).getId().hexStrValue().equals(subscription.identity);
        }
        if (item instanceof Contract) {
            return ((Contract) item).getId().hexStrValue().equals(subscription.identity);
        }
        if (item instanceof EventTopicResult) {
            return subscription.topics.contains(((EventTopicResult) item).getTopic());
        }
        return true;
    }

    private static class Subscription {
        EventDataType type;
        String identity;
        List<String> topics;
        int next;
    }
}
