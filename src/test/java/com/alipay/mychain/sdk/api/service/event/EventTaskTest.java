/*
 * Tests a single run of EventTask, the poll step of a PULL subscription. The poll helper builds an
 * EventInfo with server id 10 whose callback appends to delivered. It pairs it with a network that
 * records the FetchEventRequest and answers at once with the answer field, so each run finishes
 * delivering before it returns. Each test then inspects either the request that was sent or the
 * messages delivered.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.env.ClientEnv;
import com.alipay.mychain.sdk.codec.RlpCodec;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.account.Account;
import com.alipay.mychain.sdk.domain.account.Identity;
import com.alipay.mychain.sdk.errorcode.ErrorCode;
import com.alipay.mychain.sdk.message.Message;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.message.event.FetchEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventResponse;
import com.alipay.mychain.sdk.message.event.ListenBlockEventRequest;
import com.alipay.mychain.sdk.message.event.PushAccountEvent;
import com.alipay.mychain.sdk.network.INetwork;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray.Fixed20ByteArray;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static com.alipay.mychain.sdk.domain.event.EventDataType.ACCOUNT;
import static com.alipay.mychain.sdk.domain.event.EventDataType.BLOCK;
import static com.alipay.mychain.sdk.domain.event.EventModelType.PULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventTaskTest {

    /**
     * The group and chain ids differ only in their first byte, 1 and 2.
     */
    private static final Fixed20ByteArray GROUP = group(1);
    private static final Fixed20ByteArray CHAIN = group(2);

    private final ClientEnv env = new ClientEnv();
    private final List<Message> delivered = new ArrayList<>();
    private FetchEventRequest sent;
    /**
     * The default answer is a BLOCK response holding an RLP list whose only element is an empty
     * list. The test below counts it among the answers that deliver nothing.
     */
    private Response answer = new FetchEventResponse(BLOCK, Rlp.encodeList(Rlp.encodeList()));

    @Test
    public void fetchTargetsTheSubscriptionGroupElseTheChainIdOption() {
        // Order of precedence: with no group and no chain id option, the default value is used. A
        // chain id option is used when the subscription has no group, and a subscription's own
        // group wins over it. The group also survives an RLP round trip of the request.
        assertEquals(Fixed20ByteArray.defaultValue, poll(new ListenBlockEventRequest()).getGroupId());
        env.getNetworkOption().getChainIdOption().setMyChainId(CHAIN);
        assertEquals(CHAIN, poll(new ListenBlockEventRequest()).getGroupId());
        assertEquals(GROUP, poll(new ListenBlockEventRequest(GROUP)).getGroupId());
        RlpCodec codec = new RlpCodec();
        Request decoded = (Request) codec.decode(codec.encode(new ListenBlockEventRequest(GROUP)));
        assertEquals(GROUP, poll(decoded).getGroupId());
    }

    @Test
    public void failedEmptyOrUndecodableFetchDeliversNothing() {
        FetchEventResponse failed = new FetchEventResponse(BLOCK, new byte[0]);
        failed.setErrorCode(ErrorCode.INVALID_REQUEST);
        // Four answers are tried: an error code with an empty payload, the default answer, an
        // empty RLP list, and a payload whose first byte announces a five-byte string though only
        // one byte follows.
        for (Response response : Arrays.asList(failed, answer, new FetchEventResponse(BLOCK, Rlp.encodeList()),
                new FetchEventResponse(BLOCK, new byte[]{(byte) 0x85, 1}))) {
            answer = response;
            poll(new ListenBlockEventRequest());
        }
        assertTrue(delivered.isEmpty());
        // The answer's type, not the subscription's, decides how items are read.
        answer = new FetchEventResponse(ACCOUNT, Rlp.encodeList(Rlp.encodeList(
                new Account(new Identity("01"), BigInteger.ONE).toRlp())));
        poll(new ListenBlockEventRequest());
        assertEquals(BigInteger.ONE, ((PushAccountEvent) delivered.get(0)).getAccounts().get(0).getBalance());
    }

    private FetchEventRequest poll(Request request) {
        EventInfo info = new EventInfo(request, new IEventCallback() {
            @Override
            public void onEvent(Message message) {
                delivered.add(message);
            }
        }, BLOCK, PULL);
        info.setServerEventId(BigInteger.TEN);
        new EventTask(info, new INetwork() {
            @Override
            public void sendAsyncRequest(Request request, Hash hash, IAsyncCallback callback, Integer timeout) {
                sent = (FetchEventRequest) request;
                // Answers synchronously, passing the response's own error code.
                callback.onResponse(answer.getErrorCode().getErrorCode(), answer);
            }
        }, env).run();
        // sent holds the last request the network saw.
        return sent;
    }

    /**
     * A 20-byte id that is zero except for its first byte.
     */
    private static Fixed20ByteArray group(int first) {
        byte[] value = new byte[20];
        value[0] = (byte) first;
        return new Fixed20ByteArray(value);
    }
}
