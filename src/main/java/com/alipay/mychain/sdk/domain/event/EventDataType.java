package com.alipay.mychain.sdk.domain.event;

/**
 * What a subscription's events are about.
 */
public enum EventDataType {
    ACCOUNT(1),
    CONTRACT(2),
    TOPIC(3),
    BLOCK(4);

    private final int code;

    EventDataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with that code, or null when none has it.
     */
    public static EventDataType valueOf(int code) {
        for (EventDataType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
