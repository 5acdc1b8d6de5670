/*
 * Decodes hex-encoded WASM values into ABI Type objects, with every offset counted in hex
 * characters rather than bytes. Fixed-width numbers are stored little-endian: getDataOffset cuts
 * out the type's width, and decodeNumeric reverses those bytes into a BigInteger, sign-extending
 * the signed types. Strings, dynamic bytes and arrays begin with a LEB128 count read through
 * Leb128Utils.decodeLeb, which sizes the payload with getClassSingleByteLength. decode picks a
 * decoder by class, and the array and pair decoders call it per element, advancing by the hex
 * length of each element's cut string.
 */
package com.alipay.mychain.sdk.vm.wasm;

import com.alipay.mychain.sdk.utils.ByteUtils;
import com.alipay.mychain.sdk.vm.abi.DynamicArrayInterface;
import com.alipay.mychain.sdk.vm.abi.datatype.AbstractArray;
import com.alipay.mychain.sdk.vm.abi.datatype.AbstractNumericType;
import com.alipay.mychain.sdk.vm.abi.datatype.Bool;
import com.alipay.mychain.sdk.vm.abi.datatype.Bytes;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicArray;
import com.alipay.mychain.sdk.vm.abi.datatype.DynamicBytes;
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
import com.alipay.mychain.sdk.vm.utils.Numeric;
import com.alipay.mychain.sdk.vm.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Has only static methods and holds no state between calls.
 */
public class MyWasmTypeDecoder {

