package com.alipay.mychain.sdk.message.admin;

import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;

/**
 * 设置 mychain node日志等级 response
 */
public class SetLogLevelResponse extends Response {

    /**
     * Only the status fields of the base response come back.
     */
    public SetLogLevelResponse() {
        super(MessageType.MSG_TYPE_ADMIN_RESP_UPDATE_LOG_LEVEL);
    }
}
