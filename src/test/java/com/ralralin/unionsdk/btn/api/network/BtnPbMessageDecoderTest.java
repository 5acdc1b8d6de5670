/*
 * Runs BtnPbMessageDecoder in a Netty EmbeddedChannel and checks that it cuts the inbound bytes
 * into whole frames, each emitted as one byte array equal to what ProtobufCodec encoded, wherever
 * the reads split them. Bytes of an unfinished frame are held until the rest arrives.
 */
package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.codec.ProtobufCodec;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class BtnPbMessageDecoderTest {

    @Test
    public void framesAreCutByTheirHeaderWhateverTheReadsAre() {
        ProtobufCodec codec = new ProtobufCodec();
        byte[] ping = codec.encode(new ProtobufRequest(TnCmdIdEnums.PINGMESSAGE,
            PingEntity.Ping.newBuilder().setNodePreUrl("tn://g").build()));
        byte[] empty = codec.encode(new ProtobufRequest(TnCmdIdEnums.GETCONFIG,
            GetConfigEntity.GetConfig.getDefaultInstance()));
        EmbeddedChannel channel = new EmbeddedChannel(new BtnPbMessageDecoder());

        // The first 17 bytes of the ping arrive in two reads of 10 and 7, and neither gives a
        // frame.
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOf(ping, 10)));
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(ping, 10, 17)));
        assertNull("no whole frame yet", channel.readInbound());
        // One buffer carries the rest of the ping, a whole GETCONFIG frame and the first 3 bytes
        // of a second ping, so two frames come out and the 3 bytes stay buffered.
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(ping, 17, ping.length), empty,
            Arrays.copyOf(ping, 3)));
        assertArrayEquals(ping, (byte[])channel.readInbound());
        assertArrayEquals(empty, (byte[])channel.readInbound());
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(ping, 3, ping.length)));
        assertArrayEquals(ping, (byte[])channel.readInbound());
    }
}
