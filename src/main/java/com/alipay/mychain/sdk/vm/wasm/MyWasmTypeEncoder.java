/*
 * Turns one contract value into hex by testing its class in a fixed order: numerics, Bool, floats,
 * byte strings, Utf8String, then DynamicArray. Fixed-width values go through littleEndian.
 * Length-prefixed values get a LEB128 count from Leb128Utils ahead of their bytes, and an array
 * calls encode again for each element.
 */
package com.alipay.mychain.sdk.vm.wasm;

import com.alipay.mychain.sdk.utils.ByteUtils;
import com.alipay.mychain.sdk.vm.abi.datatype.AbstractNumericType;
import com.alipay.mychain.sdk.vm.abi.datatype.Bool;
import com.alipay.mychain.sdk.vm.abi.datatype.Bytes;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicArray;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicBytes;
import com.alipay.mychain.sdk.vm.abi.datatype.Float32;
import com.alipay.mychain.sdk.vm.abi.datatype.Float64;
import com.alipay.mychain.sdk.vm.abi.datatype.Type;
import com.alipay.mychain.sdk.vm.abi.datatype.Utf8String;
import com.alipay.mychain.sdk.vm.abi.datatype.WASMString;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Encodes WASM contract values as hex strings, the inverse of MyWasmTypeDecoder. Integers and
 * floats are written little-endian in their fixed width; byte strings, strings and arrays start
 * with a LEB128 count.
 */
public final class MyWasmTypeEncoder {

    private MyWasmTypeEncoder() {
    }

    /**
     * Any class not listed, such as Pair, reaches the UnsupportedOperationException. A null
     * parameter fails every instanceof test and then throws NullPointerException on getClass.
     */
    public static String encode(Type parameter) {
        if (parameter instanceof AbstractNumericType) {
            AbstractNumericType numeric = (AbstractNumericType) parameter;
            // The byte width is looked up from the value's concrete class through
            // MyWasmTypeDecoder.
            return littleEndian(numeric.getValue(), MyWasmTypeDecoder.getClassSingleByteLength(numeric.getClass()));
        } else if (parameter instanceof Bool) {
            return ((Bool) parameter).getValue() ? "01" : "00";
        } else if (parameter instanceof Float32) {
            // The float's raw bits fill exactly four bytes. For example, 1.0f has the bits
            // 0x3F800000 and is written as the bytes 00 00 80 3F.
            return littleEndian(BigInteger.valueOf(Float.floatToIntBits(((Float32) parameter).getValue())), 4);
        } else if (parameter instanceof Float64) {
            return littleEndian(BigInteger.valueOf(Double.doubleToLongBits(((Float64) parameter).getValue())), 8);
        } else if (parameter instanceof Bytes) {
            return withLength(((Bytes) parameter).getValue());
        } else if (parameter instanceof DynamicBytes) {
            return withLength(((DynamicBytes) parameter).getValue());
        } else if (parameter instanceof WASMString) {
            return withLength(((WASMString) parameter).getValue());
        } else if (parameter instanceof Utf8String) {
            // The prefix counts UTF-8 bytes, not chars. For example, "é" is one char but two
            // bytes, so its prefix is 02.
            return withLength(((Utf8String) parameter).getValue().getBytes(StandardCharsets.UTF_8));
        } else if (parameter instanceof DynamicArray) {
            List<Type> elements = ((DynamicArray) parameter).getValue();
            // The prefix is the element count, not a byte length. An empty array encodes as the
            // LEB128 of zero alone.
            StringBuilder result = new StringBuilder(Leb128Utils.leb128HexString(elements.size()));
            for (Type element : elements) {
                result.append(encode(element));
            }
            return result.toString();
        }
        throw new UnsupportedOperationException("Type cannot be encoded: " + parameter.getClass().getName());
    }

    /**
     * The low width bytes of the two's complement value, least significant first.
     */
    private static String littleEndian(BigInteger value, int width) {
        // toByteArray gives the shortest big-endian two's-complement form, which can carry a
        // leading sign byte. For example, Uint8 255 gives 00 FF, and only FF is kept.
        byte[] bigEndian = value.toByteArray();
        byte[] result = new byte[width];
        for (int i = 0; i < width; i++) {
            int index = bigEndian.length - 1 - i;
            // The loop reads the source from its last byte backwards. Once the source runs out, it
            // pads with FF for a negative value and 00 otherwise, so Int16 -1 becomes FF FF and
            // Int32 1 becomes 01 00 00 00. Any bytes beyond the width are dropped.
            result[i] = index >= 0 ? bigEndian[index] : (byte) (value.signum() < 0 ? 0xFF : 0x00);
        }
        return ByteUtils.toHexString(result);
    }

    private static String withLength(byte[] bytes) {
        // For example, three bytes encode as the count 03 followed by their six hex digits.
        return Leb128Utils.leb128HexString(bytes.length) + ByteUtils.toHexString(bytes);
    }
}
