/*
 * Reply to a fetch: the result code, the subscription's event data type and the fetched items as
 * raw bytes. RLP is [[error code], type code, data], with data carried as one byte string. JSON
 * uses error_code, data_type and hex data. The payload is passed along as bytes and is not parsed
 * here.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.event.EventDataType;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * The node's answer to a fetch: the subscription's data type and its new items as RLP, a list whose
 * first element is the list of items, each itself a list.
 */
public class FetchEventResponse extends Response {

    /**
     * Null after the no-argument constructor until decoding sets it; toRlp and toJson call
     * type.getCode, so it must be set before either.
     */
    private EventDataType type;
    private byte[] data = new byte[0];

    public FetchEventResponse() {
        super(MessageType.MSG_TYPE_EVENT_RESP_FETCH);
    }

    public FetchEventResponse(EventDataType type, byte[] data) {
        super(MessageType.MSG_TYPE_EVENT_RESP_FETCH);
        this.type = type;
        this.data = data;
    }

    public EventDataType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] toRlp() {
        // data is wrapped as a single string element, not spliced in as a list. Its inner
        // structure stays hidden from the outer decode and comes back whole as the payload of
        // element 2.
        return Rlp.encodeList(super.toRlp(), Rlp.encodeInt(type.getCode()), Rlp.encodeElement(data));
    }

    @Override
    public void fromRlp(RlpList list) {
        super.fromRlp((RlpList) list.get(0));
        this.type = EventDataType.valueOf(ByteUtils.byteArrayToInt(list.get(1).getRlpData()));
        this.data = list.get(2).getRlpData();
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("data_type", type.getCode());
        // Hex without a prefix; fromJson reads it back whether or not a 0x prefix is present.
        jsonObject.put("data", ByteUtils.toHexString(data));
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        this.type = EventDataType.valueOf(jsonObject.getIntValue("data_type"));
        this.data = ByteUtils.hexStringToBytes(jsonObject.getString("data"));
    }
}
