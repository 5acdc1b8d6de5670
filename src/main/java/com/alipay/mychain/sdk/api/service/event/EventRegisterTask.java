/*
 * Makes one attempt to register an event listener through EventService. When that attempt yields a
 * zero event id, it schedules a fresh copy of itself on the same TimerTaskManager, so registration
 * keeps retrying until a nonzero id comes back. A missing task manager, request or service ends
 * the attempt silently with no retry.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.logging.ILogger;
import com.alipay.mychain.sdk.api.service.EventService;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.task.AbstractTask;
import com.alipay.mychain.sdk.task.TaskType;
import com.alipay.mychain.sdk.task.TimerTaskManager;

import java.math.BigInteger;

public class EventRegisterTask extends AbstractTask {
    private final EventService eventService;
    private final TimerTaskManager taskManager;

    private final Request request;
    private final IEventCallback callback;
    private final EventDataType eventDataType;
    private final EventModelType eventModelType;
    private final String endpoint;

    public EventRegisterTask(EventService eventService, TimerTaskManager taskManager, Request request,
                             IEventCallback callback, EventDataType eventDataType, EventModelType eventModelType, String endpoint,ILogger logger) {
        // Created as a ONCE task with a first argument of 1000, so retries come only from the new
        // task registered in run.
        super(1000, TaskType.ONCE,logger);
        this.eventService = eventService;
        this.taskManager = taskManager;
        this.request = request;
        this.callback = callback;
        this.eventDataType = eventDataType;
        this.eventModelType = eventModelType;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        if (null == taskManager) {
            return;
        }
        if (null == request) {
            return;
        }

        if (null == eventService) {
            return;
        }

        BigInteger eventId = eventService.listenEvent(
                request, callback, eventDataType, eventModelType);
        // Zero counts as failure; the new task carries the same request, callback, types, endpoint
        // and logger.
        if (eventId.compareTo(BigInteger.ZERO) == 0) {
            EventRegisterTask registerTask = new EventRegisterTask(
                    eventService, taskManager, request, callback, eventDataType, eventModelType, endpoint, logger);
            taskManager.registerTask(registerTask);
        }
    }
}
