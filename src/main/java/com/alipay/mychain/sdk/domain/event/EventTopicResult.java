/*
 * Holds one topic event result: the topic name and its raw data. It is written to RLP as a
 * two-element list (topic string, data bytes) and to JSON with the data as hex, and each decoder
 * reverses its form back into the fields.
 */
package com.alipay.mychain.sdk.domain.event;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * One result of a topic subscription: the topic it came under and its data.
 */
public class EventTopicResult implements EventItem {

    private String topic;
    private byte[] data;

    public EventTopicResult() {
    }

    public EventTopicResult(String topic, byte[] data) {
        this.topic = topic;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] toRlp() {
        return Rlp.encodeList(Rlp.encodeString(topic), Rlp.encodeElement(data));
    }

    @Override
    public void fromRlp(RlpList list) {
        // The topic is read back as a string from the element's bytes, pairing with encodeString
        // in toRlp; the data stays as the element's bytes.
        this.topic = ByteUtils.byteArrayToString(list.get(0).getRlpData());
        this.data = list.get(1).getRlpData();
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("topic", topic);
        jsonObject.put("data", ByteUtils.toHexString(data));
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.topic = jsonObject.getString("topic");
        this.data = ByteUtils.hexStringToBytes(jsonObject.getString("data"));
    }
}
