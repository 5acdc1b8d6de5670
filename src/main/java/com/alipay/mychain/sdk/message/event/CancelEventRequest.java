/*
 * Request that cancels event subscriptions by their ids, which are arbitrary-size integers.
 * isValid requires a non-empty id list, and both encodings place the base request fields ahead of
 * the ids. The RLP form is a two-item list whose second item is itself a list of encoded ids, and
 * the JSON form stores them under "filter_ids".
 */
package com.alipay.mychain.sdk.message.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpElement;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 取消订阅请求
 *
 */
public class CancelEventRequest extends Request {

    /**
     * id列表
     */
    private List<BigInteger> ids;

    /**
     * The given list is stored as is, so later changes by the caller show up in the request.
     */
    public CancelEventRequest(List<BigInteger> ids) {
        super(MessageType.MSG_TYPE_EVENT_REQ_CANCEL);
        this.ids = ids;
    }

    public CancelEventRequest() {
        super(MessageType.MSG_TYPE_EVENT_REQ_CANCEL);
    }

    @Override
    public boolean isValid() {
        // An empty list is rejected as well as null, so a valid request names at least one
        // subscription id.
        return super.isValid() && this.ids != null && !this.ids.isEmpty();
    }

    public List<BigInteger> getIds() {
        return ids;
    }

    public void setIds(List<BigInteger> ids) {
        this.ids = ids;
    }

    @Override
    public byte[] toRlp() {
        List<byte[]> data = new ArrayList<byte[]>();
        // Each id is encoded on its own in list order; ids must be non-null here, whereas toJson
        // tolerates a null list.
        for (BigInteger item : this.ids) {
            data.add(Rlp.encodeBigInteger(item));
        }

        return Rlp.encodeList(super.toRlp(), Rlp.encodeList(data));
    }

    @Override
    public void fromRlp(RlpList list) {
        super.fromRlp((RlpList) list.get(0));
        // A fresh list replaces any earlier ids, so decoding twice does not accumulate entries.
        this.ids = new ArrayList<BigInteger>();
        RlpList data = (RlpList) list.get(1);
        for (RlpElement element : data) {
            this.ids.add(ByteUtils.byteArrayToBigInteger(element.getRlpData()));
        }
    }

    @Override public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        JSONArray jsonArray = new JSONArray();
        // A null list is written as an empty array, so "filter_ids" is present in every output.
        if (this.ids != null){
            for (BigInteger item:this.ids){
                jsonArray.add(item);
            }
        }
        jsonObject.put("filter_ids", jsonArray);
    }

    @Override public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        this.ids = new ArrayList<BigInteger>();
        // A missing "filter_ids" key leaves ids as an empty list rather than null.
        JSONArray jsonArray = jsonObject.getJSONArray("filter_ids");
        if (jsonArray != null){
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()){
                // Each parsed element is converted to BigInteger, whatever numeric form fastjson
                // produced for it.
                this.ids.add(TypeUtils.castToBigInteger(iterator.next()));
            }
        }
    }
}
