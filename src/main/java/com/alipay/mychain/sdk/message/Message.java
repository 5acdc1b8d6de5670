package com.alipay.mychain.sdk.message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.rlp.RlpList;

/**
 * A message exchanged with a chain node, in RLP and JSON forms. A subclass writes its base class's
 * fields as its element 0 (RLP) or into the same object (JSON), then its own.
 */
public abstract class Message {

    private final MessageType messageType;

    /**
     * MessageFactory creates subclasses by reflection, so each registered subclass needs a public
     * no-arg constructor that supplies its own type here.
     */
    protected Message(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public abstract byte[] toRlp();

    public abstract void fromRlp(RlpList list);

    public abstract void toJson(JSONObject jsonObject);

    public abstract void fromJson(JSONObject jsonObject);
}
