package com.ralralin.unionsdk.event;

/**
 * A callback registered for pushed messages of one command id.
 */
public class EventInfo {

    private final IEventCallBack callBack;

    /**
     * The key under which EventManager stores this info.
     */
    private final long cmdId;

    public EventInfo(IEventCallBack callBack, long cmdId) {
        this.callBack = callBack;
        this.cmdId = cmdId;
    }

    public IEventCallBack getCallBack() {
        return callBack;
    }

    public long getCmdId() {
        return cmdId;
    }
}
