/*
 * Checks the message codecs and the RLP encoder. Every message kind must round-trip through each
 * CodecType, with values chosen to hit encoding edges. Malformed or unknown input must decode to
 * null, and RLP prefixes must match the standard layout byte for byte. isValid must reject
 * requests with empty or missing fields.
 */
package com.alipay.mychain.sdk.codec;

import com.alipay.mychain.sdk.common.CodecType;
import com.alipay.mychain.sdk.domain.account.Identity;
import com.alipay.mychain.sdk.domain.event.EventModelType;
import com.alipay.mychain.sdk.domain.status.LogLevel;
import com.alipay.mychain.sdk.errorcode.ErrorCode;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.MessageType;
import com.alipay.mychain.sdk.message.admin.AddGroupChainResponse;
import com.alipay.mychain.sdk.message.admin.AdminCommonResponse;
import com.alipay.mychain.sdk.message.admin.DumpDbResponse;
import com.alipay.mychain.sdk.message.admin.QueryLogLevelResponse;
import com.alipay.mychain.sdk.message.admin.SetLogLevelResponse;
import com.alipay.mychain.sdk.message.event.CancelEventRequest;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.ListenContractEventRequest;
import com.alipay.mychain.sdk.message.event.ListenTopicsEventRequest;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CodecTest {

    /**
     * Twenty distinct byte values, so a group that came back truncated, reordered or replaced by
     * the default would fail the equality checks.
     */
    private static final BaseFixedSizeByteArray.Fixed20ByteArray GROUP =
            new BaseFixedSizeByteArray.Fixed20ByteArray(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

    @Test
    public void everyMessageRoundTripsThroughBothCodecs() {
        Identity identity = new Identity("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        // 2^70 needs more than eight bytes; a 60-character topic pushes the RLP list past the short form.
        BigInteger big = BigInteger.ONE.shiftLeft(70);
        // Sixty NUL characters, each replaced by 't'.
        String longTopic = new String(new char[60]).replace('\0', 't');
        // An ERROR level paired with INVALID_REQUEST checks that the error code survives the round
        // trip and makes isSuccess false.
        QueryLogLevelResponse logLevel = new QueryLogLevelResponse(LogLevel.ERROR);
        logLevel.setErrorCode(ErrorCode.INVALID_REQUEST);

        for (CodecType codecType : CodecType.values()) {
            ICodec codec = CodecFactory.getCodec(codecType);

            // Zero covers the empty-integer edge: in RLP, 0 is written as the single byte 0x80, as
            // rlpFollowsTheStandardLayout asserts.
            CancelEventRequest cancel = roundTrip(codec, new CancelEventRequest(Arrays.asList(BigInteger.ZERO, big)));
            assertEquals(Arrays.asList(BigInteger.ZERO, big), cancel.getIds());

            ListenBlockEventRequest block = roundTrip(codec, new ListenBlockEventRequest(EventModelType.PUSH, GROUP));
            assertEquals(EventModelType.PUSH, block.getType());
            assertEquals(GROUP, block.getGroupId());

            ListenContractEventRequest contract = roundTrip(codec, new ListenContractEventRequest(identity, EventModelType.PULL));
            assertEquals(identity.hexStrValue(), contract.getIdentity().hexStrValue());
            assertEquals(EventModelType.PULL, contract.getType());
            // A contract request built without a group must come back with the default group
            // value.
            assertEquals(BaseFixedSizeByteArray.Fixed20ByteArray.defaultValue, contract.getGroupId());

            ListenTopicsEventRequest topics = roundTrip(codec,
                    new ListenTopicsEventRequest(Arrays.asList("transfer", "中文", longTopic), EventModelType.PUSH));
            assertEquals(Arrays.asList("transfer", "中文", longTopic), topics.getTopics());

            QueryLogLevelResponse level = roundTrip(codec, logLevel);
            assertEquals(LogLevel.ERROR, level.getLogLevel());
            assertEquals(ErrorCode.INVALID_REQUEST, level.getErrorCode());
            assertFalse(level.isSuccess());

            // Responses with no fields set: the decoded class must match and the default status
            // must read as success.
            for (Message response : new Message[]{new AddGroupChainResponse(), new AdminCommonResponse(),
                    new DumpDbResponse(), new SetLogLevelResponse()}) {
                Message decoded = codec.decode(codec.encode(response));
                assertEquals(response.getClass(), decoded.getClass());
                assertTrue(((com.alipay.mychain.sdk.message.Response) decoded).isSuccess());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Message> T roundTrip(ICodec codec, T message) {
        Message decoded = codec.decode(codec.encode(message));
        assertEquals(message.getClass(), decoded.getClass());
        assertEquals(message.getMessageType(), decoded.getMessageType());
        return (T) decoded;
    }

    @Test
    public void rlpDecodeGivesNullForWhatIsNoMessage() {
        ICodec codec = CodecFactory.getCodec(CodecType.RLP);
        assertNull(codec.decode(null));
        // 0x85 announces a five-byte string, but only one byte follows.
        assertNull(codec.decode(new byte[]{(byte) 0x85, 1}));
        // A bare item instead of the [type, body] list.
        assertNull(codec.decode(Rlp.encodeString("hello")));
        // A well-formed wrapper whose type number is unknown, and a known type with no class.
        assertNull(codec.decode(Rlp.encodeList(Rlp.encodeInt(9999), Rlp.encodeList())));
        assertNull(codec.decode(Rlp.encodeList(Rlp.encodeInt(MessageType.MSG_TYPE_HAND_SHAKE.getValue()), Rlp.encodeList())));
    }

    @Test
    public void jsonDecodeGivesNullForUnknownMethod() {
        ICodec codec = CodecFactory.getCodec(CodecType.JSON);
        // A well-formed JSON object whose method matches no message type.
        assertNull(codec.decode("{\"method\":\"NO_SUCH\",\"params\":{}}".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rlpFollowsTheStandardLayout() {
        // 0 is the empty string 0x80. Single bytes below 0x80 stand for themselves, so 127 is 0x7f
        // while 128 needs the 0x81 prefix. Short strings take 0x80 plus their length, which gives
        // 0x83 for "dog".
        assertArrayEquals(new byte[]{(byte) 0x80}, Rlp.encodeInt(0));
        assertArrayEquals(new byte[]{0x7f}, Rlp.encodeInt(127));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x80}, Rlp.encodeInt(128));
        assertArrayEquals(new byte[]{(byte) 0x83, 'd', 'o', 'g'}, Rlp.encodeString("dog"));
        // 56 bytes is one past the 55-byte short form, so the prefix becomes 0xb8 (0xb7 plus one
        // length byte), followed by the length 56.
        byte[] longString = Rlp.encodeElement(new byte[56]);
        assertArrayEquals(new byte[]{(byte) 0xb8, 56}, Arrays.copyOf(longString, 2));
        // A list takes 0xc0 plus its payload length, so two one-byte items give 0xc2.
        assertArrayEquals(new byte[]{(byte) 0xc2, (byte) 0x80, 1}, Rlp.encodeList(Rlp.encodeInt(0), Rlp.encodeInt(1)));
    }

    @Test
    public void isValidRejectsWhatTheRequestsForbid() {
        // Cancel needs at least one id; both the no-argument form and an empty list fail.
        assertFalse(new CancelEventRequest().isValid());
        assertFalse(new CancelEventRequest(Collections.<BigInteger>emptyList()).isValid());
        assertTrue(new CancelEventRequest(Collections.singletonList(BigInteger.ONE)).isValid());

        // A contract listen needs a non-zero identity and a model type.
        assertFalse(new ListenContractEventRequest(Identity.ZERO, EventModelType.PULL).isValid());
        assertFalse(new ListenContractEventRequest(new Identity("01"), null).isValid());
        assertTrue(new ListenContractEventRequest(new Identity("01"), EventModelType.PUSH).isValid());

        // A topics listen needs at least one topic, and the no-argument form fails too.
        assertFalse(new ListenTopicsEventRequest(Collections.<String>emptyList(), EventModelType.PULL).isValid());
        assertFalse(new ListenTopicsEventRequest().isValid());
        assertTrue(new ListenTopicsEventRequest(Collections.singletonList("t"), EventModelType.PULL).isValid());

        // A block listen needs a model type; the no-argument form is valid.
        assertFalse(new ListenBlockEventRequest((EventModelType) null).isValid());
        assertTrue(new ListenBlockEventRequest().isValid());
    }
}
