package com.alipay.mychain.sdk.type;

import com.alipay.mychain.sdk.utils.ByteUtils;

import java.util.Arrays;

/**
 * A byte array of a fixed size; two are equal when their bytes are.
 */
public abstract class BaseFixedSizeByteArray {

    private final byte[] value;

    protected BaseFixedSizeByteArray(byte[] value, int size) {
        if (value == null || value.length != size) {
            throw new IllegalArgumentException("expected " + size + " bytes");
        }
        // The bytes are copied in here and out in getValue, so no caller can change them. This
        // keeps hashCode stable and the shared defaultValue intact.
        this.value = value.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }

    public String hexStrValue() {
        return ByteUtils.toHexString(value);
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so instances of different subclasses are never equal
        // even with the same bytes.
        return o != null && o.getClass() == getClass() && Arrays.equals(value, ((BaseFixedSizeByteArray) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return hexStrValue();
    }

    /**
     * 20 bytes, such as a group (chain) id.
     */
    public static class Fixed20ByteArray extends BaseFixedSizeByteArray {

        /**
         * All zero: no group id given.
         */
        public static final Fixed20ByteArray defaultValue = new Fixed20ByteArray(new byte[20]);

        public Fixed20ByteArray(byte[] value) {
            super(value, 20);
        }
    }
}