    /**
     * As in the other numeric wrappers below, decodeNumeric reads just the type's width from the
     * start of the data getDataOffset returns, so hex after that width is ignored.
     */
    public static Uint8 decodeUint8(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Uint8.class).getRemainData(), Uint8.class);
    }

    /**
     * 对Uint16解码
     */
    public static Uint16 decodeUint16(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Uint16.class).getRemainData(), Uint16.class);
    }

    /**
     * 对Uint32解码
     */
    public static Uint32 decodeUint32(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Uint32.class).getRemainData(), Uint32.class);
    }

    /**
     * 对Uint64解码
     */
    public static Uint64 decodeUint64(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Uint64.class).getRemainData(), Uint64.class);
    }

    /**
     * 对Uint128解码
     */
    public static Uint128 decodeUint128(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Uint128.class).getRemainData(), Uint128.class);
    }

    /**
     * 对Int8解码
     */
    public static Int8 decodeInt8(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Int8.class).getRemainData(), Int8.class);
    }

    /**
     * 对Int16解码
     */
    public static Int16 decodeInt16(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Int16.class).getRemainData(), Int16.class);
    }

    /**
     * 对Int32解码
     */
    public static Int32 decodeInt32(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Int32.class).getRemainData(), Int32.class);
    }

    /**
     * 对Int64解码
     */
    public static Int64 decodeInt64(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Int64.class).getRemainData(), Int64.class);
    }

    /**
     * 对Int128解码
     */
    public static Int128 decodeInt128(String rawInput, int offset) {
        return decodeNumeric(getDataOffset(rawInput, offset, Int128.class).getRemainData(), Int128.class);
    }

    /**
     * 对Bool类型解码
     */
    public static Bool decodeBool(String rawInput, int offset) {
        // 偏移量去除
        String input = rawInput.substring(offset);
        // 16进制转为Byte数组
        byte[] inputBytes = ByteUtils.hexStringToBytes(input);
        // 转为新的Byte数组
        byte[] boolBytes = new byte[1];
        // Only the first byte is read: 01 yields true, while 00 and any other value, such as 02,
        // yield false. Empty input throws an index exception.
        boolBytes[0] = inputBytes[0];
        // Byte转回16进制
        input = ByteUtils.toHexString(boolBytes);
        // 16进制转为整型
        BigInteger numericValue = Numeric.toBigInt(input);
        // 判断结果
        boolean value = numericValue.equals(BigInteger.ONE);

        return new Bool(value);
    }

    /**
     * 对Float32解码
     */
    public static Float32 decodeFloat32(String rawInput, int offset) {
        // 偏移量去除
        String input = rawInput.substring(offset);
        // 16进制转为Byte数组
        byte[] inputBytes = ByteUtils.hexStringToBytes(input);
        // Assembles four little-endian bytes. The masks stop each negative byte from
        // sign-extending over the higher bits, and ~0xffffff keeps only the top byte. Example: 00
        // 00 80 3F gives bits 0x3F800000, which is 1.0f.
        int bits = (inputBytes[0] & 0xff) | (inputBytes[1] << 8 & 0xff00) | (inputBytes[2] << 16 & 0xff0000) | ((inputBytes[3] << 24) & (~0xffffff));
        float value = Float.intBitsToFloat(bits);

        return new Float32(value);
    }

    /**
     * 对Float64解码
     */
    public static Float64 decodeFloat64(String rawInput, int offset) {
        // 偏移量去除
        String input = rawInput.substring(offset);
        // 16进制转为Byte数组
        byte[] inputBytes = ByteUtils.hexStringToBytes(input);
        // The same little-endian assembly over eight bytes; bytes 4 to 7 are cast to long before
        // shifting so the shift is not done in 32 bits. Example: 00 00 00 00 00 00 F0 3F gives
        // 0x3FF0000000000000, which is 1.0.
        long bits = (inputBytes[0] & 0xff) | (inputBytes[1] << 8 & 0xff00L) | (inputBytes[2] << 16 & 0xff0000L) | ((inputBytes[3] << 24) & 0xff000000L)
                | (((long) inputBytes[4] << 32) & 0xff00000000L) | (((long) inputBytes[5] << 40) & 0xff0000000000L)
                | (((long) inputBytes[6] << 48) & 0xff000000000000L) | (((long) inputBytes[7] << 56) & (~0xffffffffffffffL));
        double realValue = Double.longBitsToDouble(bits);

        return new Float64(realValue);
    }

    /**
     * 对动态byte解码
     */
    public static DynamicBytes decodeDynamicBytes(String input, int offset) {
        // Plain Bytes has a width of 1, so the payload is exactly count bytes after the LEB128
        // prefix, e.g. 03 61 62 63 yields the three bytes 61 62 63.
        byte[] bytes = Numeric.hexStringToByteArray(getDataArrayOffset(input, offset, Bytes.class).getRemainData());
        return new DynamicBytes(bytes);
    }

    /**
     * 字符串类型解码
     */
    public static WASMString decodeWasmString(String input, int offset) {
        DynamicBytes dynamicBytesResult = decodeDynamicBytes(input, offset);
        byte[] bytes = dynamicBytesResult.getValue();
        // Keeps the raw payload bytes, unlike decodeUtf8String, which turns them into text.
        return new WASMString(bytes);
    }

    /**
     * UTF-8字符串解码
     */
    public static Utf8String decodeUtf8String(String input, int offset) {
        DynamicBytes dynamicBytesResult = decodeDynamicBytes(input, offset);
        byte[] bytes = dynamicBytesResult.getValue();
        // Malformed UTF-8 sequences are replaced with the replacement character, not rejected.
        return new Utf8String(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * 解码
     */
    public static <T extends Type> Type decodeUintAndIntDynamicArray(String input, int offset, Class<T> type) {
        // The prefix is parsed twice on the same input, once for the payload hex and once for the
        // count. decodeArrayElements then splits the payload into count slices of the element's
        // fixed width, so only fixed-width element types fit this path.
        return decodeDynamicArray(getDataArrayOffset(input, offset, type).remainData, getDataArrayOffset(input, offset, type).headerLength, type);
    }

    /**
     * 解码
     */
    public static <T extends Type> Type decodePairDynamicArray(String input, int offset, Class<T> type) {
        // Same path as the numeric arrays, so the element width comes from
        // getClassSingleByteLength for the given class.
        return decodeDynamicArray(getDataArrayOffset(input, offset, type).remainData, getDataArrayOffset(input, offset, type).headerLength, type);
    }

    public static Type decodeBoolDynamicArray(String input, int offset) {
        // Each Bool element occupies one byte of the payload.
        return decodeDynamicArray(getDataArrayOffset(input, offset, Bool.class).remainData, getDataArrayOffset(input, offset, Bool.class).headerLength,
                Bool.class);
    }

    /**
     * Handles elements whose encoded size differs per element, such as strings. It reads the
     * count, then decodes each element in turn at the running offset. Example: 02 01 61 02 62 63
     * as Utf8String reads count 2 and moves 2 hex characters. It decodes "a" and steps over its
     * cut 0161, then decodes "bc". Empty input gives an empty array.
     */
    public static <T extends Type> T decodeDynamicArrayForDynamicItemLength(String input, int offset, Class<T> type) {
        DynamicArrayInterface<T> dynamicArrayInterface = new DynamicArrayInterface<T>() {
            @Override
            public T apply(List<T> elements, String typeName) { // 元素列表, 以及元素类型名
                // An empty list is built from the type name alone; otherwise the DynamicArray is
                // made from the elements.
                if (elements.isEmpty())
                    return (T) DynamicArray.empty(typeName);
                return (T) new DynamicArray<>(elements);
            }

        };

        List<T> elements = new ArrayList<>();
        DecodeNext decodeNext = new DecodeNext();
        byte[] dataSource = ByteUtils.hexStringToBytes(input.substring(offset));
        byte[] headerLengthBytes = Leb128Utils.getInputHeaderLengthBytes(dataSource, decodeNext);
        if (ArrayUtils.isEmpty(headerLengthBytes)) {
            return (T) dynamicArrayInterface.apply(elements, Utils.getSimpleTypeName(type));
        }
        int headerLength = decodeNext.getHeaderLength();
        // Two hex characters per prefix byte move the offset onto the first element.
        offset += ByteUtils.toHexString(headerLengthBytes).length();

        for (int i = 0; i < headerLength; i++) {
            elements.add(decode(input, offset, type));
            // For strings and dynamic bytes the cut string includes that element's own LEB128
            // prefix; for fixed-width types it is width times 2 hex characters.
            offset += getDataOffset(input, offset, type).cutString.length();
        }

        return (T) dynamicArrayInterface.apply(elements, Utils.getSimpleTypeName(type));
    }

    /**
     * 所有类型根据类型解码
     */
    private static <T extends Type> T decode(String input, int offset, Class<T> type) {
        // The first matching branch wins, so a class assignable to several of these types is
        // decoded by the earliest one. Numeric types get the input already cut at offset, while
        // the other decoders take the offset themselves.
        if (AbstractNumericType.class.isAssignableFrom(type)) {
            return (T) decodeNumeric(input.substring(offset), (Class<AbstractNumericType>) type);
        } else if (Float32.class.isAssignableFrom(type)) {
            return (T) decodeFloat32(input, offset);
        } else if (Float64.class.isAssignableFrom(type)) {
            return (T) decodeFloat64(input, offset);
        } else if (Bool.class.isAssignableFrom(type)) {
            return (T) decodeBool(input, offset);
        } else if (Bytes.class.isAssignableFrom(type)) {
            return (T) decodeBytes(input, offset, (Class<Bytes>) type);
        } else if (DynamicBytes.class.isAssignableFrom(type)) {
            return (T) decodeDynamicBytes(input, offset);
        } else if (WASMString.class.isAssignableFrom(type)) {
            return (T) decodeWasmString(input, offset);
        } else if (Utf8String.class.isAssignableFrom(type)) {
            return (T) decodeUtf8String(input, offset);
        } else if (AbstractArray.class.isAssignableFrom(type)) {
            throw new UnsupportedOperationException("AbstractArray types must be wrapped in a Type");
        } else {
            throw new UnsupportedOperationException("Type cannot be encoded: " + type.getClass());
        }
    }

    public static <T extends Type> int getClassSingleByteLength(Class<T> type) {
        // Passes an empty input; the width lookup goes by class alone.
        return getClassSingleByteLength(type, "");
    }

    /**
     * 获取单个类型的长度(新,默认一个Byte)
     */
    public static <T extends Type> int getClassSingleByteLength(Class<T> type, String input) {
        int typeLengthAsBytes = 0;
        // A fixed-width bytes class such as Bytes32 has the width its name gives, as decodeBytes
        // reads it. Bytes itself is the dynamic one below.
        if (Bytes.class.isAssignableFrom(type) && !Bytes.class.equals(type)) {
            // The width comes from the digits after "Bytes" in the class name, e.g. Bytes32 splits
            // into "" and "32", giving 32.
            typeLengthAsBytes = Integer.parseInt(type.getSimpleName().split(Bytes.class.getSimpleName())[1]);
        } else if (DynamicBytes.class.isAssignableFrom(type)
                || Utf8String.class.isAssignableFrom(type)
                || Bytes.class.isAssignableFrom(type)
                || WASMString.class.isAssignableFrom(type)) {
            // 动态类型按单个字节计
            typeLengthAsBytes = 1;
        } else if (Bool.class.isAssignableFrom(type)) {
            // 一个字节
            typeLengthAsBytes = 1;
        } else if (Uint8.class.isAssignableFrom(type)
                || Int8.class.isAssignableFrom(type)) {
            // 一个字节
            typeLengthAsBytes = 1;
        } else if (Uint16.class.isAssignableFrom(type)
                || Int16.class.isAssignableFrom(type)) {
            // 两个字节
            typeLengthAsBytes = 2;
        } else if (Uint32.class.isAssignableFrom(type)
                || Int32.class.isAssignableFrom(type)) {
            // 四个字节
            typeLengthAsBytes = 4;
        } else if (Uint64.class.isAssignableFrom(type)
                || Int64.class.isAssignableFrom(type)) {
            // 八个字节
            typeLengthAsBytes = 8;
        } else if (Uint128.class.isAssignableFrom(type)
                || Int128.class.isAssignableFrom(type)) {
            // 16个字节
            typeLengthAsBytes = 16;
        } else if (Float32.class.isAssignableFrom(type)) {
            // 4个字节
            return 4;
        } else if (Float64.class.isAssignableFrom(type)) {
            // 8个字节
            return 8;
        } else {
            // Any class matched by no branch above reaches this point with the width still 0 and
            // is rejected with UnsupportedOperationException.
            if (Utf8String.class.isAssignableFrom(type)) {

                return 0;
            } else {
                if (typeLengthAsBytes == 0) {
                    throw new UnsupportedOperationException("unsupport number type exception.");
                }
            }
        }

        return typeLengthAsBytes;
    }

    /**
     * 非字符类型的数字解码
     */
    public static <T extends AbstractNumericType> T decodeNumeric(
            String input, Class<T> type) {

        try {
            // Copies only the first width bytes; shorter input throws an index exception, which
            // the catch below does not handle.
            int typeLengthAsBytes = getClassSingleByteLength(type);

            byte[] inputByteArray = Numeric.hexStringToByteArray(input);

            byte[] currentDataArray = new byte[typeLengthAsBytes];
            System.arraycopy(inputByteArray, 0, currentDataArray, 0, typeLengthAsBytes);

            // 先反转, 变成大端序
            ArrayUtils.reverse(currentDataArray);

            // 正负数判断
            byte[] resultByteArray = new byte[typeLengthAsBytes + 1];

            // 看是否是有符号的
            if (Int8.class.isAssignableFrom(type)
                    || Int16.class.isAssignableFrom(type)
                    || Int32.class.isAssignableFrom(type)
                    || Int64.class.isAssignableFrom(type)
                    || Int128.class.isAssignableFrom(type)) {

                byte signNum = currentDataArray[0];
                // 如果为0, 就是正数, 如果为1就是负数
                signNum &= 0x80;

                // Signed types are sign-extended. Example: Int16 bytes FE FF reverse to FF FE,
                // then become FF FF FE, which is -2. As Uint16 the same bytes become 00 FF FE,
                // which is 65534.
                if (signNum == 0) {
                    resultByteArray[0] = 0x00;
                } else {
                    // -1为全F
                    resultByteArray[0] = (byte) 0xFF;
                }
            }
            System.arraycopy(currentDataArray, 0, resultByteArray, 1, typeLengthAsBytes);
            BigInteger numericValue = new BigInteger(resultByteArray);

            // Builds the value through the type's public BigInteger constructor via reflection.
            // Any reflection failure, including an exception thrown inside that constructor,
            // becomes UnsupportedOperationException.
            return type.getConstructor(BigInteger.class).newInstance(numericValue);

        } catch (NoSuchMethodException | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new UnsupportedOperationException("Unable to create instance of " + type.getName(), e);
        }
    }

    /**
     * Wraps decodeArrayElements with the same factory as above: an empty array is built from the
     * type name, otherwise a DynamicArray of the elements.
     */
    private static <T extends Type> T decodeDynamicArray(
            String input, int arrayLength, Class<T> type) {

        DynamicArrayInterface<T> dynamicArrayInterface = new DynamicArrayInterface<T>() {
            @Override
            public T apply(List<T> elements, String typeName) {
                if (elements.isEmpty())
                    return (T) DynamicArray.empty(typeName);
                return (T) new DynamicArray<>(elements);
            }

        };

        // 解析数组的具体
        return decodeArrayElements(input, type, arrayLength, dynamicArrayInterface);
    }

    /**
     * 数组元素解析
     */
    private static <T extends Type> T decodeArrayElements(
            String input, Class<T> type, int length,
            DynamicArrayInterface<T> dynamicArrayInterface) {
        // dynamicArrayInterface 结果接受者
        // lenght是解析得到的长度
        int singleLength = getClassSingleByteLength(type);

        if (AbstractArray.class.isAssignableFrom(type)) {
            throw new UnsupportedOperationException(
                    "Arrays of arrays are not currently supported for external "
                            + "functions, see"
                            + "http://solidity.readthedocs.io/en/develop/types.html#members");
        }

        List<T> elements = new ArrayList<>(length);
        // 原始的16进制数据
        byte[] data = ByteUtils.hexStringToBytes(input);

        // Element i takes bytes i times width through just before (i + 1) times width, re-hexed
        // and decoded from offset 0. Example: two Uint32 elements use bytes 0 to 3 and 4 to 7.
        // decodeLeb has already checked that the payload holds count times width bytes.
        for (int i = 0; i < length; i++) {
            byte[] current = new byte[singleLength];
            System.arraycopy(data, i * singleLength, current, 0, singleLength);
            T value = decode(ByteUtils.toHexString(current), 0, type);
            elements.add(value);
        }
        String typeName = Utils.getSimpleTypeName(type);
        return dynamicArrayInterface.apply(elements, typeName);
    }

    /**
     * 定长字节类型解码
     */
    private static <T extends Bytes> T decodeBytes(
            String input, int offset, Class<T> type) {

        try {
            // 获取类型简单名称
            String simpleName = type.getSimpleName();
            // 对名称拆分, 将名称中的Bytes去掉
            String[] splitName = simpleName.split(Bytes.class.getSimpleName());

            // 获取后面的拼装名称
            int length = Integer.parseInt(splitName[1]);
            // A byte count becomes a hex length, e.g. Bytes4 reads 8 characters from offset. Fewer
            // remaining characters make substring throw, and the catch below does not handle that.
            int hexStringLength = length << 1;

            byte[] bytes = Numeric.hexStringToByteArray(
                    input.substring(offset, offset + hexStringLength));

            // Needs a public constructor taking byte[] on the concrete class.
            return type.getConstructor(byte[].class).newInstance(bytes);
        } catch (NoSuchMethodException | SecurityException | InstantiationException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new UnsupportedOperationException(
                    "Unable to create instance of " + type.getName(), e);
        }
    }

    /**
     * 获取数据对应的编码格式偏移量
     */
    public static <T extends Type> DecodeNext getDataOffset(String input, int offset, Class<T> type) {
        // 去除原先数据的偏移量
        if (DynamicBytes.class.isAssignableFrom(type)
                || Utf8String.class.isAssignableFrom(type)
                || WASMString.class.isAssignableFrom(type)) {
            // 头标志信息使用Leb128编码
            input = input.substring(offset);
            // Here the cut string comes from decodeLeb and spans the prefix plus the payload.
            return Leb128Utils.decodeLeb(input, type);
        } else {
            input = input.substring(offset);

            DecodeNext decodeNext = new DecodeNext(0, input);
            int typeLengthAsBytes = getClassSingleByteLength(type, input);
            // For fixed-width types the cut string is the width in hex characters, e.g. 8 for
            // Int32. Shorter input makes substring throw.
            String currentDataArray = input.substring(0, typeLengthAsBytes * 2);
            decodeNext.setCutString(currentDataArray);

            return decodeNext;
        }
    }

    /**
     * 获取数据对应的编码格式偏移量(动态类型)
     */
    public static <T extends Type> DecodeNext getDataArrayOffset(String input, int offset, Class<T> type) {
        // 去除原先数据的偏移量
        input = input.substring(offset);
        // Always reads a LEB128 count, whatever the type; the type only sets each element's width.
        return Leb128Utils.decodeLeb(input, type);
    }

    /**
     * Decodes the key at offset, then skips its cut string, halved to get bytes, e.g. 4 bytes for
     * a Uint32 key or 2 bytes for the string "a" encoded as 01 61. All remaining bytes of rawInput
     * form the value, which is decoded from offset 0.
     */
    public static <T extends Type, R extends Type> Pair<T, R> decodePair(
            String rawInput, int offset, Class<T> firstType, Class<R> secondType) {
        // key
        T first = decode(rawInput, offset, firstType);
        // 获取key的长度: the cut string of the key, its LEB128 prefix included for strings and
        // dynamic bytes
        int firstLenght = getDataOffset(rawInput, offset, firstType).cutString.length() / 2;
        // 原始数据转化为Byte
        byte[] inputBytes = ByteUtils.hexStringToBytes(rawInput.substring(offset));

        // 拆分Value部分
        byte[] currentDataArray = new byte[inputBytes.length - firstLenght];
        // The value is taken from the key's width past offset, through to the end of rawInput.
        System.arraycopy(inputBytes, firstLenght, currentDataArray, 0, currentDataArray.length);

        // value
        R second = decode(ByteUtils.toHexString(currentDataArray), 0, secondType);

        return new Pair<>(first, second);
    }

}
