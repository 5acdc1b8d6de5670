package com.alipay.mychain.sdk.domain.event;

import com.alibaba.fastjson.JSONObject;

import com.alipay.mychain.sdk.rlp.RlpList;

/**
 * One thing an event carries, in RLP form (a list of its fields) and JSON form.
 */
public interface EventItem {

    byte[] toRlp();

    /**
     * The list holds the item's fields already split, each at the fixed index its toRlp wrote.
     */
    void fromRlp(RlpList list);

    void toJson(JSONObject jsonObject);

    void fromJson(JSONObject jsonObject);
}
