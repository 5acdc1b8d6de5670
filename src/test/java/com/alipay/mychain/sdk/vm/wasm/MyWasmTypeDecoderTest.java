/*
 * Checks `MyWasmTypeDecoder` against hand-written hex and against `MyWasmTypeEncoder` output.
 * Integers and floats are little-endian, and only the `Int` types are signed. Bools are one byte.
 * Strings, bytes and arrays carry a LEB128 length header. Pairs are a key followed directly by its
 * value. Offsets are counted in hex characters. Small helpers build the edge values (`top`,
 * `max`), shorten encoding (`enc`) and unwrap arrays (`values`). Two nested classes are used to
 * test the reflection-based paths.
 */
package com.alipay.mychain.sdk.vm.wasm;

import static com.alipay.mychain.sdk.vm.wasm.MyWasmTypeDecoder.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.mychain.sdk.vm.abi.datatype.AbstractArray;
import com.alipay.mychain.sdk.vm.abi.datatype.Bool;
import com.alipay.mychain.sdk.vm.abi.datatype.Bytes;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicArray;
import com.alipay.mychain.sdk.vm.abi.datatype.Float32;
import com.alipay.mychain.sdk.vm.abi.datatype.Float64;
import com.alipay.mychain.sdk.vm.abi.datatype.Int128;
import com.alipay.mychain.sdk.vm.abi.datatype.Int16;
import com.alipay.mychain.sdk.vm.abi.datatype.Int32;
import com.alipay.mychain.sdk.vm.abi.datatype.Int64;
import com.alipay.mychain.sdk.vm.abi.datatype.Int8;
import com.alipay.mychain.sdk.vm.abi.datatype.Pair;
import com.alipay.mychain.sdk.vm.abi.datatype.Type;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint128;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint16;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint32;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint64;
import com.alipay.mychain.sdk.vm.abi.datatype.Uint8;
import com.alipay.mychain.sdk.vm.abi.datatype.Utf8String;
import com.alipay.mychain.sdk.vm.abi.datatype.WASMString;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MyWasmTypeDecoderTest {

    @Test
    public void integersAreLittleEndianWithSignOnlyForIntTypes() {
        // Hex "feff" read low byte first is 0xfffe: 65534 unsigned, or -2 in 16-bit two's
        // complement.
        assertEquals(BigInteger.valueOf(-2), decodeInt16("feff", 0).getValue());
        assertEquals(BigInteger.valueOf(65534), decodeUint16("feff", 0).getValue());
        // top(4) = 2^31 = 0x80000000, written low byte first as 00 00 00 80.
        assertEquals("00000080", enc(new Uint32(top(4))));
        // Offset 2 skips the first "ff". Only one byte is read, so the trailing "ff" is ignored.
        assertEquals(BigInteger.valueOf(5), decodeUint8("ff05ff", 2).getValue());

        // Each signed width round-trips its most negative value, -2^(8w-1), e.g. -128 for Int8.
        assertEquals(top(1).negate(), decodeInt8(enc(new Int8(top(1).negate())), 0).getValue());
        assertEquals(top(2).negate(), decodeInt16(enc(new Int16(top(2).negate())), 0).getValue());
        assertEquals(top(4).negate(), decodeInt32(enc(new Int32(top(4).negate())), 0).getValue());
        assertEquals(top(8).negate(), decodeInt64(enc(new Int64(top(8).negate())), 0).getValue());
        assertEquals(top(16).negate(), decodeInt128(enc(new Int128(top(16).negate())), 0).getValue());
        // 2^127 - 1, the largest Int128, whose top byte is 0x7f.
        BigInteger maxInt128 = top(16).subtract(BigInteger.ONE);
        assertEquals(maxInt128, decodeInt128(enc(new Int128(maxInt128)), 0).getValue());
        // Each unsigned width round-trips its all-ones value, e.g. 255 for Uint8, which must come
        // back positive.
        assertEquals(max(1), decodeUint8(enc(new Uint8(max(1))), 0).getValue());
        assertEquals(max(2), decodeUint16(enc(new Uint16(max(2))), 0).getValue());
        assertEquals(max(4), decodeUint32(enc(new Uint32(max(4))), 0).getValue());
        assertEquals(max(8), decodeUint64(enc(new Uint64(max(8))), 0).getValue());
        assertEquals(max(16), decodeUint128(enc(new Uint128(max(16))), 0).getValue());
    }

    @Test
    public void boolIsTrueOnlyForFirstByteOne() {
        assertEquals("01", enc(new Bool(true)));
        // Only the first byte is read, so "0100" is true and "0001" is false.
        assertEquals(true, decodeBool("0100", 0).getValue());
        assertEquals(false, decodeBool("0001", 0).getValue());
        // Only the byte value 01 is true. Any other value, such as 02, is false.
        assertEquals(false, decodeBool("02", 0).getValue());
    }

    @Test
    public void floatsAreLittleEndianIeee() {
        // 1.0f has bits 0x3f800000, and 1.0 has bits 0x3ff0000000000000. Each is written low byte
        // first.
        assertEquals(1.0f, decodeFloat32("0000803f", 0).getValue(), 0f);
        assertEquals(1.0, decodeFloat64("000000000000f03f", 0).getValue(), 0);
        // The results are compared as raw bits rather than as values, so any byte reordering or
        // rounding in a round trip shows up.
        int floatBits = 0xc0f0f0f0;
        long doubleBits = 0xc0f0f0f0f0f0f0f0L;
        assertEquals(floatBits, Float.floatToIntBits(
                decodeFloat32(enc(new Float32(Float.intBitsToFloat(floatBits))), 0).getValue()));
        assertEquals(doubleBits, Double.doubleToLongBits(
                decodeFloat64(enc(new Float64(Double.longBitsToDouble(doubleBits))), 0).getValue()));
    }

    @Test
    public void lengthsAreLeb128() {
        // LEB128 stores 7 bits per byte, low group first, and the high bit marks that more bytes
        // follow. For 300 = 0b10_0101100: low 7 bits 0x2c | 0x80 = 0xac, then 300 >> 7 = 2 gives
        // 02.
        assertEquals("00", Leb128Utils.leb128HexString(0));
        assertEquals("7f", Leb128Utils.leb128HexString(127));
        assertEquals("8001", Leb128Utils.leb128HexString(128));
        assertEquals("ac02", Leb128Utils.leb128HexString(300));

        DecodeNext next = new DecodeNext();
        // 0x83 has the continuation bit set and 0x01 ends the header, so the length is 3 + 1*128 =
        // 131. The trailing 9 is body, not header.
        assertArrayEquals(new byte[]{(byte) 0x83, 1},
                Leb128Utils.getInputHeaderLengthBytes(new byte[]{(byte) 0x83, 1, 9}, next));
        assertEquals(131, next.getHeaderLength());
        // With a null `DecodeNext` no header bytes are returned.
        assertEquals(0, Leb128Utils.getInputHeaderLengthBytes(new byte[]{1}, null).length);
        // Empty input yields an empty header and also resets the recorded length to 0.
        assertEquals(0, Leb128Utils.getInputHeaderLengthBytes(new byte[0], next).length);
        assertEquals(0, next.getHeaderLength());
        // When every byte has its continuation bit set, all of them are returned as header.
        assertEquals(2, Leb128Utils.getInputHeaderLengthBytes(new byte[]{(byte) 0x80, (byte) 0x80}, next).length);

        char[] chars = new char[300];
        Arrays.fill(chars, 'x');
        String text = new String(chars);
        String hex = enc(new Utf8String(text));
        // A length of 300 needs the two-byte header ac02 worked out above.
        assertTrue(hex.startsWith("ac02"));
        // Bytes after the declared length are ignored, so the extra "ff" does not change the
        // string.
        assertEquals(text, decodeUtf8String(hex + "ff", 0).getValue());
        byte[] raw = {(byte) 0xff, 0, 'a'};
        // `WASMString` keeps raw bytes, including 0xff and 0, without UTF-8 conversion.
        assertArrayEquals(raw, decodeWasmString(enc(new WASMString(raw)), 0).getValue());
        // Length 1 with byte 0xff is not valid UTF-8 and decodes to the replacement character
        // U+FFFD.
        assertEquals("\ufffd", decodeUtf8String("01ff", 0).getValue());
    }

    @Test
    public void dynamicArraysOfFixedAndVaryingItems() {
        String ints = enc(new DynamicArray<>(Arrays.asList(new Int16(BigInteger.valueOf(-2)), new Int16(BigInteger.valueOf(300)))));
        assertEquals(Arrays.<Object>asList(BigInteger.valueOf(-2), BigInteger.valueOf(300)),
                values(decodeUintAndIntDynamicArray(ints, 0, Int16.class)));
        String bools = enc(new DynamicArray<>(Arrays.asList(new Bool(true), new Bool(false))));
        assertEquals(Arrays.<Object>asList(true, false), values(decodeBoolDynamicArray(bools, 0)));
        // "00" is a zero-length array. The item type name is still set from the class passed in.
        AbstractArray<?> empty = (AbstractArray<?>) decodeUintAndIntDynamicArray("00", 0, Uint32.class);
        assertEquals(Collections.emptyList(), empty.getValue());
        assertEquals("Uint32", empty.getTypeName());

        // The items have different lengths, including an empty one. The input is wrapped in "ff"
        // on both sides: offset 2 skips the first, and the last is past the array and ignored.
        String strings = enc(new DynamicArray<>(Arrays.asList(new Utf8String("a"), new Utf8String(""), new Utf8String("bc"))));
        assertEquals(Arrays.<Object>asList("a", "", "bc"),
                values(decodeDynamicArrayForDynamicItemLength("ff" + strings + "ff", 2, Utf8String.class)));
        // The varying-length decoder also accepts fixed-width items.
        String shorts = enc(new DynamicArray<>(Arrays.asList(new Uint16(BigInteger.ONE), new Uint16(max(2)))));
        assertEquals(Arrays.<Object>asList(BigInteger.ONE, max(2)),
                values(decodeDynamicArrayForDynamicItemLength(shorts, 0, Uint16.class)));
        // Empty input gives an empty array rather than an error.
        Type none = decodeDynamicArrayForDynamicItemLength("", 0, Utf8String.class);
        assertEquals(Collections.emptyList(), none.getValue());
        assertEquals("Utf8String", ((AbstractArray<?>) none).getTypeName());
    }

    @Test
    public void pairValueFollowsKeyAtOffset() {
        // The key's encoding is followed directly by the value's. The "ab" prefix is skipped by
        // offset 2.
        String pair = enc(new Uint32(BigInteger.valueOf(7))) + enc(new Utf8String("v"));
        Pair<Uint32, Utf8String> decoded = decodePair("ab" + pair, 2, Uint32.class, Utf8String.class);
        assertEquals(BigInteger.valueOf(7), decoded.getFirst().getValue());
        assertEquals("v", decoded.getSecond().getValue());

        // With a string key, the value's offset depends on the key's length header and text, so
        // this checks that the key's full length is skipped.
        Pair<Utf8String, Uint32> byString = decodePair("ab" + enc(new Utf8String("key")) + enc(new Uint32(BigInteger.valueOf(7))),
                2, Utf8String.class, Uint32.class);
        assertEquals("key", byString.getFirst().getValue());
        assertEquals(BigInteger.valueOf(7), byString.getSecond().getValue());
    }

    @Test
    public void fixedWidthBytesTakeTheWidthOfTheirName() {
        // "02" is the item count, and each item is 4 bytes (8 hex characters), matching the 4 in
        // the class name.
        List<Object> items = values(decodeUintAndIntDynamicArray("02" + "01020304" + "05060708", 0, Bytes4.class));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) items.get(0));
        assertArrayEquals(new byte[]{5, 6, 7, 8}, (byte[]) items.get(1));
        // The key takes the first 4 bytes, leaving "09" for the `Uint8` value 9.
        Pair<Bytes4, Uint8> pair = decodePair("0102030409", 0, Bytes4.class, Uint8.class);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, pair.getFirst().getValue());
        assertEquals(BigInteger.valueOf(9), pair.getSecond().getValue());
    }

    @Test
    public void malformedInputIsRejected() {
        try {
            // Three bytes cannot hold a 4-byte int, so reading runs past the end of the string.
            decodeInt32("010203", 0);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // The header declares 3 bytes but only 2 follow, which is refused instead of
            // truncated.
            decodeDynamicBytes("03aabb", 0);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // `DynamicArray` has no fixed width, so it cannot be an item of the fixed-width array
            // decoder.
            decodeUintAndIntDynamicArray("00", 0, DynamicArray.class);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // `decodeNumeric` builds the type through a public constructor. The only constructor
            // here is package-private, so lookup fails, and the `NoSuchMethodException` is kept as
            // the cause.
            decodeNumeric("01", NoPublicConstructor.class);
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    /**
     * Public type with a public byte[] constructor, so the decoder can create it. Its name ends in
     * 4, the item width the tests expect.
     */
    public static class Bytes4 extends Bytes {
        public Bytes4(byte[] value) {
            super(value);
        }
    }

    /**
     * Has only a package-private constructor, so a public-constructor lookup cannot find it.
     */
    static class NoPublicConstructor extends Uint8 {
        NoPublicConstructor(BigInteger value) {
            super(value);
        }
    }

    private static String enc(Type value) {
        return MyWasmTypeEncoder.encode(value);
    }

    /**
     * 2^(8w-1), the magnitude of the most negative signed value of w bytes, e.g. top(2) = 32768.
     * It is also the lowest value with the top bit set.
     */
    private static BigInteger top(int width) {
        return BigInteger.ONE.shiftLeft(width * 8 - 1);
    }

    /**
     * 2^(8w) - 1, the largest unsigned value of w bytes, e.g. max(2) = 65535.
     */
    private static BigInteger max(int width) {
        return BigInteger.ONE.shiftLeft(width * 8).subtract(BigInteger.ONE);
    }

    /**
     * Unwraps each decoded element to its plain value so arrays can be compared with ordinary
     * lists. Every element must be a `Type`.
     */
    private static List<Object> values(Type array) {
        List<Object> result = new ArrayList<>();
        for (Object element : ((AbstractArray<?>) array).getValue()) {
            result.add(((Type) element).getValue());
        }
        return result;
    }
}
