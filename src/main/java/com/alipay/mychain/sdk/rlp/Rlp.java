/*
 * Encoder and decoder for the Recursive Length Prefix data that every message uses. Strings and
 * numbers are encoded through encodeElement. Lists are built by wrapping items that are already
 * encoded, so callers assemble nested structures bottom-up. decode2 parses a buffer into a tree of
 * RlpList and RlpItem: each list keeps its full encoding, and each string keeps only its payload.
 */
package com.alipay.mychain.sdk.rlp;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Recursive Length Prefix encoding. encodeList takes items that are already encoded and wraps them
 * in a list prefix. Numbers are written big-endian with no leading zero bytes, zero as the empty
 * string.
 */
public class Rlp {

    /**
     * A byte below 0x80 stands for itself. 0x80+n prefixes a string of n<56 bytes, and 0xb7+k
     * prefixes a longer string whose length takes k bytes. 0xc0 and 0xf7 do the same for lists.
     */
    private static final int OFFSET_SHORT_ITEM = 0x80;
    private static final int OFFSET_LONG_ITEM = 0xb7;
    private static final int OFFSET_SHORT_LIST = 0xc0;
    private static final int OFFSET_LONG_LIST = 0xf7;
    private static final int SIZE_THRESHOLD = 56;

    public static byte[] encodeElement(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        // A lone byte below 0x80 needs no prefix: {0x05} encodes as 05, but {0x80} encodes as 81
        // 80.
        if (data.length == 1 && (data[0] & 0xff) < OFFSET_SHORT_ITEM) {
            return data;
        }
        return concat(prefix(data.length, OFFSET_SHORT_ITEM, OFFSET_LONG_ITEM), data);
    }

    public static byte[] encodeString(String value) {
        return encodeElement(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] encodeInt(int value) {
        // Masking widens the value to unsigned 32 bits, so -1 becomes 4294967295 and encodes as 84
        // ff ff ff ff.
        return encodeBigInteger(BigInteger.valueOf(value & 0xffffffffL));
    }

    /**
     * Negative numbers are not defined in RLP and are refused.
     */
    public static byte[] encodeBigInteger(BigInteger value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("rlp can not encode negative number " + value);
        }
        if (value.signum() == 0) {
            // Zero is the empty string, encoded as the single byte 80.
            return encodeElement(new byte[0]);
        }
        // toByteArray adds a zero sign byte when the top bit is set: 255 gives 00 ff. Stripping it
        // leaves ff, which encodes as 81 ff.
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return encodeElement(bytes);
    }

    public static byte[] encodeList(byte[]... elements) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] element : elements) {
            payload.write(element, 0, element.length);
        }
        byte[] body = payload.toByteArray();
        return concat(prefix(body.length, OFFSET_SHORT_LIST, OFFSET_LONG_LIST), body);
    }

    public static byte[] encodeList(List<byte[]> elements) {
        return encodeList(elements.toArray(new byte[0][]));
    }

    /**
     * Decodes every top-level item of the data into one list. Malformed data throws
     * IllegalArgumentException.
     */
    public static RlpList decode2(byte[] data) {
        // The result wraps the top-level items, so a buffer holding one encoded list yields a
        // one-element RlpList whose element 0 is that list.
        RlpList result = new RlpList(data);
        decodeItems(data, 0, data.length, result);
        return result;
    }

    private static void decodeItems(byte[] data, int from, int to, RlpList into) {
        int pos = from;
        while (pos < to) {
            int prefix = data[pos] & 0xff;
            int headerLength;
            long length;
            boolean isList = prefix >= OFFSET_SHORT_LIST;
            // A byte below 0x80 is a one-byte string with no header.
            if (prefix < OFFSET_SHORT_ITEM) {
                into.add(new RlpItem(new byte[]{data[pos]}));
                pos++;
                continue;
            } else if (prefix <= OFFSET_LONG_ITEM || (isList && prefix <= OFFSET_LONG_LIST)) {
                headerLength = 1;
                length = prefix - (isList ? OFFSET_SHORT_LIST : OFFSET_SHORT_ITEM);
            } else {
                // Long forms give, in the prefix, how many following bytes hold the length: b8 38
                // means a 56-byte string after a 2-byte header.
                int lengthOfLength = prefix - (isList ? OFFSET_LONG_LIST : OFFSET_LONG_ITEM);
                headerLength = 1 + lengthOfLength;
                // The header is checked first, so a truncated header is not read past the limit.
                checkBounds(pos + headerLength, to);
                length = new BigInteger(1, Arrays.copyOfRange(data, pos + 1, pos + headerLength)).longValue();
            }
            // The end is computed as a long, so a large declared length is compared with the limit
            // instead of overflowing int.
            long end = (long) pos + headerLength + length;
            checkBounds(end, to);
            if (isList) {
                // A list keeps its whole encoding, header included. Its children are decoded
                // recursively within its payload bounds, so no child can run past its parent.
                RlpList list = new RlpList(Arrays.copyOfRange(data, pos, (int) end));
                decodeItems(data, pos + headerLength, (int) end, list);
                into.add(list);
            } else {
                into.add(new RlpItem(Arrays.copyOfRange(data, pos + headerLength, (int) end)));
            }
            pos = (int) end;
        }
    }

    private static void checkBounds(long end, int limit) {
        if (end > limit) {
            throw new IllegalArgumentException("rlp item runs past the end of the data");
        }
    }

    private static byte[] prefix(int length, int shortOffset, int longOffset) {
        // Lengths under 56 fit in the prefix byte. At 56 the long form starts: b8 38 for a string,
        // f8 38 for a list.
        if (length < SIZE_THRESHOLD) {
            return new byte[]{(byte) (shortOffset + length)};
        }
        // The length is big-endian with the sign byte stripped: 200 gives c8, not 00 c8.
        byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
        if (lengthBytes[0] == 0) {
            lengthBytes = Arrays.copyOfRange(lengthBytes, 1, lengthBytes.length);
        }
        return concat(new byte[]{(byte) (longOffset + lengthBytes.length)}, lengthBytes);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
