package com.alipay.mychain.sdk.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
 * Conversions between the raw bytes of RLP items and Java values. Numbers are big-endian and
 * unsigned, with no leading zero bytes, as RLP writes them.
 */
public class ByteUtils {

    /**
     * An empty or null array reads as 0.
     */
    public static int byteArrayToInt(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        // This is an unsigned read, and intValue keeps only the low 32 bits, so longer input is
        // cut: 01 00 00 00 00 gives 0.
        return new BigInteger(1, bytes).intValue();
    }

    public static BigInteger byteArrayToBigInteger(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return BigInteger.ZERO;
        }
        // Signum 1 treats the top bit as magnitude, so ff reads as 255, not -1.
        return new BigInteger(1, bytes);
    }

    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex with no prefix.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return Hex.toHexString(bytes);
    }

    /**
     * Takes hex with or without a "0x" prefix; an odd length gets a leading zero.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            // Null gives an empty array, not an exception.
            return new byte[0];
        }
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (hex.length() % 2 != 0) {
            // For example, "abc" becomes "0abc", which decodes to 0a bc.
            hex = "0" + hex;
        }
        return Hex.decode(hex);
    }
}
