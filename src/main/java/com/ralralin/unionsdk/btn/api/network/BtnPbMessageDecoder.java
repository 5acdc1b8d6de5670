package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.domain.tndefine.TnHeader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Cuts the received byte stream into whole BTN frames: each frame is passed on as one byte[]
 * holding the 16-byte header and the body whose length the header gives at offset 12.
 */
public class BtnPbMessageDecoder extends ByteToMessageDecoder {

    private static final int BODY_LENGTH_OFFSET = 12;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (in.readableBytes() >= TnHeader.HEADER_LENGTH) {
            // getInt reads big-endian and does not move the reader index. For example, a body
            // length of 100 gives a frame of 116 bytes.
            int frameLength = TnHeader.HEADER_LENGTH + in.getInt(in.readerIndex() + BODY_LENGTH_OFFSET);
            if (in.readableBytes() < frameLength) {
                // A partial frame stays in the buffer. The decoder runs again when more bytes
                // arrive.
                return;
            }
            byte[] frame = new byte[frameLength];
            in.readBytes(frame);
            out.add(frame);
        }
    }
}
