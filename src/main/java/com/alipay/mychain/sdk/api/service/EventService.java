package com.alipay.mychain.sdk.api.service;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.env.ClientEnv;
import com.alipay.mychain.sdk.api.service.event.EventInfo;
import com.alipay.mychain.sdk.api.service.event.EventManager;
import com.alipay.mychain.sdk.api.service.event.EventRegisterTask;
import com.alipay.mychain.sdk.api.service.event.EventTask;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.message.event.CancelEventRequest;
import com.alipay.mychain.sdk.message.event.ListenEventResponse;
import com.alipay.mychain.sdk.network.INetwork;
import com.alipay.mychain.sdk.task.TimerTaskManager;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Event subscriptions with a chain node: listens, polls pull subscriptions through EventTasks on
 * the TimerTaskManager, registers all again after a reconnect, and cancels. A subscriber keeps its
 * event id across re-registrations.
 */
public class EventService {

    private final ClientEnv env;
    private final INetwork network;
    private final TimerTaskManager taskManager;
    private final EventManager eventManager = new EventManager();
    /**
     * The subscriber's event id of each request that is being registered again.
     */
    private final Map<Request, BigInteger> reRegistering = new ConcurrentHashMap<>();

    public EventService(ClientEnv env, INetwork network, TimerTaskManager taskManager) {
        this.env = env;
        this.network = network;
        this.taskManager = taskManager;
    }

    public ClientEnv getEnv() {
        return env;
    }

    /**
     * Where the network hands the events the node pushes.
     */
    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Sends the listen request and waits up to the request timeout for the node's answer. On
     * acceptance the subscription is held and, for PULL, polled every second.
     *
     * @return the subscriber's event id, or zero when the node did not accept in time
     */
    public BigInteger listenEvent(Request request, IEventCallback callback, EventDataType dataType,
                                  EventModelType eventModelType) {
        final CountDownLatch answered = new CountDownLatch(1);
        final AtomicReference<Response> answer = new AtomicReference<>();
        int timeout = env.getRequestOption().getSendRequestTimeoutMs();
        // Sent under the zero hash. The callback may fire after this method has already returned
        // on time-out; it then only sets an answer nobody reads.
        network.sendAsyncRequest(request, new Hash(), new IAsyncCallback() {
            @Override
            public void onResponse(int errorCode, Response response) {
                answer.set(response);
                answered.countDown();
            }
        }, timeout);
        try {
            // The await result is ignored. A late or missing answer leaves the reference null, and
            // the check below treats it as a failure. An interrupt restores the flag and falls
            // through the same way.
            answered.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Response response = answer.get();
        // A response of another type also fails, which keeps the cast below valid.
        if (!(response instanceof ListenEventResponse) || !response.isSuccess()) {
            env.getLogger().error("EventService, listen event failed, response: {}",
                    response == null ? "none" : response.getErrorCode().getErrorDesc());
            return BigInteger.ZERO;
        }

        EventInfo eventInfo = new EventInfo(request, callback, dataType, eventModelType);
        eventInfo.setServerEventId(((ListenEventResponse) response).getEventId());
        // The id is removed, not read, so it is used once, by the first successful re-listen of
        // that request; this is what keeps a subscriber's id across reconnects. A failed re-listen
        // returns above and leaves the entry for a later try.
        BigInteger userEventId = reRegistering.remove(request);
        if (userEventId != null) {
            eventInfo.setUserEventId(userEventId);
        }
        eventManager.addEvent(eventInfo);
        if (eventModelType == EventModelType.PULL) {
            // Only PULL subscriptions get a poll task; PUSH events arrive through getEventManager.
            eventInfo.setTaskId(taskManager.registerTask(new EventTask(eventInfo, network, env)));
        }
        return eventInfo.getUserEventId();
    }

    /**
     * Drops every subscription held, with its poll task, and registers each again through an
     * EventRegisterTask.
     */
    public void reRegisterAllEvents(String endpoint) {
        for (EventInfo eventInfo : eventManager.getAllEvent()) {
            // A null result means the subscription was already dropped, for example by
            // unListenEvent, so it is skipped and not registered again.
            if (eventManager.delEvent(eventInfo.getUserEventId()) == null) {
                continue;
            }
            // Polling under the old server event id stops before the re-listen.
            taskManager.unRegisterTask(eventInfo.getTaskId());
            // The id is recorded before the task is registered, so the re-listen the task makes
            // finds it.
            reRegistering.put(eventInfo.getRequest(), eventInfo.getUserEventId());
            taskManager.registerTask(new EventRegisterTask(this, taskManager, eventInfo.getRequest(),
                    eventInfo.getHandler(), eventInfo.getDataType(), eventInfo.getEventModelType(), endpoint,
                    env.getLogger()));
        }
    }

    /**
     * Drops the subscription, stops its polling and tells the node to cancel it.
     *
     * @return false when no subscription has that id
     */
    public boolean unListenEvent(BigInteger eventId) {
        // Deleting first makes a second call with the same id return false, so the node is not
        // asked to cancel twice.
        EventInfo eventInfo = eventManager.delEvent(eventId);
        if (eventInfo == null) {
            return false;
        }
        taskManager.unRegisterTask(eventInfo.getTaskId());
        CancelEventRequest request = new CancelEventRequest(Collections.singletonList(eventInfo.getServerEventId()));
        // The cancel goes to the same group as the original listen.
        if (eventInfo.getRequest().isSetGroupId()) {
            request.setGroupId(eventInfo.getRequest().getGroupId());
        }
        // There is no callback, so the node's answer is not awaited; true only means the local
        // subscription is gone.
        network.sendAsyncRequest(request, new Hash(), null, env.getRequestOption().getSendRequestTimeoutMs());
        return true;
    }
}
