/*
 * Keeps the registry of live event subscriptions and routes pushed event messages to their
 * callbacks. addEvent stores an EventInfo under its serverEventId, and delEvent removes one by
 * matching userEventId. Each push handler casts the message, reads its id and looks up the info by
 * that id as a server id. All paths share one concurrent map, and listing and deletion iterate
 * over a copy of it.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.event.PushAccountEvent;
import com.alipay.mychain.sdk.message.event.PushBlockEvent;
import com.alipay.mychain.sdk.message.event.PushContractEvent;
import com.alipay.mychain.sdk.message.event.PushTopicsEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EventManager {

    private final Map<BigInteger, EventInfo> eventsMap = new ConcurrentHashMap<>();
    /**
     * Starts at 1, so the first assigned id is 1 and not the zero that marks an unset userEventId.
     */
    private final AtomicLong sequence = new AtomicLong(1);

    /**
     * 增加待监听事件
     *
     * @param eventInfo 监听的事件
     * @return 分配的事件序号
     */
    public BigInteger addEvent(EventInfo eventInfo) {
        // A sequence number is used up on every call, even when the caller already set a
        // userEventId; with a preset id of 7 and the sequence at 3, the method returns 3 while the
        // info keeps 7.
        BigInteger eventId = BigInteger.valueOf(sequence.getAndIncrement());
        if (eventInfo.getUserEventId().compareTo(BigInteger.ZERO) == 0) {
            eventInfo.setUserEventId(eventId);
        }
        // Keyed by serverEventId, so adding an info whose server id is already present replaces
        // the earlier one.
        eventsMap.put(eventInfo.getServerEventId(), eventInfo);
        return eventId;
    }

    public EventInfo delEvent(BigInteger userEventId) {
        Map<BigInteger, EventInfo> eventsMap_;
        synchronized (this) {
            eventsMap_ = new HashMap<>(eventsMap);
        }
        // Scans the snapshot for the first info with a matching userEventId and removes it from
        // the live map by its server id; returns null when none matches.
        Set<Map.Entry<BigInteger, EventInfo>> entries = eventsMap_.entrySet();
        for (Map.Entry<BigInteger, EventInfo> item : entries) {
            if (item.getValue().getUserEventId().compareTo(userEventId) == 0) {
                eventsMap.remove(item.getValue().getServerEventId());
                return item.getValue();
            }
        }
        return null;
    }

    public void delAllEvent() {
        eventsMap.clear();
    }

    public List<EventInfo> getAllEvent() {
        Map<BigInteger, EventInfo> eventsMap_;
        synchronized (this) {
            eventsMap_ = new HashMap<>(eventsMap);
        }
        List<EventInfo> eventInfos = new ArrayList<>();
        Set<Map.Entry<BigInteger, EventInfo>> entries = eventsMap_.entrySet();
        for (Map.Entry<BigInteger, EventInfo> item : entries) {
            eventInfos.add(item.getValue());
        }
        return eventInfos;
    }

    public EventInfo getEvent(BigInteger serverEventId) {
        return eventsMap.get(serverEventId);
    }

    public void pushAccountEventHandler(Message msg) {
        // The message must be a PushAccountEvent, otherwise the cast throws; the other three
        // handlers have the same rule for their own types.
        PushAccountEvent pushAccountEvent = (PushAccountEvent) msg;
        onEventHandler(msg, pushAccountEvent.getId());
    }

    public void pushContractEventHandler(Message msg) {
        PushContractEvent pushContractEvent = (PushContractEvent) msg;
        onEventHandler(msg, pushContractEvent.getId());
    }

    public void pushTopicsEventHandler(Message msg) {
        PushTopicsEvent pushTopicsEvent = (PushTopicsEvent) msg;
        onEventHandler(msg, pushTopicsEvent.getId());
    }

    public void pushBlockEventHandler(Message msg) {
        PushBlockEvent pushBlockEvent = (PushBlockEvent) msg;
        onEventHandler(msg, pushBlockEvent.getId());
    }

    private void onEventHandler(Message msg, BigInteger sid) {
        // Ids with no registered info are dropped without calling any handler.
        EventInfo info = getEvent(sid);
        if (null != info) {
            info.getHandler().onEvent(msg);
        }
    }
}
