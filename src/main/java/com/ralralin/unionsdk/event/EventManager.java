package com.ralralin.unionsdk.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the event callbacks by command id; a later add for the same command id replaces the
 * earlier.
 */
public class EventManager {

    /**
     * A concurrent map lets callbacks be added and looked up from different threads. It rejects
     * null keys and values.
     */
    private final Map<Long, EventInfo> events = new ConcurrentHashMap<Long, EventInfo>();

    public void addEvent(EventInfo eventInfo) {
        events.put(eventInfo.getCmdId(), eventInfo);
    }

    /**
     * An id with no registered callback is ignored.
     */
    public void delEvent(long cmdId) {
        events.remove(cmdId);
    }

    /**
     * Returns the callback for the command id, or null when none is registered.
     */
    public IEventCallBack getEventCallBack(long cmdId) {
        EventInfo eventInfo = events.get(cmdId);
        return eventInfo == null ? null : eventInfo.getCallBack();
    }
}
