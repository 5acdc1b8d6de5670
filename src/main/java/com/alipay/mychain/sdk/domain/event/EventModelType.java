package com.alipay.mychain.sdk.domain.event;

/**
 * How a subscriber gets its events: PULL polls the node, PUSH has the node send them.
 */
public enum EventModelType {
    /**
     * Only PULL gets a poll task in EventService.listenEvent; under PUSH the node sends the
     * events.
     */
    PULL(1),
    PUSH(2);

    private final int code;

    EventModelType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The mode with that code, or null when none has it.
     */
    public static EventModelType valueOf(int code) {
        for (EventModelType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
