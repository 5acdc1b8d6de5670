/*
 * Request to subscribe to events of one contract or account, named by an Identity, under a pull or
 * push model that defaults to pull. A chain id given to a constructor becomes the base request's
 * group id. Both encodings put the base fields first, then the model code, then the identity: RLP
 * as a three-item list, and JSON under "event_type" and "id" with the identity written as a hex
 * string.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.account.Identity;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * 合约事件订阅请求
 *
 */
public class ListenContractEventRequest extends Request {
    /**
     * identity
     */
    private Identity id;

    /**
     * 订阅者事件模式类型
     */
    private EventModelType type = EventModelType.PULL;

    public ListenContractEventRequest(Identity id, EventModelType type) {
        super(MessageType.MSG_TYPE_EVENT_REQ_CONTRACT);
        this.id = id;
        this.type = type;
    }

    public ListenContractEventRequest(Identity id, EventModelType type,
            BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_CONTRACT);
        this.id = id;
        this.type = type;
        setGroupId(myChainId);
    }

    public ListenContractEventRequest() {
        super(MessageType.MSG_TYPE_EVENT_REQ_CONTRACT);
    }

    public ListenContractEventRequest(BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_CONTRACT);
        setGroupId(myChainId);
    }

    @Override
    public boolean isValid() {
        // Besides a non-null PULL or PUSH type, the identity must be set and differ from
        // Identity.ZERO; the hex strings are compared ignoring case, so a difference only in
        // letter case does not make them unequal.
        return super.isValid() && this.id != null
            && !this.id.hexStrValue().equalsIgnoreCase(Identity.ZERO.hexStrValue()) && this.type != null
            && (this.type.equals(EventModelType.PULL) || this.type.equals(EventModelType.PUSH));
    }



    @Override
    public MessageType getMessageType() {
        return MessageType.MSG_TYPE_EVENT_REQ_CONTRACT;
    }

    public Identity getIdentity() {
        return id;
    }

    public void setIdentity(Identity id) {
        this.id = id;
    }

    public EventModelType getType() {
        return this.type;
    }

    public void setType(EventModelType type) {
        this.type = type;
    }

    @Override
    public byte[] toRlp() {
        byte[] typeBytes = Rlp.encodeInt(this.type.getCode());
        // The identity's raw bytes are encoded as a single element; type and id must both be
        // non-null, which isValid checks.
        byte[] identityBytes = Rlp.encodeElement(this.id.getValue());

        return Rlp.encodeList(super.toRlp(), typeBytes, identityBytes);
    }

    @Override
    public void fromRlp(RlpList list) {
        super.fromRlp((RlpList) list.get(0));
        // Order matches toRlp: item 1 is the model code and item 2 the identity bytes.
        this.type = EventModelType.valueOf(ByteUtils.byteArrayToInt(list.get(1).getRlpData()));
        this.id = new Identity(list.get(2).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("event_type", this.type.getCode());
        // fromJson reads this hex string back through Identity's String constructor.
        jsonObject.put("id", ByteUtils.toHexString(this.id.getValue()));
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // A missing "event_type" key is read as code 0 by getIntValue.
        this.type = EventModelType.valueOf(jsonObject.getIntValue("event_type"));
        this.id = new Identity(jsonObject.getString("id"));
    }
}
