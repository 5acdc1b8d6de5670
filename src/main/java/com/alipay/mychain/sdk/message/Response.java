/*
 * Base reply that carries a result code, encoded as a one-element RLP list and as the JSON field
 * error_code. Subclasses place that list first in their own. A fresh response counts as successful
 * until a code is set or decoded.
 */
package com.alipay.mychain.sdk.message;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.errorcode.ErrorCode;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * A chain node's reply. Its own field is the result code.
 */
public class Response extends Message {

    private ErrorCode errorCode = ErrorCode.SUCCESS;

    public Response(MessageType messageType) {
        super(messageType);
    }

    public boolean isSuccess() {
        return errorCode == ErrorCode.SUCCESS;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public byte[] toRlp() {
        // encodeInt widens the code to unsigned 32 bits, so a negative code is not refused: -1
        // goes out as four 0xff bytes, and byteArrayToInt reads it back as -1.
        return Rlp.encodeList(Rlp.encodeInt(errorCode.getErrorCode()));
    }

    @Override
    public void fromRlp(RlpList list) {
        this.errorCode = ErrorCode.valueOf(ByteUtils.byteArrayToInt(list.get(0).getRlpData()));
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("error_code", errorCode.getErrorCode());
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.errorCode = ErrorCode.valueOf(jsonObject.getIntValue("error_code"));
    }
}
