/*
 * Maps each message kind to the integer code that travels with it, so a received code can be
 * turned back into its constant. Codes fall in ranges: 0 for the handshake, the 100s for admin
 * replies, and the 200s for event requests, replies and pushes.
 */
package com.alipay.mychain.sdk.message;

/**
 * Kinds of message; the integer value is what RlpCodec exchanges.
 */
public enum MessageType {
    MSG_TYPE_HAND_SHAKE(0),
    MSG_TYPE_ADMIN_RESP_ADD_GROUP_CHAIN(101),
    MSG_TYPE_ADMIN_RESP_COMMON(102),
    MSG_TYPE_ADMIN_RESP_DUMP_DB(103),
    MSG_TYPE_ADMIN_RESP_LOG_LEVEL(104),
    MSG_TYPE_ADMIN_RESP_UPDATE_LOG_LEVEL(105),
    MSG_TYPE_EVENT_REQ_CANCEL(201),
    MSG_TYPE_EVENT_REQ_BLOCK(202),
    MSG_TYPE_EVENT_REQ_CONTRACT(203),
    MSG_TYPE_EVENT_REQ_TOPICS(204),
    MSG_TYPE_EVENT_RESP_LISTEN(205),
    MSG_TYPE_EVENT_REQ_FETCH(206),
    MSG_TYPE_EVENT_RESP_FETCH(207),
    MSG_TYPE_EVENT_PUSH_ACCOUNT(208),
    MSG_TYPE_EVENT_PUSH_CONTRACT(209),
    MSG_TYPE_EVENT_PUSH_TOPICS(210),
    MSG_TYPE_EVENT_PUSH_BLOCK(211);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with that value, or null when none has it.
     */
    public static MessageType valueOf(int value) {
        // This is a linear scan over all seventeen constants. A code such as 300 matches none and
        // yields null, so callers must check the result before using it.
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
