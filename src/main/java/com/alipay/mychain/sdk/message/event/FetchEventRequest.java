/*
 * Pull request for the pending events of one subscription, named by its event id. Its RLP is
 * [[group id], event id], with the base request list nested first. Its JSON adds event_id beside
 * group_id.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;

/**
 * Asks the node for the events of a pull subscription, named by its server event id, that came
 * since the last fetch.
 */
public class FetchEventRequest extends Request {

    /**
     * Zero until set; the no-argument constructor leaves it that way for decoding to fill.
     */
    private BigInteger eventId = BigInteger.ZERO;

    public FetchEventRequest() {
        super(MessageType.MSG_TYPE_EVENT_REQ_FETCH);
    }

    public FetchEventRequest(BigInteger eventId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_FETCH);
        this.eventId = eventId;
    }

    public BigInteger getEventId() {
        return eventId;
    }

    @Override
    public byte[] toRlp() {
        // Rlp.encodeBigInteger refuses a negative id with IllegalArgumentException.
        return Rlp.encodeList(super.toRlp(), Rlp.encodeBigInteger(eventId));
    }

    @Override
    public void fromRlp(RlpList list) {
        // Element 0 is the nested base list, hence the cast to RlpList. An empty id item, which is
        // how RLP writes zero, decodes to zero.
        super.fromRlp((RlpList) list.get(0));
        this.eventId = ByteUtils.byteArrayToBigInteger(list.get(1).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("event_id", eventId);
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        this.eventId = jsonObject.getBigInteger("event_id");
    }
}
