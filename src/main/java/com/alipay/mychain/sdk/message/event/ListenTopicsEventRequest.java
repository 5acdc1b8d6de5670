/*
 * Request to subscribe to events matching a list of topic strings under a pull or push model,
 * defaulting to pull. A chain id passed to a constructor is set as the base request's group id.
 * The RLP form is a three-item list of the base fields, the model code and a nested list of
 * topics, and the JSON form adds "event_type" and a "topics" array. Topic order is kept in both
 * directions.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpElement;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 主题事件订阅请求
 *
 */
public class ListenTopicsEventRequest extends Request {
    /**
     * 主题
     */
    private List<String> topics;

    /**
     * 订阅者事件模式类型
     */
    private EventModelType type = EventModelType.PULL;

    /**
     * The given list is stored as is, so later changes by the caller show up in the request.
     */
    public ListenTopicsEventRequest(List<String> topics, EventModelType type) {
        super(MessageType.MSG_TYPE_EVENT_REQ_TOPICS);
        this.topics = topics;
        this.type = type;
    }

    public ListenTopicsEventRequest() {
        super(MessageType.MSG_TYPE_EVENT_REQ_TOPICS);
    }

    public ListenTopicsEventRequest(List<String> topics, EventModelType type,
            BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_TOPICS);
        this.topics = topics;
        this.type = type;
        setGroupId(myChainId);
    }

    public ListenTopicsEventRequest(BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        super(MessageType.MSG_TYPE_EVENT_REQ_TOPICS);
        setGroupId(myChainId);
    }

    @Override
    public boolean isValid() {
        // Needs a non-empty topic list and a type of exactly PULL or PUSH; null in either fails
        // the check.
        return super.isValid() && this.topics != null && !this.topics.isEmpty() && this.type != null
            && (this.type.equals(EventModelType.PULL) || this.type.equals(EventModelType.PUSH));
    }



    @Override
    public MessageType getMessageType() {
        return MessageType.MSG_TYPE_EVENT_REQ_TOPICS;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public EventModelType getType() {
        return this.type;
    }

    public void setType(EventModelType type) {
        this.type = type;
    }

    @Override
    public byte[] toRlp() {
        // type and topics must both be non-null here, the conditions isValid checks.
        byte[] typeBytes = Rlp.encodeInt(this.type.getCode());

        List<byte[]> data = new ArrayList<byte[]>();
        for (String item : this.topics) {
            // Each topic becomes its own RLP string, and the strings are wrapped in a nested list
            // so they travel as one item after the type code.
            data.add(Rlp.encodeString(item));

        }

        return Rlp.encodeList(super.toRlp(), typeBytes, Rlp.encodeList(data));
    }

    @Override
    public void fromRlp(RlpList list) {
        super.fromRlp((RlpList) list.get(0));
        // Item 1 is the model code and item 2 the nested topic list, as toRlp writes them.
        this.type = EventModelType.valueOf(ByteUtils.byteArrayToInt(list.get(1).getRlpData()));
        // A new list replaces any earlier topics, so decoding twice does not accumulate entries.
        this.topics = new ArrayList<String>();
        RlpList data = (RlpList) list.get(2);
        for (RlpElement element : data) {
            // Each element's bytes are turned back into a string with ByteUtils.byteArrayToString,
            // keeping order.
            this.topics.add(ByteUtils.byteArrayToString(element.getRlpData()));
        }
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("event_type", this.type.getCode());
        JSONArray jsonArray = new JSONArray();
        // A null topic list is written as an empty array rather than left out.
        if (this.topics != null) {
            for (String item : this.topics) {
                jsonArray.add(item);
            }
        }
        jsonObject.put("topics", jsonArray);
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // A missing "event_type" key is read as code 0 by getIntValue.
        this.type = EventModelType.valueOf(jsonObject.getIntValue("event_type"));
        this.topics = new ArrayList<String>();
        JSONArray jsonArray = jsonObject.getJSONArray("topics");
        // Without a "topics" array the request decodes with an empty, non-null list, which isValid
        // still rejects.
        if (jsonArray != null) {
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                // Each entry must be a JSON string, since it is cast directly to String.
                this.topics.add((String)iterator.next());
            }
        }
    }
}
