/*
 * Response to a log-level query that carries one LogLevel on top of the base Response fields. Both
 * serialized forms put the base part first. RLP is a two-item list of the base encoding and the
 * level code, and JSON is the base keys plus "log_level".
 */
package com.alipay.mychain.sdk.message.admin;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.status.LogLevel;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

/**
 * 查询mychain node的日志等级response
 *
 */
public class QueryLogLevelResponse extends Response {

    /**
     * mychain node日志等级
     */
    private LogLevel logLevel;

    public QueryLogLevelResponse() {
        super(MessageType.MSG_TYPE_ADMIN_RESP_LOG_LEVEL);
    }

    public QueryLogLevelResponse(LogLevel logLevel) {
        super(MessageType.MSG_TYPE_ADMIN_RESP_LOG_LEVEL);
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public byte[] toRlp() {
        // Needs logLevel to be set, either by the one-argument constructor, setLogLevel or
        // fromRlp/fromJson, before encoding.
        byte[] logLevelBytes = Rlp.encodeInt(this.logLevel.getCode());
        return Rlp.encodeList(super.toRlp(), logLevelBytes);
    }

    @Override
    public void fromRlp(RlpList list) {
        // Item 0 is the base response's own nested list and item 1 the level code, the same order
        // toRlp writes them.
        super.fromRlp((RlpList) list.get(0));
        // The integer code is mapped back to a LogLevel through getLogLevelByCode.
        this.logLevel = LogLevel.getLogLevelByCode(ByteUtils.byteArrayToInt(list.get(1).getRlpData()));
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        super.toJson(jsonObject);
        jsonObject.put("log_level", this.logLevel.getCode());
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // fastjson's getIntValue yields 0 when "log_level" is absent, so a missing key is read as
        // code 0.
        this.logLevel = LogLevel.getLogLevelByCode(jsonObject.getIntValue("log_level"));
    }
}
