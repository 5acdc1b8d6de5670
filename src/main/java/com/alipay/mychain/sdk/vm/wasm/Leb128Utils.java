/*
 * Converts non-negative ints to LEB128 hex and reads LEB128 length prefixes from WASM-encoded
 * data. decodeLeb turns the hex input into bytes and has getInputHeaderLengthBytes read the prefix
 * and store the count in the DecodeNext. It then multiplies that count by the element width from
 * MyWasmTypeDecoder and slices out that many bytes. The returned DecodeNext carries the count, the
 * payload hex, and a cut string of prefix plus payload that callers use to step over the whole
 * value.
 */
package com.alipay.mychain.sdk.vm.wasm;

import com.alipay.mychain.sdk.utils.ByteUtils;
import com.alipay.mychain.sdk.vm.abi.datatype.Type;
import com.alipay.mychain.sdk.vm.utils.Numeric;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 将数字转为Leb128编码
 */
public final class Leb128Utils {

    private Leb128Utils() {
        // 私有构造函数
    }

    /**
     * 十进制整数转为16进制Leb字符串
     *
     * @param value 十进制整数
     * @return 16进制Leb字符串
     */
    public static String leb128HexString(int value) {
        // Emits 7 bits per byte, lowest group first, setting the high bit while more groups
        // follow. The do-while always writes at least one byte, so 0 gives 00. Example: 300 yields
        // low bits 0x2C, value becomes 2 so the flag makes AC, then 02, giving AC 02.
        List<Byte> length = new ArrayList<Byte>();
        do {
            byte b = (byte) (value & 0x7F); // 保留低7位
            value >>= 7;
            int isContinue = value > 0 ? 1 : 0;
            b |= isContinue << 7; // 置0则不用再判断
            length.add(b);
        } while (value > 0);
        return Numeric.toHexStringNoPrefix(ArrayUtils.toPrimitive(length.toArray(new Byte[length.size()])));
    }

    /**
     * Gathers 7-bit groups least significant first until a byte with a clear high bit. index is
     * bumped before the break so the prefix length counts that final byte. With no such byte the
     * whole array is taken, and an empty array gives an empty prefix and count 0. Example: AC 02
     * FF gives 0x2C | 2 << 7 = 300 and a 2-byte prefix.
     */
    public static byte[] getInputHeaderLengthBytes(byte[] dataSource, DecodeNext decodeNext) {
        if (decodeNext == null) {
            return new byte[0];
        }
        int value = 0;
        byte shift = 0;
        int index = 0;
        for (index = 0; index < dataSource.length; index++) {
            byte b = dataSource[index];
            // 取低7位
            b &= 0x7F;
            value |= b << shift;
            shift += 7;
            // 取最高位
            b = dataSource[index];
            b &= 0x80;
            if (b == 0) {
                index++;
                break;
            }
        }
        byte[] headerLengthBytes = new byte[index];
        System.arraycopy(dataSource, 0, headerLengthBytes, 0, index);
        decodeNext.setHeaderLength(value);
        return headerLengthBytes;
    }

    /**
     * 对传入的16进制字符串解码
     *
     * @param input 传入的wasm格式的16进制原始字符串
     * @param type  提前定义好的标准类型
     * @param <T>   类型
     * @return 返回解码结果
     */
    public static <T extends Type> DecodeNext decodeLeb(String input, Class<T> type) {
        int singleByteLength = MyWasmTypeDecoder.getClassSingleByteLength(type, input);
        //只是解出来真正数据的长度
        byte[] dataSource = ByteUtils.hexStringToBytes(input);
        DecodeNext decodeNext = new DecodeNext();
        byte[] headerLengthBytes = getInputHeaderLengthBytes(dataSource, decodeNext);

        // A non-null DecodeNext makes an empty prefix possible only for empty input; it is
        // returned with count 0 and no payload set.
        if (ArrayUtils.isEmpty(headerLengthBytes)) {
            return decodeNext;
        }

        // Count times element width gives the payload size, e.g. a count of 3 for 4-byte Uint32
        // elements needs 12 bytes after the prefix.
        int dataLength = decodeNext.getHeaderLength() * singleByteLength;
        if (dataLength > dataSource.length - headerLengthBytes.length) {
            throw new UnsupportedOperationException(
                    "Unable to create instance of " + type.getName() + ", the data source length ["
                            + dataSource.length + "] is less than expected lenght [" + dataLength + "]");
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(dataSource, headerLengthBytes.length, data, 0, dataLength);
        // The cut string spans prefix and payload, so its hex length is how far a caller must move
        // to reach the next value.
        String cut = ByteUtils.toHexString(headerLengthBytes) + ByteUtils.toHexString(data);
        decodeNext.setRemainData(ByteUtils.toHexString(data));
        decodeNext.setCutString(cut);
        return decodeNext;
    }

}
