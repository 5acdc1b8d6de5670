/*
 * Contract for converting a Message to a byte array and back.
 */
package com.alipay.mychain.sdk.codec;

import com.alipay.mychain.sdk.message.Message;

public interface ICodec {
    byte[] encode(Message msg);

    Message decode(byte[] data);
}
