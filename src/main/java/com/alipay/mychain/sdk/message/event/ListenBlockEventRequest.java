/*
 * Request to subscribe to block events, choosing a pull or push delivery model that defaults to
 * pull. A chain id given to a constructor is stored as the base request's group id. Serialization
 * appends the model's integer code after the base fields, as the second item of an RLP list or
 * under "event_type" in JSON.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * 区块事件订阅请求
 *
 */
public class ListenBlockEventRequest extends Request {

    /**
     * 订阅者事件模式类型
     */
    private EventModelType type = EventModelType.PULL;

    public ListenBlockEventRequest() {
        super(MessageType.MSG_TYPE_EVENT_REQ_BLOCK);
    }

    public ListenBlockEventRequest(EventModelType type) {
        super(MessageType.MSG_TYPE_EVENT_REQ_BLOCK);
        this.type = type;
    }

    public ListenBlockEventRequest(BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_BLOCK);
        setGroupId(myChainId);
    }

    public ListenBlockEventRequest(EventModelType type, BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_BLOCK);
        this.type = type;
        setGroupId(myChainId);
    }

    @Override
    public boolean isValid() {
        // Only PULL and PUSH pass, so a null type or any other EventModelType constant makes the
        // request invalid.
        return super.isValid() && this.type != null
            && (this.type.equals(EventModelType.PULL) || this.type.equals(EventModelType.PUSH));
    }

    @Override
    public MessageType getMessageType() {
        // Returns the constant directly; it is the same type every constructor passes to the base
        // class.
        return MessageType.MSG_TYPE_EVENT_REQ_BLOCK;
    }

    public EventModelType getType() {
        return type;
    }

    public void setType(EventModelType type) {
        this.type = type;
    }

    @Override
    public byte[] toRlp() {
        // type must be non-null here, which isValid checks.
        byte[] typeBytes = Rlp.encodeInt(this.type.getCode());

        return Rlp.encodeList(super.toRlp(), typeBytes);
    }

    @Override
    public void fromRlp(RlpList list) {
        super.fromRlp((RlpList) list.get(0));
        // Reads the code from item 1, matching toRlp's order, and maps it back with
        // EventModelType.valueOf.
        this.type = EventModelType.valueOf(ByteUtils.byteArrayToInt(list.get(1).getRlpData()));
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("event_type", this.type.getCode());

    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // A missing "event_type" key is read as code 0 by getIntValue.
        this.type = EventModelType.valueOf(jsonObject.getIntValue("event_type"));
    }
}
