/*
 * Result of a database dump request; it adds no fields beyond Response and only fixes the dump-db
 * message type.
 */
package com.alipay.mychain.sdk.message.admin;

import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.Response;

/**
 * 打包数据库的结果
 *
 */
public class DumpDbResponse extends Response {

    public DumpDbResponse() {
        super(MessageType.MSG_TYPE_ADMIN_RESP_DUMP_DB);
    }
}
