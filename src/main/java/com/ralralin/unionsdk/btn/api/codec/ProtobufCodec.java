package com.ralralin.unionsdk.btn.api.codec;

import com.ralralin.unionsdk.btn.domain.tndefine.TnHeader;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.exception.ChainException;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;

import java.nio.ByteBuffer;

/**
 * Turns a request into a frame (the 16-byte big-endian header, then the body) and a frame back
 * into a TnMessage.
 */
public class ProtobufCodec {

    /**
     * The frame of the request; a body longer than the request's maximum is refused.
     */
    public byte[] encode(ProtobufRequest protobufRequest) {
        byte[] body = protobufRequest.getBody().toByteArray();
        Integer bodyMaxLength = protobufRequest.getBodyMaxLength();
        if (bodyMaxLength != null && body.length > bodyMaxLength) {
            throw new ChainException(ChainErrorCode.SYSTEM_ERROR.getErrorCode(),
                "body length " + body.length + " is over the maximum " + bodyMaxLength);
        }
        // Four ints make the 16-byte header; a 10-byte body gives a 26-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(TnHeader.HEADER_LENGTH + body.length);
        buffer.putInt(TnHeader.MAGIC_NUMBER);
        buffer.putInt(protobufRequest.getTnCmdIdEnums().getCmdId());
        // getTrackId takes a fresh id here when none was set, which fixes the key the reply is
        // matched under.
        buffer.putInt(protobufRequest.getTrackId());
        buffer.putInt(body.length);
        buffer.put(body);
        // The buffer has the exact frame size, so its whole backing array is the frame.
        return buffer.array();
    }

    /**
     * The message of one whole frame; a frame too short for its header and body length, or
     * with another magic number, is refused.
     */
    public TnMessage decode(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        // The length check runs first, so getInt never reads past a short frame.
        if (frame.length < TnHeader.HEADER_LENGTH || buffer.getInt() != TnHeader.MAGIC_NUMBER) {
            throw new ChainException(ChainErrorCode.SYSTEM_ERROR.getErrorCode(), "not a frame");
        }
        // Reads command id, track id and body length in the order encode writes them.
        TnHeader header = new TnHeader(TnHeader.MAGIC_NUMBER, buffer.getInt(), buffer.getInt(), buffer.getInt());
        // A negative length is refused too; bytes after the body are ignored.
        if (header.getBodyLength() < 0 || header.getBodyLength() > buffer.remaining()) {
            throw new ChainException(ChainErrorCode.SYSTEM_ERROR.getErrorCode(),
                "frame body shorter than its length " + header.getBodyLength());
        }
        byte[] body = new byte[header.getBodyLength()];
        buffer.get(body);
        return new TnMessage(header, body);
    }
}
