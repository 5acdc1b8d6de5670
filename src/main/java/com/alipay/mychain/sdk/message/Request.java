/*
 * Base request that carries the target group id, encoded as a one-element RLP list and as the JSON
 * field group_id. Subclasses nest this list as the first element of their own. The set flag
 * changes only through setGroupId, so decoding from RLP or JSON leaves it false even when a group
 * id was read.
 */
package com.alipay.mychain.sdk.message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * A request to a chain node. Its own field is the group (sub chain) id it targets; isSetGroupId
 * tells whether a caller set one, which decoding does not.
 */
public class Request extends Message {

    /**
     * Starts as the shared all-zero 20-byte value, so encoding works before any group is set.
     */
    private BaseFixedSizeByteArray.Fixed20ByteArray groupId = BaseFixedSizeByteArray.Fixed20ByteArray.defaultValue;
    private boolean groupIdSet = false;

    public Request(MessageType messageType) {
        super(messageType);
    }

    public boolean isValid() {
        return true;
    }

    public BaseFixedSizeByteArray.Fixed20ByteArray getGroupId() {
        return groupId;
    }

    public void setGroupId(BaseFixedSizeByteArray.Fixed20ByteArray groupId) {
        this.groupId = groupId;
        this.groupIdSet = true;
    }

    public boolean isSetGroupId() {
        return groupIdSet;
    }

    @Override
    public byte[] toRlp() {
        return Rlp.encodeList(Rlp.encodeElement(groupId.getValue()));
    }

    @Override
    public void fromRlp(RlpList list) {
        // Fixed20ByteArray refuses any length other than 20, so a group id item of the wrong size
        // throws IllegalArgumentException here.
        this.groupId = new BaseFixedSizeByteArray.Fixed20ByteArray(list.get(0).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("group_id", groupId.hexStrValue());
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.groupId = new BaseFixedSizeByteArray.Fixed20ByteArray(
                ByteUtils.hexStringToBytes(jsonObject.getString("group_id")));
    }
}
