/*
 * Generic admin response that adds no fields and only tags itself with the common admin message
 * type.
 */
package com.alipay.mychain.sdk.message.admin;

import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;

public class AdminCommonResponse extends Response {

    public AdminCommonResponse() {
        super(MessageType.MSG_TYPE_ADMIN_RESP_COMMON);
    }
}
