/*
 * Admin response for adding a group chain; it adds no fields and only fixes the message type.
 */
package com.alipay.mychain.sdk.message.admin;

import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;

/**
 * 增加群链返回信息
 *
 */
public class AddGroupChainResponse extends Response {

    public AddGroupChainResponse() {
        super(MessageType.MSG_TYPE_ADMIN_RESP_ADD_GROUP_CHAIN);
    }
}
