/*
 * Holds one event subscription: the request that created it, the callback that receives its data,
 * its data and model types, and the ids and endpoint tracked while it is live. EventManager stores
 * it keyed by serverEventId and may fill in userEventId, while EventTask fetches by serverEventId
 * and tags delivered events with userEventId.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.Request;

import java.math.BigInteger;

public class EventInfo {
    private Request request;
    private IEventCallback handler;
    private EventDataType dataType;
    private EventModelType eventModelType;
    //定时任务taskId
    private Long taskId = 0L;
    //自定义唯一标识
    private BigInteger serverEventId = BigInteger.ZERO;
    //用于重新维护eventInfo的eventId,当userEventId为0时由EventManager自动分配
    private BigInteger userEventId = BigInteger.ZERO;
    //事件关联的服务端
    private String endpoint;

    public EventInfo(Request request, IEventCallback handler, EventDataType dataType,
                     EventModelType eventModelType) {
        this.request = request;
        this.handler = handler;
        this.dataType = dataType;
        this.eventModelType = eventModelType;
    }

    public IEventCallback getHandler() {
        return handler;
    }

    public void setHandler(IEventCallback handler) {
        this.handler = handler;
    }

    public EventDataType getDataType() {
        return dataType;
    }

    public void setDataType(EventDataType dataType) {
        this.dataType = dataType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public BigInteger getServerEventId() {
        return serverEventId;
    }

    public void setServerEventId(BigInteger serverEventId) {
        this.serverEventId = serverEventId;
    }

    public BigInteger getUserEventId() {
        return userEventId;
    }

    public void setUserEventId(BigInteger userEventId) {
        this.userEventId = userEventId;
    }

    public EventModelType getEventModelType() {
        return eventModelType;
    }

    public void setEventModelType(EventModelType eventModelType) {
        this.eventModelType = eventModelType;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
