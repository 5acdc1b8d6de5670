package com.alipay.mychain.sdk.vm.utils;

import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;

/**
 * Hex conversions for contract values. Hex input may carry a "0x" prefix.
 */
public final class Numeric {

    private Numeric() {
    }

    public static String toHexStringNoPrefix(byte[] input) {
        return ByteUtils.toHexString(input);
    }

    /**
     * Reads the hex as an unsigned big-endian number.
     */
    public static BigInteger toBigInt(String hexValue) {
        // Example: ff reads as 255, not -1, because the top bit is not taken as a sign.
        return ByteUtils.byteArrayToBigInteger(ByteUtils.hexStringToBytes(hexValue));
    }

    public static byte[] hexStringToByteArray(String input) {
        return ByteUtils.hexStringToBytes(input);
    }
}
