/*
 * Encodes messages as an RLP list of [type code, message body], except handshake messages, which
 * are written as their bare RLP body. Decoding expects the two-element list form. It reads the
 * type code, builds an empty message through MessageFactory and lets that message fill itself from
 * the second element. Null input, unknown types and any thrown error are logged, with the input in
 * hex where present, and yield null.
 */
package com.alipay.mychain.sdk.codec;

import com.alipay.mychain.sdk.api.logging.AbstractLoggerFactory;
import com.alipay.mychain.sdk.api.logging.ILogger;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.MessageFactory;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import org.bouncycastle.util.encoders.Hex;

public class RlpCodec implements ICodec {

    private final ILogger logger = AbstractLoggerFactory.getInstance("MychainClient");

    /**
     * 对message进行编码
     */
    @Override
    public byte[] encode(Message msg) {
        // Handshake bytes carry no type prefix; every other type is wrapped so the receiver can
        // tell which message follows.
        if (MessageType.MSG_TYPE_HAND_SHAKE == msg.getMessageType()) {
            return msg.toRlp();
        } else {
            return Rlp.encodeList(
                    Rlp.encodeInt(msg.getMessageType().getValue()),
                    msg.toRlp()
            );
        }
    }


    @Override
    public Message decode(byte[] data) {
        if (null == data) {
            logger.error("decode rlp failed, data = null");
            return null;
        }
        try {
            // The first decoded item is the outer list: element 0 holds the type code and element
            // 1 the message's own list. Other shapes throw cast or index errors, which the catch
            // below handles.
            RlpList list = (RlpList) Rlp.decode2(data).get(0);
            MessageType type = MessageType.valueOf(ByteUtils.byteArrayToInt(list.get(0).getRlpData()));
            Message msg = MessageFactory.createMessage(type);
            if (null == msg) {
                logger.error("decode rlp failed, data = {}", Hex.toHexString(data));
                return null;
            }
            msg.fromRlp((RlpList) list.get(1));
            return msg;
        } catch (Throwable e) {
            logger.error("catch decode rlp failed, data = {}", Hex.toHexString(data), e);
            return null;
        }
    }

}
