/*
 * Maps each message type to the class that models it, and type names to types, so a type read off
 * the wire can become an empty message ready for fromRlp or fromJson. The static table is filled
 * once at class load and only read afterwards. createMessage instantiates the class by reflection
 * through its no-argument constructor. A type missing from the table yields null, while a class
 * that cannot be instantiated raises IllegalStateException.
 */
package com.alipay.mychain.sdk.message;

import com.alipay.mychain.sdk.message.admin.AddGroupChainResponse;
import com.alipay.mychain.sdk.message.admin.AdminCommonResponse;
import com.alipay.mychain.sdk.message.admin.DumpDbResponse;
import com.alipay.mychain.sdk.message.admin.QueryLogLevelResponse;
import com.alipay.mychain.sdk.message.admin.SetLogLevelResponse;
import com.alipay.mychain.sdk.message.event.CancelEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventResponse;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.ListenContractEventRequest;
import com.alipay.mychain.sdk.message.event.ListenEventResponse;
import com.alipay.mychain.sdk.message.event.ListenTopicsEventRequest;
import com.alipay.mychain.sdk.message.event.PushAccountEvent;
import com.alipay.mychain.sdk.message.event.PushBlockEvent;
import com.alipay.mychain.sdk.message.event.PushContractEvent;
import com.alipay.mychain.sdk.message.event.PushTopicsEvent;

import java.util.EnumMap;
import java.util.Map;

/**
 * Knows the message class of each type and the type names of the JSON form.
 */
public class MessageFactory {

    /**
     * The map is keyed by MessageType; any type not put here in the static block has no class, and
     * createMessage returns null for it.
     */
    private static final Map<MessageType, Class<? extends Message>> MESSAGE_CLASSES =
            new EnumMap<MessageType, Class<? extends Message>>(MessageType.class);

    static {
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_ADMIN_RESP_ADD_GROUP_CHAIN, AddGroupChainResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_ADMIN_RESP_COMMON, AdminCommonResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_ADMIN_RESP_DUMP_DB, DumpDbResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_ADMIN_RESP_LOG_LEVEL, QueryLogLevelResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_ADMIN_RESP_UPDATE_LOG_LEVEL, SetLogLevelResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_REQ_CANCEL, CancelEventRequest.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_REQ_BLOCK, ListenBlockEventRequest.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_REQ_CONTRACT, ListenContractEventRequest.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_REQ_TOPICS, ListenTopicsEventRequest.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_RESP_LISTEN, ListenEventResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_REQ_FETCH, FetchEventRequest.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_RESP_FETCH, FetchEventResponse.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_PUSH_ACCOUNT, PushAccountEvent.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_PUSH_CONTRACT, PushContractEvent.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_PUSH_TOPICS, PushTopicsEvent.class);
        MESSAGE_CLASSES.put(MessageType.MSG_TYPE_EVENT_PUSH_BLOCK, PushBlockEvent.class);
    }

    /**
     * The JSON type name is the constant's own name, so this method and stringToMsgType are
     * inverses: MSG_TYPE_EVENT_PUSH_BLOCK becomes the string "MSG_TYPE_EVENT_PUSH_BLOCK" and back.
     */
    public static String msgTypeToString(MessageType type) {
        return type.name();
    }

    /**
     * The type of that name, or null when none has it.
     */
    public static MessageType stringToMsgType(String name) {
        for (MessageType type : MessageType.values()) {
            // The match is exact and case-sensitive; a null name equals no constant's name, so the
            // method returns null.
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A new message of the type's class, or null for a type with none.
     */
    public static Message createMessage(MessageType type) {
        Class<? extends Message> messageClass = MESSAGE_CLASSES.get(type);
        if (messageClass == null) {
            return null;
        }
        try {
            // newInstance calls the no-argument constructor that each registered class needs; an
            // exception thrown by that constructor passes through as thrown rather than being
            // wrapped.
            return messageClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("can not create message of type " + type, e);
        }
    }
}
