/*
 * Checks that a full WASM call round-trips through the encoder and decoder. The call is the method
 * id followed by the encoded parameters. The method id decodes as the signature string. The rest
 * is one dynamic-bytes value. That value is turned back into hex and walked parameter by
 * parameter. The helper `next` advances a shared cursor by each value's encoded length, as
 * reported by `getDataOffset`. Every parameter must decode back, and the cursor must land exactly
 * on the end.
 */
package com.alipay.mychain.sdk.vm.wasm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alipay.mychain.sdk.utils.ByteUtils;
import com.alipay.mychain.sdk.vm.abi.datatype.Bool;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicBytes;
import com.alipay.mychain.sdk.vm.abi.datatype.Float32;
import com.alipay.mychain.sdk.vm.abi.datatype.Float64;
import com.alipay.mychain.sdk.vm.abi.datatype.Int32;
import com.alipay.mychain.sdk.vm.abi.datatype.Type;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint64;
import com.alipay.mychain.sdk.vm.abi.datatype.Utf8String;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MyWasmFunctionEncoderTest {

    @Test
    public void encodesCallAndDecodesEachParameterBack() {
        String signature = "set(int32,uint64,bool,float,double,string,bytes)";
        // 2^64 - 1 has all 64 bits set, so the round trip fails if the top bit is read as a sign.
        BigInteger maxUint64 = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
        List<Type> parameters = Arrays.<Type>asList(new Int32(BigInteger.valueOf(-7)), new Uint64(maxUint64),
                new Bool(true), new Float32(1.5f), new Float64(-2.25), new Utf8String("h\u00e9llo"),
                new DynamicBytes(new byte[]{1, 2, 3}));

        String methodId = MyWasmFunctionEncoder.buildMethodId(signature);
        String call = MyWasmFunctionEncoder.encodeParameters(parameters, new StringBuilder(methodId));
        // A call is the method id followed by the same bytes that `encodeConstructor` gives for
        // these parameters.
        assertEquals(methodId + MyWasmFunctionEncoder.encodeConstructor(parameters), call);
        // The method id is the signature written as a length-prefixed string, so reading a string
        // at offset 0 gives the signature back.
        assertEquals(signature, MyWasmTypeDecoder.decodeUtf8String(call, 0).getValue());

        // All arguments sit inside one dynamic-bytes value placed right after the method id. They
        // are unwrapped to plain hex so offsets below start at 0.
        String args = ByteUtils.toHexString(MyWasmTypeDecoder.decodeDynamicBytes(call, methodId.length()).getValue());
        // One-element array used as a mutable cursor that `next` reads and advances between calls.
        int[] at = {0};
        assertEquals(BigInteger.valueOf(-7), MyWasmTypeDecoder.decodeInt32(args, next(args, at, Int32.class)).getValue());
        assertEquals(maxUint64, MyWasmTypeDecoder.decodeUint64(args, next(args, at, Uint64.class)).getValue());
        assertEquals(true, MyWasmTypeDecoder.decodeBool(args, next(args, at, Bool.class)).getValue());
        assertEquals(1.5f, MyWasmTypeDecoder.decodeFloat32(args, next(args, at, Float32.class)).getValue(), 0f);
        assertEquals(-2.25, MyWasmTypeDecoder.decodeFloat64(args, next(args, at, Float64.class)).getValue(), 0);
        assertEquals("h\u00e9llo", MyWasmTypeDecoder.decodeUtf8String(args, next(args, at, Utf8String.class)).getValue());
        assertArrayEquals(new byte[]{1, 2, 3},
                MyWasmTypeDecoder.decodeDynamicBytes(args, next(args, at, DynamicBytes.class)).getValue());
        // The cursor ending exactly at the end shows that the seven values account for every hex
        // character, with nothing left over.
        assertEquals(args.length(), at[0]);
    }

    /**
     * Returns the offset of the value at at[0] and moves at[0] past it.
     */
    private static int next(String input, int[] at, Class<? extends Type> type) {
        // The offset is in hex characters, so one byte moves the cursor by 2.
        int offset = at[0];
        // `cutString` is the hex of the whole value at `offset`, including any length header, so
        // adding its length lands on the next value.
        at[0] += MyWasmTypeDecoder.getDataOffset(input, offset, type).cutString.length();
        return offset;
    }
}
