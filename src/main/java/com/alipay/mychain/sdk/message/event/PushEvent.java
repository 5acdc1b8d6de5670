/*
 * Generic carrier for a batch of subscription items of one kind. Subclasses fix the message type
 * and supply newItem, which fromRlp and fromJson call once per element to get an empty object to
 * fill. Encoding walks the list and lets each item write its own RLP or JSON object. Decoding
 * replaces both the id and the list rather than appending to them.
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.event.EventItem;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpElement;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Events of one subscription, named by its event id: the server's when the node pushes them, the
 * subscriber's when a poll delivers them. RLP is [id, [item, ...]].
 */
public abstract class PushEvent<T extends EventItem> extends Message {

    private BigInteger id = BigInteger.ZERO;
    /**
     * The list passed to the constructor is kept as given, not copied.
     */
    private List<T> items = new ArrayList<T>();

    protected PushEvent(MessageType messageType) {
        super(messageType);
    }

    protected PushEvent(MessageType messageType, BigInteger id, List<T> items) {
        super(messageType);
        this.id = id;
        this.items = items;
    }

    public BigInteger getId() {
        return id;
    }

    protected List<T> getItems() {
        return items;
    }

    /**
     * An empty item for decoding to fill.
     */
    protected abstract T newItem();

    @Override
    public byte[] toRlp() {
        List<byte[]> data = new ArrayList<byte[]>();
        for (T item : items) {
            data.add(item.toRlp());
        }
        // Item encodings are nested as one inner list, so an empty batch still encodes as [id,
        // []]. A negative id is refused by encodeBigInteger.
        return Rlp.encodeList(Rlp.encodeBigInteger(id), Rlp.encodeList(data));
    }

    @Override
    public void fromRlp(RlpList list) {
        this.id = ByteUtils.byteArrayToBigInteger(list.get(0).getRlpData());
        this.items = new ArrayList<T>();
        // The cast needs element 1 and each of its children to be a list; a string element there
        // throws ClassCastException.
        for (RlpElement element : (RlpList) list.get(1)) {
            T item = newItem();
            item.fromRlp((RlpList) element);
            items.add(item);
        }
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("id", id);
        JSONArray jsonArray = new JSONArray();
        for (T item : items) {
            JSONObject itemObject = new JSONObject();
            item.toJson(itemObject);
            jsonArray.add(itemObject);
        }
        jsonObject.put("items", jsonArray);
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // Items are rebuilt in array order, one newItem per JSON object, into a fresh list.
        this.id = jsonObject.getBigInteger("id");
        this.items = new ArrayList<T>();
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        for (int i = 0; i < jsonArray.size(); i++) {
            T item = newItem();
            item.fromJson(jsonArray.getJSONObject(i));
            items.add(item);
        }
    }
}
