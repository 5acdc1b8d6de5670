/*
 * Round-trips `ProtobufRequest` frames through `ProtobufCodec.encode` and `decode`. The checks
 * cover command id, track id and body for each client request type, the body size limit, and the
 * raw header layout. The frames are read as big-endian ints: magic at byte 0, command id at 4,
 * track id at 8 and body length at 12, with the body after `TnHeader.HEADER_LENGTH` bytes. A reply
 * built with the request's track id decodes to the same unique request id as the request.
 */
package com.ralralin.unionsdk.btn.api.codec;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.utils.BtnCommUtil;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeGroupRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.NodeRegEntity;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnHeader;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.exception.ChainException;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class ProtobufCodecTest {

    private static final String NODE_ID = "0a1b2c3d4e5f";

    private final ProtobufCodec codec = new ProtobufCodec();

    @Test
    public void eachClientRequestDecodesToItsHeaderAndBody() throws Exception {
        // The node id is given as hex and sent as raw bytes.
        ByteString nid = ByteString.copyFrom(Hex.decode(NODE_ID));
        Message[] bodies = {
            GetConfigEntity.GetConfig.newBuilder().build(),
            NodeRegEntity.NodeReg.newBuilder().setRouteType(NodeRegEntity.TnRouteType.ROUTE_TYPE_SLAVE)
                .setSeq(BtnCommUtil.getSeq()).setNid(nid).setAppNodeType(2).build(),
            NodeGroupRegEntity.NodeGroupReg.newBuilder()
                .setNodeUri(ByteString.copyFrom(("tn://group/" + NODE_ID).getBytes()))
                .setNodeType(1).setSignedStr(ByteString.copyFrom(new byte[] {1, 2}))
                .setPubKey(ByteString.copyFrom(new byte[] {3})).setSeq(BtnCommUtil.getSeq()).build(),
            PingEntity.Ping.newBuilder().setNid(nid).setNodePreUrl("tn://group").build()};
        TnCmdIdEnums[] cmds = {TnCmdIdEnums.GETCONFIG, TnCmdIdEnums.NODEREG, TnCmdIdEnums.NODEGROUPREG,
            TnCmdIdEnums.PINGMESSAGE};
        for (int i = 0; i < cmds.length; i++) {
            ProtobufRequest request = new ProtobufRequest(cmds[i], bodies[i]);
            // Uses the default maximum body size from `NetworkOption`.
            request.setBodyMaxLength(new NetworkOption().getMaxBodySize());

            // Decoding the encoded frame must restore the command, the track id and a body that
            // parses back equal.
            TnMessage message = codec.decode(codec.encode(request));

            TnHeader header = message.getTnHeader();
            assertEquals(cmds[i], TnCmdIdEnums.forCmdId(header.getCmdId()));
            assertEquals(request.getTrackId().intValue(), header.getTrackId());
            assertEquals(bodies[i], bodies[i].getParserForType().parseFrom(message.getTnBody()));
        }
    }

    @Test
    public void bodyOverTheMaximumIsRefused() {
        PingEntity.Ping ping = PingEntity.Ping.newBuilder().setNodePreUrl("tn://group").build();
        ProtobufRequest request = new ProtobufRequest(TnCmdIdEnums.PINGMESSAGE, ping);
        // A limit equal to the body size is allowed. One byte less is refused with `SYSTEM_ERROR`,
        // so the limit is inclusive.
        request.setBodyMaxLength(ping.getSerializedSize());
        codec.encode(request);

        request.setBodyMaxLength(ping.getSerializedSize() - 1);
        try {
            codec.encode(request);
            fail("body over the maximum was encoded");
        } catch (ChainException e) {
            assertEquals(ChainErrorCode.SYSTEM_ERROR.getErrorCode(), e.getErrorCode());
        }
    }

    @Test
    public void headerCarriesMagicLengthAndTheTrackIdTheReplyEchoes() {
        PingEntity.Ping ping = PingEntity.Ping.newBuilder().setNodePreUrl("tn://group").build();
        ProtobufRequest request = new ProtobufRequest(TnCmdIdEnums.PINGMESSAGE, ping);
        // A request's track id stays fixed, and a new request gets a different one.
        assertEquals(request.getTrackId(), request.getTrackId());
        assertNotEquals(request.getTrackId(), new ProtobufRequest(TnCmdIdEnums.PINGMESSAGE, ping).getTrackId());

        byte[] frame = codec.encode(request);
        // `ByteBuffer` reads big-endian by default, so these checks also fix the header's byte
        // order.
        ByteBuffer raw = ByteBuffer.wrap(frame);
        assertEquals(TnHeader.MAGIC_NUMBER, raw.getInt(0));
        assertEquals(TnCmdIdEnums.PINGMESSAGE.getCmdId().intValue(), raw.getInt(4));
        assertEquals(request.getTrackId().intValue(), raw.getInt(8));
        // The frame is exactly header plus body, with nothing after the body.
        assertEquals(TnHeader.HEADER_LENGTH + ping.getSerializedSize(), frame.length);
        assertEquals(ping.getSerializedSize(), raw.getInt(12));

        ProtobufRequest reply = new ProtobufRequest(TnCmdIdEnums.PONGMESSAGE, ping);
        // Giving the reply the request's track id makes the received header map to the request's
        // unique id.
        reply.setTrackId(request.getTrackId());
        TnMessage received = codec.decode(codec.encode(reply));
        assertEquals(request.getUniqueRequestId(), ProtobufRequest.uniqueRequestId(received.getTnHeader()));
        assertArrayEquals(ping.toByteArray(), received.getTnBody());

        // Flipping the lowest bit of the first byte changes the magic number, so decoding must
        // refuse the frame with `SYSTEM_ERROR`.
        frame[0] ^= 1;
        try {
            codec.decode(frame);
            fail("frame with another magic number was decoded");
        } catch (ChainException e) {
            assertEquals(ChainErrorCode.SYSTEM_ERROR.getErrorCode(), e.getErrorCode());
        }
    }
}
