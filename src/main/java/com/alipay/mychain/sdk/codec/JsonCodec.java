/*
 * Encodes a Message as a UTF-8 JSON object with two fields: "method" names the message type and
 * "params" is an object the message fills in itself. Decoding reverses this. It maps the method
 * string back to a type, creates an empty message through MessageFactory and lets that message
 * read "params". Failures inside the try are logged and yield null.
 */
package com.alipay.mychain.sdk.codec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.api.logging.AbstractLoggerFactory;
import com.alipay.mychain.sdk.api.logging.ILogger;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.MessageFactory;
import com.alipay.mychain.sdk.message.MessageType;

import java.nio.charset.StandardCharsets;

public class JsonCodec implements ICodec {

    private final ILogger logger = AbstractLoggerFactory.getInstance("MychainClient");


    @Override
    public byte[] encode(Message msg) {
        JSONObject object = new JSONObject();
        object.put("method", MessageFactory.msgTypeToString(msg.getMessageType()));

        JSONObject msgObject = new JSONObject();
        msg.toJson(msgObject);
        object.put("params", msgObject);

        return object.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Message decode(byte[] data) {
        String json = new String(data, 0, data.length, StandardCharsets.UTF_8);
        // Parsing sits outside the try, so malformed JSON throws to the caller instead of
        // returning null.
        JSONObject jsonObject = JSON.parseObject(json);
        try {
            String method = jsonObject.getString("method");
            MessageType type = MessageFactory.stringToMsgType(method);
            Message msg = MessageFactory.createMessage(type);
            // When createMessage cannot build the type, decode returns null without logging.
            if (null == msg) {
                return null;
            }
            msg.fromJson(jsonObject.getJSONObject("params"));

            return msg;
        } catch (Throwable e) {
            logger.info("decode json failed", e);
            return null;
        }
    }
}
